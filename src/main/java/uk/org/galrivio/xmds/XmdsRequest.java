package uk.org.galrivio.xmds;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

import app.support.TypefaceCompatBase;
import logging.LogMessage;
import util.LogUtils;

/**
 * One submission to the CMS, run on the task queue: a screenshot (SubmitScreenShot), or a status
 * (NotifyStatus) given as one named text or as a JSON object.
 */
public final class XmdsRequest implements Runnable {
    public final Context context;
    public Bitmap screenshot;
    public JSONObject status;

    // The int is not used.
    public XmdsRequest(Context context, Bitmap screenshot, int unused) {
        this.context = context;
        this.screenshot = screenshot;
    }

    public XmdsRequest(Context context, String name, String text) {
        this.context = context;
        this.status = new JSONObject();
        try {
            // If put fails, the status stays an empty object and is still sent.
            this.status.put(name, text);
        } catch (Exception ignored) {
        }
    }

    public XmdsRequest(Context context, JSONObject status) {
        this.context = context;
        this.status = status;
    }

    @Override
    public final void run() {
        try {
            // When a screenshot is set, only the screenshot is sent.
            if (this.screenshot != null) {
                // Scaled down to the configured width, if it is wider, and sent as a JPEG.
                Bitmap image = this.screenshot;
                int size = PlayerSettings.screenShotSize;
                if (size > 0 && image.getWidth() > size) {
                    // The height scales by the same ratio: 1920x1080 with size 640 gives 640x360.
                    // Multiplying first keeps the integer division exact enough.
                    image = Bitmap.createScaledBitmap(image, size, image.getHeight() * size / image.getWidth(), true);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 90, out);
                TypefaceCompatBase.createDefaultXmdsClient(this.context).submitScreenShot(out.toByteArray());
            } else {
                TypefaceCompatBase.createDefaultXmdsClient(this.context).notifyStatus(this.status.toString());
            }
        } catch (Exception e) {
            // Failures are logged and kept for the next collection instead of thrown, both on the
            // task queue and when run directly.
            ErrorReporter.report(new LogMessage(this.context, 1, "XmdsRequest",
                    LogUtils.describe(e, new StringBuilder("Unable to submit to the CMS: "))), true);
        }
    }
}
