// Stand-in for the video site (m.cda.pl, www.cda.pl and its video and thumbnail hosts), which can't be had here.
// A small HTTP server on a loopback port that the JVM's http.proxyHost/http.proxyPort point at, so the app keeps
// its own links. It serves search pages, video pages that set a session cookie and a second cookie with no
// attributes, and the thumbnail and video files (a video only to a known session) for the videos listed in
// stubs/site/catalogue.txt (id|title|duration|best quality or nothing|file in stubs/site/files, or a YouTube
// link; a file it doesn't have answers 404).
// It writes its own responses, as the JDK's server would send the cookie header as "Set-cookie".
package cdasite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CdaSite {
    public static final int PAGE_SIZE = 3;
    private static final Path DIR = Paths.get("stubs", "site");
    private static final String[] QUALITIES = {"1080p", "720p", "480p", "360p"};
    private static CdaSite running;

    private final List<String[]> catalogue = new ArrayList<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    /** Starts the site once for this JVM and points the HTTP proxy settings at it. */
    public static synchronized CdaSite start() throws IOException {
        if (running == null) {
            running = new CdaSite();
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        new Thread(() -> running.serve(socket)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(server.getLocalPort()));
        }
        return running;
    }

    private CdaSite() throws IOException {
        for (String line : Files.readAllLines(DIR.resolve("catalogue.txt"), StandardCharsets.UTF_8)) {
            catalogue.add(line.split("\\|", -1));
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            URI uri = new URI(in.readLine().split(" ")[1]);
            String cookie = null;
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                if (header.toLowerCase(Locale.ROOT).startsWith("cookie:")) cookie = header.substring(7).trim();
            }
            String session = sessionOf(cookie);
            String[] path = uri.getRawPath().split("/");
            String[] video = path.length > 2 ? find(path[2]) : null;
            Path file = video == null ? null : DIR.resolve("files").resolve(video[4]);
            OutputStream out = s.getOutputStream();
            if (path.length == 5 && path[1].equals("video") && path[2].equals("show")) {
                send(out, 200, "text/html", searchPage(URLDecoder.decode(path[3], "UTF-8"), Integer.parseInt(path[4].substring(1))), null);
            } else if (path.length == 3 && path[1].equals("video") && video != null) {
                String setCookie = null;
                if (session == null) {
                    session = UUID.randomUUID().toString();
                    sessions.add(session);
                    setCookie = "cda_session=" + session + "; Path=/\r\nSet-Cookie: cda_lang=pl";
                }
                send(out, 200, "text/html", videoPage(video, uri.getQuery()), setCookie);
            } else if (path.length == 3 && path[1].equals("thumb")) {
                send(out, 200, "image/png", Files.readAllBytes(DIR.resolve("files/thumb.png")), null);
            } else if (path.length == 4 && path[1].equals("file") && file != null && Files.isRegularFile(file)) {
                if (session == null) send(out, 403, "text/html", "<html><body>403</body></html>", null);
                else send(out, 200, "video/mp4", Files.readAllBytes(file), null);
            } else if (uri.getRawPath().equals("/blank.mp4")) {
                send(out, 200, "video/mp4", new byte[0], null);
            } else {
                send(out, 404, "text/html", "<html><body>404</body></html>", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String searchPage(String query, int page) {
        List<String[]> found = new ArrayList<>();
        for (String[] video : catalogue) {
            if (matches(video[1], query)) found.add(video);
        }
        int pages = (found.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int first = (Math.max(1, Math.min(page, pages)) - 1) * PAGE_SIZE;
        StringBuilder html = new StringBuilder("<html><head><title>Szukaj</title></head><body>\n");
        for (String[] video : found.subList(first, Math.min(first + PAGE_SIZE, found.size()))) {
            html.append("<div class=\"box-elem-container\">\n")
                    .append("<a href=\"/video/").append(video[0]).append("\" class=\"link-title\">\n")
                    .append("<img class=\"thumb\" src=\"http://static.cda.pl/thumb/").append(video[0]).append(".png\" alt=\"\">\n")
                    .append("<span class=\"timeElem\">").append(video[2]).append("</span>\n");
            if (!video[3].isEmpty()) html.append("<span class=\"quality\">").append(video[3]).append("</span>\n");
            html.append("<h2 class=\"title\">").append(escape(video[1])).append("</h2>\n</div>\n");
        }
        return html.append("</body></html>\n").toString();
    }

    /** Every word of the query ('_' or space between words) stands in the title, case ignored. */
    private static boolean matches(String title, String query) {
        for (String word : query.toLowerCase(Locale.ROOT).split("[_ ]+")) {
            if (!title.toLowerCase(Locale.ROOT).contains(word)) return false;
        }
        return true;
    }

    /**
     * The video's link names the quality that ?wersja= asks for, else the best one. A video kept on
     * YouTube (its file is a YouTube link) gets the blank clip in the player and the YouTube frame.
     */
    private static String videoPage(String[] video, String query) {
        String quality = video[3].isEmpty() ? "360p" : video[3];
        for (String q : QUALITIES) {
            if (("wersja=" + q).equals(query)) quality = q;
        }
        boolean youTube = video[4].startsWith("https://www.youtube.com/");
        return "<html><head>\n<title>" + escape(video[1]) + "</title>\n</head><body>\n<script>\n"
                + "video.setAttribute(\"src\",'http://vwaw.cda.pl/" + (youTube ? "blank" : "file/" + video[0] + "/" + quality) + ".mp4');\n"
                + "</script>\n" + (youTube ? "<iframe src=\"" + video[4] + "\"></iframe>\n" : "") + "</body></html>\n";
    }

    /** The known session that the Cookie header ("name=value; name=value") carries, or null. */
    private String sessionOf(String cookie) {
        for (String pair : cookie == null ? new String[0] : cookie.split(";")) {
            String[] nameValue = pair.trim().split("=", 2);
            if (nameValue[0].equals("cda_session") && nameValue.length == 2 && sessions.contains(nameValue[1])) return nameValue[1];
        }
        return null;
    }

    private String[] find(String id) {
        for (String[] video : catalogue) {
            if (video[0].equals(id)) return video;
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(OutputStream out, int status, String type, String body, String setCookie) throws IOException {
        send(out, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), setCookie);
    }

    private static void send(OutputStream out, int status, String type, byte[] body, String setCookie) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n"
                + (setCookie == null ? "" : "Set-Cookie: " + setCookie + "\r\n") + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
