/*
 * Builds XMDS SOAP envelopes by string concatenation and hands each one to callSoap, with the
 * variant field choosing between a version 4 and a version 3 request shape. Variant 0 reports
 * version 4 and can register, fetch file chunks, post status and upload screenshots. Every other
 * variant reports version 3 and supports only registration and file chunks. A call with no request
 * shape for the current version throws a checked Exception through sneakyThrow, so callers get it
 * even though the methods do not declare it. Each call reads the hardware key and display name
 * from PlayerSettings afresh.
 */
package app.profile;

import android.util.Base64;

import com.google.common.xml.XmlEscapers;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import common.RetryLaterException;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * XMDS client for protocol version 4 (variant 0) or version 3 (any other variant).
 */
public class VersionedXmdsClient extends XmdsBase {

    /**
     * Selects the protocol shape: 0 means version 4, and any other value, such as 1 or -1, means
     * version 3. It is fixed at construction and checked by every switch below.
     */
    public final int variant;

    /**
     * Only variant is stored here; url and cmsKey are handled by the XmdsBase constructor.
     */
    public VersionedXmdsClient(String url, int variant, String cmsKey) {
        super(url, cmsKey);
        this.variant = variant;
    }

    @Override
    public int getXmdsVersion() {
        // Variant 0 maps to 4 and everything else falls to 3, so a variant of 2 still reports 3.
        // The version 4 request bodies embed this value in their version element.
        return switch (variant) {
            case 0 -> 4;
            default -> 3;
        };
    }

    @Override
    public String getWeather() throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        // No weather request exists for either version, so both branches throw. With variant 0 the
        // message reads "Not available in v4", because it is built from getXmdsVersion.
        switch (variant) {
            case 0 -> throw sneakyThrow(new Exception("Not available in v" + this.getXmdsVersion()));
            default -> throw sneakyThrow(new Exception("Not available in v3"));
        }
    }

    @Override
    public String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String licenceResult) throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        // Variant 0 builds the fuller registration body, which adds clientVersion, clientCode, the
        // operating system text from deviceInfo and macAddress. Only the display name passes
        // through escapeXml. Both branches return the ActivationMessage element of the reply as
        // text.
        return switch (variant) {
            case 0 -> callSoap("registerDisplay", ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:RegisterDisplay>\n      <version xsi:type=\"xsd:string\">" + getXmdsVersion() + "</version>" + "\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>" + "\n      <hardwareKey xsi:type=\"xsd:string\">" + PlayerSettings.hardwareKey + "</hardwareKey>" + "\n      <displayName xsi:type=\"xsd:string\">" + escapeXml(PlayerSettings.displayName) + "</displayName>" + "\n      <clientType xsi:type=\"xsd:string\">android</clientType>" + "\n      <clientVersion xsi:type=\"xsd:string\">" + clientVersion + "</clientVersion>" + "\n      <clientCode xsi:type=\"xsd:int\">" + clientCode + "</clientCode>" + "\n      <operatingSystem xsi:type=\"xsd:string\">" + deviceInfo() + "</operatingSystem>" + "\n      <macAddress xsi:type=\"xsd:string\">" + macAddress + "</macAddress>" + "\n    </tns:RegisterDisplay>" + "\n  </soap:Body>" + "\n</soap:Envelope>"), "ActivationMessage", 300);
            // The version element here is the literal 3 rather than a call to getXmdsVersion. The
            // body carries only the keys, the display name and the fixed client type android.
            default ->
                    callSoap("registerDisplay", ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:RegisterDisplay>\n      <version xsi:type=\"xsd:string\">3</version>" + "\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>" + "\n      <hardwareKey xsi:type=\"xsd:string\">" + PlayerSettings.hardwareKey + "</hardwareKey>" + "\n      <displayName xsi:type=\"xsd:string\">" + escapeXml(PlayerSettings.displayName) + "</displayName>" + "\n      <clientType xsi:type=\"xsd:string\">android</clientType>" + "\n    </tns:RegisterDisplay>" + "\n  </soap:Body>" + "\n</soap:Envelope>"), "ActivationMessage", 300);
        };
    }

    @Override
    public boolean reportFaults(String fault) throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        // Fault reporting has no request shape in this class, so both variants throw. XmdsClientV6
        // supplies its own override that sends faults.
        switch (variant) {
            case 0 -> throw sneakyThrow(new Exception("Not available in v" + this.getXmdsVersion()));
            default -> throw sneakyThrow(new Exception("Not available in v3"));
        }
    }

    @Override
    public String getData(int widgetId) throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        // Widget data cannot be fetched with version 3 or 4 requests, so the call always throws
        // before any request is built.
        switch (variant) {
            case 0 -> throw sneakyThrow(new Exception("Not available in v" + this.getXmdsVersion()));
            default -> throw sneakyThrow(new Exception("Not available in v3"));
        }
    }

    @Override
    public byte[] getDependency(String fileId, String fileType, long chunkOffset, long chunkSize) throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        // Dependency downloads are not supported here either and always throw, with the version
        // named in the message.
        switch (variant) {
            case 0 -> throw sneakyThrow(new Exception("Not available in v" + this.getXmdsVersion()));
            default -> throw sneakyThrow(new Exception("Not available in v3"));
        }
    }

    @Override
    public final byte[] getFileChunk(String fileId, String fileType, long chunkOffset, long chunkSize) throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        // Both branches send GetFile and Base64-decode the text of the file element into the chunk
        // bytes. Variant 0 sends fileId inside an int-typed fileId element, while version 3 sends
        // the same string inside a filePath element. The offset and size are written in decimal;
        // for example, offset 1048576 with size 524288 asks for the third 512 KiB chunk.
        return switch (variant) {
            case 0 ->
                    Base64.decode(callSoap("getFile", ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:GetFile>\n      <version xsi:type=\"xsd:string\">" + this.getXmdsVersion() + "</version>" + "\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>" + "\n      <hardwareKey xsi:type=\"xsd:string\">" + PlayerSettings.hardwareKey + "</hardwareKey>" + "\n      <fileId xsi:type=\"xsd:int\">" + fileId + "</fileId>" + "\n      <fileType xsi:type=\"xsd:string\">" + fileType + "</fileType>" + "\n      <chunkOffset xsi:type=\"xsd:int\">" + chunkOffset + "</chunkOffset>" + "\n      <chuckSize xsi:type=\"xsd:int\">" + chunkSize + "</chuckSize>" + "\n    </tns:GetFile>" + "\n  </soap:Body>" + "\n</soap:Envelope>"), "file", -1), Base64.DEFAULT);
            default ->
                    Base64.decode(callSoap("getFile", ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:GetFile>\n      <version xsi:type=\"xsd:string\">3</version>" + "\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>" + "\n      <hardwareKey xsi:type=\"xsd:string\">" + PlayerSettings.hardwareKey + "</hardwareKey>" + "\n      <filePath xsi:type=\"xsd:string\">" + fileId + "</filePath>" + "\n      <fileType xsi:type=\"xsd:string\">" + fileType + "</fileType>" + "\n      <chunkOffset xsi:type=\"xsd:int\">" + chunkOffset + "</chunkOffset>" + "\n      <chuckSize xsi:type=\"xsd:int\">" + chunkSize + "</chuckSize>" + "\n    </tns:GetFile>" + "\n  </soap:Body>" + "\n</soap:Envelope>"), "file", -1), Base64.DEFAULT);
        };
    }

    @Override
    public final boolean notifyStatus(String deviceStats) throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        // Only variant 0 can post status. deviceStats goes through Guava's XML content escaper, so
        // < or & in it is sent as an entity. The reply's success text is compared to "true"
        // ignoring case, so "True" gives true and any other text, including empty, gives false.
        return switch (variant) {
            case 0 -> callSoap("notifyStatus", ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:NotifyStatus>\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>" + "\n      <hardwareKey xsi:type=\"xsd:string\">" + PlayerSettings.hardwareKey + "</hardwareKey>" + "\n      <status xsi:type=\"xsd:string\">" + XmlEscapers.xmlContentEscaper().escape(deviceStats) + "</status>" + "\n    </tns:NotifyStatus>" + "\n  </soap:Body>" + "\n</soap:Envelope>"), "success", 300).equalsIgnoreCase("true");
            default -> throw sneakyThrow(new Exception("Not available in v3"));
        };
    }

    @Override
    public final boolean submitScreenShot(byte[] screenshot) throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        return switch (variant) {
            // The screenshot bytes are sent as Base64 text, and the result follows the same
            // success rule as notifyStatus. On any other variant the method throws before encoding
            // anything.
            case 0 ->
                    callSoap("submitScreenshot", ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:SubmitScreenShot>\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>" + "\n      <hardwareKey xsi:type=\"xsd:string\">" + PlayerSettings.hardwareKey + "</hardwareKey>" + "\n      <screenShot xsi:type=\"xsd:base64Binary\">" + Base64.encodeToString(screenshot, Base64.DEFAULT) + "</screenShot>" + "\n    </tns:SubmitScreenShot>" + "\n  </soap:Body>" + "\n</soap:Envelope>"), "success", 300).equalsIgnoreCase("true");
            default -> throw sneakyThrow(new Exception("Not available in v3"));
        };
    }

    /**
     * Throws the given exception, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original exception is rethrown
        // unchanged while the compiler does not treat it as checked at each call site. The
        // RuntimeException return type never yields a value; it only lets callers write throw
        // sneakyThrow(...) so a branch is seen to end.
        throw (T) thrown;
    }
}
