/*
 * Shared client for an XMDS SOAP endpoint over OkHttp. Subclasses supply the protocol version and
 * version-specific calls; the shared calls here build envelopes as strings and send them through
 * callSoap. callSoap posts to serverUrl with the version and method in the query string and
 * retries a transport failure once. It turns SOAP faults and HTTP 429 into their own exceptions
 * and returns the text of one named reply element. The static helpers fetchXmdsVersion and
 * syncClock need no instance, and every request derives its OkHttpClient from
 * XmdsSettings.httpClient.
 */
package app.profile;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.xml.sax.SAXException;

import logging.LogMessage;

import common.RetryLaterException;

import uk.org.galrivio.log.LogManager;

import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsSettings;

public abstract class XmdsBase {
    /**
     * Base endpoint for every call. callSoap appends the query directly: for version 5 and method
     * schedule the suffix is ?v=5&method=schedule.
     */
    public final String serverUrl;
    /**
     * Placed in the serverKey element of each envelope built here and in subclasses.
     */
    public final String serverKey;
    /**
     * Static, so a 429 seen by any instance sets one shared time. callSoap stores local now plus
     * the Retry-After seconds here just before throwing RetryLaterException; no code here clears
     * it, and it is null until the first 429.
     */
    public static org.joda.time.LocalDateTime retryAt;

    public XmdsBase(String serverUrl, String serverKey) {
        this.serverUrl = serverUrl;
        this.serverKey = serverKey;
    }

    /**
     * Replaces the five XML special characters with their predefined entities so a value can sit
     * inside an element, and turns null into an empty string rather than "null". Example: a<b &
     * 'c' becomes a&lt;b &amp; &apos;c&apos;.
     */
    public static String escapeXml(String input) {
        if (input == null)
            return "";
        StringBuilder escaped = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            switch (ch) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(ch);
                    break;
            }
        }
        return escaped.toString();
    }

    // get a small message about the device
    public static String deviceInfo() {
        // Collects five android.os.Build fields into one JSON object, with sdk as a number. Any
        // exception gives an empty string, so a caller embedding it in an envelope gets an empty
        // element instead of a failure.
        try {
            JSONObject info = new JSONObject();

            info.put("manufacturer", Build.MANUFACTURER);
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("version", Build.VERSION.RELEASE);
            info.put("sdk", Build.VERSION.SDK_INT);

            return info.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads the CMS time with a GET to PlayerSettings.serverAddress plus /clock and applies it
     * through XmdsSettings.setDateTime. It throws on a non-2xx status, a missing body or any
     * network error, and makes no retry of its own.
     */
    public static void syncClock(Context context) throws Exception {
        String date;

        // Switching https to http keeps this request from depending on TLS, which is what
        // fetchXmdsVersion calls it to recover from.
        URL url = new URL(PlayerSettings.serverAddress.replace("https://", "http://") + "/clock");

        // Copies the shared client's configuration with a 10-second connect timeout; the shared
        // client itself keeps its own settings.
        OkHttpClient client = XmdsSettings.httpClient.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .build();

        Request request = new Request.Builder()
            .url(url)
            .build();

        Response response = client.newCall(request).execute();

        // On success the whole body becomes the date string before it is closed. On failure the
        // response is closed before throwing, so its connection is released.
        if (response.isSuccessful()) {
            if (response.body() == null)
                throw new Exception("Null clock body");
            date = response.body().string();
            response.body().close();
        } else {
            response.close();
            throw new Exception("Unable to connect to CMS. " + response);
        }

        // Joda's Z letter in this pattern expects a numeric zone offset such as +0100 after the
        // seconds.
        XmdsSettings.setDateTime(context, date, org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ"));
    }

    // retrieve the XMDS version from the server and cache if possible
    //  return 0 on failure
    public static int fetchXmdsVersion(final Context context, String serverUrl, boolean retry) {
        // Starts at 3 so a body that is not an integer leaves it at 3. The NumberFormatException
        // handler stores 3, and control then falls through to return it.
        int version = 3;
        URL url;

        try {
            // The version endpoint is serverUrl itself, fetched with a plain GET. The body must be
            // just a number: " 5\n" trims to 5.
            url = new URL(serverUrl);

            OkHttpClient client = XmdsSettings.httpClient.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

            Request request = new Request.Builder()
                .url(url)
                .build();

            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String body = response.body().string();
                version = Integer.parseInt(body.trim());
                response.body().close();
            } else {
                response.close();
                // A non-2xx status lands in the generic handler below, which reports it and
                // returns 0.
                throw new Exception("Unable to connect to XMDS. " + response);
            }

            // The value is cached only after a successful parse. The SSL and generic handlers
            // return 0 without touching the stored version.
            XmdsSettings.setXmdsVersion(context, version);
        } catch (NumberFormatException e) {
            XmdsSettings.setXmdsVersion(context, 3);
        } catch (javax.net.ssl.SSLException e) {
            // SSL Exceptions might be related to the time being out of sync.
            ErrorReporter.report(new LogMessage(context, 1, "XmdsBase", "E = " + e.getClass() + "/" + e.getMessage()), true);

            // The retry flag allows one clock sync and one second attempt: the recursive call
            // passes true, so a second SSL failure reaches return 0. The sync runs only when
            // PlayerSettings.timeSyncFromCms is set.
            if (!retry && PlayerSettings.timeSyncFromCms) {
                try {
                    syncClock(context);
                    return fetchXmdsVersion(context, serverUrl, true);
                } catch (Exception e2) {
                    ErrorReporter.report(new LogMessage(context, 2, "XmdsBase", "Unable to set date, E = " + e2.getClass() + "/" + e2.getMessage()), true);
                }
            }

            // Reached when syncing is disabled, was already tried, or itself threw.
            return 0;
        } catch (Exception e) {
            // Every other failure, such as a malformed URL, an I/O error or a non-2xx status, is
            // reported and becomes 0.
            ErrorReporter.report(new LogMessage(context, 2, "XmdsBase", "E = " + e.getClass() + "/" + e.getMessage()), true);
            return 0;
        }

        return version;
    }

    /**
     * Posts requestBody and returns the text of the first element named responseTag in the reply.
     * It makes at most two attempts. SoapFaultException and RetryLaterException end the call at
     * once, while any other failure on the first attempt waits 500 ms and tries again. A timeout
     * of zero or less leaves the call timeout as set on the shared client.
     */
    public final String callSoap(String method, String requestBody, String responseTag, long timeout)
        throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {

        LogManager.getLogger("XmdsBase").log("call: method = %s", method);

        // Unbounded only in form: each pass returns, throws or, only when i is 0, sleeps and
        // continues, so the body runs at most twice.
        for (int i = 0; ; i++) {
            try {
                // A new client per attempt. When positive, timeout bounds the whole call,
                // including reading the body.
                OkHttpClient.Builder builder = XmdsSettings.httpClient.newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS);

                if (timeout > 0)
                    builder.callTimeout(timeout, TimeUnit.SECONDS);

                OkHttpClient client = builder.build();

                // getXmdsVersion is read on each attempt and sets the v parameter.
                Request request = new Request.Builder()
                    .url(serverUrl + "?v=" + getXmdsVersion() + "&method=" + method)
                    .post(RequestBody.create(requestBody, MediaType.parse("application/xml")))
                    .build();

                // try-with-resources closes the response on every path, including the exceptions
                // thrown inside the block.
                try (Response response = client.newCall(request).execute()) {

                    int responseCode = response.code();
                    String responseBody = "";

                    // The body is read in full before the status is checked, so both the fault
                    // parser and the error message can use it; with no body it stays empty.
                    if (response.body() != null)
                        responseBody = response.body().string();

                    if (!response.isSuccessful()) {
                        // If we have Soap Fault XML, parse it.
                        if (responseCode == 500 && responseBody.contains("SOAP-ENV:Fault")) {
                            javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
                            javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
                            // Never resolve external entities
                            db.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new StringReader("")));
                            // The first faultstring element's text becomes the exception message.
                            // For example, <faultstring>Display not found</faultstring> yields
                            // "Display not found", with no retry.
                            org.w3c.dom.Document doc = db.parse(new org.xml.sax.InputSource(new StringReader(responseBody)));
                            org.w3c.dom.NodeList nodes = doc.getElementsByTagName("faultstring");

                            if (nodes.getLength() > 0) {
                                throw new SoapFaultException(nodes.item(0).getTextContent());
                            } else {
                                throw new SoapFaultException("Unknown Fault");
                            }
                        } else {
                            // A 429 is not retried in this loop; the wait is passed to the caller
                            // through retryAt.
                            if (responseCode == 429) {
                                // Get the retry header off the response, assumed to be in seconds.
                                String retryAfter = response.header("Retry-After", "300");
                                retryAfter = retryAfter != null ? retryAfter : "300";

                                // Retry-After: 120 sets retryAt to local time plus two minutes. A
                                // value that is not an integer makes parseInt throw, and the outer
                                // handler then treats it as an ordinary failure and retries.
                                retryAt = new org.joda.time.LocalDateTime().plusSeconds(Integer.parseInt(retryAfter));
                                throw new RetryLaterException();
                            } else {
                                // Any other non-2xx status becomes a plain Exception, so the outer
                                // handler retries it.
                                throw new Exception("Unable to connect to XMDS. Status Code: " + responseCode + ", Body: " + responseBody);
                            }
                        }
                    } else {
                        // Every failure in this block is replaced by a SoapFaultException whose
                        // message is the raw response body, and the outer handler rethrows it
                        // without retrying. This covers a parse error and the missing-tag case.
                        try {
                            javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
                            javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
                            // Never resolve external entities
                            db.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new StringReader("")));
                            org.w3c.dom.Document doc = db.parse(new org.xml.sax.InputSource(new StringReader(responseBody)));

                            // The factory is not namespace-aware here, so responseTag must equal
                            // the element's name exactly as written in the reply, including any
                            // prefix.
                            org.w3c.dom.NodeList nodes = doc.getElementsByTagName(responseTag);

                            if (nodes.getLength() > 0) {
                                // Only the first match counts, and getTextContent joins all of its
                                // descendant text with entities already decoded.
                                return nodes.item(0).getTextContent();
                            } else {
                                throw new SoapFaultException("Invalid Response");
                            }

                        } catch (Exception ex) {
                            throw new SoapFaultException(responseBody);
                        }
                    }
                }
            } catch (SoapFaultException | RetryLaterException ex) {
                throw ex;
            } catch (Exception ex) {
                // If its 2nd time around, throw it.
                if (i < 1) {
                    // After the first failure it pauses and loops. An interrupt during the sleep
                    // escapes as InterruptedException.
                    Thread.sleep(500);
                } else {
                    // failureCount is static state in XmdsSettings. Locking the class keeps
                    // concurrent callSoap calls that reach this point from losing increments.
                    synchronized (XmdsSettings.class) {
                        XmdsSettings.failureCount++;
                    }
                    // Rethrows the original exception unchanged, checked or not, even when
                    // callSoap's throws clause does not list its type.
                    throw sneakyThrow(ex);
                }
            }
        }
    }

    public abstract boolean notifyStatus(String status)
        throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException;

    public abstract String getData(int widgetId)
        throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException;

    /**
     * Requests content for one media item in a region of a layout, with a 300-second call timeout.
     * serverKey, regionId and mediaId pass through escapeXml, and the result is the text of the
     * resource element.
     */
    public final String getResource(String regionId, int layoutId, String mediaId)
        throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        return callSoap("getResource",
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
                "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                "    <tns:GetResource>\n" +
                (getXmdsVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + getXmdsVersion() + "</version>\n" : "") +
                "      <serverKey xsi:type=\"xsd:string\">" + escapeXml(serverKey) + "</serverKey>\n" +
                "      <hardwareKey xsi:type=\"xsd:string\">" + PlayerSettings.hardwareKey + "</hardwareKey>\n" +
                "      <layoutId xsi:type=\"xsd:int\">" + layoutId + "</layoutId>\n" +
                "      <regionId xsi:type=\"xsd:string\">" + escapeXml(regionId) + "</regionId>\n" +
                "      <mediaId xsi:type=\"xsd:string\">" + escapeXml(mediaId) + "</mediaId>\n" +
                "    </tns:GetResource>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>",
            "resource", 300);
    }

    public abstract boolean submitScreenShot(byte[] screenshot)
        throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException;

    public abstract byte[] getDependency(String fileId, String fileType, long chunkOffset, long chunkSize)
        throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException;

    public abstract byte[] getFileChunk(String fileId, String fileType, long chunkOffset, long chunkSize)
        throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException;

    public abstract boolean reportFaults(String fault)
        throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException;

    /**
     * Sets the v query parameter in callSoap. It also decides whether the shared envelopes add a
     * version element, which they do only when it returns 3.
     */
    abstract public int getXmdsVersion();

    abstract public String registerDisplay(String clientVersion, int clientCode, String macAddress, String channel, String pubKey, String playerType)
        throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException;

    public abstract String getWeather()
        throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException;

    /**
     * The inventory, itself XML, goes through Guava's content escaper. It travels as text in the
     * mediaInventory element, and the server's parser restores the original markup.
     */
    public final void mediaInventory(String mediaInventory)
        throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        String successTag = "success";

        callSoap("mediaInventory",
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
                "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                "    <tns:MediaInventory>\n" +
                (getXmdsVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + getXmdsVersion() + "</version>\n" : "") +
                "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n" +
                "      <hardwareKey xsi:type=\"xsd:string\">" + PlayerSettings.hardwareKey + "</hardwareKey>\n" +
                "      <mediaInventory xsi:type=\"xsd:string\">" + com.google.common.xml.XmlEscapers.xmlContentEscaper().escape(mediaInventory) + "</mediaInventory>\n" +
                "    </tns:MediaInventory>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>",
            successTag, 300).equalsIgnoreCase("true");
    }

    /**
     * Returns the text of the RequiredFilesXml element, already unescaped by the DOM parser, with
     * a 300-second timeout.
     */
    public final String getRequiredFiles()
        throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        return callSoap("requiredFiles",
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
                "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                "    <tns:RequiredFiles>\n" +
                (getXmdsVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + getXmdsVersion() + "</version>\n" : "") +
                "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n" +
                "      <hardwareKey xsi:type=\"xsd:string\">" + PlayerSettings.hardwareKey + "</hardwareKey>\n" +
                "    </tns:RequiredFiles>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>",
            "RequiredFilesXml", 300);
    }

    /**
     * Returns the text of the ScheduleXml element in the same way as getRequiredFiles.
     */
    public final String getSchedule()
        throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        return callSoap("schedule",
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
                "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                "    <tns:Schedule>\n" +
                (getXmdsVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + getXmdsVersion() + "</version>\n" : "") +
                "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n" +
                "      <hardwareKey xsi:type=\"xsd:string\">" + PlayerSettings.hardwareKey + "</hardwareKey>\n" +
                "    </tns:Schedule>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>",
            "ScheduleXml", 300);
    }

    /**
     * Throws SoapFaultException unless the success element reads true in any letter case. It uses
     * a 900-second call timeout, longer than the others here.
     */
    public final void submitLog(String compressedLog)
        throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        String successTag = "success";

        if (!callSoap("submitLog",
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
                "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                "    <tns:SubmitLog>\n" +
                (getXmdsVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + getXmdsVersion() + "</version>\n" : "") +
                "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n" +
                "      <hardwareKey xsi:type=\"xsd:string\">" + PlayerSettings.hardwareKey + "</hardwareKey>\n" +
                "      <logXml xsi:type=\"xsd:string\">" + com.google.common.xml.XmlEscapers.xmlContentEscaper().escape(compressedLog) + "</logXml>\n" +
                "    </tns:SubmitLog>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>",
            successTag, 900).equalsIgnoreCase("true"))
            throw new SoapFaultException("SubmitLog not accepted");
    }

    /**
     * Follows the same flow as submitLog, with the escaped stats document in the statXml element.
     */
    public final void submitStats(String compressedStats)
        throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        String successTag = "success";

        if (!callSoap("submitStats",
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
                "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                "    <tns:SubmitStats>\n" +
                (getXmdsVersion() == 3 ? "      <version xsi:type=\"xsd:string\">" + getXmdsVersion() + "</version>\n" : "") +
                "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n" +
                "      <hardwareKey xsi:type=\"xsd:string\">" + PlayerSettings.hardwareKey + "</hardwareKey>\n" +
                "      <statXml xsi:type=\"xsd:string\">" + com.google.common.xml.XmlEscapers.xmlContentEscaper().escape(compressedStats) + "</statXml>\n" +
                "    </tns:SubmitStats>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>",
            successTag, 900).equalsIgnoreCase("true"))
            throw new SoapFaultException("SubmitStats not accepted");
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, and the cast is erased, so it never
        // fails at run time. The RuntimeException return type only lets callers write throw
        // sneakyThrow(ex) so the compiler sees that path end; the method never returns normally.
        throw (T) thrown;
    }
}
