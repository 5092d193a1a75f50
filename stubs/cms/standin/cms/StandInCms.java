// Stand-in for the CMS: a plain XMDS server for the player to register with and collect from. It answers the
// XMDS SOAP calls (RegisterDisplay, RequiredFiles, GetFile, GetDependency, GetResource, Schedule, GetData,
// GetWeather, MediaInventory, SubmitLog, SubmitStats, NotifyStatus, SubmitScreenShot, ReportFaults) in the
// formats the player's clients (app/profile) read, from a folder of content, and serves the files by HTTP too,
// with the version probe (?what) and /clock. What players submit is kept as files, one folder per hardware key.
// When display.xml names an xmrNetworkAddress, it is also the XMR publisher: a PUB socket on that address's port
// (0: a free one, told to the players at registration) with the heartbeat "H" every 30 s, and each command POSTed
// to /xmr?hardwareKey=... (a JSON body) published on that display's xmrChannel as [channel, key, json]. Only the
// JDK and jeromq are used, so it runs as it is:
//   java -cp ~/.m2/repository/org/zeromq/jeromq/0.6.0/jeromq-0.6.0.jar stubs/cms/standin/cms/StandInCms.java
//        [--port 9080] [--key stand-in-key] [--content stubs/content] [--received target/cms-received]
// The content folder holds display.xml (the display settings RegisterDisplay sends; display-<hardwareKey>.xml
// instead, where there is one for that display), schedule.xml (sent as it is)
// and, when weather criteria are tried, weather.json (what GetWeather answers),
// and the files the display needs: <id>.xlf layouts and their media, and a build of the app that display.xml may
// offer (upgradeApk "file,versionCode", sent with the file's MD5). The files are indexed once at start, with
// their MD5 and size, as a CMS keeps them in its database. data/<widgetId>.json is a data widget's data: the
// widget gets a data row in RequiredFiles, and GetData answers with the file.
package standin.cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public final class StandInCms {
    /** The XMDS version this CMS answers the probe with. */
    public static final int VERSION = 7;

    public final File content;
    public final File received;
    public final String key;
    private final Map<String, Entry> files = new LinkedHashMap<>();
    private final AtomicInteger sequence = new AtomicInteger();
    private HttpServer server;
    // The XMR publisher, its address as the players are told it, and each display's channel
    private ZContext xmrContext;
    private ZMQ.Socket xmrPublisher;
    private String xmrAddress;
    private final Map<String, String> xmrChannels = new ConcurrentHashMap<>();

    /** One file the display needs: a layout (fetched by GetFile) or a media file (fetched by HTTP). */
    private static final class Entry {
        String type;
        int id;
        File file;
        String md5;
        String code;
    }

    public StandInCms(File content, File received, String key) throws Exception {
        this.content = content;
        this.received = received;
        this.key = key;
        File[] list = content.listFiles(File::isFile);
        Arrays.sort(list);
        int mediaId = 1000;
        for (File file : list) {
            if (file.getName().equals("schedule.xml") || file.getName().matches("display(-.*)?\\.xml") || file.getName().equals("weather.json")) {
                continue;
            }
            Entry entry = new Entry();
            entry.file = file;
            entry.md5 = md5(Files.readAllBytes(file.toPath()));
            if (file.getName().matches("\\d+\\.xlf")) {
                entry.type = "layout";
                entry.id = Integer.parseInt(file.getName().replace(".xlf", ""));
                entry.code = parse(Files.readAllBytes(file.toPath())).getDocumentElement().getAttribute("code");
            } else {
                entry.type = "media";
                entry.id = mediaId++;
            }
            files.put(file.getName(), entry);
        }
    }

    /** Starts serving on the port (0: a free one). */
    public StandInCms start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
        log("serving %s on port %d, key %s, keeping submissions in %s", content, port(), key, received);
        NodeList xmr = parse(Files.readAllBytes(new File(content, "display.xml").toPath())).getElementsByTagName("xmrNetworkAddress");
        if (xmr.getLength() > 0) {
            startXmr(xmr.item(0).getTextContent().trim());
        }
        return this;
    }

    /** Binds the XMR PUB socket on the address's host and port (0: a free one) and sends the heartbeat. */
    private void startXmr(String address) {
        java.net.URI uri = java.net.URI.create(address);
        xmrContext = new ZContext();
        xmrPublisher = xmrContext.createSocket(SocketType.PUB);
        int port = uri.getPort() > 0 ? uri.getPort() : xmrPublisher.bindToRandomPort("tcp://" + uri.getHost());
        if (uri.getPort() > 0) {
            xmrPublisher.bind(address);
        }
        xmrAddress = "tcp://" + uri.getHost() + ":" + port;
        Thread heartbeat = new Thread(() -> {
            while (publish("H", "", "")) {
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "stand-in XMR heartbeat");
        heartbeat.setDaemon(true);
        heartbeat.start();
        log("XMR publisher on %s", xmrAddress);
    }

    /**
     * Publishes a command to the display with this hardware key, on the channel it registered with; a command
     * without createdDt is stamped now, with a ttl of 120 s. False when the display has not registered.
     */
    public boolean xmr(String hardwareKey, String json) {
        String channel = xmrChannels.get(hardwareKey);
        if (channel == null) {
            return false;
        }
        if (!json.contains("\"createdDt\"")) {
            String rest = json.trim().substring(1);
            json = "{\"createdDt\":\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date())
                    + "\",\"ttl\":120" + (rest.trim().equals("}") ? "" : ",") + rest;
        }
        log("XMR to %s on %s: %s", hardwareKey, channel, json);
        return publish(channel, "", json);
    }

    private synchronized boolean publish(String channel, String key, String json) {
        if (xmrContext == null || xmrContext.isClosed()) {
            return false;
        }
        return xmrPublisher.sendMore(channel) && xmrPublisher.sendMore(key) && xmrPublisher.send(json);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The CMS address to provision a player with. */
    public String address() {
        return "http://localhost:" + port();
    }

    public void stop() {
        server.stop(0);
        synchronized (this) {
            if (xmrContext != null) {
                xmrContext.close();
            }
        }
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (path.equals("/xmds.php") && "what".equals(query)) {
            reply(exchange, 200, "text/plain", String.valueOf(VERSION));
        } else if (path.equals("/clock")) {
            reply(exchange, 200, "text/plain", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date()));
        } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            log("GET %s", path);
            reply(exchange, 200, "application/octet-stream", Files.readAllBytes(files.get(path.substring(7)).file.toPath()));
        } else if (path.equals("/xmds.php") && exchange.getRequestMethod().equals("POST")) {
            soap(exchange);
        } else if (path.equals("/xmr") && query != null && query.startsWith("hardwareKey=")) {
            boolean sent = xmr(query.substring(12), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(exchange, sent ? 200 : 404, "text/plain", sent ? "published" : "no XMR, or no display registered with that key");
        } else {
            reply(exchange, 404, "text/plain", "Not found");
        }
    }

    private void soap(HttpExchange exchange) throws Exception {
        Element call = null;
        Document request = parse(exchange.getRequestBody().readAllBytes());
        NodeList bodies = request.getElementsByTagName("soap:Body");
        for (Node node = bodies.item(0).getFirstChild(); node != null && call == null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                call = (Element) node;
            }
        }
        String method = call.getTagName().substring(call.getTagName().indexOf(':') + 1);
        String hardwareKey = param(call, "hardwareKey");
        log("%s from %s", method, hardwareKey);
        if (!key.equals(param(call, "serverKey"))) {
            fault(exchange, "Server key refused");
            return;
        }
        switch (method) {
            case "RegisterDisplay":
                Document display = parse(Files.readAllBytes(displayFile(hardwareKey).toPath()));
                Element root = display.getDocumentElement();
                root.setAttribute("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                root.setAttribute("status", "0");
                root.setAttribute("code", "READY");
                root.setAttribute("message", "Display is active and ready to start.");
                registerXmr(hardwareKey, param(call, "xmrChannel"), display);
                offerUpgrade(root);
                respond(exchange, method, "ActivationMessage", text(display));
                break;
            case "RequiredFiles":
                respond(exchange, method, "RequiredFilesXml", requiredFiles("http://" + exchange.getRequestHeaders().getFirst("Host")));
                break;
            case "Schedule":
                respond(exchange, method, "ScheduleXml", new String(Files.readAllBytes(new File(content, "schedule.xml").toPath()), StandardCharsets.UTF_8));
                break;
            case "GetFile":
            case "GetDependency":
                String size = param(call, method.equals("GetFile") ? "chuckSize" : "chunkSize");
                respond(exchange, method, "file", Base64.getEncoder().encodeToString(chunk(find(call),
                        Long.parseLong(param(call, "chunkOffset")), Long.parseLong(size))));
                break;
            case "GetResource":
                respond(exchange, method, "resource", resource(param(call, "layoutId"), param(call, "regionId"), param(call, "mediaId")));
                break;
            case "GetData":
                File data = new File(content, "data/" + param(call, "widgetId") + ".json");
                if (!data.isFile()) {
                    fault(exchange, "No data for widget " + param(call, "widgetId"));
                    break;
                }
                respond(exchange, method, "data", new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
                break;
            case "GetWeather":
                respond(exchange, method, "data", weather());
                break;
            case "MediaInventory":
                keep(hardwareKey, "inventory", ".xml", param(call, "mediaInventory").getBytes(StandardCharsets.UTF_8));
                respond(exchange, method, "success", "true");
                break;
            case "SubmitLog":
                keep(hardwareKey, "log", ".xml", param(call, "logXml").getBytes(StandardCharsets.UTF_8));
                respond(exchange, method, "success", "true");
                break;
            case "SubmitStats":
                keep(hardwareKey, "stats", ".xml", param(call, "statXml").getBytes(StandardCharsets.UTF_8));
                respond(exchange, method, "success", "true");
                break;
            case "NotifyStatus":
                keep(hardwareKey, "status", ".json", param(call, "status").getBytes(StandardCharsets.UTF_8));
                respond(exchange, method, "success", "true");
                break;
            case "SubmitScreenShot":
                keep(hardwareKey, "screenshot", ".jpg", Base64.getMimeDecoder().decode(param(call, "screenShot")));
                respond(exchange, method, "success", "true");
                break;
            case "ReportFaults":
                keep(hardwareKey, "faults", ".json", param(call, "fault").getBytes(StandardCharsets.UTF_8));
                respond(exchange, method, "success", "true");
                break;
            default:
                fault(exchange, "Unknown method " + method);
        }
    }

    /** Keeps the display's XMR channel and gives it the publisher's address. */
    private void registerXmr(String hardwareKey, String channel, Document display) {
        NodeList address = display.getElementsByTagName("xmrNetworkAddress");
        if (address.getLength() > 0 && xmrAddress != null) {
            address.item(0).setTextContent(xmrAddress);
            xmrChannels.put(hardwareKey, channel);
        }
    }

    /** GetWeather: the content folder's weather.json, a list of {"metric", "value", "ttl"} (seconds), or none. */
    private String weather() throws IOException {
        File file = new File(content, "weather.json");
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "[]";
    }

    /** A build display.xml offers in upgradeApk as "file,versionCode" gets the file's MD5 added, as a CMS keeps it. */
    private void offerUpgrade(Element root) {
        NodeList offer = root.getElementsByTagName("upgradeApk");
        String[] value = offer.getLength() == 0 ? new String[0] : offer.item(0).getTextContent().trim().split(",");
        if (value.length == 2 && files.containsKey(value[0])) {
            offer.item(0).setTextContent(value[0] + "," + value[1] + "," + files.get(value[0]).md5);
        }
    }

    /** The display's own settings, display-<hardwareKey>.xml, where the content has them; else display.xml. */
    private File displayFile(String hardwareKey) {
        File own = new File(content, "display-" + hardwareKey + ".xml");
        return own.isFile() ? own : new File(content, "display.xml");
    }

    /** The files rows: layouts by GetFile, media by HTTP, and a resource for each widget the CMS renders. */
    private String requiredFiles(String base) throws Exception {
        StringBuilder xml = new StringBuilder("<files>");
        for (Entry entry : files.values()) {
            String name = entry.file.getName();
            xml.append("<file type=\"").append(entry.type).append("\" id=\"").append(entry.id)
                    .append("\" size=\"").append(entry.file.length()).append("\" md5=\"").append(entry.md5)
                    .append("\" download=\"").append(entry.type.equals("layout") ? "xmds" : "http")
                    .append("\" path=\"").append(entry.type.equals("layout") ? name : base + "/files/" + name)
                    .append("\" saveAs=\"").append(name).append("\"");
            if (entry.code != null && !entry.code.isEmpty()) {
                xml.append(" code=\"").append(entry.code).append("\"");
            }
            xml.append("/>");
        }
        for (Entry entry : files.values()) {
            if (!entry.type.equals("layout")) {
                continue;
            }
            NodeList media = parse(Files.readAllBytes(entry.file.toPath())).getElementsByTagName("media");
            for (int i = 0; i < media.getLength(); i++) {
                Element widget = (Element) media.item(i);
                widgetData(xml, widget);
                if (widget.getAttribute("render").equals("html")) {
                    xml.append("<file type=\"resource\" id=\"").append(widget.getAttribute("id"))
                            .append("\" layoutid=\"").append(entry.id)
                            .append("\" regionid=\"").append(((Element) widget.getParentNode()).getAttribute("id"))
                            .append("\" mediaid=\"").append(widget.getAttribute("id")).append("\"/>");
                }
            }
        }
        return xml.append("</files>").toString();
    }

    /** A data row for a widget whose data the content holds (data/<widgetId>.json), with its updateInterval option. */
    private void widgetData(StringBuilder xml, Element widget) {
        if (new File(content, "data/" + widget.getAttribute("id") + ".json").isFile()) {
            NodeList interval = widget.getElementsByTagName("updateInterval");
            xml.append("<file type=\"widget\" id=\"").append(widget.getAttribute("id")).append("\" updateInterval=\"")
                    .append(interval.getLength() > 0 ? interval.item(0).getTextContent().trim() : "60").append("\"/>");
        }
    }

    /** The file a GetFile or GetDependency asks for: by its path (version 3) or by its type and id. */
    private File find(Element call) {
        String path = param(call, "filePath");
        if (files.containsKey(path)) {
            return files.get(path).file;
        }
        String id = param(call, "fileId").isEmpty() ? param(call, "id") : param(call, "fileId");
        for (Entry entry : files.values()) {
            if (String.valueOf(entry.id).equals(id) && entry.type.equals(param(call, "fileType"))) {
                return entry.file;
            }
        }
        throw new IllegalArgumentException("No such file: " + id);
    }

    private static byte[] chunk(File file, long offset, long size) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        int from = (int) Math.min(offset, bytes.length);
        return Arrays.copyOfRange(bytes, from, (int) Math.min(bytes.length, from + size));
    }

    /** A widget rendered as a page: its raw content. */
    private String resource(String layoutId, String regionId, String mediaId) throws Exception {
        NodeList media = parse(Files.readAllBytes(new File(content, layoutId + ".xlf").toPath())).getElementsByTagName("media");
        for (int i = 0; i < media.getLength(); i++) {
            Element widget = (Element) media.item(i);
            if (widget.getAttribute("id").equals(mediaId) && ((Element) widget.getParentNode()).getAttribute("id").equals(regionId)) {
                NodeList raw = widget.getElementsByTagName("raw");
                return "<html><body>" + (raw.getLength() > 0 ? raw.item(0).getTextContent() : "") + "</body></html>";
            }
        }
        throw new IllegalArgumentException("No such widget: " + layoutId + "/" + regionId + "/" + mediaId);
    }

    private void keep(String hardwareKey, String kind, String extension, byte[] data) throws IOException {
        File folder = new File(received, hardwareKey.replaceAll("[^A-Za-z0-9._-]", "_"));
        folder.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        File file = new File(folder, kind + "-" + stamp + "-" + sequence.incrementAndGet() + extension);
        Files.write(file.toPath(), data);
        log("kept %s", file);
    }

    private void respond(HttpExchange exchange, String method, String tag, String value) throws IOException {
        reply(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"urn:xmds\">"
                + "<SOAP-ENV:Body><ns1:" + method + "Response><" + tag + ">" + escape(value) + "</" + tag + ">"
                + "</ns1:" + method + "Response></SOAP-ENV:Body></SOAP-ENV:Envelope>");
    }

    private void fault(HttpExchange exchange, String reason) throws IOException {
        log("fault: %s", reason);
        reply(exchange, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                + "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Sender</faultcode><faultstring>" + escape(reason)
                + "</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        reply(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String param(Element call, String name) {
        NodeList nodes = call.getElementsByTagName(name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    private static Document parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String text(Document document) throws Exception {
        java.io.StringWriter out = new java.io.StringWriter();
        javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new javax.xml.transform.dom.DOMSource(document), new javax.xml.transform.stream.StreamResult(out));
        return out.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void log(String format, Object... args) {
        System.out.println("[stand-in CMS] " + String.format(format, args));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new LinkedHashMap<>();
        options.put("--port", "9080");
        options.put("--key", "stand-in-key");
        options.put("--content", "stubs/content");
        options.put("--received", "target/cms-received");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!options.containsKey(args[i])) {
                throw new IllegalArgumentException("Unknown option " + args[i] + "; options: " + options.keySet());
            }
            options.put(args[i], args[i + 1]);
        }
        new StandInCms(new File(options.get("--content")), new File(options.get("--received")), options.get("--key"))
                .start(Integer.parseInt(options.get("--port")));
    }
}
