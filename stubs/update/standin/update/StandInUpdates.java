// Stand-in for the update server that the app's update check (AutoUpdater) asks at the API base URL: it answers
// the check from a folder of builds and serves them. A build is a file named <package>-<versionCode>.apk.
//   GET /api/v1/player/updates/latest?package=P&version_code=N
//       -> {"package", "version_code", "url", "md5", "size"} of the newest build of P above N, or 204 if there is none
//   GET /builds/<file> -> the build
// Each call is logged. Only the JDK is used, so it runs as it is:
//   java stubs/update/standin/update/StandInUpdates.java [--port 9083] [--builds target/updates]
package standin.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class StandInUpdates {
    public final File builds;
    private HttpServer server;

    public StandInUpdates(File builds) {
        this.builds = builds;
    }

    /** Starts serving on the port (0: a free one). */
    public StandInUpdates start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        log("serving the builds in %s on port %d", builds, server.getAddress().getPort());
        return this;
    }

    /** The API base URL the app's update check is given. */
    public String address() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        log("GET %s", exchange.getRequestURI());
        File build = new File(builds, path.substring(path.lastIndexOf('/') + 1));
        if (path.equals("/api/v1/player/updates/latest")) {
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                query.put(pair.replaceAll("=.*", ""), URLDecoder.decode(pair.replaceAll("^[^=]*=?", ""), StandardCharsets.UTF_8));
            }
            String latest = latest(query.get("package"), Integer.parseInt(query.getOrDefault("version_code", "0")),
                    "http://" + exchange.getRequestHeaders().getFirst("Host"));
            log("latest for %s above %s: %s", query.get("package"), query.get("version_code"), latest == null ? "none" : latest);
            reply(exchange, latest == null ? 204 : 200, "application/json", latest == null ? new byte[0] : latest.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/builds/") && build.isFile()) {
            reply(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(build.toPath()));
        } else {
            reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The newest build of the package above the version code, as the check's answer; null if there is none. */
    private String latest(String packageName, int versionCode, String host) throws Exception {
        File newest = null;
        int newestCode = versionCode;
        File[] files = builds.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (packageName != null && name.matches(Pattern.quote(packageName) + "-\\d+\\.apk")) {
                int code = Integer.parseInt(name.substring(packageName.length() + 1, name.length() - 4));
                if (code > newestCode) {
                    newest = file;
                    newestCode = code;
                }
            }
        }
        if (newest == null) {
            return null;
        }
        byte[] bytes = Files.readAllBytes(newest.toPath());
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            md5.append(String.format("%02x", b));
        }
        return "{\"package\":\"" + packageName + "\",\"version_code\":" + newestCode + ",\"url\":\"" + host + "/builds/"
                + newest.getName() + "\",\"md5\":\"" + md5 + "\",\"size\":" + bytes.length + "}";
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void log(String format, Object... args) {
        System.out.println("[stand-in updates] " + String.format(format, args));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("--port", "9083");
        options.put("--builds", "target/updates");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!options.containsKey(args[i])) {
                throw new IllegalArgumentException("Unknown option " + args[i] + "; options: " + options.keySet());
            }
            options.put(args[i], args[i + 1]);
        }
        new StandInUpdates(new File(options.get("--builds"))).start(Integer.parseInt(options.get("--port")));
    }
}
