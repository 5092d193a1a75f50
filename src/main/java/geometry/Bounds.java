package geometry;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.WindowManager;

/**
 * A rectangle on the screen: its top and left offsets, then its width and height.
 */
public final class Bounds {
    public int top;
    public int left;
    public int width;
    public int height;

    /**
     * The order is top, left, width, height, not x before y.
     */
    public Bounds(int top, int left, int width, int height) {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }

    public Bounds(Bounds other) {
        this(other.top, other.left, other.width, other.height);
    }

    /** The bounds of the app's window where the platform reports them (API 30 and later), else null. */
    public static Bounds getUsableBounds(Context context) {
        if (Build.VERSION.SDK_INT < 30) {
            return null;
        }
        Rect rect = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds();
        // An empty window gives null, the same as on older platforms.
        if (rect.width() <= 0 || rect.height() <= 0) {
            return null;
        }
        return new Bounds(rect.top, rect.left, rect.width(), rect.height());
    }

    public boolean contains(float x, float y) {
        // Half-open: with left 0 and width 100, x 99 is inside but x 100 is not.
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    public String describe() {
        return "top=" + top + ", left=" + left + ", width=" + width + ", height=" + height;
    }
}
