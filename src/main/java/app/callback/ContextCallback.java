/*
 * Lets an implementer initialise itself from an Android context and log detail.
 */
package app.callback;

import android.content.Context;

import app.details.LogDetail;

public interface ContextCallback {
    void initialise(final Context context, final LogDetail logDetail);
}
