/*
 * Acts as a reflective proxy handler that swallows every call made through the proxy: it logs a
 * warning naming the called method and why it is being ignored, then returns null.
 */
package app.support;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import app.reporting.ProcessUtils;

public final class IgnoredCallHandler implements InvocationHandler {
   @Override
   public final Object invoke(Object proxy, Method method, Object[] args) {
      String message;
      // The warning names the cause: either the sender-service process, or a call made before
      // initialization or with an invalid configuration.
      if (ProcessUtils.isSenderServiceProcess()) {
         message = "in SenderService process";
      } else {
         message = "before ACRA#init (if you did call #init, check if your configuration is valid)";
      }

      ErrorLog.warn("ErrorReporter#" + method.getName() + " called " + message + ". THIS CALL WILL BE IGNORED!");
      // Every proxied method gets null back, so callers never receive a real result.
      return null;
   }
}
