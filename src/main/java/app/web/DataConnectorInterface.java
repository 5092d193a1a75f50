/*
 * Exposes methods to JavaScript in a data connector web view: a signal that widget data is ready,
 * an HTTP request proxy, criteria updates and local data storage. notifyHost and setCriteria post
 * events on the default event bus for other components to handle. setData writes into the shared
 * local data map. makeRequest runs a blocking HTTP call and returns its outcome as a JSON string.
 */
package app.web;

import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.display2.BridgeConfig;
import app.display2.LocalDataManager;
import app.display2.TextHolder;

import events.CriteriaChangedEvent;
import events.WidgetDataAvailableEvent;

import de.greenrobot.event.EventBus;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.XmdsSettings;

public final class DataConnectorInterface {
    @JavascriptInterface
    public void notifyHost(String widgetId) {
        LogManager.getLogger("DataConnectorInterface").info("notifyHost: %s", widgetId);
        WidgetDataAvailableEvent event = new WidgetDataAvailableEvent(widgetId);
        EventBus.getDefault().post(event);
    }

    @JavascriptInterface
    public String makeRequest(String url, String method, String headersJson, String body) {
        LogManager.getLogger("DataConnectorInterface").info("makeRequest: %s %s", method, url);
        JSONObject result = new JSONObject();
        try {
            // Derives a client from the shared settings client and sets a 10 second connect
            // timeout on it.
            OkHttpClient xmdsClient = XmdsSettings.httpClient.newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build();

            Request.Builder builder = new Request.Builder().url(url);

            // Parse headers JSON array [{"key":"k","value":"v"},...] and add to request
            if (headersJson != null && !headersJson.isEmpty()) {
                // A malformed header array, or an entry without a key or value, throws
                // JSONException, and the outer catch turns it into the 404 result.
                JSONArray headersArray = new JSONArray(headersJson);
                for (int i = 0; i < headersArray.length(); i++) {
                    JSONObject header = headersArray.getJSONObject(i);
                    builder.addHeader(header.getString("key"), header.getString("value"));
                }
            }

            // Only POST, in any letter case, sends a body; it has no media type and is empty when
            // body is null. Every other method, including null, becomes a GET.
            if (method != null && method.equalsIgnoreCase("POST")) {
                RequestBody requestBody = RequestBody.create(
                        body != null ? body : "", (MediaType) null);
                builder.post(requestBody);
            } else {
                builder.get();
            }

            Response okResponse = xmdsClient.newCall(builder.build()).execute();
            try {
                result.put("status", okResponse.code());
                result.put("message", okResponse.message());
                if (okResponse.body() != null) {
                    // peekBody reads at most 5 MiB (5,242,880 bytes), so any larger body arrives
                    // truncated in data.
                    result.put("data", okResponse.peekBody(5 * 1024 * 1024).string());
                }
            } finally {
                // Closing the body in finally releases it even when building the JSON fails.
                if (okResponse.body() != null) {
                    okResponse.body().close();
                }
            }
        } catch (Exception e) {
            try {
                LogManager.getLogger("DataConnectorInterface").error("makeRequest: e = %s", e.getMessage());
                result.put("status", 404);
                result.put("message", e.getMessage());
            } catch (JSONException jsonException) {
                return "{\"status\":500}";
            }
        }

        try {
            return result.toString();
        } catch (Exception e) {
            return "{\"status\":500}";
        }
    }

    @JavascriptInterface
    public void setCriteria(String code, String value, int interval) {
        LogManager.getLogger("DataConnectorInterface").info("setCriteria: %s", code);
        // The criteria are stored before the event is posted, so listeners already see the new
        // value.
        BridgeConfig.getInstance().addOrReplace(code, interval, value);

        CriteriaChangedEvent event = new CriteriaChangedEvent();
        EventBus.getDefault().post(event);
    }

    @JavascriptInterface
    public void setData(String source, String data) {
        LogManager.getLogger("DataConnectorInterface").info("setData: %s", source);
        LocalDataManager manager = LocalDataManager.getInstance();
        LogManager.getLogger("LocalDataManager").info("addOrReplace: setting %s with value %s", source, data);
        TextHolder holder = new TextHolder();
        // Replaces any earlier entry stored under the same source key.
        holder.text = data;
        ((HashMap) manager.data).put(source, holder);
    }
}
