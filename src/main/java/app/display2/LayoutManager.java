package app.display2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import app.display.vendor.OrientationFocusTask;
import sicp.control.ActionTask;
import events.RestartRequest;
import events.CollectNowEvent;
import events.LayoutStartNextEvent;
import events.SyncPubLayoutStartEvent;
import events.SyncPubScheduleNormalEvent;
import exceptions.EmptyScheduleException;
import exceptions.LayoutException;
import exceptions.NoAdspaceException;

import de.greenrobot.event.EventBus;

import util.LogUtils;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.TaskQueue;
import uk.org.galrivio.xmds.XmdsRequest;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * Owns the current and next Layout and moves between them; most state changes happen under lock,
 * but startNextLayout also synchronizes on this instance, so both monitors are involved: whatever
 * calls it under lock takes this first, so the two are always taken in the same order.
 */
public final class LayoutManager {

	public final Object lock = new Object();
	public final Player player;
	public final DisplayManager2 layoutHost;
	public final Scene scene;

	/**
	 * Cleared by stop(); startNextLayout returns at once while this is false, so queued retries
	 * and delayed tasks do nothing after a stop.
	 */
	public boolean running = false;
	/**
	 * Guards against building two next layouts at once; while true, startNextLayout queues a retry
	 * instead of starting.
	 */
	public boolean settingNextLayout = false;
	/**
	 * At most one delayed retry is outstanding while this is true; startNextLayout returns early
	 * rather than posting another.
	 */
	public boolean retryQueued = false;
	/**
	 * Set by triggerStartNextLayout and cleared at the end of startNextLayout; while true,
	 * changeLayoutTo defers itself.
	 */
	public boolean layoutChanging = false;

	public ArrayList schedule = new ArrayList();
	/**
	 * Index into schedule of the layout last chosen; -1 means setNextLayout will pick entry 0.
	 */
	public int sequenceIndex = -1;

	public ArrayList syncSchedule = new ArrayList();

	public Layout currentLayout, nextLayout;

	public final RetryTask retryTask = new RetryTask(this, 0);
	public final RetryTask nextLayoutTask = new RetryTask(this, 1);
	// Prepares the layout after the one started; cancelled when another prepare or start comes first.
	public final ActionTask prepareNextTask = new ActionTask(2);
	public final Handler prepareHandler = new Handler(Looper.getMainLooper());

	public LayoutManager(Player player, DisplayManager2 layoutHost, Scene scene) {
		this.player = player;
		this.layoutHost = layoutHost;
		this.scene = scene;
	}

	public final void bringOverlaysBackOnTop() {
		if ( ! currentLayout.layoutInfo.isAboveOverlays()) {
			LogManager.getLogger("XFA:LayoutManager").info(
					"bringOverlaysBackOnTop: Bringing overlays forward.");
			try {
				for (Layout layout : layoutHost.overlayLayouts) layout.bringToFront();
			} catch (Exception e) {
				LogManager.getLogger("XFA:LayoutManager").error(
						"bringOverlaysBackOnTop: Cannot bring overlays on top: %s", e.getMessage());
			}
		}
	}

	public final void bringToFront() {
		try {
			synchronized (lock) {
				if (currentLayout != null && currentLayout.isActive())
					currentLayout.bringToFront();
			}
		} catch (Exception e) {
			LogManager.getLogger("XFA:LayoutManager").info(
					LogUtils.describe(e, new StringBuilder("bringToFront: ")));
		}
	}

	public final void forwardToCurrentLayout(int widgetId) {
		synchronized (lock) {
			if (currentLayout != null && currentLayout.isActive())
				currentLayout.showDrawerWidget(widgetId);
		}
	}

	public final ScheduleItem findSyncScheduleForEvent(int scheduleId) throws Exception {

		// find the sync schedule item for this event
		LogManager.getLogger("XFA:LayoutManager").debug("findSyncScheduleForEvent: %s", scheduleId);
		for (Iterator it = syncSchedule.iterator(); it.hasNext(); ) {
			ScheduleItem s = (ScheduleItem) it.next();
			if (s.scheduleId == scheduleId)
				return s;
		}

		LogManager.getLogger("XFA:LayoutManager").info(
				"findSyncScheduleForEvent: scheduleId %s not in sync events", scheduleId);
		throw new Exception("Not found");
	}

	public final ArrayList getSchedule() {
		return schedule;
	}

	public final boolean isElementShowing(int itemDatabaseId) {
		synchronized (lock) {
			if (currentLayout == null || !currentLayout.isActive()) return false;
			Region region = currentLayout.drawer;
			return region != null && region.findMediaById(itemDatabaseId) != null;
		}
	}

	public final boolean isCurrentLayoutRunning() {
		return currentLayout != null && currentLayout.isActive();
	}

	/**
	 * Jumps straight to a given layout, replacing any prepared next layout unless it already is
	 * that layout.
	 */
	public final synchronized void changeLayoutTo(int layoutId) {
		LogManager.getLogger("XFA:LayoutManager").debug("layoutChangeTo: %s", layoutId);

		try {
			synchronized (lock) {
				// if setting next or we have a retry, wait a bit.
				if (layoutChanging || settingNextLayout || retryQueued) {
					LogManager.getLogger("XFA:LayoutManager").info(
							"layoutChangeTo: %s, already setting the next layout, so we have to wait",
							layoutId);
					new Handler().postDelayed(new OrientationFocusTask(layoutId, 2, this), 1000);
					return;
				}

				// do we already have that playing next?
				if (nextLayout != null && !nextLayout.isDestroyed()
						&& nextLayout.layoutId == layoutId) {
					LogManager.getLogger("XFA:LayoutManager").info(
							"layoutChangeTo: %s, already the next layout", layoutId);

					// the next layout is already this one, just start it.
					startNextLayout();
					return;
				}

				LogManager.getLogger("XFA:LayoutManager").info(
						"layoutChangeTo: %s, load in the layout and start it, removing the next one.",
						layoutId);

				settingNextLayout = true;

				ScheduleItem item = ScheduleItem.fromId(layoutId);
				Layout l = new Layout(player, layoutHost.computeDimensions(false), item, scene);

				l.constructFromFile();
				if (l.canRun()) {
					// clear the existing next layout
					if (nextLayout != null && !nextLayout.isDestroyed()) {
						nextLayout.destroy();
					}

					// set it
					nextLayout = l;
					scene.nextId = nextLayout.instanceId;
					settingNextLayout = false;
					startNextLayout();
				}
				settingNextLayout = false;
			}
		} catch (Exception e) {
			settingNextLayout = false;
			LogManager.getLogger("XFA:LayoutManager").error(
					"layoutChangeTo: exception = %s", e.getMessage());
		}
	}

	/**
	 * Restarts when the prepared layout is stopped, and advances when the current one is stopped.
	 */
	public final void stopLayout(int layoutId) {
		synchronized (lock) {
			if (nextLayout != null && nextLayout.layoutId == layoutId) {
				nextLayout.destroy();
				nextLayout = null;

				EventBus.getDefault().post(new RestartRequest());
			}
			if (currentLayout != null && currentLayout.layoutId == layoutId)
				triggerStartNextLayout();
		}
	}

	public final synchronized void layoutPrevious() {
		LogManager.getLogger("XFA:LayoutManager").debug(
				"layoutPrevious: current sequence = %s", sequenceIndex);
		try {
			synchronized (lock) {
				// if we already have the next layout set
				// get rid of it, and step back from it to the current one.
				if (nextLayout != null) {
					nextLayout.destroy();
					nextLayout = null;
					sequenceIndex--;
				}

				// Two steps back from the current one, wrapping to the end; startNextLayout with no
				// next layout makes setNextLayout step one forward, so the layout shown is the entry
				// before the current one.
				if (!schedule.isEmpty())
					sequenceIndex = Math.floorMod(sequenceIndex - 1, schedule.size()) - 1;

				startNextLayout();
			}
		} catch (Exception e) {
			LogManager.getLogger("XFA:LayoutManager").error(
					"layoutPrevious: exception = %s", e.getMessage());
		}
	}

	public final void dispatchTouch(int regionId, int widgetId) {
		synchronized (lock) {
			if (currentLayout != null && currentLayout.isActive())
				currentLayout.showWidget(regionId, widgetId);
		}
	}

	public final void dispatchKey(int regionId) {
		synchronized (lock) {
			if (currentLayout != null && currentLayout.isActive())
				currentLayout.restartRegion(regionId);
		}
	}

	public final void dispatchTap(int regionId) {
		synchronized (lock) {
			if (currentLayout != null && currentLayout.isActive())
				currentLayout.previousRegion(regionId);
		}
	}

	/**
	 * Returns whether the current layout may stay on screen under the new schedule.
	 */
	public final boolean replaceSchedule(ArrayList list) {
		LogManager.getLogger("XFA:LayoutManager").info("replaceSchedule: Replacing Schedule");
		boolean isCurrentScheduled;
		synchronized (lock) {
			// The old list is cleared before being replaced, so any holder of the previous
			// reference sees it empty.
			schedule.clear();
			schedule = (ArrayList) list.clone();

			// are we still scheduled?
			if (currentLayout == null) {
				LogManager.getLogger("XFA:LayoutManager").info(
						"replaceSchedule: No current Layout, resetting sequence");
				isCurrentScheduled = false;
				sequenceIndex = -1;
			} else if (currentLayout.layoutId == 0) {
				// splash screen
				LogManager.getLogger("XFA:LayoutManager").info(
						"replaceSchedule: Splash Screen active, resetting sequence only");
				isCurrentScheduled = true;
				sequenceIndex = -1;
			} else if (!(currentLayout.layoutInfo.fromLayoutEntry || currentLayout.layoutInfo.scheduleId > 0
					|| currentLayout.layoutInfo.isDefault)) {
				isCurrentScheduled = true;
				LogManager.getLogger("XFA:LayoutManager").info(
						"replaceSchedule: We're showing a schedule with ID 0 or below, which is not an override, and not the default, so we should keep that up");
			} else {
				LogManager.getLogger("XFA:LayoutManager").info(
						"replaceSchedule: Current Layout %s", currentLayout.getDebugInfo());
				// A sync follower keeps a sync-event layout even when its schedule leaves it out.
				isCurrentScheduled = schedule.contains(currentLayout.layoutInfo)
						|| (PlayerSettings.isSyncFollower() && currentLayout.layoutInfo.isSyncEvent);

				if (!isCurrentScheduled || schedule.size() < sequenceIndex) {
					LogManager.getLogger("XFA:LayoutManager").warn(
							"replaceSchedule: Current layout no-longer scheduled, or sequence needs resetting: %s",
							currentLayout.getDebugInfo());
					sequenceIndex = -1;
				}
			}

			// do the same for the next layout.
			if (nextLayout != null && !(PlayerSettings.isSyncFollower() && nextLayout.layoutInfo.isSyncEvent)) {
				LogManager.getLogger("XFA:LayoutManager").info(
						"replaceSchedule: Next Layout %s", nextLayout.getDebugInfo());

				// Position setNextLayout will try next, wrapping to 0; e.g. sequenceIndex 4 with
				// size 5 gives 0.
				int search = sequenceIndex + 1;
				if (search >= schedule.size())
					search = 0;

				// A prepared layout that no longer matches that slot is dropped so the new
				// schedule takes effect.
				if (schedule.size() > 0 && !schedule.get(search).equals(nextLayout.layoutInfo)) {
					LogManager.getLogger("XFA:LayoutManager").info(
							"replaceSchedule: Destroying next layout in sequence %s which does not match",
							search);
					nextLayout.destroy();
					nextLayout = null;
				}
			}

			LogManager.getLogger("XFA:LayoutManager").info(
					"replaceSchedule: Current Still Scheduled: [%s]", isCurrentScheduled);
		}
		return isCurrentScheduled;
	}

	public final void replaceSyncSchedule(ArrayList list) {
		LogManager.getLogger("XFA:LayoutManager").debug(
				"replaceSyncSchedule: Replacing Schedule");
		synchronized (lock) {
			syncSchedule.clear();
			syncSchedule = (ArrayList) list.clone();
		}
	}

	/**
	 * Find the next layout in the Schedule and build it.
	 */
	public final void setNextLayout() {
		if (settingNextLayout) {
			LogManager.getLogger("XFA:LayoutManager").debug(
					"setNextLayout: already setting next layout");
			return;
		}
		LogManager.getLogger("XFA:LayoutManager").debug(
				"setNextLayout: next layout is %s set", nextLayout == null ? "not" : "already");
		// Set before taking the lock and cleared after it is released, so a concurrent
		// startNextLayout queues a retry.
		settingNextLayout = true;
		synchronized (lock) {
			// destroy existing next layout if we have one
			try {
				if (nextLayout != null) {
					LogManager.getLogger("XFA:LayoutManager").debug(
							"setNextLayout: Next Layout already set, destroying it.");

					nextLayout.destroy();
				}
			} catch (Exception e) {
				LogManager.getLogger("XFA:LayoutManager").error(
						"setNextLayout: Existing next Layout can't be cleared, e: %s", e.getMessage());
			}

			try {
				// A layout with schedule id 0 is treated as the default, so the search restarts at
				// the first entry.
				if (currentLayout != null && currentLayout.layoutInfo.scheduleId == 0)
					sequenceIndex = -1; // We're in the default, so set next layout to 0th

				sequenceIndex++;

				// Each entry gets at most one try; e.g. with 3 entries that all fail, the fourth
				// pass throws and the splash is used.
				int tries = 0;
				if (schedule.isEmpty()) throw new EmptyScheduleException();
				while (true) {
					if (tries >= schedule.size()) {
						throw new Exception("Schedule Invalid: size is " + schedule.size());
					}
					tries++;

					// Wraps to the start; entries removed below also shrink the list, so the index
					// is checked on every pass.
					if (sequenceIndex >= schedule.size()) {
						sequenceIndex = 0; // keep going, best bet.
					}

					ScheduleItem item = (ScheduleItem) schedule.get(sequenceIndex);

					LogManager.getLogger("XFA:LayoutManager").debug(
							"setNextLayout: trying current sequence %s", sequenceIndex);

					// use the play counter to see where we are up to in this schedule item.
					if (item.cyclePlayback) {
						int index;
						PlayCounter counter = PlayCounter.getInstance(player.getApplicationContext());

						// get the index of the last alternate we played.
						Hashtable positions = counter.positions;
						if (positions.containsKey(item.groupKey)) {
							index = (Integer) positions.get(item.groupKey);
						} else {
							index = 0;
						}
						Hashtable playCounts = counter.playCounts;
						int plays = playCounts.containsKey(item.groupKey)
								? ((Integer) playCounts.get(item.groupKey)).intValue() : 0;

						// if the count is over the max, then move the index forward one.
						if (plays >= item.playCount) {
							index++;
							if (index >= item.cycleItems.size()) {
								index = 0;
							}

							counter.setPosition(index, item.groupKey);

							// do nothing with the count here.
						} else {
							// plays not reached, do one.
							counter.incrementCount(item.groupKey);
						}

						// grab the item. If its not zero, then grab the alternate instead.
						if (index > 0) {
							item = (ScheduleItem) item.cycleItems.get(index);
						}
					}

					try {
						Layout l = new Layout(player, layoutHost.computeDimensions(false), item, scene);
						l.constructFromFile();

						if (l.canRun()) {
							nextLayout = l;
							scene.nextId = nextLayout.instanceId;
							item.runnable = true;
							LogManager.getLogger("XFA:LayoutManager").debug(
									"setNextLayout: layout set: %s", l.layoutId);
							break;
						}

						LogManager.getLogger("XFA:LayoutManager").info(
								"setNextLayout: canRun is false for %s", l.layoutId);
						item.runnable = false;

						if (l.layoutInfo.resetOnFail)
							l.resetWidgets();

						// handle ones that fail.
						l.destroy();

						// A default item that cannot run triggers a schedule update event.
						if (item.isDefault) {
							try {
								EventBus.getDefault().post(new CollectNowEvent());
							} catch (Exception ignored) {
							}
						}
					} catch (NoAdspaceException e) {
						LogManager.getLogger("XFA:LayoutManager").debug(
								"setNextLayout: no adspace ad available, skipping");
					} catch (Exception e) {
						LogManager.getLogger("XFA:LayoutManager").info(
								"setNextLayout: can't create Layout. tries: %s, currentSequence: %s, e: %s ",
								tries, sequenceIndex, e.getMessage());
						// A layout that throws while being built is removed from the schedule for
						// good, not just skipped; the entry after it moves into its place.
						if (schedule.remove(item))
							sequenceIndex--;
					}

					sequenceIndex++;
				}
			} catch (Exception e) {
				if (e instanceof EmptyScheduleException)
					LogManager.getLogger("XFA:LayoutManager").info("setNextLayout: Empty schedule.");
				else
					LogManager.getLogger("XFA:LayoutManager").error(
							"setNextLayout: Cannot set the next Layout from the Schedule. e: %s", e.getMessage());

				// Any failure, including an empty schedule, falls back to the default layout as
				// next.
				try {
					Layout splash = layoutHost.createDefaultLayout();
					nextLayout = splash;
					scene.nextId = nextLayout.instanceId;
				} catch (Exception e1) {
					LogManager.getLogger("XFA:LayoutManager").error(
							"setNextLayout: Unable to prepare next layout and unable to show splash screen. e: %s",
							e1.getMessage());
				}
			}
		}

		settingNextLayout = false;
	}

	public final void setNextLayoutToMatchSyncEvent(int syncEvent) {
		LogManager.getLogger("XFA:LayoutManager").debug(
				"setNextLayoutToMatchSyncEvent: scheduleId = %s", syncEvent);

		try {
			ScheduleItem item = findSyncScheduleForEvent(syncEvent);
			LogManager.getLogger("XFA:LayoutManager").debug(
					"setNextLayoutToMatchSyncEvent: found layout %s", item.getSummary());

			// If no match is found, the exception is thrown before this flag is set.
			settingNextLayout = true;
			synchronized (lock) {
				Layout l = new Layout(player,
						layoutHost.computeDimensions(false), item, scene);
				l.constructFromFile();

				if (l.canRun()) {
					// clear the existing next layout
					if (nextLayout != null && !nextLayout.isDestroyed()) {
						nextLayout.destroy();
					}

					// set it
					nextLayout = l;
					scene.nextId = nextLayout.instanceId;
					settingNextLayout = false;
				}
				settingNextLayout = false;
			}
		} catch (Exception e) {
			settingNextLayout = false;
			LogManager.getLogger("XFA:LayoutManager").error(
					"setNextLayoutToMatchSyncEvent: scheduleId: %s, exception = %s",
					syncEvent, e.getMessage());
		}
	}

	/**
	 * if we have a nextLayout built, start it.
	 * stops currentLayout.
	 * synchronized against the lock so we just wait for anything else happening at this time.
	 */
	public final synchronized void startNextLayout() {

		// was stop called while we were doing this?
		if (!running) {
			LogManager.getLogger("XFA:LayoutManager").debug("startNextLayout: Not running.");
			return;
		}

		LogManager.getLogger("XFA:LayoutManager").info(
				"startNextLayout: setting next layout %s, next layout is %s",
				settingNextLayout, nextLayout == null ? "not set" : "already set");

		// A retry is already pending and will call this method again.
		if (retryQueued) {
			// if we're already waiting to retry, we don't need to queue again.
			LogManager.getLogger("XFA:LayoutManager").info(
					"startNextLayout: Retry is queued, don't queue again.");
			return;
		}

		if (settingNextLayout) {
			// queue up a retry
			LogManager.getLogger("XFA:LayoutManager").info(
					"startNextLayout: setting next layout, queue retry");

			retryQueued = true;
			new Handler().postDelayed(retryTask, 500);
			return;
		}

		if (nextLayout == null) {
			LogManager.getLogger("XFA:LayoutManager").info(
					"startNextLayout: not setting next layout, will do that and queue retry.");

			// With no next layout, setNextLayout runs after 50 ms, in place of a pending prepare, and
			// this method is retried after 500 ms.
			retryQueued = true;
			prepareHandler.removeCallbacks(prepareNextTask);
			new Handler().postDelayed(retryTask, 500);
			new Handler().postDelayed(new RetryTask(this, 2), 50);
			return;
		}

		LogManager.getLogger("XFA:LayoutManager").info(
				"startNextLayout: Proceed with starting the next Layout. %s", nextLayout.getDebugInfo());

		// lock the layout manager and start it.
		synchronized (lock) {
			// The longest region transition of the outgoing layout; while it is above zero,
			// bringing the new layout forward is delayed by that many milliseconds.
			long duration = 0;
			try {
				// Stop the current Layout
				if (currentLayout != null) {
					LogManager.getLogger("XFA:LayoutManager").info(
							"startNextLayout: Stopping current Layout %s ",
							currentLayout.getDebugInfo());
					currentLayout.stop(false);

					CopyOnWriteArrayList regions = currentLayout.regions;
					if (regions != null) {
						for (Iterator it = regions.iterator(); it.hasNext(); ) {
							duration = Math.max(duration, ((Region) it.next()).transitionDuration);
						}
					}
				}

				LogManager.getLogger("XFA:LayoutManager").info(
						"startNextLayout: Current Layout stopped and cleared. Stopping duration: %s", duration);
			} catch (Exception e) {
				duration = 0;
				LogManager.getLogger("XFA:LayoutManager").error(
						"startNextLayout: Stopping: e = %s", e.getMessage());
			}
			// Cleared before the swap, so a failure below never leaves the stopped layout marked
			// as current.
			currentLayout = null;

			try {
				// check the layout _can_ run before assigning it.
				if (nextLayout.canRun()) {
					currentLayout = nextLayout;
					nextLayout = null;
					LogManager.getLogger("XFA:LayoutManager").debug(
							"startNextLayout: Next Layout now Current Layout, and Next Layout cleared.");

					try {
						LogManager.getLogger("XFA:LayoutManager").debug(
								"startNextLayout: Starting current layout %s", currentLayout.getDebugInfo());
						currentLayout.start();

						XmdsSettings.currentLayoutId = Integer.toString(currentLayout.layoutId);
						if (PlayerSettings.sendLayoutStatus) {
							TaskQueue.submit(new XmdsRequest(player.getApplicationContext(), "currentLayoutId", XmdsSettings.currentLayoutId));
						}
					} catch (Exception e) {
						LogManager.getLogger("XFA:LayoutManager").error(
								"startNextLayout: Layout failed to start. e = %s", e.getMessage());

						// A default layout that fails to start is forgotten so it is not used
						// again.
						if (currentLayout.layoutInfo.equals(layoutHost.defaultLayout)) {
							layoutHost.defaultLayout = null;
						}

						throw new LayoutException("Layout wont start: " + e.getMessage());
					}

					// The previous current instance id becomes the prior one before the new one takes its place.
					scene.priorId = scene.currentId;
					scene.currentId = currentLayout.instanceId;

					LogManager.getLogger("XFA:LayoutManager").info(
							"startNextLayout: Layout %s started", currentLayout.getDebugInfo());

					try {
						if (duration > 0) {
							new Handler().postDelayed(new RetryTask(this, 3), duration);
						} else {
							currentLayout.bringToFront();
							bringOverlaysBackOnTop();

							scene.root.requestLayout();
						}
					} catch (Exception e) {
						LogManager.getLogger("XFA:LayoutManager").error(
								"startNextLayout: Cannot bring current layout on top: %s", e.getMessage());
					}
				} else {
					// didn't work, empty out this layout.
					nextLayout.destroy();

					throw new LayoutException("Layout has been changed after pre-check, probably due to blacklisted media. Skipping.");
				}
			} catch (Exception e) {
				LogManager.getLogger("XFA:LayoutManager").error("startNextLayout: e = %s", e.getMessage());

				// Any failure ends with the splash layout; if that also fails, ActionTask(1) is
				// posted after two seconds.
				try {
					if (currentLayout != null) {
						currentLayout.stop(true);
					}
				} catch (Exception se) {
					LogManager.getLogger("XFA:LayoutManager").error(
							"startNextLayout: Unable to stop currentLayout after a partial start. e: %s", se.getMessage());
				}

				currentLayout = null;
				try {
					currentLayout = layoutHost.createDefaultLayout();
					currentLayout.start();
					scene.priorId = scene.currentId;
					scene.currentId = currentLayout.instanceId;
					LogManager.getLogger("XFA:LayoutManager").info(
							"startNextLayout: Current Layout set to Splash Screen.");
				} catch (Exception e2) {
					LogManager.getLogger("XFA:LayoutManager").error(
							"startNextLayout: Unable to start default or splash - DOA: e = %s", e2.getMessage());

					new Handler().postDelayed(new ActionTask(1), 2000);
				}
			}

			this.layoutChanging = false;
			prepareHandler.removeCallbacks(prepareNextTask);
			// A non-lead on a sync-event layout waits for the lead and does not prepare a next
			// layout itself.
			if (currentLayout != null && (!PlayerSettings.isSyncLead() && currentLayout.layoutInfo.isSyncEvent)) {
				LogManager.getLogger("XFA:LayoutManager").info(
						"startNextLayout: We do not have to prepare the next layout because our current one is a sync event.");
			} else {
				LogManager.getLogger("XFA:LayoutManager").info(
						"startNextLayout: Prepare next Layout.");
				prepareHandler.postDelayed(prepareNextTask, 2500);
			}

			// The lead checks the next schedule entry and, if it is a sync event, tells followers
			// after 2.5 seconds.
			if (PlayerSettings.isSyncLead() && schedule.size() > 0) {
				// look one in the future for a sync event
				int search = sequenceIndex + 1;
				if (search >= schedule.size()) {
					search = 0;
				}

				ScheduleItem item = (ScheduleItem) schedule.get(search);
				if (item.isSyncEvent) {
					LogManager.getLogger("XFA:LayoutManager").debug(
							"startNextLayout: lead with next as sync, informing followers.");
					new Handler().postDelayed(new SyncEventMessage(item.scheduleId), 2500);
				}
			}
		}
	}

	/**
	 * Stops playback and drops both layouts and the schedule; running stays false until it is set
	 * elsewhere.
	 */
	public final void stop() {
		LogManager.getLogger("XFA:LayoutManager").debug("stop");
		running = false;

		if (currentLayout != null) {
			if (currentLayout.isActive())
				currentLayout.stop(true);

			currentLayout.destroy();
			currentLayout = null;
		}

		if (nextLayout != null) {
			nextLayout.destroy();
			nextLayout = null;
		}

		schedule.clear();
	}

	/**
	 * triggers the next layout to start, possibly asking other legs to begin at the same time.
	 */
	public final void triggerStartNextLayout() {
		LogManager.getLogger("XFA:LayoutManager").debug("triggerStartNextLayout");
		synchronized (lock) {
			this.layoutChanging = true;

			boolean nextIsSync = nextLayout != null && nextLayout.layoutInfo.isSyncEvent;
			if (PlayerSettings.isSyncLead()) {
				if (nextIsSync) {
					// get a tick in some amount of time (ms)
					LogManager.getLogger("XFA:LayoutManager").info(
							"triggerStartNextLayout: lead going to a sync layout, informing followers.");
					// Followers receive the same start tick in uptime milliseconds, so all screens
					// switch after syncSwitchDelay.
					long start = (SystemClock.uptimeMillis() + PlayerSettings.syncSwitchDelay);
					EventBus.getDefault().post(new SyncPubLayoutStartEvent(nextLayout.layoutInfo.scheduleId, start));
					LogManager.getLogger("XFA:LayoutManager").info(
							"triggerStartNextLayout: starting next layout at tick %s, delay of %s",
							start, PlayerSettings.syncSwitchDelay);
					EventBus.getDefault().post(new LayoutStartNextEvent(start, true));
				} else {
					// am i going to a non_sync event from a sync one?
					if (currentLayout != null && currentLayout.layoutInfo.isSyncEvent) {
						// tell followers we're done
						LogManager.getLogger("XFA:LayoutManager").info(
								"triggerStartNextLayout: lead going to a non-sync layout, informing followers.");
						EventBus.getDefault().post(new SyncPubScheduleNormalEvent());
					}
					EventBus.getDefault().post(new LayoutStartNextEvent());
				}
			} else if (PlayerSettings.isSyncFollower() && nextIsSync) {
				LogManager.getLogger("XFA:LayoutManager").debug(
						"triggerStartNextLayout: follower with a sync layout next, do nothing.");
				// we're going to a sync event and are a follower.
			} else {
				EventBus.getDefault().post(new LayoutStartNextEvent());
			}
		}
	}
}
