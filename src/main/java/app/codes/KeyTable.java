/*
 * Builds a fixed lookup table of long keys, each made by packIntPair from two int values, and
 * sorts it once when the class is first loaded. The sorted array is published through one static
 * field, so code reading keys always sees it in ascending order, the order a binary search such as
 * Arrays.binarySearch needs.
 */
package app.codes;

import static app.support.TypefaceCompatBase.packIntPair;

import java.util.Arrays;

/**
 * Abstract and holding only static state, so it is used through its static field rather than
 * instantiated.
 */
public abstract class KeyTable {
    public static final long[] keys;

    static {
      // Order in this literal does not matter because of the sort below; the pair 1367, 8200
      // appears twice, and both copies are kept as adjacent equal entries.
      long[] array = {
          packIntPair(1189, 16423), 
          packIntPair(1659, 8963), 
          packIntPair(1659, 1211), 
          packIntPair(1659, 4660), 
          packIntPair(1659, 43680), 
          packIntPair(1659, 43682), 
          packIntPair(1659, 1553), 
          packIntPair(1659, 1554), 
          packIntPair(1659, 1545), 
          packIntPair(1659, 13082), 
          packIntPair(1659, 775), 
          packIntPair(1659, 1123), 
          packIntPair(1367, 8200), 
          packIntPair(1351, 8200), 
          packIntPair(1211, 2563), 
          packIntPair(1211, 2574), 
          packIntPair(1390, 20483), 
          packIntPair(1390, 20484), 
          packIntPair(3770, 4224), 
          packIntPair(3770, 8320), 
          packIntPair(3575, 1568), 
          packIntPair(1412, 45056), 
          packIntPair(9336, 8200), 
          packIntPair(5203, 16422), 
          packIntPair(1841, 1320), 
          packIntPair(24969, 8296), 
          packIntPair(4599, 735), 
          packIntPair(1256, 32769), 
          packIntPair(4597, 1), 
          packIntPair(4597, 3), 
          packIntPair(4597, 4), 
          packIntPair(4597, 5), 
          packIntPair(1861, 1), 
          packIntPair(1931, 4660), 
          packIntPair(4277, 44144), 
          packIntPair(1947, 39), 
          packIntPair(1043, 8449), 
          packIntPair(3669, 4363), 
          packIntPair(1841, 8195), 
          packIntPair(1293, 599), 
          packIntPair(1423, 38688), 
          packIntPair(4598, 8193), 
          packIntPair(1962, 42), 
          packIntPair(1453, 4026), 
          packIntPair(21362, 8963), 
          packIntPair(1008, 2873), 
          packIntPair(1008, 12601), 
          packIntPair(1008, 12857), 
          packIntPair(1008, 13604), 
          packIntPair(1208, 1313), 
          packIntPair(1208, 1314), 
          packIntPair(1356, 1079), 
          packIntPair(4525, 1), 
          packIntPair(2915, 25904), 
          packIntPair(2956, 8963), 
          packIntPair(4362, 4432), 
          packIntPair(1367, 8200)
      };
      // Sorts by the signed numeric value of each packed long.
      Arrays.sort(array);
      keys = array;
    }
    }
