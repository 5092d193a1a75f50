package uk.org.galrivio.workaround;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An ImageView showing a bitmap shared through the image cache, which recycles it once no widget
 * holds it. A bitmap recycled before the view has gone is skipped when drawing, as drawing it
 * would throw.
 */
public class SelfRecyclingImageView extends ImageView {
    public SelfRecyclingImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // Canvas throws when drawing a recycled bitmap, so this frame is left blank instead. A
            // null bitmap still goes to the normal draw.
            if (bitmap != null && bitmap.isRecycled()) {
                return;
            }
        }
        super.onDraw(canvas);
    }
}
