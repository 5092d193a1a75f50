// Stand-in for the licence server that the player's licence client (PlayerLicenseApiClient) asks at the API base URL
// (api_base_url). It always refuses, in the form the client reads as the server's refusal: each licence call
//   POST /api/v1/player/licenses/activate | trial | check
// is answered 200 {"result":"refused","can_play":false,"status":"refused"}, with no token and no licence; anything
// else is 404. Each call is logged and kept (calls). Only the JDK is used, so it runs as it is:
//   java stubs/licence/standin/licence/StandInLicence.java [--port 9084]
package standin.licence;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInLicence {
    /** Each call taken, as "PATH BODY". */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** Starts serving on the port (0: a free one). */
    public StandInLicence start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                String call = path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                calls.add(call);
                boolean licence = exchange.getRequestMethod().equals("POST") && path.matches("/api/v1/player/licenses/(activate|trial|check)");
                byte[] body = (licence ? "{\"result\":\"refused\",\"can_play\":false,\"status\":\"refused\"}" : "Not found")
                        .getBytes(StandardCharsets.UTF_8);
                System.out.println("[stand-in licence] " + exchange.getRequestMethod() + " " + call + " -> " + (licence ? "refused" : "404"));
                exchange.getResponseHeaders().set("Content-Type", licence ? "application/json" : "text/plain");
                exchange.sendResponseHeaders(licence ? 200 : 404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("[stand-in licence] refusing every licence on port " + server.getAddress().getPort());
        return this;
    }

    /** The API base URL the licence client is given. */
    public String address() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && !(args.length == 2 && args[0].equals("--port"))) {
            throw new IllegalArgumentException("Options: [--port 9084]");
        }
        new StandInLicence().start(args.length == 2 ? Integer.parseInt(args[1]) : 9084);
    }
}
