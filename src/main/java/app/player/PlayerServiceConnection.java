/*
 * Connects the PlayerClient to the player service and resets that connection when the service goes
 * away. On connect it wraps the binder, either as a local object or through a PlayerServiceProxy,
 * stores it on the owner, and registers the callback stub to obtain a player id. releaseRequested
 * is checked both before and after registration, because a release can arrive while the remote
 * call is in progress. In either case the owner's connection state is reset and the service is
 * unbound. A disconnect resets the same fields, so a later connect starts from the unbound state.
 */
package app.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import playerservice.PlayerService;
import playerservice.PlayerServiceProxy;

public final class PlayerServiceConnection implements ServiceConnection {
    public final PlayerCallbackStub callback;
    public final PlayerClient owner;

    public PlayerServiceConnection(PlayerClient owner, PlayerCallbackStub callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d("libPlayer", "PlayerService connected in");
        PlayerService service;
        if (binder == null) {
            service = null;
        } else {
            // A service in the same process returns its own object here; otherwise calls go
            // through a proxy holding the binder.
            IInterface local = binder.queryLocalInterface("com.aminocom.playerservice.IPlayerService");
            if (local != null && local instanceof PlayerService) {
                service = (PlayerService)local;
            } else {
                PlayerServiceProxy proxy = new PlayerServiceProxy();
                proxy.remote = binder;
                service = proxy;
            }
        }

        // Set before the release check; both cleanup paths set it back to null.
        owner.service = service;

        try {
            if (owner.releaseRequested.get()) {
                Log.w("libPlayer", "onServiceConnected: release already requested, skipping registerInstance");
                owner.connected = false;
                owner.surfaceRequestInFlight.set(false);
                owner.ready.setValue(false);
                owner.playerId = PlayerClient.PLAYER_ID_UNBOUND;
                owner.service = null;

                try {
                    // bound is cleared only after unbindService returns, so a failed unbind leaves
                    // it set.
                    if (owner.bound) {
                        owner.activity.unbindService(owner.serviceConnection);
                        owner.bound = false;
                    }
                } catch (Exception e) {
                    Log.w("libPlayer", "onServiceConnected: unbind failed after skipped registration", e);
                    return;
                }

                return;
            }

            int playerId = ((PlayerServiceProxy)owner.service).registerInstance(this.callback);
            // A result of -1 from registerInstance means registration failed, and it surfaces as a
            // RuntimeException.
            if (playerId == -1) {
                throw new RuntimeException("Failed to register player instance with service");
            }

            // A release may have been requested while registerInstance was blocked, so the new id
            // is released and unregistered at once instead of being kept.
            if (owner.releaseRequested.get()) {
                Log.w("libPlayer", "onServiceConnected: release requested during registerInstance, releasing playerId=" + playerId);

                try {
                    Bundle command = new Bundle();
                    command.putString("type", "player");
                    command.putInt("playerId", playerId);
                    command.putString("action", "release");
                    command.putInt("playerId", playerId);
                    ((PlayerServiceProxy)owner.service).executeCommand(command);
                    ((PlayerServiceProxy)owner.service).unregisterInstance(playerId, this.callback);
                } catch (RemoteException e) {
                    Log.w("libPlayer", "onServiceConnected: failed immediate cleanup for playerId=" + playerId, e);
                }

                // Local state is reset even when the remote cleanup above failed.
                owner.connected = false;
                owner.surfaceRequestInFlight.set(false);
                owner.ready.setValue(false);
                owner.playerId = PlayerClient.PLAYER_ID_UNBOUND;
                owner.service = null;

                try {
                    if (owner.bound) {
                        owner.activity.unbindService(owner.serviceConnection);
                        owner.bound = false;
                    }
                } catch (Exception e) {
                    Log.w("libPlayer", "onServiceConnected: unbind failed after immediate cleanup", e);
                }

                return;
            }

            // The id is stored only after the second release check passes.
            owner.playerId = playerId;
            Log.d("libPlayer", "PlayerService connected, player id:" + owner.playerId);
            return;
        } catch (RemoteException e) {
            // Remote failures during registration are rethrown unchecked, since onServiceConnected
            // cannot declare RemoteException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        try {
            if (owner.service != null) {
                ((PlayerServiceProxy)owner.service).unregisterInstance(owner.playerId, this.callback);
            }
        } catch (RemoteException e) {
            // The service has died, and its registration with it.
            Log.w("libPlayer", "onServiceDisconnected: unregisterInstance failed", e);
        }

        // The reset runs even if unregisterInstance failed. Returning playerId to the unbound
        // marker lets the callback stub adopt the id from the next SERVICE_CONNECTED.
        owner.service = null;
        owner.connected = false;
        owner.surfaceRequestInFlight.set(false);
        owner.ready.setValue(false);
        owner.playerId = PlayerClient.PLAYER_ID_UNBOUND;
        Log.d("libPlayer", "PlayerService disconnected: state reset for future reconnection");
    }
}
