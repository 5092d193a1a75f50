// Stand-in for the pairing service that links a display to a CMS by a code: the console (CmsPairingClient)
// asks it for a code, a CMS user authorises the code for their CMS, and the console then fetches the CMS's
// address and key. It answers
//   POST /generateCode (form hardwareId, type, version) -> {"user_code", "device_code", "timeout", "message"}
//   GET  /getDetails?user_code=..&device_code=..      -> {"message"} while pending, then {"cmsAddress", "cmsKey", "message"}
//   POST /authorise?user_code=..                       -> what the CMS user does in "Add Display (Code)"
// for the one CMS it is started with. Only the JDK is used, so it runs as it is:
//   java stubs/pairing/standin/pairing/StandInPairing.java [--port 9081] [--cms http://localhost:9080] [--key stand-in-key]
// and the console reaches it through its setting pairing_service_url (AIR3_PLAYER_CMS).
package standin.pairing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInPairing {
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    public final String cmsAddress;
    public final String cmsKey;
    /** user code -> its device code; authorised codes are in {@link #authorised}. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Set<String> authorised = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public StandInPairing(String cmsAddress, String cmsKey) {
        this.cmsAddress = cmsAddress;
        this.cmsKey = cmsKey;
    }

    /** Starts serving on the port (0: a free one). */
    public StandInPairing start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "{\"message\":\"" + e + "\"}");
            } finally {
                exchange.close();
            }
        });
        server.start();
        log("serving on port %d, pairing displays with %s", server.getAddress().getPort(), cmsAddress);
        return this;
    }

    /** The address to set as the console's pairing service. */
    public String address() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A CMS user enters the code: the display it belongs to may now fetch the CMS's address and key. */
    public boolean authorise(String userCode) {
        if (!codes.containsKey(userCode)) {
            return false;
        }
        authorised.add(userCode);
        log("code %s authorised", userCode);
        return true;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (path.equals("/generateCode") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            StringBuilder userCode = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                userCode.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
            }
            String deviceCode = UUID.randomUUID().toString();
            codes.put(userCode.toString(), deviceCode);
            log("code %s for %s (%s %s); authorise: curl -X POST '%s/authorise?user_code=%s'", userCode,
                    body.get("hardwareId"), body.get("type"), body.get("version"), address(), userCode);
            reply(exchange, 200, "{\"user_code\":\"" + userCode + "\",\"device_code\":\"" + deviceCode
                    + "\",\"timeout\":600,\"message\":\"\"}");
        } else if (path.equals("/getDetails")) {
            String userCode = query.getOrDefault("user_code", "");
            if (!query.getOrDefault("device_code", "").equals(codes.get(userCode))) {
                reply(exchange, 404, "{\"message\":\"Unknown code\"}");
            } else if (!authorised.contains(userCode)) {
                reply(exchange, 200, "{\"message\":\"Code " + userCode + " is not authorised yet\"}");
            } else {
                log("code %s fetched the CMS details", userCode);
                reply(exchange, 200, "{\"cmsAddress\":\"" + cmsAddress + "\",\"cmsKey\":\"" + cmsKey
                        + "\",\"message\":\"Display linked to " + cmsAddress + "\"}");
            }
        } else if (path.equals("/authorise") && exchange.getRequestMethod().equals("POST")) {
            boolean known = authorise(query.getOrDefault("user_code", ""));
            reply(exchange, known ? 200 : 404, known ? "{\"message\":\"Authorised\"}" : "{\"message\":\"Unknown code\"}");
        } else {
            reply(exchange, 404, "{\"message\":\"Not found\"}");
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void log(String format, Object... args) {
        System.out.println("[stand-in pairing] " + String.format(format, args));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new LinkedHashMap<>();
        options.put("--port", "9081");
        options.put("--cms", "http://localhost:9080");
        options.put("--key", "stand-in-key");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!options.containsKey(args[i])) {
                throw new IllegalArgumentException("Unknown option " + args[i] + "; options: " + options.keySet());
            }
            options.put(args[i], args[i + 1]);
        }
        new StandInPairing(options.get("--cms"), options.get("--key")).start(Integer.parseInt(options.get("--port")));
    }
}
