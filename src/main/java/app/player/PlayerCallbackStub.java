/*
 * Receives event calls from the player service over Binder and routes them to the PlayerClient it
 * was built with. onTransact checks the interface token and answers the descriptor query. For code
 * 1 it unpacks an event name and an optional Bundle. A SERVICE_CONNECTED event for this player, or
 * any such event while the client has no id yet, adopts the id and asks for a surface package once
 * per connection. Other events for this player, or for no player, are handed off to a new thread.
 */
package app.player;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import app.support.TargetArgsTask;

import playerservice.PlayerCallback;

public final class PlayerCallbackStub extends Binder implements PlayerCallback {
    public final PlayerClient player;

    public PlayerCallbackStub(PlayerClient player) {
        this.player = player;
        // Registering the descriptor lets queryLocalInterface in the same process return this
        // object directly.
        this.attachInterface(this, "com.aminocom.playerservice.IPlayerCallback");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only codes in this range carry an interface token to check; the descriptor query below
        // does not.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.aminocom.playerservice.IPlayerCallback");
        }

        if (code == 1598968902) {
            reply.writeString("com.aminocom.playerservice.IPlayerCallback");
            return true;
        } else if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        } else {
            String event = data.readString();
            Bundle extras;
            // A nonzero int means a Bundle follows in the parcel; zero means none was written.
            if (data.readInt() != 0) {
                extras = Bundle.CREATOR.createFromParcel(data);
            } else {
                extras = null;
            }

            // An event sent without extras names no player, as the unbound id -100 does.
            int playerId = extras != null ? extras.getInt("playerId") : PlayerClient.PLAYER_ID_UNBOUND;
            if ("SERVICE_CONNECTED".equals(event) && (playerId == this.player.playerId || this.player.playerId == PlayerClient.PLAYER_ID_UNBOUND)) {
                if (this.player.playerId == PlayerClient.PLAYER_ID_UNBOUND) {
                    this.player.playerId = playerId;
                    Log.d("libPlayer", "Updated player id from SERVICE_CONNECTED event: " + this.player.playerId);
                }

                // The connected flag turns repeated SERVICE_CONNECTED events into a no-op, so the
                // surface is requested at most once per connection.
                if (!this.player.connected) {
                    this.player.connected = true;
                    if (!this.player.releasing && this.player.surfaceView.isAttachedToWindow()) {
                        PlayerClient.requestSurfacePackage(this.player);
                    } else if (this.player.releasing) {
                        Log.w("libPlayer", "onEvent: ignoring SERVICE_CONNECTED because player is releasing, playerId=" + playerId + ", id=" + this.player.playerId);
                    } else {
                        Log.w("libPlayer", "onEvent: SurfaceView not attached for playerId=" + playerId + ", id=" + this.player.playerId);
                    }
                } else {
                    Log.d("libPlayer", "SERVICE_CONNECTED event received but already processed for playerId=" + this.player.playerId);
                }
            } else if (playerId == this.player.playerId || playerId == PlayerClient.PLAYER_ID_UNBOUND) {
                // Handling runs on a new thread so the Binder thread can reply without waiting.
                Log.d("libPlayer", playerId + " onEvent: " + event + ", " + extras);
                (new Thread(new TargetArgsTask(this.player, 4, event, extras))).start();
            }

            reply.writeNoException();
            return true;
        }
    }
}
