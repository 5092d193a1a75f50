package deviceids;

import static app.support.TypefaceCompatBase.packIntPair;

import java.util.Arrays;

/**
 * The FTDI USB-serial devices (vendor 0x0403) the player supports, as packed vendor/product id pairs,
 * sorted once at class load so callers can binary search them. Holds the FT232R, FT2232, FT4232H,
 * FT232H and FT-X product ids.
 */
public abstract class MidKeyTable {
    public static final long[] keys;

    static {
      long[] array = {
          packIntPair(1027, 24577),
          packIntPair(1027, 24592),
          packIntPair(1027, 24593),
          packIntPair(1027, 24596),
          packIntPair(1027, 24597)
      };
      // Sorted here, so the order of the entries above does not matter; binary search needs
      // ascending order.
      Arrays.sort(array);
      keys = array;
    }
}
