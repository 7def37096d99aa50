import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

// The camera: a JSR-135 video capture player whose viewfinder shows on the editor's canvas,
// and a snapshot of it as the picked image.
public class CameraCapture {

    private final Canvas canvas;
    private Player player;
    private VideoControl video;

    public CameraCapture(Canvas canvas) {
        this.canvas = canvas;
    }

    /** Starts the viewfinder in the content area; false when the camera cannot be used. */
    public boolean open() {
        try {
            player = Manager.createPlayer("capture://video");
            // The player must be realized before getControl can return its VideoControl.
            player.realize();
            video = (VideoControl) player.getControl("VideoControl");
            // Location, size and visibility can be set only after the display mode is initialized.
            video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
            video.setDisplayLocation(0, AppController.contentTop);
            video.setDisplaySize(canvas.getWidth(), AppController.contentHeight);
            video.setVisible(true);
            player.start();
            return true;
        } catch (Exception e) {
            // Any failure, including a player without VideoControl, releases the player so the
            // camera is not held.
            close();
            return false;
        }
    }

    /** The snapshot of the viewfinder, or null when nothing was captured. */
    public Image getImage() {
        try {
            // A null encoding asks for the default snapshot format.
            byte[] data = video.getSnapshot(null);
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            // Also reached when open was never called or failed, since video is null then.
            return null;
        }
    }

    public void close() {
        if (player != null) {
            // Clearing both fields makes a second close do nothing.
            player.close();
            player = null;
        }
        video = null;
    }
}
