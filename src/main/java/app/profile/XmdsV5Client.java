/*
 * Version-5 XMDS client whose own call registers the display. It passes its server URL, variant
 * and key up to VersionedXmdsClient.
 */
package app.profile;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import common.RetryLaterException;

import uk.org.galrivio.xmds.PlayerSettings;

public class XmdsV5Client extends VersionedXmdsClient {

    public XmdsV5Client(String serverUrl, int variant, String serverKey) {
        super(serverUrl, variant, serverKey);
    }

    @Override
    public int getXmdsVersion() {
        // A fixed 5, so callSoap sends v=5 and the shared envelopes in XmdsBase leave out their
        // version element.
        return 5;
    }

    /**
     * Sends RegisterDisplay with clientType android and returns the text of the ActivationMessage
     * element, with a 300-second timeout. Unlike the shared calls, this envelope always includes
     * the version element. displayName is escaped with escapeXml, and operatingSystem carries the
     * deviceInfo JSON, which is empty when Build could not be read.
     */
    @Override
    public String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String playerType)
        throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        // RegisterDisplay SOAP request
        String xmlString = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n" +
            "  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
            "    <tns:RegisterDisplay>\n" +
            "      <version xsi:type=\"xsd:string\">" + getXmdsVersion() + "</version>\n" +
            "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>\n" +
            "      <hardwareKey xsi:type=\"xsd:string\">" + PlayerSettings.hardwareKey + "</hardwareKey>\n" +
            "      <displayName xsi:type=\"xsd:string\">" + escapeXml(PlayerSettings.displayName) + "</displayName>\n" +
            "      <clientType xsi:type=\"xsd:string\">android</clientType>\n" +
            "      <clientVersion xsi:type=\"xsd:string\">" + clientVersion + "</clientVersion>\n" +
            "      <clientCode xsi:type=\"xsd:int\">" + clientCode + "</clientCode>\n" +
            "      <operatingSystem xsi:type=\"xsd:string\">" + deviceInfo() + "</operatingSystem>\n" +
            "      <macAddress xsi:type=\"xsd:string\">" + macAddress + "</macAddress>\n" +
            "      <xmrChannel xsi:type=\"xsd:string\">" + xmrChannel + "</xmrChannel>\n" +
            "      <xmrPubKey xsi:type=\"xsd:string\">" + xmrPubKey + "</xmrPubKey>\n" +
            "    </tns:RegisterDisplay>\n" +
            "  </soap:Body>\n" +
            "</soap:Envelope>";

        // Goes through callSoap, so faults, 429 handling and the single retry apply here as for
        // every other call.
        return callSoap("registerDisplay", xmlString, "ActivationMessage", 300);
    }
}
