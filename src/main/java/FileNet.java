import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Static HTTP and file hub: runs each request on an HttpRequestThread and waits for it, so a
 * cancel from the key handler can end the wait; lists, deletes and loads files over FileConnection.
 */
public class FileNet {
    public static HttpConnection httpConnection;
    public static boolean cancelled = false;
    public static boolean loading = false;
    private static ProgressHttpOutputStream lastDataResponse;
    private static HttpRequestThread request;

    public static boolean isLoading() {
        return loading;
    }

    public static void cancelLoad() {
        cancelled = true;
        // The upload stream is told to finish too, so a body being written stops.
        if (request != null) request.cancel();
        // An upload checks its own flag on every write.
        if (lastDataResponse != null) lastDataResponse.finish();
        // Cleared here, so the caller sees loading end without waiting for the request thread.
        loading = false;
    }

    public static void setLastDataResponse(ProgressHttpOutputStream response) {
        lastDataResponse = response;
    }

    // Starts the request and waits until it has answered or the user cancelled.
    private static HttpRequestThread run(int mode, String url, Vector headers, String method) {
        // Reset before the thread starts, so an earlier cancel does not end this wait at once.
        cancelled = false;
        loading = true;
        lastDataResponse = null;
        HttpRequestThread t = new HttpRequestThread(mode, url, headers, method);
        request = t;
        t.start();
        // Polls every 50 ms. cancelLoad, called from another thread, ends the wait while the
        // request thread may still be running.
        while (t.isAlive() && !cancelled) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        // The thread can still be alive here, so it is told to stop as well.
        if (cancelled) t.cancel();
        return t;
    }

    /** GET with Basic auth; the code is -3 when cancelled, -2 on a refused permission, -1 on failure. */
    public static HttpProgressInputStream fetch(String url) {
        HttpRequestThread t = run(2, url, null, HttpConnection.GET);
        // A cancel overrides whatever code the thread left behind.
        int code = cancelled ? -3 : t.responseCode;
        // Callers close the stream only after a 200.
        if (code != HttpConnection.HTTP_OK) loading = false;
        return new HttpProgressInputStream(code);
    }

    public static String fetchText(String url) throws IOException {
        return fetchText(url, true);
    }

    public static String fetchText(String url, boolean progress) throws IOException {
        HttpProgressInputStream in = fetch(url);
        int code = in.getResponseCode();
        if (code == HttpConnection.HTTP_OK) return in.readAsString();
        // -2 from fetch means a refused permission.
        if (code == -2) throw new SecurityException();
        throw new IOException(String.valueOf(code));
    }

    /** Opens a request whose body the caller writes; its code is 0 when it is ready to write. */
    public static ProgressHttpOutputStream fetchData(String url, Vector headers, String method) {
        HttpRequestThread t = run(1, url, headers, method);
        if (cancelled) {
            loading = false;
            return new ProgressHttpOutputStream(-3);
        }
        // No response stream means the request failed before the body could be written, so its
        // code is returned instead.
        if (t.response == null) {
            loading = false;
            return new ProgressHttpOutputStream(t.responseCode);
        }
        // loading stays true while the caller writes the body.
        return t.response;
    }

    /** Names in the folder ending in "." + ext (any case); null when there are none. */
    public static String[] listFiles(String dirUrl, String ext) {
        Vector names = list(dirUrl, false);
        // Walked from the end, so removals do not shift names not yet checked.
        for (int i = names.size() - 1; i >= 0; i--) {
            if (!((String) names.elementAt(i)).toLowerCase().endsWith("." + ext.toLowerCase()))
                names.removeElementAt(i);
        }
        // Unlike listDirectories, no match gives null rather than an empty array.
        if (names.size() == 0) return null;
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    /** Subfolder names, each with its trailing "/"; never null. */
    public static String[] listDirectories(String dirUrl) {
        Vector names = list(dirUrl, true);
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    /**
     * An IOException returns the names collected so far, possibly none. The connection is closed
     * either way.
     */
    private static Vector list(String dirUrl, boolean dirs) {
        Vector names = new Vector();
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(dirUrl, Connector.READ);
            if (fc.exists() && fc.isDirectory()) {
                for (Enumeration e = fc.list(); e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    // FileConnection.list marks folders with a trailing '/'.
                    if (name.endsWith("/") == dirs) names.addElement(name);
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                if (fc != null) fc.close();
            } catch (IOException e) {
            }
        }
        return names;
    }

    /**
     * Missing files and I/O errors are ignored.
     */
    public static void deleteFile(String fileUrl) {
        try {
            FileConnection fc = (FileConnection) Connector.open(fileUrl, Connector.READ_WRITE);
            if (fc.exists()) fc.delete();
            fc.close();
        } catch (IOException e) {
        }
    }

    public static String fileBaseName(String path) {
        // Without a '/', lastIndexOf gives -1 and the whole path is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Decodes the file with the platform and scales it to cover w x h, keeping its aspect. */
    public static Image loadImageScaled(String fileUrl, int w, int h, CodecHelper loader) throws IOException {
        FileConnection fc = (FileConnection) Connector.open(fileUrl, Connector.READ);
        InputStream in = fc.openInputStream();
        Image img;
        try {
            img = Image.createImage(in);
        } finally {
            in.close();
            fc.close();
        }
        int iw = img.getWidth();
        int ih = img.getHeight();
        // Compares aspect ratios without dividing (iw/ih >= w/h) and only ever shrinks. Example:
        // 800x600 into 100x100 gives 133x100.
        if (iw * h >= ih * w) {
            if (ih > h) img = ImageScaler.scale(img, iw * h / ih, h, 0, true);
        } else if (iw > w) {
            img = ImageScaler.scale(img, w, ih * w / iw, 0, true);
        }
        // The editor paints these pixels (w x h, scanline w) until the image is applied.
        if (loader != null) {
            // Reads at most w x h pixels from the top-left corner. Pixels past a smaller image
            // stay 0, which is transparent.
            loader.pixels = new int[w * h];
            img.getRGB(loader.pixels, 0, w, 0, 0, Math.min(w, img.getWidth()), Math.min(h, img.getHeight()));
        }
        return img;
    }
}
