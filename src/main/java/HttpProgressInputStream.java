/*
 * Wraps the input stream of the shared FileNet.httpConnection as a byte-at-a-time InputStream that
 * shows download progress and speed on the game screen and obeys the global FileNet.cancelled
 * flag. The underlying stream is opened lazily by the first read, and reaching end of data closes
 * both the stream and the connection. close and release end the download: they set
 * FileNet.cancelled, clear FileNet.loading and reset the progress display. readAsString drives
 * read to the end and returns the whole body as a String.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

public class HttpProgressInputStream extends InputStream
{
    private int responseCode = 0;
    private InputStream stream = null;

    /**
     * Taken from FileNet.httpConnection when the object is built, so a later change to that field
     * does not affect this stream.
     */
    HttpConnection connection;
    private boolean closed = false;
    int bytesRead = 0;

    /**
     * readCount counts bytes since the last speed sample, and chunkSize is how many bytes make up
     * one sample.
     */
    int readCount = 0;
    int unusedCount = 10;
    long startTime = System.currentTimeMillis();
    long lastReportTime = System.currentTimeMillis();
    StringBuffer speedText = new StringBuffer("-");
    int chunkSize = 4096;

    public HttpProgressInputStream(int responseCode) {
        connection = FileNet.httpConnection;
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * A failure to open resets the progress display and yields null, which read turns into an
     * IOException.
     */
    public InputStream openStream() {
        try {
            stream = connection.openInputStream();
        } catch (Exception e) {
            GameScreen.setProgress( -1, "");
            stream = null;
        } finally {
            closed = false;
        }
        return stream;
    }

    public int read() throws IOException {
        if (stream == null) {
            stream = openStream();
            if (stream == null) {
                throw new IOException();
            }
        }

        // Checked before every byte, so a cancel set elsewhere stops the transfer at the next
        // read.
        if( FileNet.cancelled) {
            stream.close();
            throw new IOException("User IOTools.cancelled.");
        }

        bytesRead++;
        readCount++;
        if ( readCount == chunkSize) {
            int estSpeed = (int) (System.currentTimeMillis() - startTime);
            // Bytes per millisecond is kB/s, and the factor 10 keeps one decimal as an integer:
            // 4096 bytes in 2000 ms gives 20, shown as "2.0", and a lone digit 5 becomes "0.5".
            estSpeed = chunkSize * 10 / Math.max(estSpeed, 1);
            speedText.delete(0, speedText.length());
            // The next sample covers about half a second at the measured rate: 20 tenths of kB/s
            // gives a chunkSize of 1000 bytes.
            chunkSize = Math.max(estSpeed, 1) * 50;
            speedText.append(estSpeed + "");
            if (speedText.length() == 1) {
                speedText.insert(0, "0.");
            } else {
                speedText.insert(speedText.length() - 1, ".");
            }
            startTime = System.currentTimeMillis();
            readCount = 0;
        }

        // Progress text is refreshed at most every 200 ms and is skipped on devices flagged as
        // having unknown HTTP progress.
        if (System.currentTimeMillis() - lastReportTime > 200) {
            if (!DeviceInfo.getBoolean("httpprogressisunknown")) {
                GameScreen.addProgress(3, LocaleStrings.getString(193) + " " + (bytesRead / 1024) + "kB (" + speedText.toString() + " kB/s)");
            }
            lastReportTime = System.currentTimeMillis();
        }

        int b = -1;
        if((b = stream.read()) == -1) {
            stream.close();
            connection.close();
        }
        return b;
    }

    public void close() throws IOException {
        if (stream != null) {
            stream.close();
        }
        if (connection != null) {
            connection.close();
        }
        release();
    }

    /**
     * Setting FileNet.cancelled here makes any later read that checks the flag throw.
     */
    public void release() {
        if( closed ) {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {}
        }
        FileNet.cancelled = true;
        connection = null;
        FileNet.loading = false;
        GameScreen.setProgress( -1, "");
    }

    /**
     * Reads through read, so progress reporting and cancelling apply, and the bytes are decoded
     * with the platform default charset.
     */
    public String readAsString() {
        ByteArrayOutputStream accumulator = new ByteArrayOutputStream();
        boolean failed = false;
        while (true) {
            try {
                int i = read();
                if (i < 0) {
                    break;
                } else {
                    accumulator.write(i);
                }
            } catch (IOException e) {
                // A read error or a cancel ends the loop, and null is returned, not the bytes
                // gathered so far.
                failed = true;
                break;
            }
        }
        try {
            // Runs whether or not the loop failed, so the connection is always released.
            close();
            accumulator.close();
        } catch (IOException e) {
        }
        return failed ? null : new String(accumulator.toByteArray());
    }
}
