/*
 * Extends XmdsV5Client to report protocol version 6 and to send fault reports. reportFaults wraps
 * the escaped fault text in a ReportFaults envelope and reads the success element of the reply.
 */
package app.profile;

import com.google.common.xml.XmlEscapers;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import common.RetryLaterException;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * XMDS client for protocol version 6.
 */
public class XmdsClientV6 extends XmdsV5Client {
    public XmdsClientV6(String url, int variant, String cmsKey) {
        super(url, variant, cmsKey);
    }

    @Override
    public int getXmdsVersion() {
        // XmdsClientV7 overrides this again and returns 7.
        return 6;
    }

    @Override
    public final boolean reportFaults(String fault) throws SoapFaultException, IOException, InterruptedException, ParserConfigurationException, SAXException, RetryLaterException {
        // The version element is added only when getXmdsVersion returns 3. This class returns 6
        // and XmdsClientV7 returns 7, so neither sends it. A success text of "true" in any letter
        // case yields true.
        return callSoap("reportFaults", ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:tns=\"urn:xmds\" xmlns:types=\"urn:xmds/encodedTypes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n  <soap:Body soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n    <tns:ReportFaults>\n" + (this.getXmdsVersion() == 3 ? ("      <version xsi:type=\"xsd:string\">" + this.getXmdsVersion() + "</version>\n") : "") + "      <serverKey xsi:type=\"xsd:string\">" + serverKey + "</serverKey>" + "\n      <hardwareKey xsi:type=\"xsd:string\">" + PlayerSettings.hardwareKey + "</hardwareKey>" + "\n      <fault xsi:type=\"xsd:string\">" + XmlEscapers.xmlContentEscaper().escape(fault) + "</fault>" + "\n    </tns:ReportFaults>" + "\n  </soap:Body>" + "\n</soap:Envelope>"), "success", 300).equalsIgnoreCase("true");
    }
}
