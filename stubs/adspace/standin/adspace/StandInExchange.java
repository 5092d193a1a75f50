// Stand-in for the ad exchange: a plain ad server for the player's ad-exchange client (AdspaceExchangeManager).
// Each request (GET /vast?displayId=...) is answered with the envelope the client reads,
// <adspace shareOfVoice duration>, holding VAST with image ads: each ad has an impression url ([TIMESTAMP],
// [LATLONG]), an error url ([ERRORCODE]) and one creative, a plain placeholder image in a colour of its own that
// it serves under /creatives/. The impression and error calls it gets are kept, one line each, in
// impressions.log and errors.log in the received folder. Only the JDK is used, so it runs as it is:
//   java stubs/adspace/standin/adspace/StandInExchange.java [--port 9081] [--ads 2] [--share 1200]
//        [--duration 10] [--missing ""] [--received target/exchange-received]
// --share is the seconds an hour the ads take, --duration the seconds of one ad; --missing names ads (e.g. "2")
// whose creative is not served, so that they fail in the player.
package standin.adspace;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class StandInExchange {
    private static final int[] COLOURS = {0xffe07020, 0xff2060d0, 0xff30a040, 0xffa030a0};

    public final int ads;
    public final int shareOfVoice;
    public final int duration;
    public final List<String> missing;
    public final File received;
    private HttpServer server;

    public StandInExchange(int ads, int shareOfVoice, int duration, String missing, File received) {
        this.ads = ads;
        this.shareOfVoice = shareOfVoice;
        this.duration = duration;
        this.missing = Arrays.asList(missing.split(","));
        this.received = received;
    }

    /** Starts serving on the port (0: a free one). */
    public StandInExchange start(int port) throws IOException {
        received.mkdirs();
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
        log("serving %d ads on port %d, keeping the calls in %s", ads, server.getAddress().getPort(), received);
        return this;
    }

    /** The address the player's adspaceExchangeUrl setting names. */
    public String address() {
        return "http://localhost:" + server.getAddress().getPort() + "/vast";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.equals("/vast")) {
            log("GET /vast?%s", query);
            reply(exchange, 200, "application/xml", vast(host).getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/creatives/ad-\\d+\\.png") && creative(path.replaceAll("\\D", "")) != null) {
            reply(exchange, 200, "image/png", creative(path.replaceAll("\\D", "")));
        } else if (path.equals("/impression") || path.equals("/error")) {
            String line = new Date() + " " + query + "\n";
            log("%s %s", path, query);
            Files.write(new File(received, path.equals("/impression") ? "impressions.log" : "errors.log").toPath(),
                    line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            reply(exchange, 200, "text/plain", new byte[0]);
        } else {
            reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String vast(String host) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<adspace shareOfVoice=\""
                + shareOfVoice + "\" duration=\"" + duration + "\">\n<VAST version=\"3.0\">\n");
        for (int ad = 1; ad <= ads; ad++) {
            xml.append("<Ad id=\"ad-").append(ad).append("\"><InLine><AdSystem>stand-in exchange</AdSystem><AdTitle>Ad ")
                    .append(ad).append("</AdTitle>\n<Impression><![CDATA[").append(host).append("/impression?ad=").append(ad)
                    .append("&t=[TIMESTAMP]&ll=[LATLONG]]]></Impression>\n<Error><![CDATA[").append(host).append("/error?ad=")
                    .append(ad).append("&code=[ERRORCODE]]]></Error>\n<Creatives><Creative id=\"creative-").append(ad)
                    .append("\"><Linear><Duration>").append(String.format("%02d:%02d:%02d", duration / 3600, duration / 60 % 60, duration % 60))
                    .append("</Duration><MediaFiles><MediaFile delivery=\"progressive\" type=\"image/png\" width=\"320\" height=\"180\"><![CDATA[")
                    .append(host).append("/creatives/ad-").append(ad).append(".png]]></MediaFile></MediaFiles></Linear></Creative></Creatives>")
                    .append("</InLine></Ad>\n");
        }
        return xml.append("</VAST>\n</adspace>\n").toString();
    }

    /** Ad n's placeholder: a solid image in its colour; null if there is no such ad or it is missing. */
    private byte[] creative(String n) throws IOException {
        int ad = Integer.parseInt(n);
        if (ad < 1 || ad > ads || missing.contains(n)) {
            return null;
        }
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[320 * 180];
        Arrays.fill(pixels, COLOURS[(ad - 1) % COLOURS.length]);
        image.setRGB(0, 0, 320, 180, pixels, 0, 320);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void log(String format, Object... args) {
        System.out.println("[stand-in exchange] " + String.format(format, args));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new LinkedHashMap<>();
        options.put("--port", "9081");
        options.put("--ads", "2");
        options.put("--share", "1200");
        options.put("--duration", "10");
        options.put("--missing", "");
        options.put("--received", "target/exchange-received");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!options.containsKey(args[i])) {
                throw new IllegalArgumentException("Unknown option " + args[i] + "; options: " + options.keySet());
            }
            options.put(args[i], args[i + 1]);
        }
        new StandInExchange(Integer.parseInt(options.get("--ads")), Integer.parseInt(options.get("--share")),
                Integer.parseInt(options.get("--duration")), options.get("--missing"), new File(options.get("--received")))
                .start(Integer.parseInt(options.get("--port")));
    }
}
