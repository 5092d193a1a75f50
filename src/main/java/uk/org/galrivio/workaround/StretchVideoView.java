package uk.org.galrivio.workaround;

import android.content.Context;
import android.widget.VideoView;

/**
 * A VideoView that fills the size it is given instead of keeping the video's aspect ratio.
 */
public class StretchVideoView extends VideoView {
    public StretchVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With 0 as the video size, each side takes what the parent allows (0 when the spec is
        // unspecified). The aspect ratio is ignored.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
