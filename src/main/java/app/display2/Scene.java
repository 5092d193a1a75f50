package app.display2;

import android.widget.AbsoluteLayout;

import java.util.ArrayList;

/**
 * The scene: the root view that every layout, overlay and data connector puts its views in, and
 * the instance ids that may have views there.
 */
public final class Scene {
    /**
     * -1 while the slot holds no instance.
     */
    public int currentId = -1;
    public int nextId = -1;
    public int priorId = -1;
    public final AbsoluteLayout root;
    public final ArrayList<Integer> overlayIds = new ArrayList<>();
    public final ArrayList<Integer> dataConnectorIds = new ArrayList<>();

    public Scene(AbsoluteLayout root) {
        this.root = root;
    }

    /**
     * Whether a view, by its tag "instanceId_...", belongs to no instance that may be on screen.
     */
    public final boolean isOrphaned(String tag) {
        int instanceId;
        try {
            // Example: "12_3" gives 12. A null tag, a tag without an underscore or one with a
            // non-numeric prefix throws and counts as orphaned.
            instanceId = Integer.parseInt(tag.substring(0, tag.indexOf('_')));
        } catch (Exception e) {
            return true;
        }
        return instanceId != this.currentId && instanceId != this.nextId && instanceId != this.priorId
                && !this.overlayIds.contains(instanceId) && !this.dataConnectorIds.contains(instanceId);
    }
}
