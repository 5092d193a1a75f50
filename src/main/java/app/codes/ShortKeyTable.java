/*
 * Holds four packIntPair keys in a static array sorted ascending at class load, built the same way
 * as KeyTable's keys.
 */
package app.codes;

import static app.support.TypefaceCompatBase.packIntPair;

import java.util.Arrays;

public abstract class ShortKeyTable {
    public static final long[] keys;

    static {
      long[] array = {
          packIntPair(17224, 21795), 
          packIntPair(6790, 29987), 
          packIntPair(6790, 21795), 
          packIntPair(6790, 1093)
      };
      Arrays.sort(array);
      keys = array;
    }
    }
