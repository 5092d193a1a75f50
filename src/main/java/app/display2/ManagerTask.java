/*
 * Runs one of several player-management jobs on a DisplayManager2, picked by an integer task type
 * given at construction. Types 0 to 4 start location tracking, apply display and power settings,
 * request a data collection and weather refresh, shut down the XMR service and local web server,
 * or clear the in-progress action flag. Any other type re-assesses the schedule. It loads the
 * schedule, chooses the layouts, overlays and sync events to play, and posts a change event only
 * when they differ from what is playing. It then runs due scheduled commands and sets an alarm for
 * the next assessment. Every branch reads and writes state owned by the shared manager, and most
 * branches do nothing once the manager is no longer running.
 */
package app.display2;

import uk.org.galrivio.xmds.TaskQueue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import commands.CommandTask;
import de.greenrobot.event.EventBus;

import command.ScheduledCommand;

import logging.LogMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;

import fi.iki.elonen.NanoHTTPD;

import app.core.DeviceUtils;

import org.joda.time.LocalDateTime;

import events.ScheduleActionsEvent;
import events.ScheduleDataConnectorUpdateEvent;
import events.ScheduleDefaultChangeNotifyEvent;
import events.DisplaySettingsChangedEvent;
import events.LayoutEntry;
import events.ScheduleAssessedEvent;
import events.ScheduleChangeNotifyEvent;
import events.CollectNowEvent;
import events.WeatherRequestEvent;

import exceptions.ScheduleException;

import uk.org.galrivio.adspace.AdspaceExchangeManager;
import uk.org.galrivio.alarms.ScheduleChangeReceiver;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * A Runnable, so each instance carries everything it needs in two final fields and can be handed
 * to an executor or handler without extra arguments.
 */
public final class ManagerTask implements Runnable {
   /**
    * Selects the branch of run; values 0 to 4 pick a fixed job and every other value falls through
    * to the schedule assessment.
    */
   public final int taskType;
   /**
    * Shared manager whose fields each branch reads or mutates, so the task has effects only
    * through this object and the event bus.
    */
   public final DisplayManager2 manager;

   public ManagerTask(DisplayManager2 manager, int taskType) {
      this.taskType = taskType;
      this.manager = manager;
   }

   @Override
   public final void run() {
      // Each case returns on its own, so exactly one job runs per call.
      switch (this.taskType) {
         case 0: {
            // Location start-up is skipped entirely once the manager has stopped, so a task queued
            // before shutdown cannot re-register listeners.
            DisplayManager2 manager = this.manager;
            if (manager.running) {
               LocationTracker locationTracker = manager.locationListener;
               // The static flag is cleared first, so no location is reported as known until a
               // fresh fix arrives through updateLocation.
               LocationTracker.hasLocation = false;
               Context context = locationTracker.context;
               // A missing location feature is only logged; the code still goes on to query
               // providers.
               if (!context.getPackageManager().hasSystemFeature("android.hardware.location")) {
                  LogManager.getLogger("XFA:GeoManager").info("Location Feature not enabled on this device - we will try but may not succeed.");
               }

               locationTracker.locationManager = (LocationManager) context.getSystemService("location");
               // On TPV devices a provider counts as enabled when it appears in getAllProviders at
               // all, while elsewhere the live isProviderEnabled state decides.
               if (DeviceUtils.isTpvDevice()) {
                  locationTracker.passiveEnabled = false;
                  locationTracker.networkEnabled = false;
                  locationTracker.gpsEnabled = false;
                  for (String provider : locationTracker.locationManager.getAllProviders()) {
                     if (provider.equals("passive")) {
                        locationTracker.passiveEnabled = true;
                     } else if (provider.equals("network")) {
                        locationTracker.networkEnabled = true;
                     } else if (provider.equals("gps")) {
                        locationTracker.gpsEnabled = true;
                     }
                  }
               } else {
                  locationTracker.passiveEnabled = locationTracker.locationManager.isProviderEnabled("passive");
                  locationTracker.networkEnabled = locationTracker.locationManager.isProviderEnabled("network");
                  locationTracker.gpsEnabled = locationTracker.locationManager.isProviderEnabled("gps");
               }

               // The passive provider is only used when neither network nor gps is available
               if (!locationTracker.networkEnabled && !locationTracker.gpsEnabled && locationTracker.passiveEnabled) {
                  try {
                     // Android reads these arguments as a minimum of 2000 ms and 45 metres between
                     // updates; the tracker itself is the listener.
                     locationTracker.locationManager.requestLocationUpdates("passive", 2000L, 45.0F, locationTracker);
                  } catch (SecurityException e) {
                     LogManager.getLogger("XFA:GeoManager").error("Security exception with passive provider");
                  }
               } else {
                  LogManager.getLogger("XFA:GeoManager").info("Passive provider not enabled on this device.");
               }

               // Network and gps are registered independently, so a device with both gets updates
               // from each; a SecurityException only logs and lets the next provider be tried.
               if (locationTracker.networkEnabled) {
                  try {
                     locationTracker.locationManager.requestLocationUpdates("network", 2000L, 45.0F, locationTracker);
                  } catch (SecurityException e) {
                     LogManager.getLogger("XFA:GeoManager").error("Security exception with network provider");
                  }
               } else {
                  LogManager.getLogger("XFA:GeoManager").info("Network provider not enabled on this device.");
               }

               if (locationTracker.gpsEnabled) {
                  try {
                     locationTracker.locationManager.requestLocationUpdates("gps", 2000L, 45.0F, locationTracker);
                  } catch (SecurityException e) {
                     LogManager.getLogger("XFA:GeoManager").error("Security exception with gps provider");
                  }
               } else {
                  LogManager.getLogger("XFA:GeoManager").info("GPS provider not enabled on this device.");
               }

               try {
                  // Seeds an initial position from fetchLocation right after registration, so a
                  // location can be known before the first listener callback; any failure is
                  // logged and the task still ends normally.
                  locationTracker.updateLocation(locationTracker.fetchLocation());
               } catch (Exception e) {
                  LogManager.getLogger("XFA:GeoManager").error("start: exception getting initial location. e = %s", e.getMessage());
               }
            }

            return;
         }
         case 1: {
            DisplayManager2 manager = this.manager;
            if (manager.running) {
               // Copies the current PlayerSettings values into one event and marks it changed, so
               // applyDeviceConfig applies all of brightness, contrast, backlight, saturation,
               // colour temperature, gamma and dynamic contrast in one pass.
               DisplaySettingsChangedEvent displaySettingsEvent = new DisplaySettingsChangedEvent();
               displaySettingsEvent.changed = true;
               displaySettingsEvent.brightness = PlayerSettings.brightness;
               displaySettingsEvent.changed = true;
               displaySettingsEvent.contrast = PlayerSettings.contrast;
               displaySettingsEvent.changed = true;
               displaySettingsEvent.backlight = PlayerSettings.backlight;
               displaySettingsEvent.changed = true;
               displaySettingsEvent.saturation = PlayerSettings.saturation;
               displaySettingsEvent.changed = true;
               displaySettingsEvent.colourTemperature = PlayerSettings.colourTemperature;
               displaySettingsEvent.changed = true;
               displaySettingsEvent.gammaMode = PlayerSettings.gammaMode;
               displaySettingsEvent.changed = true;
               displaySettingsEvent.dynamicContrast = PlayerSettings.dynamicContrast;
               manager.applyDeviceConfig(displaySettingsEvent);
               // Power timers are pushed to the device helper unless timer management is disabled;
               // an exception is logged and does not undo the display settings already applied.
               if (!PlayerSettings.disableTimerManagement) {
                  try {
                     DeviceUtils.getHelper(manager.player.getApplicationContext()).setItems(PlayerSettings.powerTimers);
                  } catch (Exception e) {
                     LogManager.getLogger("XFA:DisplayManager").error("startup setPowerTimers: e = %s", e.getMessage());
                  }
               }
            }

            return;
         }
         case 2:
            if (this.manager.running) {
               // Both requests go out as events, so whichever subscribers are registered perform
               // the collection and the weather fetch, not this task.
               EventBus.getDefault().post(new CollectNowEvent());
               EventBus.getDefault().post(new WeatherRequestEvent());
            }

            return;
         case 3: {
            DisplayManager2 manager = this.manager;
            // Shutdown runs even if the manager has already stopped running, because it releases
            // resources rather than starting them.
            manager.stopXmrService();
            NanoHTTPD webServerService = manager.webServer;
            if (webServerService != null && webServerService.wasStarted()) {
               // Closes the socket and the open connections, and waits for the listening thread
               // to exit before the server reference is dropped.
               webServerService.stop();

               // The reference is cleared only for a server that was started; a server that exists
               // but never started keeps its reference.
               manager.webServer = null;
            }

            return;
         }
         case 4:
            // Clearing this flag lets the manager accept a new action; it is the only effect of
            // this task type.
            this.manager.actionInProgress = false;
            return;
         default: {
            DisplayManager2 displayManager = this.manager;
            LogManager.getLogger("XFA:DisplayManager").debug("updateSchedule: updating");
            Context context = displayManager.player.getApplicationContext();
            AdspaceExchangeManager adspaceManager = displayManager.adspaceManager;
            PlayCountStore playCountStore = displayManager.statManager;
            ScheduleItem defaultLayout = displayManager.defaultLayout;
            // A new ScheduleManager is built on each assessment from the manager's current
            // context, adspace manager, play-count store and default layout.
            ScheduleManager scheduleManager = new ScheduleManager(context, adspaceManager, playCountStore, defaultLayout);
            LayoutManager layoutManager = displayManager.layoutManager;
            ArrayList schedlayouts = layoutManager.schedule;
            ArrayList scheduledOverlays = displayManager.scheduledOverlays;
            ArrayList currentSyncEvents;
            // Only the sync schedule is read under the layout manager's lock; the other current
            // lists are read without it and later compared against the new result.
            synchronized (layoutManager.lock) {
               currentSyncEvents = layoutManager.syncSchedule;
            }
            ArrayList layoutActions = displayManager.layoutActions;
            Layout currentLayout = displayManager.layoutManager.currentLayout;
            // With no current layout the id passed on is 0.
            int currentLayoutId = currentLayout == null ? 0 : currentLayout.layoutId;
            LocalDateTime now = new LocalDateTime();
            scheduleManager.currentLayoutId = currentLayoutId;

            boolean newlayouts = true;
            boolean globalsValid = true;
            boolean frequentCheck = false;
            LocalDateTime nextBoundary;
            try {
               ArrayList layouts = new ArrayList();
               ArrayList overlays = new ArrayList();
               ArrayList syncEvents = new ArrayList();

               // Every mode other than 3 evaluates the loaded schedule; mode 3 skips straight to a
               // single fallback item.
               int mode = XmdsSettings.getMode(scheduleManager.context.getApplicationContext());
               if (mode != 3) {
                  try {
                     scheduleManager.loadFromFile();
                  } catch (ScheduleException scheduleException) {
                     // When the stored schedule is rejected, the layouts and overlays now playing
                     // become the schedule items, so assessment keeps the current content instead
                     // of falling back.
                     scheduleManager.scheduleItems.addAll(schedlayouts);
                     scheduleManager.scheduleItems.addAll(scheduledOverlays);
                     LogManager.getLogger("XFA:ScheduleManager").info("Reused the existing schedule of %s items after invalid schedule exception", scheduleManager.scheduleItems.size());
                  }

                  // Actions and data connectors are posted as soon as the schedule is loaded,
                  // before and regardless of the layout decisions below.
                  EventBus.getDefault().post(new ScheduleActionsEvent(scheduleManager.actions));
                  EventBus.getDefault().post(new ScheduleDataConnectorUpdateEvent(scheduleManager.dataConnectors));
                  if (layoutActions.size() > 0) {
                     // Expired entries are removed in place from the manager's own list, so they
                     // are gone for later runs too, and only the rest are merged into the
                     // schedule.
                     Iterator actionIterator = layoutActions.iterator();
                     while (actionIterator.hasNext()) {
                        LayoutEntry action = (LayoutEntry) actionIterator.next();
                        if (action.expired) {
                           actionIterator.remove();
                        }
                     }

                     scheduleManager.addLayouts(layoutActions, displayManager);
                  }

                  // The scan stops at the first dependant file that MediaFiles reports
                  // unavailable; the result only feeds the hasInvalidDependants flag of the final
                  // event and does not change layout selection.
                  if (scheduleManager.globalDependants.size() > 0) {
                     Iterator dependantIterator = scheduleManager.globalDependants.iterator();
                     while (dependantIterator.hasNext()) {
                        String dependant = (String) dependantIterator.next();
                        if (!MediaFiles.getInstance(scheduleManager.context.getApplicationContext())
                              .isAvailable(scheduleManager.context.getApplicationContext(), dependant)) {
                           globalsValid = false;
                           break;
                        }
                     }
                  }

                  // A current item without a schedule id always forces a change notification
                  newlayouts = false;
                  Iterator currentIterator = schedlayouts.iterator();
                  while (currentIterator.hasNext()) {
                     if (((ScheduleItem) currentIterator.next()).scheduleId == 0) {
                        newlayouts = true;
                        break;
                     }
                  }

                  // An empty schedule plays one fallback item, always notifies, and leaves the
                  // next boundary null so it is later set five minutes ahead.
                  if (scheduleManager.scheduleItems.size() == 0) {
                     layouts.add(ScheduleItem.createFallback());
                     frequentCheck = false;
                     newlayouts = true;
                     nextBoundary = null;
                  } else {
                     ArrayList activeAndValid = scheduleManager.resolveActiveAndValid();
                     nextBoundary = ScheduleManager.findNextChange(scheduleManager.scheduleItems);

                     ScheduleItem defaultItem = null;
                     // The first active default item in list order wins; with none, a fallback
                     // item stands in as the default.
                     Iterator activeIterator = activeAndValid.iterator();
                     while (activeIterator.hasNext()) {
                        ScheduleItem item = (ScheduleItem) activeIterator.next();
                        if (item.isDefault) {
                           defaultItem = item;
                           break;
                        }
                     }
                     if (defaultItem == null) {
                        defaultItem = ScheduleItem.createFallback();
                     }

                     // The default-change event is posted only when the chosen default differs by
                     // equals from the one held, so an unchanged default is not re-announced.
                     if (scheduleManager.defaultItem == null || !scheduleManager.defaultItem.equals(defaultItem)) {
                        scheduleManager.defaultItem = defaultItem;
                        ScheduleDefaultChangeNotifyEvent defaultLayoutEvent = new ScheduleDefaultChangeNotifyEvent();
                        defaultLayoutEvent.layout = scheduleManager.defaultItem;
                        EventBus.getDefault().post(defaultLayoutEvent);
                     }

                     ScheduleItem adspaceItem;
                     // Adspace is switched on and asked for an item only when the setting is on
                     // and a manager exists; otherwise it is switched off, if present, and no
                     // adspace item takes part.
                     if (PlayerSettings.adspaceEnabled && scheduleManager.adspaceManager != null) {
                        scheduleManager.adspaceManager.setEnabled(true);
                        adspaceItem = scheduleManager.resolveAdspaceItem();
                     } else {
                        if (scheduleManager.adspaceManager != null) {
                           scheduleManager.adspaceManager.setEnabled(false);
                        }
                        adspaceItem = null;
                     }

                     overlays = ScheduleManager.selectOverlays(activeAndValid);
                     if (overlays.size() > 0) {
                        Iterator overlayIterator = overlays.iterator();
                        while (overlayIterator.hasNext()) {
                           // One overlay needing a frequent check is enough to make the next
                           // assessment run ten seconds later.
                           if (((ScheduleItem) overlayIterator.next()).needsFrequentCheck) {
                              frequentCheck = true;
                              break;
                           }
                        }
                     }

                     // Active items that need frequent checks and are not suppressed take
                     // precedence: if any exist they alone become the layouts.
                     layouts = new ArrayList();
                     activeIterator = activeAndValid.iterator();
                     while (activeIterator.hasNext()) {
                        ScheduleItem item = (ScheduleItem) activeIterator.next();
                        if (item.needsFrequentCheck && !item.isSuppressed) {
                           layouts.add(item);
                        }
                     }

                     if (layouts.size() <= 0) {
                        // Only when no such item exists are the normal and interrupt layouts
                        // resolved from the cycle-grouped active items, together with the adspace
                        // item.
                        layouts = scheduleManager.resolveNormalAndInterrupts(ScheduleManager.groupCyclePlayback(activeAndValid), adspaceItem);
                     } else {
                        frequentCheck = true;
                     }

                     // Sync events are selected only on a sync follower; otherwise the empty list
                     // created above is kept.
                     syncEvents = PlayerSettings.isSyncFollower() ? ScheduleManager.selectSyncEventItems(activeAndValid) : syncEvents;
                  }

                  // Each comparison uses List.equals, which depends on ScheduleItem.equals and on
                  // order, so the same items in a new order also count as a change and trigger a
                  // notification.
                  if (!newlayouts && !layouts.equals(schedlayouts)) {
                     newlayouts = true;
                  }
                  if (!newlayouts && !overlays.equals(scheduledOverlays)) {
                     newlayouts = true;
                  }
                  if (!newlayouts && !syncEvents.equals(currentSyncEvents)) {
                     newlayouts = true;
                  }
               } else {
                  // In mode 3 newlayouts keeps its initial true, so the single fallback is always
                  // posted with empty overlay and sync lists.
                  layouts.add(ScheduleItem.createFallback());
                  frequentCheck = false;
                  nextBoundary = null;
               }

               if (newlayouts) {
                  LogManager.getLogger("XFA:ScheduleManager").debug("assessSchedule: Schedules are different - will post ScheduleChangeNotifyEvent");
                  ScheduleChangeNotifyEvent scheduleChangeNotifyEvent = new ScheduleChangeNotifyEvent();
                  scheduleChangeNotifyEvent.layouts = layouts;
                  scheduleChangeNotifyEvent.overlays = overlays;
                  scheduleChangeNotifyEvent.syncLayouts = syncEvents;
                  EventBus.getDefault().post(scheduleChangeNotifyEvent);
               }

               // A missing boundary, or one more than 15 minutes away, is pulled in to five
               // minutes from now; with now at 10:00 a boundary of 10:30 becomes 10:05 while 10:12
               // is kept.
               if (nextBoundary == null || nextBoundary.isAfter(now.plusMinutes(15))) {
                  nextBoundary = now.plusMinutes(5);
               }

               Iterator commandIterator = scheduleManager.commands.iterator();
               while (commandIterator.hasNext()) {
                  ScheduledCommand command = (ScheduledCommand) commandIterator.next();
                  // A command is skipped once run or once its time is more than a minute past;
                  // with now at 10:00:00 a command at 09:58:30 is dropped and one at 09:59:30
                  // still runs.
                  if (command.executed) {
                     continue;
                  }
                  if (command.date.isBefore(now.minusMinutes(1))) {
                     continue;
                  }

                  // Commands due within the next ten seconds run now; with now at 10:00:00 one at
                  // 10:00:05 is submitted.
                  if (command.date.isBefore(now.plusSeconds(10))) {
                     try {
                        Context appContext = scheduleManager.context.getApplicationContext();
                        Command c = PlayerSettings.findCommand(command.code);
                        TaskQueue.submit(new CommandTask(appContext, 1, c));
                        // The executed mark is set only after the task is queued; when no command
                        // matches the code it stays unmarked and is reported, so it is looked up
                        // again on later runs while still within its window.
                        command.executed = true;
                     } catch (NoSuchElementException e) {
                        Context appContext = scheduleManager.context.getApplicationContext();
                        String errMessage = "Unable to run command with code: " + command.code + ". " + e.getMessage();
                        ErrorReporter.report(new LogMessage(appContext, 1, "ScheduleManager - assessSchedule", errMessage), true);
                     }
                  } else if (command.date.isBefore(nextBoundary)) {
                     // A future command earlier than the boundary moves the boundary to its time,
                     // so with a boundary of 10:05 a command at 10:03 wakes the next assessment at
                     // 10:03.
                     nextBoundary = command.date;
                  }
               }
            } catch (Exception e) {
               LogManager.getLogger("XFA:ScheduleManager").info("assessSchedule: unexpected error, will try again, e = %s", e.getMessage());
               // Any unexpected failure schedules a retry ten seconds ahead, measured from the
               // time of the failure rather than the start of the run.
               nextBoundary = new LocalDateTime().plusSeconds(10);
            }

            // A frequent check overrides every other boundary with ten seconds from now; otherwise
            // a boundary already in the past is replaced by five minutes ahead.
            if (frequentCheck) {
               nextBoundary = new LocalDateTime().plusSeconds(10);
            } else if (nextBoundary.isBefore(now)) {
               nextBoundary = now.plusMinutes(5);
            }

            LogManager.getLogger("XFA:ScheduleManager").debug("assessSchedule: next run date is %s", nextBoundary.toString(scheduleManager.dateParser));
            Context appContext = scheduleManager.context.getApplicationContext();
            // The same request code and receiver give the same PendingIntent each time, so setting
            // the alarm replaces any earlier one rather than adding another.
            PendingIntent pendingReceiverIntent = PendingIntent.getBroadcast(appContext, ScheduleChangeReceiver.requestCode,
                  new Intent(appContext, ScheduleChangeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService("alarm");
            // From Android 12 exact alarms need the app's permission, so without it an inexact
            // alarm that may fire later is used.
            if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
               alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextBoundary.toDateTime().getMillis(), pendingReceiverIntent);
            } else {
               alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextBoundary.toDateTime().getMillis(), pendingReceiverIntent);
            }

            // The assessed items, the dependant check and the chosen next run date are published
            // to subscribers after the alarm is set.
            ScheduleAssessedEvent scheduleAssessedEvent = new ScheduleAssessedEvent();
            scheduleAssessedEvent.scheduleItems = scheduleManager.scheduleItems;
            scheduleAssessedEvent.hasInvalidDependants = !globalsValid;
            scheduleAssessedEvent.nextRunDate = nextBoundary;
            EventBus.getDefault().post(scheduleAssessedEvent);
            // Clearing this flag at the very end marks the assessment finished and lets the
            // manager start another.
            displayManager.scheduleUpdateRunning = false;
            return;
         }
      }
   }
}
