package androidx.emoji2.text;

import android.widget.AbsoluteLayout;

import java.util.ArrayList;

/**
 * The scene: the root view that every layout, overlay and data connector puts its views in, and
 * the instance ids that may have views there. a is the current layout, b the next and c the one
 * before; e holds the overlays and f the data connectors.
 */
public final class q_2 {
    public int a = -1;
    public int b = -1;
    public int c = -1;
    public final AbsoluteLayout d;
    public final ArrayList e = new ArrayList();
    public final ArrayList f = new ArrayList();

    public q_2(AbsoluteLayout d) {
        this.d = d;
    }

    /**
     * Whether a view, by its tag "instanceId_...", belongs to no instance that may be on screen.
     */
    public final boolean a(String tag) {
        int instanceId;
        try {
            instanceId = Integer.parseInt(tag.substring(0, tag.indexOf('_')));
        } catch (Exception e) {
            return true;
        }
        return instanceId != this.a && instanceId != this.b && instanceId != this.c
                && !this.e.contains(instanceId) && !this.f.contains(instanceId);
    }
}
