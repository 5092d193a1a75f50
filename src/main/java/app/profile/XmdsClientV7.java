/*
 * Extends XmdsClientV6 for protocol version 7, adding weather, widget data and dependency download
 * requests, and a registration body with three extra fields. Each request is one concatenated SOAP
 * envelope passed to callSoap along with the name of the reply element to read. getWeather and
 * getData return the data element as text, and getDependency Base64-decodes the file element.
 * Fault reporting comes from XmdsClientV6, whose version check sees 7 here. The class and every
 * method in it are final, so nothing can change the version or these request bodies.
 */
package app.profile;

import android.util.Base64;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import common.RetryLaterException;
import uk.org.galrivio.xmds.PlayerSettings;

final public class XmdsClientV7 extends XmdsClientV6 {
    public XmdsClientV7(String url, int variant, String cmsKey) {
        super(url, variant, cmsKey);
    }

    @Override
    public final int getXmdsVersion() {
        // Because this is final, the version element in registerDisplay and getDependency always
        // carries 7.
        return 7;
    }

    /**
     * Calls getWeather and returns the "data" element of the response.
     */
    @Override
    public final String getWeather() throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        // Only the server and hardware keys are sent. Unlike registerDisplay, the body has no
        // version element.
        return callSoap("getWeather", ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:GetWeather>\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>" + "\n      <hardwareKey xsi:type=\"xsd:string\">" + PlayerSettings.hardwareKey + "</hardwareKey>" + "\n    </tns:GetWeather>" + "\n  </soap:Body>" + "\n</soap:Envelope>"), "data", 300);
    }

    @Override
    public final String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String licenceResult) throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        // Follows the version 4 registration shape, with the version taken from getXmdsVersion (7)
        // and xmrChannel, xmrPubKey and licenceResult appended. Of all the fields, only the
        // display name passes through escapeXml.
        return callSoap("registerDisplay", ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:RegisterDisplay>\n      <version xsi:type=\"xsd:string\">" + this.getXmdsVersion() + "</version>" + "\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>" + "\n      <hardwareKey xsi:type=\"xsd:string\">" + PlayerSettings.hardwareKey + "</hardwareKey>" + "\n      <displayName xsi:type=\"xsd:string\">" + escapeXml(PlayerSettings.displayName) + "</displayName>" + "\n      <clientType xsi:type=\"xsd:string\">android</clientType>" + "\n      <clientVersion xsi:type=\"xsd:string\">" + clientVersion + "</clientVersion>" + "\n      <clientCode xsi:type=\"xsd:int\">" + clientCode + "</clientCode>" + "\n      <operatingSystem xsi:type=\"xsd:string\">" + deviceInfo() + "</operatingSystem>" + "\n      <macAddress xsi:type=\"xsd:string\">" + macAddress + "</macAddress>" + "\n      <xmrChannel xsi:type=\"xsd:string\">" + xmrChannel + "</xmrChannel>" + "\n      <xmrPubKey xsi:type=\"xsd:string\">" + xmrPubKey + "</xmrPubKey>" + "\n      <licenceResult xsi:type=\"xsd:string\">" + licenceResult + "</licenceResult>" + "\n    </tns:RegisterDisplay>" + "\n  </soap:Body>" + "\n</soap:Envelope>"), "ActivationMessage", 300);
    }

    /**
     * Fetches the data of a widget.
     *
     * @param widgetId id of the widget
     * @return the widget data returned by the CMS
     */
    @Override
    public final String getData(int widgetId) throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        // widgetId is written in decimal, so 42 becomes <widgetId>42</widgetId>. The data element
        // of the reply is returned as text with no further decoding.
        return callSoap("getData", ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:GetData>\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>" + "\n      <hardwareKey xsi:type=\"xsd:string\">" + PlayerSettings.hardwareKey + "</hardwareKey>" + "\n      <widgetId xsi:type=\"xsd:int\">" + widgetId + "</widgetId>" + "\n    </tns:GetData>" + "\n  </soap:Body>" + "\n</soap:Envelope>"), "data", 300);
    }

    /**
     * Downloads a chunk of a dependency file.
     *
     * @return the decoded chunk
     */
    @Override
    public final byte[] getDependency(String fileType, String id, long chunkOffset, long chunkSize) throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        // The first parameter goes into the fileType element and the second into the id element,
        // both typed as strings. The file element is Base64-decoded with Base64.DEFAULT into the
        // raw chunk bytes; for example, chunkOffset 0 with chunkSize 65536 asks for the first 64
        // KiB.
        return Base64.decode(callSoap("getDependency", ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:GetDependency>\n      <version xsi:type=\"xsd:string\">" + this.getXmdsVersion() + "</version>" + "\n      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>" + "\n      <hardwareKey xsi:type=\"xsd:string\">" + PlayerSettings.hardwareKey + "</hardwareKey>" + "\n      <fileType xsi:type=\"xsd:string\">" + fileType + "</fileType>" + "\n      <id xsi:type=\"xsd:string\">" + id + "</id>" + "\n      <chunkOffset xsi:type=\"xsd:int\">" + chunkOffset + "</chunkOffset>" + "\n      <chunkSize xsi:type=\"xsd:int\">" + chunkSize + "</chunkSize>" + "\n    </tns:GetDependency>" + "\n  </soap:Body>" + "\n</soap:Envelope>"), "file", -1), Base64.DEFAULT);
    }
}
