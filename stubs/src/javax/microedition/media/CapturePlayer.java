// Stand-in for a phone camera's JSR-135 "capture://video" player and its VideoControl. It shows no
// viewfinder; a snapshot is the bytes of the image file named by the system property camera.snapshot.
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.media.control.VideoControl;

class CapturePlayer implements Player, VideoControl {

    private int state = UNREALIZED;

    public void realize() throws MediaException {
        check();
        if (state == UNREALIZED) state = REALIZED;
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) state = PREFETCHED;
    }

    public void start() throws MediaException {
        prefetch();
        state = STARTED;
    }

    public void stop() throws MediaException {
        check();
        if (state == STARTED) state = PREFETCHED;
    }

    public void deallocate() {
        if (state == PREFETCHED || state == STARTED) state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    private void check() {
        if (state == CLOSED) throw new IllegalStateException("closed");
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("capture");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/raw";
    }

    public void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped in this stub, so no PlayerListener events arrive, unlike JSR-135,
     * which delivers events such as STARTED and CLOSED.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
    }

    /**
     * Gives null for every mode here; in JSR-135, USE_GUI_PRIMITIVE returns a GUI object that
     * shows the viewfinder.
     */
    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
    }

    public void setVisible(boolean visible) {
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        String path = System.getProperty("camera.snapshot");
        if (path == null) throw new MediaException("no camera.snapshot");
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }
}
