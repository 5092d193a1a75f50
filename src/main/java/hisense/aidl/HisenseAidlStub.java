/*
 * Abstract Binder base for the Hisense interface, holding only a zero constant.
 */
package hisense.aidl;

import android.os.Binder;

public abstract class HisenseAidlStub extends Binder implements HisenseAidlInterface {
   public static final int defaultCode;

   static {
      defaultCode = 0;
   }
}
