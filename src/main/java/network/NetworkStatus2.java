package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Whether the device has a network connection, and since when it has been down.
 */
public final class NetworkStatus2 {
    /**
     * Null while the network is up and before the first refresh while down; volatile so readers on
     * other threads see the latest refresh.
     */
    private static volatile DateTime downSince;

    private NetworkStatus2() {
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service, or no active network, counts as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Records a change of connection: the time the network went down, or none while it is up. */
    public static void refresh(Context context) {
        if (isConnected(context)) {
            downSince = null;
        } else if (downSince == null) {
            downSince = new DateTime();
        }
    }

    /** How long the network has been down, or null while it is up. */
    public static Period getDownDuration() {
        // Read the field once, so a refresh clearing it between the check and the use cannot end
        // in a NullPointerException.
        DateTime since = downSince;
        return since == null ? null : new Period(since, new DateTime());
    }

    /** The {@code <action>} elements under a layout element's {@code <actions>}. */
    public static ArrayList<Element> getActionNodes(Element element) {
        ArrayList<Element> actions = new ArrayList<>();
        // Only direct children are searched: actions from every direct <actions> child are
        // gathered in document order, and deeper ones are not found.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && child.getNodeName().equals("actions")) {
                for (Node action = child.getFirstChild(); action != null; action = action.getNextSibling()) {
                    if (action instanceof Element && action.getNodeName().equals("action")) {
                        actions.add((Element) action);
                    }
                }
            }
        }
        return actions;
    }
}
