// Stand-in for the JSR-135 Manager of a phone with a camera; it takes the place of MicroEmulator's
// own Manager, whose createPlayer(String) returns null. "capture://video" gives a camera whose
// snapshot is the image file named by the system property camera.snapshot.
package javax.microedition.media;

import java.io.IOException;

import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    private static final PCTone pcTone = new PCTone();

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ("capture://video".equals(locator)) {
            return new CapturePlayer();
        }
        // Unlike the JSR-135 Manager, every other locator throws here.
        throw new MediaException(locator);
    }

    // Kept from MicroEmulator's Manager: its PCTonePlayer calls it.
    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
