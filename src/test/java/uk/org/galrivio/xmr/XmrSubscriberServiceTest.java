package uk.org.galrivio.xmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

import app.display2.BridgeConfig;
import app.display2.Checkable;
import events.CommandActionEvent;
import events.CriteriaChangedEvent;
import events.LayoutEntry;
import events.LicenceCheckEvent;
import events.LocationRequestEvent;
import events.PurgeAllEvent;
import events.RevertToScheduleEvent;
import events.ScreenShotRequestedEvent;
import events.ShowInfoScreenEvent;
import events.WeatherRequestEvent;
import events.WebHookTriggerActionEvent;
import events.WidgetDataUpdateEvent;
import uk.org.galrivio.xmds.CmsRun;

/** A player registered with the stand-in CMS subscribes to its XMR publisher, and each command reaches its event. */
@RunWith(RobolectricTestRunner.class)
public class XmrSubscriberServiceTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final List<Object> events = new ArrayList<>();
    private CmsRun run;

    /** Every event posted on the bus (the bus hands each event to the subscribers of its supertypes too). */
    public void onEvent(Object event) {
        // Events are posted from other threads than the test's, so every use of the list is
        // synchronized.
        synchronized (events) {
            events.add(event);
        }
    }

    private <T> T first(Class<T> type) {
        synchronized (events) {
            return events.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
        }
    }

    /** Sends the command through the stand-in (again while the subscription is still being made) until its event comes. */
    private <T> T command(String json, Class<T> type) throws InterruptedException {
        synchronized (events) {
            // Events from earlier commands are cleared, so an event of the same type that came
            // before does not count.
            events.clear();
        }
        // A PUB socket drops what it sends before the subscriber has connected, so the command is
        // sent again, up to 10 times with 10 s each.
        for (int tries = 0; tries < 10 && first(type) == null; tries++) {
            assertTrue(run.cms.xmr("hw-test", json));
            run.run(10, () -> first(type) != null);
        }
        // On failure this names the event type and the command.
        assertNotNull(type.getSimpleName() + " for " + json, first(type));
        return first(type);
    }

    @After
    public void stop() {
        // The bus is the shared default one, so this instance leaves it after each test.
        EventBus.getDefault().unregister(this);
        run.stop();
    }

    @Test
    public void eachCommandReachesItsEvent() throws Exception {
        run = new CmsRun(folder).start();
        // the first registration gives the XMR address, and the subscriber service binds
        run.run(30, () -> run.player.get().displayManager.xmrBound);
        assertTrue(run.player.get().displayManager.xmrBound);
        EventBus.getDefault().register(this);

        // collectNow is seen through the WeatherRequestEvent that a collection posts.
        command("{\"action\":\"collectNow\"}", WeatherRequestEvent.class);
        // a command past its time to live is dropped: the next one comes alone
        synchronized (events) {
            events.clear();
        }
        // createdDt is long past and ttl is 60 s, so the player drops this command. It is sent
        // once; the subscription is already made.
        assertTrue(run.cms.xmr("hw-test", "{\"action\":\"locationRequest\",\"createdDt\":\"2001-01-01T00:00:00Z\",\"ttl\":60}"));
        assertTrue(run.cms.xmr("hw-test", "{\"action\":\"screenShot\"}"));
        // Both commands go out on one socket, in order, so once the screenshot event is in, the
        // location request would have arrived before it.
        run.run(10, () -> first(ScreenShotRequestedEvent.class) != null);
        assertNotNull(first(ScreenShotRequestedEvent.class));
        assertNull(first(LocationRequestEvent.class));
        command("{\"action\":\"locationRequest\"}", LocationRequestEvent.class);

        LayoutEntry change = command("{\"action\":\"changeLayout\",\"layoutId\":2,\"changeMode\":\"queue\"}", LayoutEntry.class);
        assertEquals(2, change.layoutId);
        assertEquals("queue", change.changeMode);
        assertFalse(change.isOverlay);
        LayoutEntry overlay = command("{\"action\":\"overlayLayout\",\"layoutId\":1}", LayoutEntry.class);
        assertEquals(1, overlay.layoutId);
        assertTrue(overlay.isOverlay);
        command("{\"action\":\"revertToSchedule\"}", RevertToScheduleEvent.class);
        // An unknown command code still reaches its event, carrying the code.
        assertEquals("noSuchCommand", command("{\"action\":\"commandAction\",\"commandCode\":\"noSuchCommand\"}", CommandActionEvent.class).code);
        assertEquals(5, command("{\"action\":\"showStatusWindow\",\"seconds\":5}", ShowInfoScreenEvent.class).seconds);
        assertEquals("go", command("{\"action\":\"triggerWebhook\",\"triggerCode\":\"go\"}", WebHookTriggerActionEvent.class).triggerCode);
        WidgetDataUpdateEvent data = command("{\"action\":\"dataUpdate\",\"widgetId\":\"7\"}", WidgetDataUpdateEvent.class);
        assertEquals("7", data.widgetId);
        // dataUpdate from XMR always asks for a forced update.
        assertTrue(data.force);
        command("{\"action\":\"criteriaUpdate\",\"criteriaUpdates\":[{\"metric\":\"mood\",\"value\":\"calm\",\"ttl\":60}]}", CriteriaChangedEvent.class);
        // The criterion's metric is the key, and its value is stored as sent.
        assertEquals("calm", ((HashMap<String, Checkable>) BridgeConfig.getInstance().store).get("mood").value);
        command("{\"action\":\"licenceCheck\"}", LicenceCheckEvent.class);
        command("{\"action\":\"purgeAll\"}", PurgeAllEvent.class);
    }
}
