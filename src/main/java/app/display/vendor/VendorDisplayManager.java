/*
 * Controls a display through one of two vendor back ends, chosen by the constructor's int: 1 binds
 * a remote Hisense service, and any other value creates a GiadaManager and a single-thread
 * executor. Each override switches on mode. Giada branches mostly queue task objects on the
 * executor and return at once. Hisense branches make blocking binder transactions, and most
 * setters read the current value first and write only when it differs. The fields service,
 * connection and worker hold different types per mode. Most failures are logged and swallowed;
 * installApk rethrows them.
 */
package app.display.vendor;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import app.support.TargetTask;

import common.GiadaHelper;
import util.LogUtils;
import connection.ServiceConnectionCallback;

import app.core.EventDispatchTask;
import app.core.GenericDevice;

import app.display.DeathWatcher;

import app.schedule.ScheduleState;

import app.timer.PowerTimer;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import device.GiadaManager;
import giada.GiadaServiceProxy;

import hisense.aidl.HisenseAidlInterface;
import hisense.aidl.HisenseAidlProxy;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.LogManager;

/**
 * Every public operation overrides a GenericDevice method. Branches that do not apply to the
 * current mode fall back to the superclass.
 */
public final class VendorDisplayManager extends GenericDevice {
    /**
     * Holds a single-thread ExecutorService when mode is not 1, and a DeathWatcher when mode is 1.
     * Branches for mode 0 cast it to ExecutorService, so they depend on the constructor having
     * taken the Giada path.
     */
    public final Object worker;
    /**
     * Set once from the constructor argument. Methods test either case 0 or case 1, so a value
     * other than 0 or 1 gets the Giada constructor path but the Hisense branch wherever a method
     * switches on case 0.
     */
    public final int mode;

    /**
     * In the Giada path this is the GiadaManager from the constructor, or null if creation failed.
     * In the Hisense path this class never assigns it, and only reset clears it. getHisenseService
     * and getGiadaService both throw while it is null.
     */
    public Object service;
    /**
     * Mode 1 stores the ServiceConnectionCallback here, which bindService and unbindService need.
     * Mode 0 reuses it as the cached serial-number String, which starts as null.
     */
    public Object connection;
    /**
     * bindHisenseService and installApk both need this. The Giada reset clears it, but only when
     * service was non-null.
     */
    public Context context;

    /**
     * The second argument is stored as mode, not as a duration. Construction never throws for a
     * failed bind or a failed GiadaManager.create; both are only logged.
     */
    public VendorDisplayManager(Context manager, int countdownMs) {
        super(manager);
        this.mode = countdownMs;
        // Only 1 selects Hisense here. Every other value, including 0, takes the default Giada
        // path.
        switch (countdownMs) {
            case 1: {
                // connection must be assigned before bindHisenseService, which passes it to
                // bindService.
                this.connection = new ServiceConnectionCallback(this, 2);
                this.worker = new DeathWatcher(this, 1);
                this.context = manager;
                // bindService only requests the connection, and the remote interface is delivered
                // later. Until service is set, Hisense calls fail in getHisenseService, and each
                // of those calls requests a bind again.
                bindHisenseService();
                break;
            }
            default: {
                // A single thread runs the queued Giada tasks one at a time, in the order they
                // were submitted.
                this.worker = Executors.newSingleThreadExecutor();
                this.context = manager;
                LogManager.getLogger("Giada").debug("create");
                try {
                    // If create throws, service stays null and every later getGiadaService call
                    // throws "RDM service not ready".
                    this.service = GiadaManager.create(this.context);
                } catch (Exception e) {
                    LogManager.getLogger("Giada").warn("init: e = %s", e.getMessage());
                }
                break;
            }
        }
    }

    @Override
    public final boolean takeScreenshot() {
        boolean taken;
        // Only mode 0 takes the Giada branch. Any other mode goes to the synchronous binder path.
        switch (this.mode) {
            case 0: {
                LogManager.getLogger("Giada").debug("takeScreenshot: calling takeScreenshot");

                File externalPath = Environment.getExternalStorageDirectory();
                if (externalPath == null) {
                    taken = false;
                    LogManager.getLogger("Giada").warn("takeScreenshot: unable to get screenshot path");
                } else {
                    // Builds the external-storage path ending in screen.png. The Hisense branch
                    // writes screen.jpg instead.
                    String screenshotPath = LogUtils.concat(new StringBuilder()
                            .append(externalPath.getPath()), File.separator, "screen.png");

                    // True only means the capture task was queued. The outcome of the task is
                    // never reported back to this method.
                    taken = true;

                    // The same task class runs both this capture (selector 1) and setTimeZone
                    // (selector 0). The string argument is a file path here but a zone name there.
                    TimeZoneScreenshotTask timeZoneScreenshotTask = new TimeZoneScreenshotTask(this, screenshotPath, 1);
                    ((ExecutorService) worker).execute(timeZoneScreenshotTask);
                }
                break;
            }
            default: {
                // Stays false unless the file is confirmed on disk after the remote call. Any
                // exception, including a missing service, therefore returns false.
                taken = false;
                LogManager.getLogger("Hisense").debug("takeScreenshot: calling shotScreen");
                try {
                    File externalPath = Environment.getExternalStorageDirectory();
                    if (externalPath == null) {
                        LogManager.getLogger("Hisense").warn("takeScreenshot: unable to get screenshot path");
                    } else {
                        String screenshotPath = externalPath.getPath() + File.separator
                                + "screen.jpg";
                        File file = new File(screenshotPath);
                        if (file.exists()) {
                            // Removing a stale file first means the exists() check after the call
                            // can only pass if the service wrote a new one.
                            file.delete();
                        }

                        // Throws while service is null. The catch below turns that into a false
                        // result.
                        HisenseAidlProxy shotScreen = (HisenseAidlProxy) getHisenseService();

                        android.os.Parcel _data = android.os.Parcel.obtain();
                        android.os.Parcel _reply = android.os.Parcel.obtain();
                        try {
                            // The token must match the descriptor that the remote side checks, or
                            // the call is rejected.
                            _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                            _data.writeString(screenshotPath);
                            // The transaction code picks the remote method and must match the
                            // service's own numbering. Flags 0 make this a blocking two-way call.
                            shotScreen.binder.transact(144, _data,
                                    _reply, 0);
                            // Rethrows any exception that the remote side wrote into the reply, so
                            // remote failures reach the catch below.
                            _reply.readException();
                        } finally {
                            // The finally returns both parcels to the pool even when transact or
                            // readException throws.
                            _reply.recycle();
                            _data.recycle();
                        }
                        LogManager.getLogger("Hisense").debug("takeScreenshot: called shotScreen: %s", screenshotPath);

                        if (!file.exists()) {
                            LogManager.getLogger("Hisense").warn("takeScreenshot: failed to save file, does not exist after shotScreen called.");
                        } else {
                            // new Handler() binds to the calling thread's Looper and throws on a
                            // thread without one. That exception lands in the catch below with
                            // taken still false. Otherwise the dispatch task runs one second (1000
                            // ms) later on that thread.
                            new Handler().postDelayed(new EventDispatchTask(screenshotPath, 2), 1000L);
                            taken = true;
                        }
                    }
                } catch (Exception e) {
                    LogManager.getLogger("Hisense").warn("takeScreenshot: e = %s", e.getMessage());
                }
            }
        }
        return taken;
    }

    @Override
    public final boolean isPlaying() {
        boolean result;
        // Both branches report true without querying the device.
        switch (this.mode) {
            case 0: {
                result = true;
                break;
            }
            default: {
                result = true;
            }
        }
        return result;
    }

    @Override
    public final void reset() {
        switch (this.mode) {
            case 0: {
                LogManager.getLogger("Giada").debug("destroy");
                ((ExecutorService) this.worker).shutdown();

                GiadaManager giadaManager = (GiadaManager) this.service;
                // Both fields are cleared only when a manager exists. If create had failed,
                // context is left set.
                if (giadaManager != null) {
                    this.service = null;
                    this.context = null;
                }
                break;
            }
            default: {
                // Unbinds only when a service is held, and leaves connection and context in place.
                // The next getHisenseService call therefore finds service null and starts a new
                // bind.
                if ((HisenseAidlInterface) this.service != null) {
                    ServiceConnectionCallback serviceCallback = (ServiceConnectionCallback) this.connection;

                    context.unbindService(serviceCallback);
                    this.service = null;
                }
            }
        }
    }

    @Override
    public final void screenOn() {
        switch (this.mode) {
            case 0: {
                // DeviceActionTask takes an action selector. screenOn passes 3, screenOff 0,
                // reboot 1 and setAutoStart 2.
                DeviceActionTask deviceActionTask = new DeviceActionTask(this, 3);
                ((ExecutorService) this.worker).execute(deviceActionTask);
                break;
            }
            default: {
                // screenOn and screenOff call the same remote method, setScreenOff, with 0 and 1
                // respectively.
                try {
                    ((HisenseAidlProxy) getHisenseService()).setScreenOff(0);
                } catch (Exception e) {
                    LogManager.getLogger("Hisense").warn("screenOn: e = %s", e.getMessage());
                }
            }
        }
    }

    @Override
    public final void screenOff() {
        switch (this.mode) {
            case 0: {
                DeviceActionTask deviceActionTask = new DeviceActionTask(this, 0);
                ((ExecutorService) this.worker).execute(deviceActionTask);
                break;
            }
            default: {
                try {
                    ((HisenseAidlProxy) getHisenseService()).setScreenOff(1);
                } catch (Exception e) {
                    LogManager.getLogger("Hisense").warn("screenOff: e = %s", e.getMessage());
                }
            }
        }
    }

    @Override
    public void setBacklight(int brightness) {
        switch (this.mode) {
            case 1: {
                // Negative values are ignored with no log and no remote call.
                if (brightness >= 0) {
                    LogManager.getLogger("Hisense").debug("setBacklight: %s", brightness);
                    try {
                        // The current value is read with getDisplayMode but written with
                        // setPowerState. The write happens only when the two differ, so repeated
                        // calls with the same value cost one read each.
                        if (((HisenseAidlProxy) getHisenseService()).getDisplayMode() == brightness) {
                            LogManager.getLogger("Hisense").info("setBacklight: already correctly set to %s", brightness);
                        } else {
                            ((HisenseAidlProxy) getHisenseService()).setPowerState(brightness);
                        }
                    } catch (Exception e2) {
                        LogManager.getLogger("Hisense").warn("setBacklight: e = %s", e2.getMessage());
                    }
                }
                break;
            }
            default: {
                super.setBacklight(brightness);
            }
        }
    }

    @Override
    public int getPosition() {
        switch (this.mode) {
            case 1: {
                int backlight;
                try {
                    // getPosition uses the same getDisplayMode read that setBacklight compares
                    // against.
                    backlight = ((HisenseAidlProxy) getHisenseService()).getDisplayMode();
                } catch (Exception e) {
                    LogManager.getLogger("Hisense").warn("getBacklight: e = %s", e.getMessage());
                    // -1 is returned on any failure, including a service that is not yet bound.
                    backlight = -1;
                }
                return backlight;
            }
            default: {
                return super.getPosition();
            }
        }
    }

    @Override
    public void setGammaMode(int volume) {
        switch (this.mode) {
            case 1: {
                if (volume >= 0) {
                    LogManager.getLogger("Hisense").debug("setGammaMode: %s", volume);
                    try {
                        HisenseAidlProxy proxy = (HisenseAidlProxy) getHisenseService();
                        proxy.getClass();
                        int _result;
                        android.os.Parcel _data = android.os.Parcel.obtain();
                        android.os.Parcel _reply = android.os.Parcel.obtain();
                        try {
                            _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                            // Reads the current value as an int through a raw transaction, then
                            // compares it with the request before writing.
                            proxy.binder.transact(184, _data, _reply, 0);
                            _reply.readException();
                            _result = _reply.readInt();
                        } finally {
                            _reply.recycle();
                            _data.recycle();
                        }

                        // For example, if the reply holds 3 and volume is 3, only the info line is
                        // logged. For any other reply, setKeyLock(volume) is sent.
                        if (_result == volume) {
                            LogManager.getLogger("Hisense").info("setGammaMode: already correctly set to %s", volume);
                        } else {
                            ((HisenseAidlProxy) getHisenseService()).setKeyLock(volume);
                        }
                    } catch (Exception e) {
                        LogManager.getLogger("Hisense").warn("setGammaMode: e = %s", e.getMessage());
                    }
                }
                break;
            }
            default: {
                super.setGammaMode(volume);
            }
        }
    }

    @Override
    public void setBrightness(int brightness) {
        switch (this.mode) {
            case 1: {
                if (brightness >= 0) {
                    LogManager.getLogger("Hisense").debug("setBrightness: %s", brightness);
                    try {
                        HisenseAidlProxy proxy = (HisenseAidlProxy) getHisenseService();
                        proxy.getClass();
                        int _result;
                        android.os.Parcel _data = android.os.Parcel.obtain();
                        android.os.Parcel _reply = android.os.Parcel.obtain();
                        try {
                            _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                            // Reads the current brightness-side value through a raw transaction.
                            // The write below goes through setScreenState.
                            proxy.binder.transact(175, _data, _reply, 0);
                            _reply.readException();
                            _result = _reply.readInt();
                        } finally {
                            _reply.recycle();
                            _data.recycle();
                        }

                        // When they are equal nothing is written. Otherwise a second call to
                        // getHisenseService is made before the write.
                        if (_result == brightness) {
                            LogManager.getLogger("Hisense").info("setBrightness: already correctly set to %s", brightness);
                        } else {
                            ((HisenseAidlProxy) getHisenseService()).setScreenState(brightness);
                        }
                    } catch (Exception e) {
                        LogManager.getLogger("Hisense").warn("setBrightness: e = %s", e.getMessage());
                    }
                }
                break;
            }
            default: {
                super.setBrightness(brightness);
            }
        }
    }

    @Override
    public void setTimeZone(String timezone) {
        switch (this.mode) {
            case 0: {
                LogManager.getLogger("Giada").debug("setTimeZone: " + timezone);

                TimeZoneScreenshotTask timeZoneScreenshotTask = new TimeZoneScreenshotTask(this, timezone, 0);
                ((ExecutorService) this.worker).execute(timeZoneScreenshotTask);
                break;
            }
            default: {
                super.setTimeZone(timezone);
            }
        }
    }

    @Override
    public final void setTime(LocalDateTime time) {
        switch (this.mode) {
            case 0: {
                LogManager.getLogger("Giada").debug("setTime: " + ScheduleState.DATE_TIME_FORMAT.print(time));

                TargetTask setTimeTask = new TargetTask(this, 12, time);
                ((ExecutorService) this.worker).execute(setTimeTask);
                break;
            }
            default: {
                LogManager.getLogger("Hisense").debug("setTime: " + ScheduleState.DATE_TIME_FORMAT.print(time));
                try {
                    ((HisenseAidlProxy) getHisenseService())
                            .setScreenSize(time.getYear(), time.getMonthOfYear(), time.getDayOfMonth());

                    ((HisenseAidlProxy) getHisenseService())
                            .setDisplayOffset(time.getHourOfDay(), time.getMinuteOfHour(), time.getSecondOfMinute());
                } catch (Exception e) {
                    LogManager.getLogger("Hisense").warn("setTime: e = %s", e.getMessage());
                }
            }
        }
    }

    @Override
    public void setColourTemperature(int speed) {
        switch (this.mode) {
            case 1: {
                if (speed >= 0) {
                    LogManager.getLogger("Hisense").debug("setColourTemperature: %s", speed);
                    try {
                        HisenseAidlProxy proxy = (HisenseAidlProxy) getHisenseService();
                        proxy.getClass();
                        int _result;
                        android.os.Parcel _data = android.os.Parcel.obtain();
                        android.os.Parcel _reply = android.os.Parcel.obtain();
                        try {
                            _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                            // Reads the current colour-temperature value; the reply's first int is
                            // the value compared below.
                            proxy.binder.transact(39, _data, _reply, 0);
                            _reply.readException();
                            _result = _reply.readInt();
                        } finally {
                            _reply.recycle();
                            _data.recycle();
                        }
                        // Writes through setColourTemperature only when the reply differs from
                        // speed.
                        if (_result == speed) {
                            LogManager.getLogger("Hisense").info("setColourTemperature: already correctly set to %s", speed);
                        } else {
                            ((HisenseAidlProxy) getHisenseService()).setColourTemperature(speed);
                        }
                    } catch (Exception e) {
                        LogManager.getLogger("Hisense").warn("setColourTemperature: e = %s", e.getMessage());
                    }
                }
                break;
            }
            default: {
                super.setColourTemperature(speed);
            }
        }
    }

    @Override
    public void setContrast(int brightness) {
        switch (this.mode) {
            case 1: {
                if (brightness >= 0) {
                    LogManager.getLogger("Hisense").debug("setContrast: %s", brightness);
                    try {
                        HisenseAidlProxy proxy = (HisenseAidlProxy) getHisenseService();
                        proxy.getClass();
                        int _result;
                        android.os.Parcel _data = android.os.Parcel.obtain();
                        android.os.Parcel _reply = android.os.Parcel.obtain();
                        try {
                            _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                            // Reads the current value for contrast. A different value is written
                            // through setLedState.
                            proxy.binder.transact(177, _data, _reply, 0);
                            _reply.readException();
                            _result = _reply.readInt();
                        } finally {
                            _reply.recycle();
                            _data.recycle();
                        }

                        // Negative inputs never reach this point, because of the >= 0 check above.
                        if (_result == brightness) {
                            LogManager.getLogger("Hisense").info("setContrast: already correctly set to %s", brightness);
                        } else {
                            ((HisenseAidlProxy) getHisenseService()).setLedState(brightness);
                        }
                    } catch (Exception e) {
                        LogManager.getLogger("Hisense").warn("setContrast: e = %s", e.getMessage());
                    }
                }
                break;
            }
            default: {
                super.setContrast(brightness);
            }
        }
    }

    @Override
    public final void setDeviceOrientation(int orientation, boolean silence) {
        int orientationMode;
        switch (this.mode) {
            case 0: {
                LogManager.getLogger("Giada").debug("setDeviceOrientation: setting device orientation %d°, isStartup: %s", orientation, silence);
                OrientationFocusTask orientationFocusTask = new OrientationFocusTask(orientation, 0, this);
                ((ExecutorService) this.worker).execute(orientationFocusTask);
                break;
            }
            default: {
                LogManager.getLogger("Hisense").debug("setDeviceOrientation: setting device orientation %d°, isStartup: %s", orientation, silence);

                // Converts degrees to the service's 0 to 3 index. For example, 270 gives 3. Any
                // value that is not 90, 180 or 270, such as 0, 45 or -90, gives 0.
                switch (orientation) {
                    case 90: {
                        orientationMode = 1;
                        break;
                    }
                    case 180: {
                        orientationMode = 2;
                        break;
                    }
                    case 270: {
                        orientationMode = 3;
                        break;
                    }
                    default: {
                        orientationMode = 0;
                    }
                }
                // The silence flag only appears in the debug log; it does not change what is sent.
                LogManager.getLogger("Hisense").info("setDeviceOrientation: %s, %s", orientation, orientationMode);

                try {
                    HisenseAidlProxy proxy = (HisenseAidlProxy) getHisenseService();
                    proxy.getClass();
                    int _result;
                    android.os.Parcel _data = android.os.Parcel.obtain();
                    android.os.Parcel _reply = android.os.Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                        // Reads the current orientation index so that an unchanged rotation is not
                        // sent again.
                        proxy.binder.transact(46, _data, _reply, 0);
                        _reply.readException();
                        _result = _reply.readInt();

                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                    // For example, asking for 180 while the device reports 2 skips the write.
                    if (_result == orientationMode) {
                        LogManager.getLogger("Hisense").info("setDeviceOrientation: already correctly set to %s", _result);
                    } else {
                        HisenseAidlProxy proxy2 = (HisenseAidlProxy) getHisenseService();
                        proxy2.getClass();

                        android.os.Parcel _data2 = android.os.Parcel.obtain();
                        android.os.Parcel _reply2 = android.os.Parcel.obtain();
                        try {
                            _data2.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                            _data2.writeInt(orientationMode);
                            // Sends the new index as the only int argument under a separate
                            // transaction code from the read above.
                            proxy2.binder.transact(45, _data2, _reply2, 0);
                            _reply2.readException();
                        } finally {
                            _reply2.recycle();
                            _data2.recycle();
                        }
                    }
                } catch (Exception e) {
                    LogManager.getLogger("Hisense").warn("setDeviceOrientation: e = %s", e.getMessage());
                }
            }
        }
    }

    @Override
    public void setDynamicContrast(int delay) {
        switch (this.mode) {
            case 1: {
                if (delay >= 0) {

                    // The int is reduced to a flag: any positive delay means true, 0 means false,
                    // and negatives were already skipped above.
                    boolean z = delay > 0;
                    LogManager.getLogger("Hisense").debug("setDynamicContrast: %s", z);

                    try {
                        HisenseAidlProxy hisenseAidlProxy = (HisenseAidlProxy) getHisenseService();
                        hisenseAidlProxy.getClass();
                        android.os.Parcel _data = android.os.Parcel.obtain();
                        android.os.Parcel _reply = android.os.Parcel.obtain();
                        boolean _result;
                        try {
                            _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                            hisenseAidlProxy.binder.transact(186, _data, _reply, 0);
                            _reply.readException();
                            // The reply int is read as a boolean: any nonzero value is true.
                            _result = _reply.readInt() != 0;
                        } finally {
                            _reply.recycle();
                            _data.recycle();
                        }
                        // Only a change of the flag triggers a write, which goes through
                        // setAirplaneMode.
                        if (_result == z) {
                            LogManager.getLogger("Hisense").info("setDynamicContrast: already correctly set to %s", z);
                        } else {
                            ((HisenseAidlProxy) getHisenseService()).setAirplaneMode(z);
                        }
                    } catch (Exception e) {
                        LogManager.getLogger("Hisense").warn("setDynamicContrast: e = %s", e.getMessage());
                    }
                }
                break;
            }
            default: {
                super.setDynamicContrast(delay);
            }
        }
    }

    @Override
    public final void reboot() {
        switch (this.mode) {
            case 0: {
                // Giada queues the reboot action, while the Hisense branch sends a blocking
                // transaction that carries no arguments.
                DeviceActionTask deviceActionTask = new DeviceActionTask(this, 1);
                ((ExecutorService) this.worker).execute(deviceActionTask);
                break;
            }
            default: {
                try {
                    HisenseAidlProxy proxy = (HisenseAidlProxy) getHisenseService();
                    proxy.getClass();

                    android.os.Parcel _data = android.os.Parcel.obtain();
                    android.os.Parcel _reply = android.os.Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                        // No reply value is read. Only a remote exception, rethrown by
                        // readException, marks a failure.
                        proxy.binder.transact(160, _data, _reply, 0);
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Exception e) {
                    LogManager.getLogger("Hisense").warn("reboot: e = %s", e.getMessage());
                }
            }
        }
    }

    @Override
    public void setMute(boolean mute) {
        switch (this.mode) {
            case 1: {
                LogManager.getLogger("Hisense").debug("setMute");
                // Unlike the other Hisense setters, this one sends the value without reading the
                // current state first.
                try {
                    ((HisenseAidlProxy) getHisenseService()).setMute(mute);
                } catch (Exception e) {
                    LogManager.getLogger("Hisense").warn("setMute: e = %s", e.getMessage());
                }
                break;
            }
            default: {
                super.setMute(mute);
            }
        }
    }

    @Override
    public final void installApk(File apk, boolean allowDowngrade) throws RemoteException {
        // Any Throwable from either branch is rethrown unchanged by sneakyThrow. This includes the
        // "RDM service not ready" exception and the "Unable to install" exceptions.
        try {
            switch (this.mode) {
                case 0: {
                    LogManager.getLogger("Giada").info("installApk: %s", apk.getAbsolutePath());

                    // If the downloads directory is unavailable, the method only logs and returns
                    // normally. No install happens and no exception is thrown.
                    File downloadPath = this.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (downloadPath == null) {
                        LogManager.getLogger("Giada").warn("installApk: unable to get downloads path");
                    } else {
                        File apkDestination = new File(LogUtils.concat(new StringBuilder()
                                .append(downloadPath.getPath()), File.separator, "update.apk"));

                        if (apkDestination.exists()) {
                            LogManager.getLogger("Giada").warn("installApk: update exists in downloads path, deleting.");

                            // A previous update.apk is removed before the copy, so the service
                            // sees only the new package.
                            apkDestination.delete();
                        }
                        // The APK is copied into this app's own downloads directory, and the
                        // install then uses that copy rather than the original file.
                        Files.asByteSource(apk).copyTo(Files.asByteSink(apkDestination));

                        // Throws if GiadaManager creation failed at construction.
                        GiadaManager giadaManager = getGiadaService();
                        String apkPath = apkDestination.getAbsolutePath();
                        giadaManager.getClass();

                        int _result;
                        Log.i("GiadaApi", "Executing silent APK installation");

                        // The connection check uses the static GiadaManager.helper, not the
                        // instance fetched above.
                        GiadaHelper giadaHelper = GiadaManager.helper;
                        // Result codes are set locally here: 1003 when the helper is not
                        // connected, 1002 for an empty path and 1004 when the remote call throws.
                        if (!giadaHelper.isConnected()) {
                            _result = 1003;
                        } else if (TextUtils.isEmpty(apkPath)) {
                            Log.e("GiadaManager", "installApk: APK path cannot be null");
                            _result = 1002;
                        } else {
                            try {
                                GiadaServiceProxy giadaServiceProxy = (GiadaServiceProxy) giadaHelper.service;

                                _result = giadaServiceProxy.installPackage(apkPath);
                            } catch (RemoteException e) {
                                GiadaHelper.logRemoteException("installApk", e);
                                _result = 1004;
                            }
                        }
                        // Only 1000 counts as success. Every other code, local or returned by
                        // installPackage, becomes an "Unable to install" exception.
                        if (_result != 1000) {
                            LogManager.getLogger("Giada").info("installAPK: unable to install from path %s", apkDestination.getAbsolutePath());
                            throw new Exception("Unable to install");
                        }
                        LogManager.getLogger("Giada").debug("installAPK: return code %s", _result);
                    }
                    break;
                }
                default: {
                    LogManager.getLogger("Hisense").info("installApk: Hisense device");
                    HisenseAidlInterface hisenseAidlInterface = getHisenseService();
                    // The service receives this app's package name together with the APK's
                    // absolute path. The file is not copied first.
                    String packageName = this.context.getPackageName();
                    String surfaces = apk.getAbsolutePath();

                    boolean _result;
                    HisenseAidlProxy proxy = (HisenseAidlProxy) hisenseAidlInterface;
                    proxy.getClass();
                    android.os.Parcel _data = android.os.Parcel.obtain();
                    android.os.Parcel _reply = android.os.Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                        _data.writeString(packageName);
                        _data.writeString(surfaces);
                        // Blocking call carrying both strings in the order written, which the
                        // remote side must read in the same order.
                        proxy.binder.transact(150, _data, _reply, 0);
                        _reply.readException();
                        _result = _reply.readInt() != 0;
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                    // A zero reply int becomes false and is reported as an install failure.
                    if (!_result) {
                        LogManager.getLogger("Hisense").info("installAPK: unable to install from path %s", apk.getAbsolutePath());
                        throw new Exception("Unable to install");
                    }
                }
            }
        } catch (Throwable thrown) {
            // Rethrows without wrapping; the throw keyword here only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void setAutoStart() {
        switch (this.mode) {
            case 0: {
                LogManager.getLogger("Giada").debug("setAutoStart: setting auto start");
                // Queues selector 2 on the executor; other modes defer to the superclass.
                DeviceActionTask deviceActionTask = new DeviceActionTask(this, 2);
                ((ExecutorService) this.worker).execute(deviceActionTask);
                break;
            }
            default: {
                super.setAutoStart();
            }
        }
    }

    @Override
    public final String getSerialNumber() {
        switch (this.mode) {
            case 0: {
                LogManager.getLogger("Giada").debug("getSerialNumber");

                // On the main thread, the cached value is returned as it is, even if null or
                // empty, so the main thread never blocks on a remote call.
                if (Looper.getMainLooper().isCurrentThread()) {
                    return (String) this.connection;
                }

                // The remote query runs only when the cache is null or empty. A non-empty serial,
                // once stored, is returned from then on.
                if (Strings.isNullOrEmpty((String) this.connection)) {
                    try {
                        GiadaManager giadaManager = getGiadaService();
                        giadaManager.getClass();

                        String _var = "";
                        GiadaHelper giadaHelper = GiadaManager.helper;
                        // When the helper is not connected, or the remote call throws
                        // RemoteException, _var stays empty. The empty string is cached, so the
                        // next call off the main thread queries again.
                        if (giadaHelper.isConnected()) {
                            try {
                                GiadaServiceProxy giadaServiceProxy = (GiadaServiceProxy) giadaHelper.service;

                                _var = giadaServiceProxy.getSerialNumber();
                            } catch (RemoteException e) {
                                GiadaHelper.logRemoteException("getSn", e);
                            }
                        }

                        LogManager.getLogger("Giada").debug("getSerialNumber: [%s]", _var);

                        // Overwrites the connection field, which holds the cache in this mode.
                        this.connection = _var;
                    } catch (Exception e) {
                        LogManager.getLogger("Giada").warn("getSerialNumber: e = %s", e.getMessage());

                        // On failure the cache falls back to getMacAddress(). In mode 0 that is the base
                        // class value, because the Hisense branch of getMacAddress runs only in mode 1.
                        this.connection = getMacAddress();
                    }
                }

                return (String) this.connection;
            }
            default: {
                String var;
                try {
                    HisenseAidlProxy proxy = (HisenseAidlProxy) getHisenseService();
                    proxy.getClass();
                    android.os.Parcel _data = android.os.Parcel.obtain();
                    android.os.Parcel _reply = android.os.Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                        // Hisense serials are fetched on every call with no caching, and the
                        // string is read straight from the reply.
                        proxy.binder.transact(143, _data, _reply, 0);
                        _reply.readException();
                        var = _reply.readString();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Exception e) {
                    LogManager.getLogger("Hisense").warn("getSerialNumber: e = %s", e.getMessage());
                    // Any failure, including a missing service, yields null rather than an empty
                    // string.
                    var = null;
                }
                return var;
            }
        }
    }

    @Override
    public String getTitle() {
        String var;
        switch (this.mode) {
            case 1: {
                LogManager.getLogger("Hisense").debug("getCurrentInputSource");
                int _result;
                try {
                    HisenseAidlProxy proxy = (HisenseAidlProxy) getHisenseService();
                    proxy.getClass();

                    android.os.Parcel _data = android.os.Parcel.obtain();
                    android.os.Parcel _reply = android.os.Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                        proxy.binder.transact(171, _data,
                                _reply, 0);
                        _reply.readException();
                        _result = _reply.readInt();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }

                    Object inputSource = _result;
                    LogManager.getLogger("Hisense").debug("getCurrentInputSource: %s", inputSource);

                    String inputSource2;
                    // Converts the service's numeric input code to a name. For example, 1283 gives
                    // "DP", and any unlisted code gives "Unknown".
                    switch (_result) {
                        case 1281: {
                            inputSource2 = "HDMI1";
                            break;
                        }
                        case 1282: {
                            inputSource2 = "HDMI2";
                            break;
                        }
                        case 1283: {
                            inputSource2 = "DP";
                            break;
                        }
                        case 2562: {
                            inputSource2 = "Android";
                            break;
                        }
                        default: {
                            inputSource2 = "Unknown";
                        }
                    }
                    var = inputSource2;
                } catch (Exception e) {
                    LogManager.getLogger("Hisense").warn("getCurrentInputSource: e = %s", e.getMessage());
                    // Failures produce the same "Unknown" as an unrecognised code, so callers
                    // cannot tell them apart.
                    var = "Unknown";
                }
                break;
            }
            default: {
                var = super.getTitle();
            }
        }
        return var;
    }

    @Override
    public String getOutputResolution() {
        String var;
        switch (this.mode) {
            case 1: {
                try {
                    // The string from the service is trimmed. For example, " 1920x1080 " becomes
                    // "1920x1080".
                    var = ((HisenseAidlProxy) getHisenseService()).getSystemProperty();

                    // Null or blank results, and any exception, fall back to the superclass value,
                    // so this method does not return null in mode 1.
                    if (var == null || var.trim().isEmpty()) {
                        var = super.getOutputResolution();
                    } else {
                        var = var.trim();
                    }
                } catch (Exception e) {
                    LogManager.getLogger("Hisense").warn("getOutputResolution: e = %s", e.getMessage());
                    var = super.getOutputResolution();
                }
                break;
            }
            default: {
                var = super.getOutputResolution();
            }
        }
        return var;
    }

    @Override
    public boolean isActive() {
        boolean z;
        switch (this.mode) {
            case 0: {
                // Mode 0 reports active without checking; other modes defer to the superclass.
                z = true;
                break;
            }
            default: {
                z = super.isActive();
            }
        }
        return z;
    }

    @Override
    public String getMacAddress() {
        String var;
        switch (this.mode) {
            case 1: {
                try {
                    HisenseAidlProxy proxy = (HisenseAidlProxy) getHisenseService();
                    proxy.getClass();
                    android.os.Parcel _data = android.os.Parcel.obtain();
                    android.os.Parcel _reply = android.os.Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                        // The string is read straight from the reply; a missing or failed service
                        // gives null.
                        proxy.binder.transact(134, _data, _reply, 0);
                        _reply.readException();
                        var = _reply.readString();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Exception e) {
                    LogManager.getLogger("Hisense").warn("getMacAddress: e = %s", e.getMessage());
                    // The Giada getSerialNumber fallback calls this method, but in mode 0 that
                    // reaches the superclass branch, not this one.
                    var = null;
                }
                break;
            }
            default: {
                var = super.getMacAddress();
            }
        }
        return var;
    }

    @Override
    public String getLabel() {
        String var;
        switch (this.mode) {
            case 1: {
                try {
                    HisenseAidlProxy proxy = (HisenseAidlProxy) getHisenseService();
                    proxy.getClass();

                    android.os.Parcel _data = android.os.Parcel.obtain();
                    android.os.Parcel _reply = android.os.Parcel.obtain();
                    try {
                        _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                        // Same pattern as getMacAddress under a different transaction code. The
                        // warning is logged with the text getIpAddress.
                        proxy.binder.transact(133, _data, _reply, 0);
                        _reply.readException();
                        var = _reply.readString();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                } catch (Exception e) {
                    LogManager.getLogger("Hisense").warn("getIpAddress: e = %s", e.getMessage());
                    // Null on any failure, including before the service is bound.
                    var = null;
                }
                break;
            }
            default: {
                var = super.getLabel();
            }
        }
        return var;
    }

    @Override
    public void setSaturation(int repeatMode) {
        switch (this.mode) {
            case 1: {
                if (repeatMode >= 0) {
                    LogManager.getLogger("Hisense").debug("setSaturation: %s", repeatMode);
                    try {
                        HisenseAidlProxy proxy = (HisenseAidlProxy) getHisenseService();
                        proxy.getClass();
                        int _result;
                        android.os.Parcel _data = android.os.Parcel.obtain();
                        android.os.Parcel _reply = android.os.Parcel.obtain();
                        try {
                            _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                            // Reads the current value for saturation. A different value is written
                            // through setSleepTimeout.
                            proxy.binder.transact(181, _data, _reply, 0);
                            _reply.readException();
                            _result = _reply.readInt();
                        } finally {
                            _reply.recycle();
                            _data.recycle();
                        }
                        // The write is skipped when the remote value already equals repeatMode.
                        if (_result == repeatMode) {
                            LogManager.getLogger("Hisense").info("setSaturation: already correctly set to %s", repeatMode);
                        } else {
                            ((HisenseAidlProxy) getHisenseService()).setSleepTimeout(repeatMode);
                        }
                    } catch (Exception e) {
                        LogManager.getLogger("Hisense").warn("setSaturation: e = %s", e.getMessage());
                    }
                }
                break;
            }
            default: {
                super.setSaturation(repeatMode);
            }
        }
    }

    @Override
    public void setItems(List items) {
        switch (this.mode) {
            case 1: {
                // A null list is logged as 0 rules and then treated as empty, so all six slots are
                // cleared.
                int size = items != null ? items.size() : 0;
                LogManager.getLogger("Hisense").debug("setPowerTimers: asserting %d rule(s) across 6 slots", size);

                PowerTimer[] slotRules = new PowerTimer[6];
                List<?> frames = items != null ? items : Collections.EMPTY_LIST;
                // The rules take the slots in order; rules past the sixth have none.
                for (int i = 0; i < frames.size() && i < 6; i++) {
                    // Each of the first six elements must be a PowerTimer. This cast is outside
                    // any try, so any other type throws out of setItems before any slot is
                    // written.
                    slotRules[i] = (PowerTimer) frames.get(i);
                }
                // Each slot gets its rule's values, or is cleared with an empty array. Slots 0 to 2
                // use the first bank and slots 3 to 5 the second. A failure in one slot is logged
                // and the loop moves on to the next.
                for (int slot = 0; slot < 6; slot++) {
                    // The slot index is passed unchanged, not relative to its bank. For example,
                    // slot 4 is sent as setWindowLayout(true, 4, values).
                    boolean secondBank = slot >= 3;
                    PowerTimer input = slotRules[slot];
                    try {
                        // The service is fetched per slot. If it is not bound, all six slots fail,
                        // and each failure requests another bind.
                        HisenseAidlInterface hisenseAidlInterface = getHisenseService();
                        // For example, with two rules, slots 0 and 1 get their rules' values and
                        // slots 2 to 5 receive empty arrays.
                        int[] k = input != null ? input.toSlotValues() : new int[0];
                        ((HisenseAidlProxy) hisenseAidlInterface).setWindowLayout(secondBank, slot, k);
                        LogManager.getLogger("Hisense").info(input != null ? "setPowerTimers: set slot %d" : "setPowerTimers: cleared slot %d", slot);
                    } catch (Exception e) {
                        LogManager.getLogger("Hisense").warn("setPowerTimers: slot %d, e = %s", slot, e.getMessage());
                    }
                }
                break;
            }
            default: {
                super.setItems(items);
            }
        }
    }

    public HisenseAidlInterface getHisenseService() throws Exception {
        // The cast assumes service holds a Hisense interface, as it does in mode 1.
        HisenseAidlInterface hisenseAidlInterface = (HisenseAidlInterface) this.service;
        if (hisenseAidlInterface == null) {
            // A bind is requested before throwing, so a later call can succeed once the connection
            // arrives. This call itself always fails while service is null.
            bindHisenseService();
            throw new Exception("RDM service not ready");
        }
        return hisenseAidlInterface;
    }

    public GiadaManager getGiadaService() throws Exception {
        // No rebind is attempted here: a GiadaManager is only created in the constructor.
        GiadaManager giadaManager = (GiadaManager) this.service;
        if (giadaManager == null) {
            throw new Exception("RDM service not ready");
        }
        return giadaManager;
    }

    public void bindHisenseService() {
        try {
            Intent intent = new Intent();
            // An explicit component in another package is named, so the bind targets that one
            // service class.
            intent.setClassName("com.xbh.sdk.demo", "com.android.server.hisense.HisenseService");

            // Flag 1 is Context.BIND_AUTO_CREATE, which starts the service if needed. The boolean
            // that bindService returns is not checked; only thrown exceptions are logged.
            context.bindService(intent, (ServiceConnectionCallback) this.connection, 1);
        } catch (Exception e) {
            LogManager.getLogger("Hisense").error("bindService failed, e = %s", e.getMessage());
        }
    }

    // Rethrows any throwable unchecked, so checked exceptions pass through installApk unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any Throwable, checked or not, leaves installApk
        // unchanged without being wrapped. The declared RuntimeException return lets callers write
        // "throw sneakyThrow(x)", but this method never returns normally.
        throw (T) thrown;
    }
}
