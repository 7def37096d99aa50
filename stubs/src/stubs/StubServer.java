// Stand-in for the program's web server (not part of the program): a small JDK HTTP server that
// answers every request the program makes from a data folder (see stubs/server-data):
//   GET  /deviceinfo?platform=..           deviceinfo.xml
//   GET  /stickers?id=&type=&userFolder=.. stickers/folder<id>.xml (type 1), stickers/pack<id>.xml
//                                          (type 0), stickers/user<n>.xml (userFolder n, login needed);
//                                          element text "@name.png" is replaced by that file in Base64
//   GET  /stickers/mobile/community/friendstatus/..  a short page, after the browser's login
//   GET  /price?type=&id=                  price.txt
//   GET  /credits?type=&id=                pays the price (type 0) or the pack's price (type 1) from
//                                          the credits: "Credits_Left:n", else "Error:" + nocredits.txt
//   GET  /balance                          "Credits_Left:n"
//   GET  /smsservices?smsc=..              smsservices.txt
//   POST /upload, POST /receivers          stored as <n>.jpg (body) and <n>.txt (headers) in the
//                                          upload folder (third argument, else <data>/uploads);
//                                          login needed, except for the e-mail share (share_id 10)
//   POST /admin/credits                    body n: sets the credits (they start at 0, so billing
//                                          answers unpaid until a test's own call sets them)
// Logins are the "user:password" lines of users.txt; a request that needs one gets 401 without it.
// Usage: java stubs.StubServer <port> <data folder> [upload folder]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private final File data;
    private final File uploads;
    private final HttpServer server;
    private int credits = 0;
    private int stored = 0;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : null);
    }

    /** Starts the server on the loopback address; port 0 picks a free one. */
    public static StubServer start(int port, String dataFolder, String uploadFolder) throws IOException {
        return new StubServer(port, new File(dataFolder), new File(uploadFolder != null ? uploadFolder : dataFolder + "/uploads"));
    }

    private StubServer(int port, File data, File uploads) throws IOException {
        this.data = data;
        this.uploads = uploads;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            boolean login = loggedIn(ex.getRequestHeaders().getFirst("Authorization"));
            if (path.equals("/deviceinfo")) {
                reply(ex, 200, read("deviceinfo.xml"));
            } else if (path.startsWith("/stickers/mobile/community/friendstatus/")) {
                if (!login) ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"community\"");   // the browser asks the login
                reply(ex, login ? 200 : 401, "<html><body></body></html>".getBytes());
            } else if (path.equals("/stickers")) {
                int user = Integer.parseInt(q.getOrDefault("userFolder", "0"));
                String file = user > 0 ? "user" + user : ("0".equals(q.get("type")) ? "pack" : "folder") + q.get("id");
                if (user > 0 && !login) reply(ex, 401, new byte[0]);
                else if (!new File(data, "stickers/" + file + ".xml").exists()) reply(ex, 404, new byte[0]);
                else reply(ex, 200, withImages(new String(read("stickers/" + file + ".xml"), StandardCharsets.UTF_8)));
            } else if (path.equals("/price")) {
                reply(ex, 200, read("price.txt"));
            } else if (path.equals("/smsservices")) {
                reply(ex, 200, read("smsservices.txt"));
            } else if (path.equals("/credits") || path.equals("/balance")) {
                if (!login) {
                    reply(ex, 401, new byte[0]);
                    return;
                }
                String answer;
                synchronized (this) {
                    int cost = path.equals("/balance") ? 0 : "1".equals(q.get("type")) ? packPrice(q.get("id")) : Integer.parseInt(new String(read("price.txt")).trim());
                    if (credits >= cost) {
                        credits -= cost;
                        answer = "Credits_Left:" + credits;
                    } else {
                        answer = "Error:" + new String(read("nocredits.txt"), StandardCharsets.UTF_8).trim();
                    }
                }
                reply(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/upload") || path.equals("/receivers")) {
                // The e-mail share (share_id 10) needs no login.
                if (!login && !(path.equals("/upload") && "10".equals(ex.getRequestHeaders().getFirst("share_id")))) {
                    reply(ex, 401, new byte[0]);
                    return;
                }
                store(path.substring(1), ex, body);
                reply(ex, 200, new byte[0]);
            } else if (path.equals("/admin/credits") && ex.getRequestMethod().equals("POST")) {
                synchronized (this) {
                    credits = Integer.parseInt(new String(body).trim());
                }
                reply(ex, 200, ("Credits_Left:" + credits).getBytes());
            } else {
                reply(ex, 404, new byte[0]);
            }
        } catch (RuntimeException e) {
            reply(ex, 500, String.valueOf(e).getBytes());
        }
    }

    private synchronized void store(String kind, HttpExchange ex, byte[] body) throws IOException {
        uploads.mkdirs();
        String name;
        do name = kind + "-" + (++stored); while (new File(uploads, name + ".txt").exists());   // numbered on after earlier runs
        StringBuilder headers = new StringBuilder();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
            for (String v : h.getValue()) headers.append(h.getKey().toLowerCase()).append(": ").append(v).append('\n');
        Files.write(new File(uploads, name + ".txt").toPath(), headers.toString().getBytes(StandardCharsets.UTF_8));
        if (body.length > 0) Files.write(new File(uploads, name + ".jpg").toPath(), body);
    }

    private boolean loggedIn(String auth) throws IOException {
        if (auth == null || !auth.startsWith("Basic ")) return false;
        String user;
        try {
            user = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        for (String line : new String(read("users.txt"), StandardCharsets.UTF_8).split("\n"))
            if (line.trim().equals(user)) return true;
        return false;
    }

    private int packPrice(String id) throws IOException {
        Pattern tag = Pattern.compile("<stickerpack[^>]*\\bid=\"" + Pattern.quote(id) + "\"[^>]*>");
        for (File f : new File(data, "stickers").listFiles()) {
            Matcher m = tag.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            if (m.find()) {
                Matcher p = Pattern.compile("\\bprice=\"(\\d+)\"").matcher(m.group());
                return p.find() ? Integer.parseInt(p.group(1)) : 0;
            }
        }
        return 0;
    }

    private byte[] withImages(String xml) throws IOException {
        Matcher m = Pattern.compile(">@([^<\\s]+)<").matcher(xml);
        StringBuffer out = new StringBuffer();
        while (m.find())
            m.appendReplacement(out, ">" + Base64.getEncoder().encodeToString(read("stickers/" + m.group(1))) + "<");
        m.appendTail(out);
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(data, name).toPath());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return q;
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
        ex.close();
    }
}
