/*
 * Client for the CMS XMDS SOAP endpoint over OkHttp. Each public operation puts its arguments in
 * an ordered map, and call() wraps them in a SOAP envelope. call() then POSTs the envelope to the
 * normalized xmds.php URL with v=5 and method query parameters and returns the text inside the
 * <Method>Response element. Register, required-files and schedule replies carry XML that is parsed
 * a second time. File downloads arrive as Base64 chunks that are joined together. The identity
 * values given to the constructor go into every request, and the client keeps no other mutable
 * state.
 */
package com.bratelix.playerlicensetest;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmdsSoapClient {
    private static final MediaType XML = MediaType.get("text/xml; charset=utf-8");

    private final String cmsUrl;
    private final String serverKey;
    private final String hardwareKey;
    private final String displayName;
    private final String clientType;
    private final String clientVersion;
    private final String operatingSystemJson;
    private final OkHttpClient httpClient;

    public XmdsSoapClient(
            String cmsUrl,
            String serverKey,
            String hardwareKey,
            String displayName,
            String clientType,
            String clientVersion,
            String operatingSystemJson,
            OkHttpClient httpClient
    ) {
        // The URL is normalized once, so every request is built from the same base ending in
        // /xmds.php.
        this.cmsUrl = normalizeCmsUrl(cmsUrl);
        this.serverKey = serverKey;
        this.hardwareKey = hardwareKey;
        this.displayName = displayName;
        this.clientType = clientType;
        this.clientVersion = clientVersion;
        this.operatingSystemJson = operatingSystemJson;
        this.httpClient = httpClient;
    }

    public XmdsRegisterResult registerDisplay() throws Exception {
        // LinkedHashMap keeps insertion order, which becomes the order of the argument elements in
        // the envelope.
        Map<String, String> args = new LinkedHashMap<>();
        args.put("serverKey", serverKey);
        args.put("hardwareKey", hardwareKey);
        args.put("displayName", displayName);
        args.put("clientType", clientType);
        args.put("clientVersion", clientVersion);
        args.put("clientCode", "0");
        args.put("operatingSystem", operatingSystemJson);
        args.put("macAddress", "");
        args.put("xmrChannel", hardwareKey);
        args.put("xmrPubKey", "");
        args.put("licenceResult", "licensed");

        // The unwrapped response is itself an XML document (or plain text), which
        // parseRegisterPayload reads.
        String xml = call("RegisterDisplay", args);
        return parseRegisterPayload(xml);
    }

    public XmdsRequiredFilesResult requiredFiles() throws Exception {
        Map<String, String> args = new LinkedHashMap<>();
        args.put("serverKey", serverKey);
        args.put("hardwareKey", hardwareKey);

        String xml = call("RequiredFiles", args);
        Document document = parseXml(xml);
        return new XmdsRequiredFilesResult(
                xml,
                countElementsBySuffix(document.getDocumentElement(), "file"),
                countFilesByType(document.getDocumentElement(), "layout"),
                countFilesByType(document.getDocumentElement(), "media")
        );
    }

    public XmdsScheduleResult schedule() throws Exception {
        Map<String, String> args = new LinkedHashMap<>();
        args.put("serverKey", serverKey);
        args.put("hardwareKey", hardwareKey);

        String xml = call("Schedule", args);
        Document document = parseXml(xml);
        String defaultLayoutId = "";
        Element scheduleElement = document.getDocumentElement();
        if (scheduleElement != null) {
            // Depth-first search for the first element named "default" or "prefix:default".
            Element defaultNode = findFirstElementBySuffix(scheduleElement, "default");
            if (defaultNode != null) {
                defaultLayoutId = readAttribute(defaultNode, "file");
            }
        }
        return new XmdsScheduleResult(
                xml,
                countElementsBySuffix(document.getDocumentElement(), "layout"),
                countElementsBySuffix(document.getDocumentElement(), "overlay"),
                defaultLayoutId
        );
    }

    /**
     * Downloads in chunks of at most 512000 bytes. For example, an expectedSize of 1200000 asks
     * for 512000, then 512000, then 176000 bytes. It stops once the offset reaches 1200000.
     */
    public byte[] downloadFile(String fileId, String type, long expectedSize) throws Exception {
        int chunkSize = 500 * 1024;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int offset = 0;

        while (true) {
            // An unknown size (0 or less) asks for whole chunks until the CMS sends a short one.
            int requestChunkSize = (int) Math.min(chunkSize, expectedSize > 0 ? Math.max(expectedSize - offset, 1) : chunkSize);
            Map<String, String> args = new LinkedHashMap<>();
            args.put("version", "3");
            args.put("serverKey", serverKey);
            args.put("hardwareKey", hardwareKey);
            args.put("fileId", fileId);
            args.put("fileType", type);
            args.put("chunkOffset", String.valueOf(offset));
            args.put("chuckSize", String.valueOf(requestChunkSize));

            String base64 = call("GetFile", args);
            // An empty reply ends the download, and the bytes gathered so far are returned.
            if (TextUtils.isEmpty(base64)) {
                break;
            }
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            buffer.write(data);
            // The offset moves by the decoded byte count, not the Base64 length.
            offset += data.length;
            // A zero-length chunk always stops the loop. With a known size, the loop stops once
            // the offset reaches that size. With an unknown size, it stops when a chunk is shorter
            // than the one requested.
            if (data.length == 0 || (expectedSize <= 0 ? data.length < requestChunkSize : offset >= expectedSize)) {
                break;
            }
        }

        return buffer.toByteArray();
    }

    /**
     * Returns the unwrapped response text as is, with no further parsing.
     */
    public String getResource(String layoutId, String regionId, String mediaId) throws Exception {
        Map<String, String> args = new LinkedHashMap<>();
        args.put("serverKey", serverKey);
        args.put("hardwareKey", hardwareKey);
        args.put("layoutId", layoutId);
        args.put("regionId", regionId);
        args.put("mediaId", mediaId);
        return call("GetResource", args);
    }

    /**
     * Sends one SOAP request and unwraps its result. A non-2xx status throws IOException with the
     * body text, and SOAP faults are turned into exceptions by extractSoapValue.
     */
    private String call(String method, Map<String, String> args) throws Exception {
        String url = buildMethodUrl(method);

        String xmlRequest = buildEnvelope(method, args);

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(xmlRequest.getBytes(StandardCharsets.UTF_8), XML))
                .header("SOAPAction", "urn:xmds#" + method)
                .build();

        // try-with-resources closes the response and its body on every path.
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            // The body is read before the status check, so the error message carries the server's
            // reply.
            String xmlResponse = body != null ? body.string() : "";
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " em " + method + ": " + xmlResponse);
            }
            return extractSoapValue(xmlResponse, method + "Response");
        }
    }

    private String buildMethodUrl(String method) {
        // Example: "h/xmds.php" becomes "h/xmds.php?v=5&method=Schedule". A URL that already has
        // "?a=1" gets "&v=5&method=Schedule" added instead.
        return cmsUrl + (cmsUrl.contains("?") ? "&" : "?") + "v=5&method=" + method;
    }

    /**
     * Examples: " h/ " becomes "h/xmds.php", "h/xmds.php//" becomes "h/xmds.php", and null becomes
     * "/xmds.php".
     */
    private static String normalizeCmsUrl(String cmsUrl) {
        String normalized = cmsUrl == null ? "" : cmsUrl.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (!normalized.endsWith("/xmds.php")) {
            normalized = normalized + "/xmds.php";
        }
        return normalized;
    }

    /**
     * The method element uses the tns (urn:xmds) prefix. Each argument is an unprefixed child
     * whose value is escaped but whose key is not, so keys must be valid element names.
     */
    private String buildEnvelope(String method, Map<String, String> args) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" ");
        sb.append("xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" ");
        sb.append("xmlns:tns=\"urn:xmds\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        sb.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
        sb.append("<soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
        sb.append("<tns:").append(method).append(">");
        for (Map.Entry<String, String> entry : args.entrySet()) {
            sb.append("<").append(entry.getKey()).append(">")
               .append(escapeXml(entry.getValue()))
               .append("</").append(entry.getKey()).append(">");
        }
        sb.append("</tns:").append(method).append(">");
        sb.append("</soap:Body></soap:Envelope>");
        return sb.toString();
    }

    /**
     * & is replaced first so the entities added by the later replacements are not escaped again. A
     * null value gives an empty element.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return "";
        }
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * If there is no Body, or no response element and no Fault, the whole reply is returned
     * unchanged. Otherwise it returns the trimmed text of the response element's first child
     * element, which unescapes any embedded XML. For example,
     * <XResponse><r>&lt;a/&gt;</r></XResponse> yields "<a/>".
     */
    private static String extractSoapValue(String xml, String expectedLocalName) throws Exception {
        Document document = parseXml(xml);
        Element body = findFirstElementBySuffix(document.getDocumentElement(), "Body");
        if (body == null) {
            return xml;
        }

        Element responseNode = findFirstElementBySuffix(body, expectedLocalName);
        if (responseNode == null) {
            Element fault = findFirstElementBySuffix(body, "Fault");
            if (fault != null) {
                // The text content joins all of the fault's child texts, such as the code and the
                // string, into one message.
                throw new IOException("SOAP Fault: " + fault.getTextContent().trim());
            }
            return xml;
        }

        Element child = firstChildElement(responseNode);
        if (child == null) {
            // A response element with no child element gives its own text content.
            return responseNode.getTextContent().trim();
        }
        String content = child.getTextContent();
        return content == null ? "" : content.trim();
    }

    private static XmdsRegisterResult parseRegisterPayload(String xml) throws Exception {
        // A payload that does not start with "<" after trimming, such as a plain status message,
        // is not parsed.
        if (TextUtils.isEmpty(xml) || !xml.trim().startsWith("<")) {
            return XmdsRegisterResult.empty(xml);
        }
        Document document = parseXml(xml);
        Element root = document.getDocumentElement();
        if (root == null) {
            return XmdsRegisterResult.empty(xml);
        }

        String code = readAttribute(root, "code");
        String message = readAttribute(root, "message");
        if (TextUtils.isEmpty(message)) {
            // With no message attribute, the root's full text content becomes the message.
            message = root.getTextContent() == null ? "" : root.getTextContent().trim();
        }

        List<String> settings = new ArrayList<>();
        NodeList children = root.getChildNodes();
        // Only direct child elements are read. For example, <s name="a"> 1 </s> becomes "a=1".
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) node;
            if (element.hasAttribute("name")) {
                settings.add(element.getAttribute("name") + "=" + element.getTextContent().trim());
            }
        }
        return new XmdsRegisterResult(code, message, xml, settings);
    }

    /**
     * Recursive count that includes root itself. It checks the full node name, prefix included,
     * case-insensitively by ending. "layout" matches <layout> and <Layout>, and also any name that
     * merely ends in it.
     */
    private static int countElementsBySuffix(Element root, String localNameSuffix) {
        if (root == null) {
            return 0;
        }
        int count = 0;
        String localName = root.getNodeName();
        if (localName != null && localName.toLowerCase().endsWith(localNameSuffix.toLowerCase())) {
            count++;
        }
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                count += countElementsBySuffix((Element) node, localNameSuffix);
            }
        }
        return count;
    }

    /** RequiredFiles lists each file as a file row, its kind in the type attribute. */
    private static int countFilesByType(Element root, String type) {
        // getElementsByTagName matches descendants named exactly "file", case-sensitively, unlike
        // countElementsBySuffix.
        NodeList rows = root.getElementsByTagName("file");
        int count = 0;
        for (int i = 0; i < rows.getLength(); i++) {
            if (type.equals(((Element) rows.item(i)).getAttribute("type"))) {
                count++;
            }
        }
        return count;
    }

    private static String readAttribute(Element element, String attrName) {
        // Returns "" for a null element or an absent attribute, never null.
        return element == null ? "" : (element.hasAttribute(attrName) ? element.getAttribute(attrName) : "");
    }

    /**
     * Skips text and other non-element nodes and returns null when there is no child element.
     */
    private static Element firstChildElement(Element element) {
        if (element == null) {
            return null;
        }
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * Pre-order, depth-first search that tests the node itself first. A name matches,
     * case-sensitively, if it is exactly the suffix or ends with ":" plus the suffix, so
     * "soap:Body" matches "Body" but "MyBody" does not.
     */
    private static Element findFirstElementBySuffix(Element node, String suffix) {
        if (node == null) {
            return null;
        }
        String localName = node.getNodeName();
        if (localName != null && (localName.equals(suffix) || localName.endsWith(":" + suffix))) {
            return node;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element found = findFirstElementBySuffix((Element) child, suffix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Document parseXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace-unaware parsing keeps prefixes in getNodeName (for example "soap:Body"), which
        // is why lookups match by suffix.
        factory.setNamespaceAware(false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Builds the operating-system JSON from Build fields (brand, manufacturer, model, release and
     * SDK level). If building it throws, "{}" is returned instead.
     */
    public static String buildOperatingSystemJson() {
        try {
            JSONObject os = new JSONObject();
            os.put("brand", Build.BRAND);
            os.put("manufacturer", Build.MANUFACTURER);
            os.put("model", Build.MODEL);
            os.put("version", Build.VERSION.RELEASE);
            os.put("sdk", Build.VERSION.SDK_INT);
            return os.toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }
}
