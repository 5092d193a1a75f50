/*
 * Finds the public Throwable.addSuppressed(Throwable) method by reflection once, when the class
 * loads, and keeps it in a static field. The field is null when the runtime has no such method, so
 * callers must check before invoking it.
 */
package compat.throwable;

import java.lang.reflect.Method;

public abstract class SuppressedHelper {
    public static final Method addSuppressedMethod;


    static {
        Method[] methods = Throwable.class.getMethods();
        int length = methods.length;

        Method m = null;

        for (int i = 0; i < length; i++) {
            Method method = methods[i];


            // Matching needs both the name and exactly one parameter of type Throwable, so another
            // method with the same name but other parameters is skipped.
            if ("addSuppressed".equals(method.getName())) {
                Class clazz1 = null;
                Class[] clazzs = method.getParameterTypes();
                if (clazzs.length == 1) clazz1 = clazzs[0];
                if (Throwable.class.equals(clazz1)) {
                    m = method;
                    break;
                }
            }

        }

        // Still null if the loop found no match.
        addSuppressedMethod = m;
        // the getSuppressed lookup result is not kept
        length = methods.length;
        for (int i = 0; i < length; i++) {
            if ("getSuppressed".equals(methods[i].getName())) {
                break;
            }
        }
    }

}
