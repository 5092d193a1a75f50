/*
 * Client-side binder proxy that turns each method call into one synchronous transaction on binder,
 * under the interface descriptor "com.android.server.hisense.IHisenseAidlInterface". Each call
 * takes two Parcels, writes the token and the arguments in a fixed order, and sends them with a
 * fixed transaction code. It then rethrows any exception the remote side reported and reads one
 * result. Most setters turn a non-zero reply int into true. The binder field has no constructor or
 * setter here and must be assigned before any call. Screen power and mute calls never reach the
 * binder.
 */
package hisense.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import uk.org.galrivio.log.LogManager;

public final class HisenseAidlProxy implements HisenseAidlInterface {
   /**
    * Must be set before any method below is called; asBinder returns it unchanged.
    */
   public IBinder binder;

   @Override
   public final IBinder asBinder() {
      return binder;
   }

   /**
    * Sends transaction 179 with no arguments and returns the reply int as is.
    */
   public final int getDisplayMode() throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      int result;
      try {
         _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
         // Flags 0 makes this a blocking call that returns after the remote side has written its
         // reply.
         binder.transact(179, _data, _reply, 0);
         // Throws on this side any exception the remote side wrote into the reply; it must run
         // before the result is read.
         _reply.readException();
         result = _reply.readInt();
      } finally {
         // Both parcels go back to the pool in finally, even when transact or readException
         // throws.
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   /**
    * The property key "vendor.display-size" and an empty second string are fixed, so callers
    * cannot ask for any other property; transaction 49 returns one string.
    */
   public final String getSystemProperty() throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      String result;
      try {
         _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
         _data.writeString("vendor.display-size");
         _data.writeString("");
         binder.transact(49, _data, _reply, 0);
         _reply.readException();
         result = _reply.readString();
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   public final boolean setPowerState(int state) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      boolean result;
      try {
         _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
         _data.writeInt(state);
         binder.transact(178, _data, _reply, 0);
         _reply.readException();
         // A reply of 0 gives false, and any other value (e.g. 1) gives true.
         result = 0 != _reply.readInt();
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   public final boolean setScreenState(int state) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      boolean result;
      try {
         _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
         _data.writeInt(state);
         binder.transact(174, _data, _reply, 0);
         _reply.readException();
         result = 0 != _reply.readInt();
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   public final boolean setLedState(int state) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      boolean result;
      try {
         _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
         _data.writeInt(state);
         binder.transact(176, _data, _reply, 0);
         _reply.readException();
         result = 0 != _reply.readInt();
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   /**
    * The boolean is sent as the int 1 or 0, since the parcel carries it as an int here.
    */
   public final boolean setAirplaneMode(boolean enabled) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      boolean result;
      try {
         _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
         _data.writeInt(enabled ? 1 : 0);
         binder.transact(185, _data, _reply, 0);
         _reply.readException();
         result = 0 != _reply.readInt();
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   /**
    * Transaction 183; the mode int is passed through unchecked.
    */
   public final boolean setKeyLock(int mode) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      boolean result;
      try {
         _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
         _data.writeInt(mode);
         binder.transact(183, _data, _reply, 0);
         _reply.readException();
         result = 0 != _reply.readInt();
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   /**
    * Transaction 154; visibility is sent as 1 or 0.
    */
   public final boolean setNavigationBar(boolean visible) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      boolean result;
      try {
         _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
         _data.writeInt(visible ? 1 : 0);
         binder.transact(154, _data, _reply, 0);
         _reply.readException();
         result = 0 != _reply.readInt();
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   /**
    * Transaction 180; the timeout is sent as given, with no range check.
    */
   public final boolean setSleepTimeout(int timeout) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      boolean result;
      try {
         _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
         _data.writeInt(timeout);
         binder.transact(180, _data, _reply, 0);
         _reply.readException();
         result = 0 != _reply.readInt();
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   /**
    * The three ints are written in argument order under transaction 165; the remote side reads
    * them by position.
    */
   public final boolean setScreenSize(int first, int second, int third) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      boolean result;
      try {
         _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
         _data.writeInt(first);
         _data.writeInt(second);
         _data.writeInt(third);
         binder.transact(165, _data, _reply, 0);
         _reply.readException();
         result = 0 != _reply.readInt();
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   /**
    * Same layout as setScreenSize, but under transaction 164.
    */
   public final boolean setDisplayOffset(int first, int second, int third) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      boolean result;
      try {
         _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
         _data.writeInt(first);
         _data.writeInt(second);
         _data.writeInt(third);
         binder.transact(164, _data, _reply, 0);
         _reply.readException();
         result = 0 != _reply.readInt();
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   /**
    * Writes enabled as 1 or 0, a literal 0, value, three more literal zeros and then the array
    * under transaction 202; the remote side reads them by position, so this order must stay fixed.
    */
   public final boolean setWindowLayout(boolean enabled, int value, int[] values) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      boolean result;
      try {
         _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
         _data.writeInt(enabled ? 1 : 0);
         _data.writeInt(0);
         _data.writeInt(value);
         _data.writeInt(0);
         _data.writeInt(0);
         _data.writeInt(0);
         // A null array is written as length -1, following Parcel.writeIntArray.
         _data.writeIntArray(values);
         binder.transact(202, _data, _reply, 0);
         _reply.readException();
         result = 0 != _reply.readInt();
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   /**
    * Transaction 43 with one int argument.
    */
   public final boolean setColourTemperature(int value) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      boolean result;
      try {
         _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
         _data.writeInt(value);
         binder.transact(43, _data, _reply, 0);
         _reply.readException();
         result = 0 != _reply.readInt();
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   /**
    * Transaction 149; the mode int is passed through unchecked.
    */
   public final boolean setStatusBarMode(int mode) throws RemoteException {
      Parcel _data = Parcel.obtain();
      Parcel _reply = Parcel.obtain();

      boolean result;
      try {
         _data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
         _data.writeInt(mode);
         binder.transact(149, _data, _reply, 0);
         _reply.readException();
         result = 0 != _reply.readInt();
      } finally {
         _reply.recycle();
         _data.recycle();
      }

      return result;
   }

   // The transaction codes of screen power and mute are not known, so these two calls are only
   // logged as not supported.
   public final void setScreenOff(int off) {
      LogManager.getLogger("Hisense").info("setScreenOff: not supported, %s", off);
   }

   public final void setMute(boolean mute) {
      LogManager.getLogger("Hisense").info("setMute: not supported, %s", mute);
   }
}
