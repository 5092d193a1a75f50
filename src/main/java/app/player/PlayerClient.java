/*
 * Drives a video player that runs in a separate bound service, from a client that owns a
 * SurfaceView in the UI process. The constructor binds the service and registers a layout
 * listener. Every player action becomes a Bundle command passed to sendCommand. sendCommand sends
 * it at once only when the service, a player id and a true ready value are all present; otherwise
 * it queues the command, and the queue is flushed ahead of the next command that goes out.
 * requestSurfacePackage asks the service for a surface to embed in the SurfaceView. release tears
 * everything down on the main thread exactly once, whichever thread calls it.
 */
package app.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.SurfaceControlViewHost;
import android.view.SurfaceView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import app.media.PlayerEventListener;
import app.support.TargetTask;
import playerservice.PlayerService;
import playerservice.PlayerServiceProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Public SDK client that brokers communication between the UI process and PlayerService.
 */
public final class PlayerClient {
    private static final String LOG_TAG = "libPlayer";
    private static final String SERVICE_ACTION = "com.aminocom.playerservice.IPlayerService";
    private static final String SERVICE_PACKAGE = "com.aminocom.playerservice";
    /**
     * Sentinel player id meaning no player is assigned; sendCommand queues everything while
     * playerId holds it, and teardown puts it back.
     */
    static final int PLAYER_ID_UNBOUND = -100;
    private static final int TRACK_INDEX_UNSELECTED = -1;
    private static final long INFO_UNKNOWN_LONG = -1L;

    /**
     * Gate for sendCommand: only Boolean.TRUE lets ordinary commands through, so null or false
     * both cause queuing.
     */
    public final MutableLiveData<Boolean> ready = new MutableLiveData<>();
    public final ArrayList eventListeners = new ArrayList();
    public final Object listenerLock = new Object();
    /**
     * Commands waiting for the service to become usable; also the lock that orders queuing against
     * flushing.
     */
    public final ArrayList pendingCommands = new ArrayList();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SurfaceView surfaceView;
    public final PlayerServiceConnection serviceConnection;
    public final PlayerCallbackStub serviceCallback;
    public final Activity activity;
    /**
     * Volatile because it is read and written from different threads, such as the caller's thread
     * and the main thread during release.
     */
    public volatile int playerId = PLAYER_ID_UNBOUND;
    public volatile boolean connected = false;
    public volatile boolean bound = false;
    /**
     * Compare-and-set on this flag allows at most one surface request at a time.
     */
    public final AtomicBoolean surfaceRequestInFlight = new AtomicBoolean(false);
    /**
     * Flips to true once and is never reset here, so a PlayerClient cannot be released twice or
     * reused after release.
     */
    public final AtomicBoolean releaseRequested = new AtomicBoolean(false);
    public volatile boolean releasing = false;
    public PlayerService service;
    public LifecycleOwner lifecycleOwner;
    public final SurfaceLayoutListener layoutListener = new SurfaceLayoutListener(this, 5);

    public PlayerClient(Context context, SurfaceView surfaceView) {
        if (surfaceView == null) throw new IllegalArgumentException("SurfaceView cannot be null");
        this.surfaceView = surfaceView;
        // The context must be an Activity; any other Context fails this cast with
        // ClassCastException.
        this.activity = (Activity) context;
        this.serviceCallback = new PlayerCallbackStub(this);
        this.serviceConnection = new PlayerServiceConnection(this, serviceCallback);

        surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        // The Intent names a package explicitly, so it binds that service only; the result is kept
        // so teardown unbinds only a connection that was actually made.
        bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) Log.e(LOG_TAG, "Failed to bind PlayerService");
    }

    public static void requestSurfacePackage(PlayerClient client) {
        // Returns silently when releasing or when another request already holds the in-flight
        // flag; every throwing path below clears the flag first, so a failed request never blocks
        // the next one.
        if (client.releasing || !client.surfaceRequestInFlight.compareAndSet(false, true)) return;
        // A SurfaceView with no Display is not attached to a window, and its display id and host
        // token are needed for the request.
        if (client.surfaceView == null || client.surfaceView.getDisplay() == null) {
            client.surfaceRequestInFlight.set(false);
            throw new RuntimeException("No display, SurfaceView is not attached");
        }
        // Read into a local once, because release can null the field while the remote call is
        // running.
        PlayerService service = client.service;
        if (service == null) {
            client.surfaceRequestInFlight.set(false);
            throw new IllegalStateException("PlayerService is not connected");
        }
        try {
            int playerId = client.playerId;
            IBinder binder = client.surfaceView.getHostToken();
            int displayId = client.surfaceView.getDisplay().getDisplayId();
            int width = client.surfaceView.getWidth();
            int height = client.surfaceView.getHeight();
            SurfaceControlViewHost.SurfacePackage surfacePackage =
                ((PlayerServiceProxy) service).createSurfacePackage(playerId, binder, displayId, width, height);

            // Fallback: try fetching an existing surface package by playerId.
            if (surfacePackage == null && client.playerId != -1) {
                try {
                    surfacePackage = ((PlayerServiceProxy) client.service).getSurfacePackage(client.playerId);
                    Log.w(LOG_TAG, "requestSurfacePackage: fallback getSurfacePackage() used for playerId="
                        + client.playerId + " success=" + (surfacePackage != null));
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "requestSurfacePackage: fallback getSurfacePackage failed for playerId="
                        + client.playerId, e);
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "requestSurfacePackage: unexpected fallback error for playerId="
                        + client.playerId, t);
                }
            }

            // On success the in-flight flag stays set on this path, so further calls return early
            // at the top.
            if (surfacePackage != null && !client.releasing) {
                client.activity.runOnUiThread(new TargetTask(client, 11, surfacePackage));
            } else {
                Log.w(LOG_TAG, "requestSurfacePackage: Received null surface package or isReleasing=true for playerId="
                    + client.playerId + " (surfacePackage=" + (surfacePackage != null)
                    + ", isReleasing=" + client.releasing + ")");
                // Keep in-flight if releasing, next request will be blocked anyway.
                if (!client.releasing) client.surfaceRequestInFlight.set(false);
                // A package that arrives after release has begun is not displayed, so it is
                // released here rather than left open.
                if (surfacePackage != null) client.releaseSurfacePackage(surfacePackage, "releasing");
            }
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "requestSurfacePackage: RemoteException for playerId=" + client.playerId, e);
            // The flag is cleared before rethrowing so a later call can try again.
            client.surfaceRequestInFlight.set(false);
            throw new RuntimeException(e);
        }
    }

    // Internal event listener management
    public final void addEventListener(PlayerEventListener listener) {
        synchronized (listenerLock) {
            eventListeners.add(listener);
        }
        // The count is read after the lock is released, so it can already be out of date when
        // logged.
        Log.d(LOG_TAG, "Added event listener, total listeners: " + eventListeners.size());
    }

    public final void removeEventListener(PlayerEventListener listener) {
        synchronized (listenerLock) {
            eventListeners.remove(listener);
        }
    }

    public final PlaybackState getPlaybackInfo() {
        Bundle command = new Bundle();
        command.putString("type", "player");
        command.putInt("playerId", playerId);
        command.putString("action", "getPlaybackInfo");

        // Returns null both when the command was only queued and when it went to the service, so
        // null here does not mean failure.
        Bundle response = sendCommand(command);

        // A missing or unsuccessful response yields null rather than a PlaybackState filled with
        // the default values.
        if (response == null || !response.getBoolean("success", false)) {
            return null;
        }

        // Convert Bundle response to PlaybackState
        long position = response.getLong("position", INFO_UNKNOWN_LONG);
        long duration = response.getLong("duration", INFO_UNKNOWN_LONG);
        long buffered = response.getLong("bufferedDuration", 0L);

        PlaybackState state = new PlaybackState(0);
        state.position = position;
        state.duration = duration;
        state.bufferedDuration = buffered;
        return state;
    }

    public final TrackInfo getTrackInfo() {
        Bundle command = new Bundle();
        command.putString("type", "player");
        command.putInt("playerId", playerId);
        command.putString("action", "getTrackInfo");
        command.putInt("trackType", 2);

        Bundle response = sendCommand(command);

        if (response == null) {
            Log.w("Player", "Received null response from service");
        } else if (!response.getBoolean("success", false)) {
            Log.w("Player", "Failed to get track info: " + response.getString("error", "Unknown error"));
        } else {
            Bundle trackBundle = response.getBundle("trackInfo");
            if (trackBundle == null) {
                Log.w("Player", "Received null response from service");
            } else {
                // Only Bundle elements are kept; for example, an array holding two Bundles and one
                // other Parcelable gives a two-element list.
                Parcelable[] trackArray = trackBundle.getParcelableArray("tracks");
                ArrayList<Bundle> tracks = new ArrayList<>();
                if (trackArray != null) {
                    for (Parcelable p : trackArray) {
                        if (p instanceof Bundle) tracks.add((Bundle) p);
                    }
                }
                // Defaults to -1 when the service omits the selected index, the same value used
                // when track info cannot be read.
                int selected = trackBundle.getInt("selected", TRACK_INDEX_UNSELECTED);
                return new TrackInfo(selected, tracks);
            }
        }

        // Every failure path falls through to this result: no selection and a null list instead of
        // an empty one.
        return new TrackInfo(TRACK_INDEX_UNSELECTED, null);
    }

    public final void loadVideoSource(String source, Bundle drmConfig) {
        Bundle command = new Bundle();
        command.putString("type", "player");
        command.putInt("playerId", playerId);
        command.putString("action", "loadVideoSource");
        command.putString("uri", source);
        // A null drmConfig is stored as a null Bundle under "config".
        command.putBundle("config", drmConfig);

        sendCommand(command);
    }

    public final void setMute(boolean mute) {
        Bundle command = new Bundle();
        command.putString("type", "player");
        command.putInt("playerId", playerId);
        command.putString("action", "setMute");
        command.putBoolean("mute", mute);

        sendCommand(command);
    }

    public final void flushPendingCommands() {
        synchronized (pendingCommands) {
            if (pendingCommands.isEmpty()) return;
            // Runs while holding the queue lock, so sendCommand cannot queue a new command while
            // the queue is being drained.
            Log.d(LOG_TAG, "Processing " + pendingCommands.size() + " pending commands for playerId=" + playerId);
            Iterator<Bundle> iterator = pendingCommands.iterator();
            while (iterator.hasNext()) {
                Bundle cmd = iterator.next();
                try {
                    // Queued commands may carry the unassigned sentinel from when they were built,
                    // so each gets the current id just before it is sent.
                    cmd.putInt("playerId", playerId);
                    ((PlayerServiceProxy) service).executeCommand(cmd);
                } catch (RemoteException e) {
                    // A failing command is logged and skipped; the loop goes on with the rest, and
                    // the clear below drops it as well.
                    Log.e(LOG_TAG, "Failed to process pending command", e);
                }
            }
            pendingCommands.clear();
        }
    }

    public final void release() {
        // Idempotency guard
        if (!releaseRequested.compareAndSet(false, true)) {
            Log.d(LOG_TAG, "release: already requested, ignoring duplicate call");
            return;
        }
        // Set before any teardown step, so requestSurfacePackage and in-flight surface results see
        // it as early as possible.
        releasing = true;
        // Teardown ends with LiveData.setValue, which must run on the main thread, so calls from
        // other threads are moved there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            releaseOnMainThread();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        mainHandler.post(new TargetTask(this, 10, done));
        try {
            // The calling thread blocks on the latch handed to the posted task; if interrupted, it
            // restores the interrupt flag and returns, and teardown may still be pending.
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(LOG_TAG, "release: interrupted while waiting for main-thread release", e);
        }
    }

    public final void releaseOnMainThread() {
        // Captured before the finally block resets playerId, so the closing log can still name the
        // player.
        int releasingPlayerId = playerId;

        // Remove the layout listener first
        if (surfaceView.getViewTreeObserver().isAlive()) {
            surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }

        // Send release command for this player.
        Bundle releaseCommand = new Bundle();
        releaseCommand.putString("type", "player");
        releaseCommand.putInt("playerId", playerId);
        releaseCommand.putString("action", "release");
        // Release commands skip the ready check in sendCommand but still need a service and a
        // player id; without them this command is queued and then dropped by the clear below.
        sendCommand(releaseCommand);

        // Remove observers only for this player's lifecycle owner.
        LifecycleOwner activityLifecycle = lifecycleOwner;
        if (activityLifecycle != null) {
            // Needs the lifecycleOwner field to be set; when it is null, observers added elsewhere
            // stay registered.
            ready.removeObservers(activityLifecycle);
        }

        // Clear internal listener list
        synchronized (listenerLock) {
            eventListeners.clear();
        }

        // Clear pending commands queue
        synchronized (pendingCommands) {
            pendingCommands.clear();
        }

        try {
            // Unregister callback for this player.
            if (service != null && playerId != PLAYER_ID_UNBOUND) {
                try {
                    ((PlayerServiceProxy) service).unregisterInstance(playerId, serviceCallback);
                } catch (RemoteException e) {
                    // A dead service still gets unbound below.
                    Log.e(LOG_TAG, "Error unregistering from player service", e);
                }
            }

            // Unbind from service
            if (bound) {
                // Guarded by the bound flag because a connection that was never bound is not
                // unbound here.
                activity.unbindService(serviceConnection);
                bound = false;
            }

            // Reset connection state
            connected = false;
            Log.d(LOG_TAG, "Successfully unbound from player service");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error unbinding from player service", e);
        } finally {
            service = null;
            connected = false;
            surfaceRequestInFlight.set(false);
            // Setting false closes the ready gate, so any command sent afterwards is queued
            // instead of reaching a service that is gone.
            ready.setValue(false);
            playerId = PLAYER_ID_UNBOUND;
        }

        if (releasingPlayerId != PLAYER_ID_UNBOUND) {
            Log.d(LOG_TAG, "Player " + releasingPlayerId + " destroyed and all resources released");
        }
    }

    public final void releaseSurfacePackage(SurfaceControlViewHost.SurfacePackage surfacePackage, String reason) {
        try {
            surfacePackage.release();
            Log.d(LOG_TAG, "requestSurfacePackage: released unused SurfacePackage for playerId=" + playerId
                + " reason=" + reason);
        } catch (Throwable t) {
            Log.w(LOG_TAG, "requestSurfacePackage: failed to release unused SurfacePackage for playerId=" + playerId
                + " reason=" + reason, t);
        }
    }

    public final void seek(long positionMs) {
        Bundle command = new Bundle();
        command.putString("type", "player");
        command.putInt("playerId", playerId);
        command.putString("action", "seek");
        // The position is sent under the key "target" as a long, in the milliseconds the parameter
        // name gives.
        command.putLong("target", positionMs);

        sendCommand(command);
    }

    /**
     * The single gateway to the service. A command is sent only when the service is set, a player
     * id is assigned, and the ready value is Boolean.TRUE.
     * Release commands skip the ready check so they can go out during teardown. Otherwise the
     * command is queued and null is returned, so callers cannot tell a queued command from a
     * failed one.
     */
    public final Bundle sendCommand(Bundle command) {
        // Only the release action bypasses the ready check.
        boolean isReleaseCommand = "release".equals(command.getString("action"));
        // Read once, as a release on the main thread may clear the field at any time.
        PlayerService current = service;
        synchronized (pendingCommands) {
            Object state = ready.getValue();
            // All three conditions are needed for an ordinary command, for example a non-null
            // service and playerId 3 with ready false still queues the command.
            if (current != null && playerId != PLAYER_ID_UNBOUND &&
                (isReleaseCommand || Boolean.TRUE.equals(state))) {
                // service is connected, has a valid player ID and the command may be sent now
            } else {
                // Queue the command
                pendingCommands.add(command);
                Log.d(LOG_TAG, "Service not connected or no valid player ID, queuing command: " + command);
                return null;
            }
        }
        // Flushed outside the queue lock but before this command, so commands queued earlier reach
        // the service first.
        flushPendingCommands();
        try {
            // The id is set again because playerId may have changed since the caller built the
            // command.
            command.putInt("playerId", playerId);
            return ((PlayerServiceProxy) current).executeCommand(command);
        } catch (RemoteException e) {
            // A remote failure is rethrown unchecked, so every public action that sends a command
            // can throw RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public final void setSpeed(float speed) {
        Bundle command = new Bundle();
        command.putString("type", "player");
        command.putInt("playerId", playerId);
        command.putString("action", "setSpeed");
        command.putFloat("speed", speed);

        sendCommand(command);
    }

}
