package app.display2;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.location.Location;

import com.cocoahero.android.geojson.Point;
import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import app.support.GeoFence;
import app.web.Action;
import app.web.DataConnector;
import command.ScheduledCommand;
import events.LayoutEntry;
import events.WeatherRequestEvent;
import exceptions.ScheduleException;
import logging.LogMessage;
import uk.org.galrivio.adspace.AdspaceExchangeManager;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.PlayerSettings;
import util.LogUtils;

public final class ScheduleManager {
    private static final String TAG = "XFA:ScheduleManager";
    /**
     * Pattern for every date attribute read from the schedule (fromdt, todt and a command's date);
     * a value in another form makes parseLocalDateTime throw, which ends the rest of loadFromFile,
     * or inside parseActions and parseDataConnectors drops only that element.
     */
    public final DateTimeFormatter dateParser = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    public final Context context;
    /**
     * Shared by loadFromFile, which clears and refills it, and addLayouts, which appends layout
     * entries; resolveActiveAndValid reads it and sets each item's active and valid flags.
     */
    public final ArrayList scheduleItems = new ArrayList();
    /**
     * Holds only the commands whose criteria were active while the schedule was loaded, each
     * starting with executed false.
     */
    public final ArrayList commands = new ArrayList();
    public final ArrayList actions = new ArrayList();
    public final ArrayList dataConnectors = new ArrayList();
    /**
     * Replaced only when the schedule has a dependants element; loadFromFile does not clear it
     * otherwise, so a schedule without one keeps the previous list.
     */
    public final ArrayList globalDependants = new ArrayList();
    /**
     * Consulted for a schedule id's hourly play total when an item has maxPlaysPerHour set.
     */
    public final PlayCountStore playCounts;
    public final AdspaceExchangeManager adspaceManager;
    public ScheduleItem defaultItem;
    /**
     * Layout playing now, 0 until a caller sets it; addLayouts and resolveActiveAndValid handle an
     * item with this layout id differently.
     */
    public int currentLayoutId;

    public ScheduleManager(Context context, AdspaceExchangeManager adspaceManager, PlayCountStore playCounts, ScheduleItem defaultItem) {
        this.currentLayoutId = 0;
        this.context = context;
        this.adspaceManager = adspaceManager;
        this.playCounts = playCounts;
        this.defaultItem = defaultItem;
    }

    /**
     * Returns the earliest time at which the active set could change. latestEnd starts at the
     * value ten years from now and only moves earlier, since each candidate is taken only when
     * it is before the current value.
     */
    public static LocalDateTime findNextChange(ArrayList activeItems) {
        LocalDateTime now = new LocalDateTime();
        LocalDateTime latestEnd = new LocalDateTime().plusYears(10);

        for (ScheduleItem item : (ArrayList<ScheduleItem>) activeItems) {
            // The 50-day window is rebuilt for each item; an item counts by its own dates only if
            // it lies wholly inside it, from 50 days ago to 50 days from now.
            LocalDateTime fiftyDaysAgo = new LocalDateTime().minusDays(50);
            LocalDateTime fiftyDaysFromNow = new LocalDateTime().plusDays(50);

            if (!item.fromDate.isBefore(fiftyDaysAgo) && !item.toDate.isAfter(fiftyDaysFromNow)) {
                // Items that have already ended cannot change the set again.
                if (item.toDate.isBefore(now)) {
                    continue;
                }

                // A valid item changes the set when it ends. An invalid one changes it when it
                // starts, if that is still to come, which is the else branch below.
                if (item.valid && item.toDate.isBefore(latestEnd)) {
                    latestEnd = item.toDate;

                    // A valid item's criteria expiries are only looked at when its end has just
                    // moved latestEnd; each criterion's metric expiry can pull the result earlier,
                    // and a lookup that throws leaves that criterion out.
                    if (!item.criteria.isEmpty()) {
                        for (Criteria criteria : (ArrayList<Criteria>) item.criteria) {
                            try {
                                LocalDateTime criteriaEnd = BridgeConfig.getInstance().getExpiry(criteria.metric);
                                if (criteriaEnd.isBefore(latestEnd)) {
                                    latestEnd = criteriaEnd;
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                } else if (!item.valid && item.fromDate.isAfter(now) && item.fromDate.isBefore(latestEnd)) {
                    // Example: at 10:00, a valid item ending at 12:00 gives 12:00, a criterion of
                    // it expiring at 11:30 gives 11:30, and an invalid item starting at 11:00 then
                    // gives 11:00.
                    latestEnd = item.fromDate;
                }
            } else if (!item.criteria.isEmpty()) {
                for (Criteria criteria : (ArrayList<Criteria>) item.criteria) {
                    try {
                        LocalDateTime criteriaEnd = BridgeConfig.getInstance().getExpiry(criteria.metric);
                        if (criteriaEnd.isBefore(latestEnd)) {
                            latestEnd = criteriaEnd;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        // With no item contributing, the ten-year value is returned.
        return latestEnd;
    }

    /**
     * Picks the overlays to show: if any active overlay came from a layout entry, all such
     * overlays are returned and scheduled overlays are ignored; otherwise only the scheduled
     * overlays of the highest priority are kept.
     */
    public static ArrayList selectOverlays(ArrayList activeItems) {
        ArrayList scheduledOverlays = new ArrayList();
        ArrayList entryOverlays = new ArrayList();
        // Starting at 0 means an overlay with a negative priority is never kept.
        int highestPriority = 0;

        for (ScheduleItem item : (ArrayList<ScheduleItem>) activeItems) {
            if (item.isOverlay) {
                if (item.fromLayoutEntry) {
                    entryOverlays.add(item);
                } else {
                    // A higher priority throws away what was gathered so far. Example: priorities
                    // 2, 5, 5 keep the two items of priority 5, numbered with sequence 1 and 2.
                    if (item.priority > highestPriority) {
                        scheduledOverlays.clear();
                        highestPriority = item.priority;
                    }

                    if (item.priority == highestPriority) {
                        item.sequence = scheduledOverlays.size() + 1;
                        scheduledOverlays.add(item);
                    }
                }
            }
        }

        return entryOverlays.size() > 0 ? entryOverlays : scheduledOverlays;
    }

    /**
     * Uses the same highest-priority selection as scheduled overlays, applied to sync-event items
     * that are not overlays, defaults, cycle items or layout entries; sequence numbers run from 1
     * in input order.
     */
    public static ArrayList selectSyncEventItems(ArrayList activeItems) {
        ArrayList syncEventItems = new ArrayList();
        int highestPriority = 0;

        for (ScheduleItem item : (ArrayList<ScheduleItem>) activeItems) {
            if (!item.isOverlay && !item.isDefault && !item.isCycle() && !item.fromLayoutEntry && item.isSyncEvent) {
                if (item.priority > highestPriority) {
                    syncEventItems.clear();
                    highestPriority = item.priority;
                }

                if (item.priority == highestPriority) {
                    item.sequence = syncEventItems.size() + 1;
                    syncEventItems.add(item);
                }
            }
        }

        return syncEventItems;
    }

    /**
     * Collapses cycle-playback items that share a groupKey into the first one met, so the result
     * holds every non-cycle item plus one entry per group, in input order.
     */
    public static ArrayList groupCyclePlayback(ArrayList activeItems) {
        Hashtable groupedItems = new Hashtable();
        // The "flat" key holds the result list; the group lists sit beside it in the same table
        // under their groupKey.
        groupedItems.put("flat", new ArrayList());

        for (ScheduleItem item : (ArrayList<ScheduleItem>) activeItems) {
            // cycleItems is rebuilt on every call, so lists from an earlier call do not pile up.
            item.cycleItems.clear();

            if (item.cyclePlayback) {
                // The first item of a group goes into the result and opens an empty list for the
                // group; later items of that group go only into that list.
                if (!groupedItems.containsKey(item.groupKey)) {
                    ArrayList flat = (ArrayList) groupedItems.get("flat");
                    Objects.requireNonNull(flat);
                    flat.add(item);
                    groupedItems.put(item.groupKey, new ArrayList());
                } else {
                    ArrayList group = (ArrayList) groupedItems.get(item.groupKey);
                    Objects.requireNonNull(group);
                    group.add(item);
                }
            } else {
                ArrayList flat = (ArrayList) groupedItems.get("flat");
                Objects.requireNonNull(flat);
                flat.add(item);
            }
        }

        ArrayList flatList = (ArrayList) groupedItems.get("flat");
        Objects.requireNonNull(flatList);
        Iterator flatIterator = flatList.iterator();

        while (flatIterator.hasNext()) {
            ScheduleItem flat = (ScheduleItem) flatIterator.next();
            // Each group leader's cycleItems gets a newly created ScheduleItem first and then the
            // group's other members. Example: A1, B, A2, A3, with A as the groupKey, return [A1,
            // B], and A1.cycleItems holds the new item, A2 and A3.
            if (flat.cyclePlayback) {
                flat.cycleItems.add(new ScheduleItem());
                ArrayList group = (ArrayList) groupedItems.get(flat.groupKey);
                Objects.requireNonNull(group);
                flat.cycleItems.addAll(group);
            }
        }

        return (ArrayList) groupedItems.get("flat");
    }

    /**
     * Builds one ScheduleItem from a layout, default or overlay element; type is the element's
     * tag, or "overlays" for each child of an overlays element.
     */
    public final ScheduleItem parseScheduleItem(Element scheduleItemElement, String type) {
        ScheduleItem item = new ScheduleItem();
        item.type = type;
        // file must be an integer; a missing or malformed value throws, and inside loadFromFile
        // that ends the parsing of every later element.
        item.layoutId = Integer.parseInt(scheduleItemElement.getAttribute("file"));
        // fileName is the layout id followed by .xlf, the name later checked for availability in
        // MediaFiles.
        item.fileName = LogUtils.concat(new StringBuilder(), item.layoutId, ".xlf");
        item.fromLayoutEntry = false;
        item.isDefault = item.type.equals("default");
        // Dependants come from the comma-separated dependents attribute and, further down, from
        // the child elements of a dependents element; both go into the same list.
        String dependants = scheduleItemElement.getAttribute("dependents");
        if (!Strings.isNullOrEmpty(dependants)) {
            item.dependants = new ArrayList(Arrays.asList(dependants.split(",")));
        } else {
            item.dependants = new ArrayList();
        }

        // Default items get the fixed from and to dates written here, priority 0 and schedule id
        // -1, and skip every optional attribute below; resolveActiveAndValid accepts defaults
        // without any date check.
        if (!type.equals("layout") && !type.equals("overlays")) {
            item.fromDate = this.dateParser.parseLocalDateTime("2000-01-01 00:00:00");
            item.toDate = this.dateParser.parseLocalDateTime("2020-01-01 00:00:00");
            item.priority = 0;
            item.scheduleId = -1;
            item.isOverlay = false;
        } else {
            item.fromDate = this.dateParser.parseLocalDateTime(scheduleItemElement.getAttribute("fromdt"));
            item.toDate = this.dateParser.parseLocalDateTime(scheduleItemElement.getAttribute("todt"));
            item.priority = Integer.parseInt(scheduleItemElement.getAttribute("priority"));
            item.scheduleId = Integer.parseInt(scheduleItemElement.getAttribute("scheduleid"));
            item.isOverlay = type.equals("overlays");
            // Any value other than "1", a missing attribute included, means the item is not a sync
            // event.
            item.isSyncEvent = scheduleItemElement.getAttribute("syncEvent").equals("1");
            if (scheduleItemElement.hasAttribute("shareOfVoice")) {
                item.shareOfVoice = Integer.parseInt(scheduleItemElement.getAttribute("shareOfVoice"));
            }

            int durationValue;
            // A negative duration is clamped to 0, while an unparsable one is logged and leaves
            // duration as the new ScheduleItem had it.
            if (scheduleItemElement.hasAttribute("duration")) {
                try {
                    durationValue = Integer.parseInt(scheduleItemElement.getAttribute("duration"));
                    if (durationValue < 0) {
                        LogManager.getLogger("XFA:ScheduleManager").warn("getScheduleItemFromElement: negative duration %s for layout %s, clamping to 0", durationValue, item.layoutId);
                        durationValue = 0;
                    }

                    item.duration = durationValue;
                } catch (NumberFormatException e) {
                    LogManager.getLogger("XFA:ScheduleManager").warn("getScheduleItemFromElement: invalid duration '%s' for layout %s", scheduleItemElement.getAttribute("duration"), item.layoutId);
                }
            }

            // Both attributes are needed, otherwise the geo fields stay as constructed; a
            // non-numeric isGeoAware throws out of this method.
            if (scheduleItemElement.hasAttribute("isGeoAware") && scheduleItemElement.hasAttribute("geoLocation")) {
                item.isGeoAware = Integer.parseInt(scheduleItemElement.getAttribute("isGeoAware")) == 1;
                item.geoLocation = scheduleItemElement.getAttribute("geoLocation");
            }

            // cyclePlayback, groupKey and playCount are set in that order, so if playCount fails
            // to parse, the first two keep their new values.
            if (scheduleItemElement.hasAttribute("cyclePlayback")) {
                try {
                    item.cyclePlayback = Integer.parseInt(scheduleItemElement.getAttribute("cyclePlayback")) == 1;
                    item.groupKey = scheduleItemElement.getAttribute("groupKey");
                    item.playCount = Integer.parseInt(scheduleItemElement.getAttribute("playCount"));
                } catch (NumberFormatException e) {
                    LogManager.getLogger("XFA:ScheduleManager").debug("getScheduleItemFromElement: invalid cycle playback configuration.");
                }
            }

            if (scheduleItemElement.hasAttribute("maxPlaysPerHour")) {
                try {
                    item.maxPlaysPerHour = Integer.parseInt(scheduleItemElement.getAttribute("maxPlaysPerHour"));
                } catch (NumberFormatException e) {
                    LogManager.getLogger("XFA:ScheduleManager").debug("getScheduleItemFromElement: invalid maxPlaysPerHour.");
                }
            }
        }

        NodeList child = scheduleItemElement.getChildNodes();

        // Only element children count; text and whitespace nodes between them are skipped.
        for (int j = 0; j < child.getLength(); ++j) {
            Node node1 = child.item(j);
            if (node1 instanceof Element) {
                if (node1.getNodeName().equals("dependents")) {
                    NodeList dependentNodes = node1.getChildNodes();

                    for (int k = 0; k < dependentNodes.getLength(); ++k) {
                        Node item1 = dependentNodes.item(k);
                        if (item1 instanceof Element) {
                            item.dependants.add(item1.getTextContent());
                        }
                    }
                } else if (node1.getNodeName().equals("criteria")) {
                    item.criteria.add(Criteria.parse((Element) node1));
                }
            }
        }

        return item;
    }

    /**
     * Rebuilds the schedule from schedule.xml in the app's media files. A missing file is reported
     * and leaves the cleared lists empty; an invalid XML document is reported and rethrown as
     * ScheduleException; any other failure is reported and swallowed, keeping whatever was parsed
     * before it.
     */
    public final void loadFromFile() throws ScheduleException {
        Context context = this.context;
        ArrayList scheduleItems = this.scheduleItems;

        try {
            // Items, commands, actions and data connectors are cleared before parsing;
            // parseDataConnectors clears them again when it finds a higher priority.
            scheduleItems.clear();
            ArrayList commands = this.commands;
            commands.clear();
            actions.clear();
            dataConnectors.clear();
            MediaFiles.getInstance(context.getApplicationContext());
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // External entities referenced by the schedule are never resolved
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            NodeList childNodes;
            // try-with-resources closes the stream once parsing is done; only the direct children
            // of the root element are walked below.
            try (FileInputStream stream = MediaFiles.openFile(context.getApplicationContext(), "schedule.xml")) {
                childNodes = builder
                        .parse(new InputSource(stream))
                        .getDocumentElement()
                        .getChildNodes();
            }

            for (int i = 0; i < childNodes.getLength(); ++i) {
                Node child = childNodes.item(i);
                if (!(child instanceof Element)) {
                    continue;
                }

                Element scheduleElement = (Element) child;
                String elementTag = scheduleElement.getTagName();

                // Tags not listed here fall through to default and are ignored.
                switch (elementTag) {
                    case "layout":
                    case "default":
                        scheduleItems.add(parseScheduleItem(scheduleElement, elementTag));
                        break;
                    case "dependants": {
                        ArrayList globalDependants = this.globalDependants;

                        try {
                            globalDependants.clear();
                            NodeList globalNodeChildren = scheduleElement.getChildNodes();

                            for (int j = 0; j < globalNodeChildren.getLength(); ++j) {
                                Node globalChild = globalNodeChildren.item(j);
                                if (globalChild instanceof Element) {
                                    globalDependants.add(globalChild.getTextContent());
                                }
                            }
                        } catch (Exception exGlobal) {
                            // A failure here is reported but does not stop the rest of the
                            // schedule from loading.
                            ErrorReporter.report(new LogMessage(context.getApplicationContext(), 1, "ScheduleManager - loadFromFile", "Unable to parse global dependants. Ex = " + exGlobal.getMessage()), true);
                        }
                        break;
                    }
                    case "command": {
                        ScheduledCommand commandElement = new ScheduledCommand();
                        commandElement.executed = false;
                        commandElement.code = scheduleElement.getAttribute("code");
                        // A missing or malformed date throws and ends the load through the outer
                        // catch.
                        commandElement.date = this.dateParser.parseLocalDateTime(scheduleElement.getAttribute("date"));
                        ArrayList criteriaChildNodes = new ArrayList();
                        NodeList child1 = scheduleElement.getChildNodes();

                        for (int j = 0; j < child1.getLength(); ++j) {
                            Node criteriaChild = child1.item(j);
                            if (criteriaChild instanceof Element && criteriaChild.getNodeName().equals("criteria")) {
                                criteriaChildNodes.add(Criteria.parse((Element) criteriaChild));
                            }
                        }

                        // Criteria are tested once, at load time; a command that fails them is
                        // dropped until the schedule is loaded again.
                        if (!BridgeConfig.getInstance().isActive(criteriaChildNodes)) {
                            LogManager.getLogger("XFA:ScheduleManager").debug("loadFromFile: command not active due to criteria");
                        } else {
                            commands.add(commandElement);
                        }
                        break;
                    }
                    case "overlays": {
                        NodeList childNodesOverlays = scheduleElement.getChildNodes();

                        for (int j = 0; j < childNodesOverlays.getLength(); ++j) {
                            Node childNodesOverlay = childNodesOverlays.item(j);
                            if (childNodesOverlay instanceof Element) {
                                scheduleItems.add(parseScheduleItem((Element) childNodesOverlay, elementTag));
                            }
                        }
                        break;
                    }
                    case "actions":
                        // Both of these replace the contents of their list, keeping only the
                        // entries of the highest priority among those that pass.
                        parseActions(scheduleElement.getChildNodes());
                        break;
                    case "dataConnectors":
                        parseDataConnectors(scheduleElement.getChildNodes());
                        break;
                    default:
                        break;
                }
            }
        } catch (FileNotFoundException exFile) {
            LogMessage t = new LogMessage(context.getApplicationContext(), 2,
                    TAG,
                    "The Schedule has not been downloaded yet.");
            ErrorReporter.report(t, true);
        } catch (SAXParseException exParse) {
            LogMessage n = new LogMessage(context.getApplicationContext(), 1,
                    TAG,
                    "The Schedule has been downloaded, but it is invalid. E = " + exParse.getMessage());
            ErrorReporter.report(n, true);
            // Only this parse error reaches the caller; the other failures return normally.
            throw new ScheduleException();
        } catch (Exception exs) {
            LogMessage m = new LogMessage(context.getApplicationContext(), TAG, exs.getMessage());
            ErrorReporter.report(m, true);
        }
    }

    /**
     * Turns unexpired layout entries into items of priority 0 with schedule id -1. Each item's
     * window runs from an hour before to a day after the entry date. A layout entry takes the
     * place of the normal layouts, checked every 10 seconds, until it is suppressed: when its
     * action is fulfilled, checked again while its layout is not the one playing. An overlay entry
     * is played over them instead.
     */
    public final void addLayouts(ArrayList layouts, DisplayManager2 displayManager) {
        Iterator iterator = layouts.iterator();

        while (true) {
            LayoutEntry l;
            // Advances to the next unexpired entry and returns once the iterator is exhausted, so
            // expired entries never become items.
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                l = (LayoutEntry) iterator.next();
            } while (l.expired);

            ScheduleItem item = new ScheduleItem();
            item.type = "layout";
            item.layoutId = l.layoutId;
            item.fileName = LogUtils.concat(new StringBuilder(), item.layoutId, ".xlf");
            // Example: an entry dated at 12:00 gives a window from 11:00 to 12:00 on the next day.
            item.fromDate = l.date.minusHours(1);
            item.toDate = l.date.plusDays(1);
            item.priority = 0;
            item.fromLayoutEntry = true;
            item.scheduleId = -1;
            item.actionId = l.actionId;
            item.isOverlay = l.isOverlay;
            item.needsFrequentCheck = true;
            // This reads as isOverlay || (layoutId != currentLayoutId && fulfilled): every overlay
            // entry is marked suppressed, and for the layout now playing isLayoutActionFulfilled
            // is not called, so that entry stays unsuppressed.
            item.isSuppressed = item.isOverlay || item.layoutId != this.currentLayoutId && displayManager.isLayoutActionFulfilled(item);
            this.scheduleItems.add(item);
        }
    }

    /**
     * Keeps in actions only the highest-priority actions whose criteria pass, whose date window
     * holds now and whose geofence, if any, contains the last known location. The list is cleared
     * only when a higher priority turns up, so actions of priority 0 are appended to whatever it
     * held; loadFromFile clears it first.
     */
    public final void parseActions(NodeList actions) {
        // One instant is taken for the whole pass, so every action is judged against the same
        // time.
        LocalDateTime now = new LocalDateTime();
        int currentPriority = 0;

        for (int i = 0; i < actions.getLength(); ++i) {
            Node action = actions.item(i);
            if (action instanceof Element) {
                try {
                    Element actionElement = (Element) action;
                    ArrayList actionCriteria = new ArrayList();
                    NodeList criteriaActions = actionElement.getChildNodes();

                    for (int j = 0; j < criteriaActions.getLength(); ++j) {
                        Node criteriaAction = criteriaActions.item(j);
                        if (criteriaAction instanceof Element && criteriaAction.getNodeName().equals("criteria")) {
                            actionCriteria.add(Criteria.parse((Element) criteriaAction));
                        }
                    }

                    if (!BridgeConfig.getInstance().isActive(actionCriteria)) {
                        LogManager.getLogger("XFA:ScheduleManager").debug("parseAndSetActions: action not active due to criteria");
                        continue;
                    }

                    DateTimeFormatter parser = this.dateParser;
                    LocalDateTime fromDate = parser.parseLocalDateTime(actionElement.getAttribute("fromdt"));
                    LocalDateTime toDate = parser.parseLocalDateTime(actionElement.getAttribute("todt"));
                    int priority = Integer.parseInt(actionElement.getAttribute("priority"));

                    // Check date validity
                    if (!now.isAfter(fromDate) || !now.isBefore(toDate)) {
                        // Both bounds are exclusive: an action whose fromdt equals now is skipped.
                        continue;
                    }

                    // The geofence check runs only when both attributes exist and isGeoAware is 1;
                    // then a missing location or an empty geoLocation skips the action.
                    if (actionElement.hasAttribute("isGeoAware") && actionElement.hasAttribute("geoLocation")) {
                        boolean isGeoAware = Integer.parseInt(actionElement.getAttribute("isGeoAware")) == 1;
                        String geoLocation = actionElement.getAttribute("geoLocation");

                        if (isGeoAware) {
                            if (!LocationTracker.hasLocation) continue;
                            if (Strings.isNullOrEmpty(geoLocation)) continue;

                            Location loc = LocationTracker.lastLocation;
                            // The last location's latitude, longitude and altitude form the point
                            // tested against the geoLocation string.
                            if (!GeoFence.containsPoint(new Point(loc.getLatitude(), loc.getLongitude(), loc.getAltitude()), geoLocation)) {
                                continue;
                            }
                        }
                    }

                    // Priority handling
                    if (priority > currentPriority) {
                        // Example: passing actions with priorities 1, 3, 3, 2 leave the two of
                        // priority 3; an action with a negative priority is never added.
                        this.actions.clear();
                        currentPriority = priority;
                    }

                    if (priority == currentPriority) {
                        this.actions.add(Action.fromScheduleElement(actionElement));
                    }

                } catch (Exception e) {
                    // A bad date, priority or action element drops only that action, and the
                    // remaining ones are still parsed.
                    LogManager.getLogger(TAG).debug("parseAndSetActions: failed to create action from node, e = %s", e.getMessage());
                }
            }
        }
    }

    /**
     * Applies the same selection as parseActions to data connectors, with one extra gate: the
     * connector's js file must be available in MediaFiles, which is checked before its dates are
     * read.
     */
    public final void parseDataConnectors(NodeList list) {
        Context context = this.context;
        LocalDateTime date = new LocalDateTime();
        int currentPriority = 0;

        for (int i = 0; i < list.getLength(); ++i) {
            Node node = list.item(i);
            if (node instanceof Element) {
                try {
                    Element element = (Element) node;
                    ArrayList connectorCriteria = new ArrayList();
                    NodeList childNodeList = element.getChildNodes();

                    for (int j = 0; j < childNodeList.getLength(); ++j) {
                        Node childNode = childNodeList.item(j);
                        if (childNode instanceof Element) {
                            Element childElement = (Element) childNode;
                            if (childElement.getNodeName().equals("criteria")) {
                                connectorCriteria.add(Criteria.parse(childElement));
                            }
                        }
                    }

                    if (!BridgeConfig.getInstance().isActive(connectorCriteria)) {
                        LogManager.getLogger("XFA:ScheduleManager").debug("parseAndSetDataConnectors: action not active due to criteria");
                    } else {
                        String script = element.getAttribute("js");
                        if (!MediaFiles.getInstance(context.getApplicationContext()).isAvailable(context.getApplicationContext(), script)) {
                            LogManager.getLogger("XFA:ScheduleManager").debug("parseAndSetDataConnectors: %s is not valid", script);
                        } else {
                            LocalDateTime fromDate = this.dateParser.parseLocalDateTime(element.getAttribute("fromdt"));
                            LocalDateTime toDate = this.dateParser.parseLocalDateTime(element.getAttribute("todt"));
                            int priority = Integer.parseInt(element.getAttribute("priority"));
                            // The bounds are exclusive here as well, so a connector starting
                            // exactly now is skipped.
                            if (!date.isAfter(fromDate) || !date.isBefore(toDate)) {
                                continue;
                            }

                            if (element.hasAttribute("isGeoAware") && element.hasAttribute("geoLocation")) {
                                boolean isGeoAware = Integer.parseInt(element.getAttribute("isGeoAware")) == 1;
                                String geoLocation = element.getAttribute("geoLocation");

                                if (isGeoAware) {
                                    if (!LocationTracker.hasLocation) {
                                        continue;
                                    }

                                    if (Strings.isNullOrEmpty(geoLocation)) {
                                        continue;
                                    }

                                    Location location = LocationTracker.lastLocation;
                                    Point point = new Point(location.getLatitude(), location.getLongitude(), location.getAltitude());
                                    if (!GeoFence.containsPoint(point, geoLocation)) {
                                        continue;
                                    }
                                }
                            }

                            if (priority > currentPriority) {
                                this.dataConnectors.clear();
                                currentPriority = priority;
                            }

                            if (priority == currentPriority) {
                                this.dataConnectors.add(DataConnector.fromScheduleElement(element));
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure drops this connector only; the loop goes on with the next node.
                    LogManager.getLogger("XFA:ScheduleManager").debug("parseAndSetDataConnectors: failed to create dataConnector from node, e = %s", e.getMessage());
                }
            }
        }

    }

    /**
     * Works out the active items from scheduleItems, setting active on every item, valid on those
     * that pass criteria, play cap and geofence, and returns the active ones in list order. valid
     * can end up true while active stays false, when a file check then fails.
     */
    public final ArrayList resolveActiveAndValid() {
        LocalDateTime now = new LocalDateTime();
        ArrayList activeItems = new ArrayList();

        boolean weatherRequired = false;

        // The label lets a missing dependant skip straight to the next item.
        nextItem:
        for (ScheduleItem item : (ArrayList<ScheduleItem>) scheduleItems) {
            item.active = false;
            // Defaults and non-overlay layout entries are candidates whatever their dates; every
            // other item, overlay layout entries included, needs now strictly inside its window.
            if (item.isDefault || item.fromLayoutEntry && !item.isOverlay || now.isAfter(item.fromDate) && now.isBefore(item.toDate)) {
                // Any weather criterion on a candidate asks for weather data, even if the item is
                // then rejected.
                for (Criteria criteria : (ArrayList<Criteria>) item.criteria) {
                    if (criteria.type.equalsIgnoreCase("weather")) {
                        weatherRequired = true;
                        break;
                    }
                }

                if (!BridgeConfig.getInstance().isActive(item.criteria)) {
                    LogManager.getLogger("XFA:ScheduleManager").debug("resolveActiveAndValid: schedule not active due to criteria");
                } else if (item.maxPlaysPerHour > 0 && this.playCounts.getHourlyPlays(item.scheduleId) >= item.maxPlaysPerHour) {
                    LogManager.getLogger("XFA:ScheduleManager").trace("resolveActiveAndValid: hourly play count met");
                } else {
                    try {
                        // An item whose geo check throws JSONException is dropped just like one
                        // that fails the check.
                        if (!item.isGeoValid()) {
                            continue;
                        }
                    } catch (JSONException e) {
                        LogManager.getLogger("XFA:ScheduleManager").debug("resolveActiveAndValid: Invalid GeoJSON. e = %s", e.getMessage());
                        continue;
                    }

                    item.valid = true;
                    // When modified layouts are not expired, the layout already playing skips the
                    // file and dependant checks and stays active.
                    if (!PlayerSettings.expireModifiedLayouts && item.layoutId == this.currentLayoutId) {
                        LogManager.getLogger("XFA:ScheduleManager").debug("isValid: scheduleId %s, skipping validity check on current layout: %s", item.scheduleId, this.currentLayoutId);
                    } else if (!MediaFiles.getInstance(this.context.getApplicationContext()).isAvailable(this.context.getApplicationContext(), item.fileName)) {
                        LogManager.getLogger("XFA:ScheduleManager").debug("isValid: scheduleId %s, %s is not valid", item.scheduleId, item.fileName);
                        continue;
                    } else if (item.dependants != null) {
                        for (String dependant : (ArrayList<String>) item.dependants) {
                            if (!MediaFiles.getInstance(this.context.getApplicationContext()).isAvailable(this.context.getApplicationContext(), dependant)) {
                                LogManager.getLogger("XFA:ScheduleManager").debug("isValid: scheduleId %s, dependent %s is not valid", item.scheduleId, dependant);
                                continue nextItem;
                            }
                        }
                    }

                    item.active = true;
                    activeItems.add(item);
                }
            }
        }

        // Weather data is requested only when the need turns on: the event is posted when no
        // weather was wanted after the previous call and some is wanted now, and the stored flag
        // follows every call.
        BridgeConfig config = BridgeConfig.getInstance();
        LogManager.getLogger("CriteriaManager").trace("setWeatherCriteriaRequests: to %s", new Object[]{Boolean.valueOf(weatherRequired)});
        if (!config.weatherRequested && weatherRequired) {
            LogManager.getLogger("CriteriaManager").debug("setWeatherCriteriaRequests: weather criteria activated, triggering XMDS");
            EventBus.getDefault().post(new WeatherRequestEvent());
        }

        config.weatherRequested = weatherRequired;
        return activeItems;
    }

    /**
     * Returns a synthetic, always valid layout item for the ad exchange, or null when it has no
     * share of voice. Ads whose last fill is over a day old are cleared first, which can then lead
     * to a refill.
     */
    public final ScheduleItem resolveAdspaceItem() {
        AdspaceExchangeManager axe = this.adspaceManager;
        LocalDateTime cutoff = (new LocalDateTime()).minusDays(1);
        if (axe.lastFillDate.isBefore(cutoff) && !axe.ads.isEmpty()) {
            LogManager.getLogger("AdspaceExchangeManager").info("configure: clearing ads as last fill date is too old");
            axe.ads.clear();
        }

        if (axe.ads.isEmpty() || axe.shareOfVoice <= 0) {
            // A refill is forced only when there are no ads or no share, and the last fill is
            // older than three minutes.
            cutoff = (new LocalDateTime()).minusMinutes(3);
            if (axe.lastFillDate.isBefore(cutoff)) {
                axe.configure(true);
            }
        } else {
            LogManager.getLogger("AdspaceExchangeManager").trace("configure: we do not need to configure this time around");
        }

        // shareOfVoice is read after the possible configure call, so it reflects any refill made
        // just above.
        if (axe.shareOfVoice > 0) {
            LogManager.getLogger("AdspaceExchangeManager").trace("resolveSpot: shareOfVoice: %s", new Object[]{axe.shareOfVoice});
            ScheduleItem item;
            if (axe.shareOfVoice <= 0) {
                item = null;
            } else {
                int duration = axe.duration;
                item = new ScheduleItem();
                item.adspaceItem = true;
                item.type = "layout";
                // Layout and schedule ids of -1 and the file name "axe" mark this item; its window
                // runs from midnight today to the next midnight.
                item.layoutId = -1;
                item.scheduleId = -1;
                item.fileName = "axe";
                item.fromLayoutEntry = false;
                item.isOverlay = false;
                item.priority = 0;
                item.isDefault = false;
                item.valid = true;
                item.duration = duration;
                item.shareOfVoice = axe.shareOfVoice;
                item.fromDate = (new LocalDateTime()).withTime(0, 0, 0, 0);
                item.toDate = (new LocalDateTime()).withTime(0, 0, 0, 0).plusDays(1);
                item.isGeoAware = false;
                item.geoLocation = null;
                item.active = true;
            }

            if (item != null) {
                LogManager.getLogger("XFA:ScheduleManager").trace("Resolved adspace exchange schedule item - sov: %s, duration: %s", item.shareOfVoice, item.duration);
                return item;
            }
        }

        return null;
    }

    /**
     * Builds an hour of playback. Interrupts and normal layouts are each cut down to their highest
     * priority; with no interrupts the normals are returned as they are, otherwise the interrupts
     * are repeated until their shares of voice are filled and are interleaved with normals up to
     * 3600 seconds.
     */
    public final ArrayList resolveNormalAndInterrupts(ArrayList layouts, ScheduleItem adspaceScheduleItem) {
        ArrayList interrupts = new ArrayList();
        int interruptPriority = 0;

        for (ScheduleItem item : (ArrayList<ScheduleItem>) layouts) {
            // Interrupts are items whose isCycle() is true and that are not overlays, defaults or
            // layout entries, kept at the highest priority as in selectOverlays.
            if (!item.isOverlay && !item.isDefault && !item.fromLayoutEntry && item.isCycle()) {
                if (item.priority > interruptPriority) {
                    interrupts.clear();
                    interruptPriority = item.priority;
                }

                if (item.priority == interruptPriority) {
                    item.sequence = interrupts.size() + 1;
                    interrupts.add(item);
                }
            }
        }

        boolean syncLead = PlayerSettings.isSyncLead();
        ArrayList normals = new ArrayList();
        int normalPriority = 0;

        for (ScheduleItem item : (ArrayList<ScheduleItem>) layouts) {
            // A sync-event item counts as normal only when PlayerSettings.isSyncLead() is true;
            // otherwise it is left out.
            if (item.isOverlay || item.isDefault || item.isCycle() || item.fromLayoutEntry || item.isSyncEvent && !syncLead) {
                continue;
            }

            if (item.priority > normalPriority) {
                normals.clear();
                normalPriority = item.priority;
            }

            if (item.priority == normalPriority) {
                item.sequence = normals.size() + 1;
                normals.add(item);
            }
        }

        // The ad item's share shrinks by the interrupts' total and it joins them only if some
        // share remains. Example: 900 less 300 and 200 leaves 400, so it is added last with share
        // 400; the passed item is changed in place.
        if (adspaceScheduleItem != null) {
            int interruptShare = 0;

            for (ScheduleItem interrupt : (ArrayList<ScheduleItem>) interrupts) {
                interruptShare += interrupt.shareOfVoice;
            }

            LogManager.getLogger("XFA:ScheduleManager").trace("resolveNormalAndInterrupts: reducing AXE SOV by total interrupt SOV: %s", new Object[]{interruptShare});
            adspaceScheduleItem.shareOfVoice -= interruptShare;
            if (adspaceScheduleItem.shareOfVoice > 0) {
                interrupts.add(adspaceScheduleItem);
            }
        }

        if (interrupts.size() <= 0) {
            return normals;
        } else {
            // Without normal layouts, fall back to the first default layout or a generated one
            if (normals.size() <= 0) {
                normals = new ArrayList();
                Iterator layoutIterator = layouts.iterator();

                while (true) {
                    ScheduleItem candidate;
                    if (layoutIterator.hasNext()) {
                        candidate = (ScheduleItem) layoutIterator.next();
                        if (!candidate.isDefault) {
                            continue;
                        }
                    } else {
                        candidate = ScheduleItem.createFallback();
                    }

                    normals.add(candidate);
                    break;
                }
            }

            ArrayList result = new ArrayList();
            ArrayList interrupted = new ArrayList();
            ArrayList normal = new ArrayList();
            int interruptSeconds = 0;
            int i = 0;
            boolean full = false;

            // Round-robin the interrupts until each has played its share of voice
            while (!full) {
                // After each full pass i goes back to 0, and the loop ends only when no interrupt
                // is below its share; the step after that finds interrupt 0 full and adds nothing.
                if (i >= interrupts.size()) {
                    full = true;
                    i = 0;

                    Iterator itr = interrupts.iterator();

                    while (itr.hasNext()) {
                        ScheduleItem pending = (ScheduleItem) itr.next();
                        if (pending.sovPlayed < pending.shareOfVoice) {
                            full = false;
                            break;
                        }
                    }
                }

                // sovPlayed is only raised here, never reset, so an interrupt already at its share
                // from an earlier call adds no plays.
                ScheduleItem interrupt = (ScheduleItem) interrupts.get(i);
                if (interrupt.sovPlayed < interrupt.shareOfVoice) {
                    int duration = interrupt.durationFor(this.context.getApplicationContext());
                    // Example: A with share 120 and 60-second plays and B with share 60 and
                    // 30-second plays give A, B, A, B and 180 interrupt seconds.
                    interrupt.sovPlayed += duration;
                    interruptSeconds += duration;
                    interrupted.add(interrupt);
                }

                ++i;
            }

            // If interrupts use the whole hour, their plays are returned with no normal layouts.
            if (interruptSeconds >= 3600) {
                return interrupted;
            }

            // Fill the rest of the hour with normal layouts
            i = 0;
            // Normals repeat in order until the remaining seconds are used up, so the last one may
            // run past the hour. Continuing the example, 3420 seconds of one 60-second normal N
            // give 57 plays.
            for (int defaultTime = 3600 - interruptSeconds; defaultTime > 0; ++i) {
                if (i >= normals.size()) {
                    i = 0;
                }

                ScheduleItem d = (ScheduleItem) normals.get(i);
                int duration = d.durationFor(this.context.getApplicationContext());
                defaultTime -= duration;
                normal.add(d);
            }

            // Spread the interrupts evenly between the normal layouts
            int totalPlaces = Math.max(interrupted.size(), normal.size());
            double pressure = totalPlaces;
            // normal is never empty here, since normals holds at least one item and at least one
            // second was left to fill. With 10 interrupts and 3 normals, normalSpaces is 4 and
            // interruptedSpaces 1, so normals sit at slots 0, 4 and 8 and an interrupt at every
            // slot.
            int normalSpaces = (int) Math.ceil(pressure / normal.size());
            // If no interrupt was played, the division gives infinity, which the int cast turns
            // into Integer.MAX_VALUE, so only slot 0 is tested and no interrupt is placed.
            int interruptedSpaces = (int) Math.floor(pressure / interrupted.size());
            int iNor = 0;
            int iInt = 0;
            int space = 0;
            int totalTime = 0;

            while (true) {
                int time;
                while (space < totalPlaces) {
                    if (space % normalSpaces == 0) {
                        if (iNor >= normal.size()) {
                            iNor = 0;
                        }
                        result.add((ScheduleItem) normal.get(iNor));
                        // Time here comes from the item's duration field, or 60 seconds when that
                        // is 0 or less, rather than durationFor, so it can differ from the totals
                        // worked out above.
                        time = ((ScheduleItem) normal.get(iNor)).duration > 0 ? ((ScheduleItem) normal.get(iNor)).duration : 60;
                        totalTime += time;
                        iNor++;
                    }

                    if (space % interruptedSpaces == 0 && iInt < interrupted.size()) {
                        result.add((ScheduleItem) interrupted.get(iInt));
                        time = ((ScheduleItem) interrupted.get(iInt)).duration > 0 ? ((ScheduleItem) interrupted.get(iInt)).duration : 60;
                        totalTime += time;
                        iInt++;
                    }

                    ++space;
                }

                // Normals are appended in turn until the counted time reaches an hour.
                while (totalTime < 3600) {
                    if (iNor >= normal.size()) {
                        iNor = 0;
                    }

                    result.add((ScheduleItem) normal.get(iNor));
                    time = ((ScheduleItem) normal.get(iNor)).duration > 0 ? ((ScheduleItem) normal.get(iNor)).duration : 60;
                    totalTime += time;
                    ++iNor;
                }

                return result;
            }
        }
    }
}
