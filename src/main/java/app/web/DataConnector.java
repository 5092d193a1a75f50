/*
 * Holds a data connector's schedule id, data set id, script, decoded parameters and web view,
 * built from a schedule element. Equality comes from the description string. Two connectors with
 * the same data set and schedule ids are therefore equal whatever their script, parameters, view
 * or instance id.
 */
package app.web;

import android.webkit.WebView;

import com.google.common.base.Strings;

import java.net.URLDecoder;
import java.util.Random;

import org.w3c.dom.Element;

import uk.org.galrivio.log.LogManager;

/**
 * A data connector read from a schedule element, run inside its own web view.
 */
public final class DataConnector {
    public DataConnector() {
        // Random instance id in the range 20 to 10019.
        instanceId = new Random().nextInt(10000) + 20;
    }

    public int scheduleId;
    public int dataSetId;
    public WebView webView;
    public String params;
    // The connector's script in the library, which the connector page loads
    public String js;
    public final int instanceId;

    public static DataConnector fromScheduleElement(Element element) {
        LogManager.getLogger("DataConnector").info("createFromScheduleElement");
        DataConnector dataConnector = new DataConnector();
        // Both ids must be integer attributes, or NumberFormatException escapes to the caller.
        int scheduleId = Integer.parseInt(element.getAttribute("scheduleid"));
        dataConnector.scheduleId = scheduleId;
        int dataSetId = Integer.parseInt(element.getAttribute("dataSetId"));
        dataConnector.dataSetId = dataSetId;
        dataConnector.js = element.getAttribute("js");
        String encodedParams = element.getAttribute("dataParams");
        if (!Strings.isNullOrEmpty(encodedParams)) {
            try {
                // params stays null when the attribute is empty or decoding fails. The page client
                // then passes a literal null to the script.
                dataConnector.params = URLDecoder.decode(encodedParams, "UTF-8");
            } catch (Exception ignored) {
                LogManager.getLogger("DataConnector").error("createFromScheduleElement: %s, unable to decode params", dataConnector.describe());
            }
        }
        return dataConnector;
    }

    public String describe() {
        return "dataConnector: " + this.dataSetId + "(" + this.scheduleId + ")";
    }

    public String shortDescribe() {
        return this.dataSetId + "(" + this.scheduleId + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else {
            return !(obj instanceof DataConnector) ? false : ((DataConnector)obj).describe().equals(describe());
        }
    }
}
