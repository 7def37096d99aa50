/*
 * Upload counterpart of the progress input stream: an OutputStream that writes byte by byte to a
 * connection's output stream, opened lazily on the first write, while showing upload progress and
 * speed. The connection is either the shared FileNet.httpConnection or one passed to the
 * constructor. fetchResponseCode asks the server for its status, then closes the output and calls
 * finish. finish marks this instance cancelled, clears FileNet.loading and resets the progress
 * display. After that, write throws and fetchResponseCode returns -3 without contacting the
 * server. readResponseBody reads the reply through the same connection.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

public class ProgressHttpOutputStream extends OutputStream
{
    private int responseCode = 0;
    private OutputStream out = null;

    HttpConnection connection;
    /**
     * Local to this instance and set only by finish, unlike the global FileNet.cancelled that
     * readResponseBody checks.
     */
    private boolean cancelled = false;
    /**
     * finish closes the connection only when this is true.
     */
    private boolean ownsConnection = false;
    int bytesWritten = 0;

    int writeCount = 0;
    int unusedCount = 10;
    long startTime = System.currentTimeMillis();
    long lastReportTime = System.currentTimeMillis();
    StringBuffer speedText = new StringBuffer("-");
    int chunkSize = 4096;

    public ProgressHttpOutputStream(int responseCode) {
        connection = FileNet.httpConnection;
        this.responseCode = responseCode;
    }

    /**
     * Uses a caller-supplied connection instead of the shared one.
     */
    public ProgressHttpOutputStream(int responseCode, HttpConnection connection) {
        this.connection = connection;
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        System.out.println("Return response code " + this.responseCode);
        return responseCode;
    }

    public void finish() {
        if (ownsConnection) {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
        cancelled = true;
        FileNet.loading = false;
        GameScreen.setProgress( -1, "");
    }

    /**
     * The finally block closes the output and calls finish even if getResponseCode throws, so a
     * second call always returns -3.
     */
    public int fetchResponseCode() throws IOException {
        if(cancelled) {
            responseCode = -3;
            return responseCode;
        }
        try {
            responseCode = connection.getResponseCode();
        } finally {
            if (out != null) {
                out.close();
            }
            finish();
        }
        return responseCode;
    }

    /**
     * Does not close out itself, only calls finish, so any later write takes the cancelled path.
     */
    public void close() {
        finish();
    }

    public void write(int b) throws IOException {
        // The first write opens the output stream, even when the instance is already cancelled.
        if(out == null) {
            out = connection.openOutputStream();
            if(out == null) {
                throw new IOException();
            }
        }
        // After close or fetchResponseCode, any write closes the output, sets the code to -3 and
        // throws.
        if(cancelled) {
            out.close();
            System.out.println("Set response code: " + this.responseCode);
            responseCode = -3;
            throw new IOException("User cancelled.");
        }

        bytesWritten++;
        writeCount++;
        if( writeCount == chunkSize) {
            int estSpeed = (int)(System.currentTimeMillis() - startTime);
            // Same speed estimate as for downloads: 4096 bytes in 500 ms gives 81, shown as "8.1"
            // kB/s, and the next chunkSize becomes 4050.
            estSpeed = chunkSize * 10 / Math.max(estSpeed, 1);
            speedText.delete(0, speedText.length());
            chunkSize =  Math.max(estSpeed, 1) * 50;
            speedText.append("" + estSpeed);
            if(speedText.length() == 1) {
                speedText.insert(0, "0.");
            } else {
                speedText.insert(speedText.length() - 1, ".");
            }
            startTime = System.currentTimeMillis();
            writeCount = 0;
        }

        // Progress text is refreshed at most every 200 ms, unless the device flag marks HTTP
        // progress as unknown.
        if( System.currentTimeMillis() - lastReportTime > 200 ) {
            if(!DeviceInfo.getBoolean("httpprogressisunknown")) {
                GameScreen.addProgress(3, LocaleStrings.getString(144) + " " + (bytesWritten / 1024) + "kB (" + speedText.toString() + " kB/s)");
            }
            lastReportTime = System.currentTimeMillis();
        }

        out.write(b);
    }

    /**
     * Returns the reply as a default-charset String, or null if FileNet.cancelled is set or an
     * IOException occurs.
     */
    public String readResponseBody() {
        InputStream input = null;
        try {
           input = connection.openInputStream();
           ByteArrayOutputStream accumulator = new ByteArrayOutputStream();
           while (!FileNet.cancelled) {
               int i = input.read();
               if (i < 0) {
                   break;
               } else {
                   accumulator.write(i);
               }
           }
           accumulator.close();
           input.close();
           // After the loop, checking the flag again tells a cancel apart from a normal end of
           // data.
           if (FileNet.cancelled) {
               return null;
           }
           return new String(accumulator.toByteArray());

       } catch (IOException ioe) {
           System.out.println("ioe: " + ioe.getMessage());
           try {
               if (input != null) input.close();
           } catch (IOException e) {
           }
           return null;
       }
    }

}
