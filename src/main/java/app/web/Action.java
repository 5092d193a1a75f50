/*
 * Builds action records from DOM elements, either one from a schedule element or a list from
 * layout nodes, by copying attributes straight into public fields. Schedule actions get a fixed
 * webhook trigger, a schedule source, a screen target, zero ids and zero bounds, and they are
 * disabled. Node actions take their ids, source and target from attributes and share the caller's
 * bounds and enabled flag.
 */
package app.web;

import com.google.common.base.Strings;

import java.util.ArrayList;

import geometry.Bounds;

import org.w3c.dom.Element;

import uk.org.galrivio.log.LogManager;

/**
 * An interactive action read from a layout node or a schedule element.
 */
public final class Action {
    public String actionType;
    public int widgetId;
    public int sourceId;
    public String source;
    public int targetId;
    public String target;
    public String triggerType;
    public String triggerCode;
    public String layoutCode;
    public String commandCode;
    public Bounds bounds;
    public boolean enabled;

    public Action() {
    }

    public static Action fromScheduleElement(Element element) {
        Action action = new Action();
        // Throws NumberFormatException if scheduleid is absent or not an integer, because
        // getAttribute returns an empty string for an absent attribute.
        int scheduleId = Integer.parseInt(element.getAttribute("scheduleid"));
        action.actionType = element.getAttribute("actionType");
        action.triggerType = "webhook";
        action.triggerCode = element.getAttribute("triggerCode");
        action.widgetId = 0;
        action.sourceId = 0;
        action.source = "schedule";
        action.targetId = 0;
        action.target = "screen";
        action.layoutCode = element.getAttribute("layoutCode");
        action.commandCode = element.getAttribute("commandCode");
        action.enabled = false;
        action.bounds = new Bounds(0, 0, 0, 0);
        return action;
    }

    public static ArrayList<Action> fromNodeList(ArrayList<Element> nodeList, int width, int height, int x, int y, boolean actionsEnabled) {
        ArrayList<Action> actions = new ArrayList<>();
        for (Element element : nodeList) {
            // A node that fails to parse is logged and skipped, so the list can be shorter than
            // nodeList. For example, a node with an empty id is dropped and the rest are still
            // kept.
            try {
                Action action = new Action();
                int actionId = Integer.parseInt(element.getAttribute("id"));
                action.actionType = element.getAttribute("actionType");
                action.triggerType = element.getAttribute("triggerType");
                action.triggerCode = element.getAttribute("triggerCode");
                // Optional numeric ids default to 0 when the attribute is absent or empty. A
                // non-numeric value still throws, and the node is dropped.
                action.widgetId = !Strings.isNullOrEmpty(element.getAttribute("widgetId")) ? Integer.parseInt(element.getAttribute("widgetId")) : 0;
                action.sourceId = !Strings.isNullOrEmpty(element.getAttribute("sourceId")) ? Integer.parseInt(element.getAttribute("sourceId")) : 0;
                action.source = element.getAttribute("source");
                action.targetId = !Strings.isNullOrEmpty(element.getAttribute("targetId")) ? Integer.parseInt(element.getAttribute("targetId")) : 0;
                action.target = element.getAttribute("target");
                action.layoutCode = element.getAttribute("layoutCode");
                action.commandCode = element.getAttribute("commandCode");
                action.enabled = actionsEnabled;
                // Every action from one call gets the same bounds and enabled flag. The
                // constructor receives y first, then x, width and height.
                action.bounds = new Bounds(y, x, width, height);
                actions.add(action);
            } catch (Exception e) {
                LogManager.getLogger("XFA:Action").debug("createFromNodeList: failed to create action from node, e = %s", e.getMessage());
            }
        }
        return actions;
    }
}
