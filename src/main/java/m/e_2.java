/*
 * Implements Map over storage inherited from k_2, adding bulk insert and array copying. putAll
 * grows the storage once, to fit the current size plus the incoming count, before it inserts each
 * entry with put. The key, entry and value views are created on first request and cached in o, n
 * and p, so later calls return the same objects. j copies every second stored slot into an array
 * in the style of toArray.
 */
package m;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Set;

public final class e_2 extends k_2 implements Map {

    public y3.l_2 n;
    public b_2 o;
    public d p;

    @Override
    public final void putAll(Map map) {
        int oldSize = this.f;
        int newSize = oldSize + map.size();
        int fullSize = this.f;
        int[] hashes = this.c;
        Object[] origArray = this.d;

        // Storage is grown only when the hash array is shorter than the combined size; overlapping
        // keys mean the final size can be smaller than newSize.
        if (hashes.length < newSize) {
            a(newSize);
            if (this.f > 0) {
                System.arraycopy(hashes, 0, this.c, 0, fullSize);
                System.arraycopy(origArray, 0, this.d, 0, fullSize << 1);
            }
            k_2.b(hashes, origArray, fullSize);
        }

        // A size that changed during the grow step is reported as concurrent modification before
        // any entry is inserted.
        if (this.f != fullSize) {
            throw new ConcurrentModificationException();
        }

        for (Entry entry : (Set<Entry>) map.entrySet()) {
            this.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public final Set keySet() {
        if (this.o == null) {
            this.o = new b_2(this);
        }

        return this.o;
    }

    @Override
    public final Set entrySet() {
        if (this.n == null) {
            this.n = new y3.l_2(2, this);
        }

        return this.n;
    }

    @Override
    public final Collection values() {
        if (this.p == null) {
            this.p = new d(this);
        }

        return this.p;
    }

    public final Object[] j(Object[] array, int offset) {
        int size = this.f;
        if (array.length < size) {
            // Creates a new array with the caller's component type, so a String[] argument still
            // yields a String[].
            Object[] resized = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
            array = resized;
        }

        for (int i = 0; i < size; i++) {
            // Reads every second slot starting at offset; for example, size 3 with offset 1 reads
            // d[1], d[3] and d[5].
            array[i] = this.d[(i << 1) + offset];
        }

        if (array.length > size) {
            // When the given array is longer than needed, the slot just after the last copied
            // element is set to null, as Collection.toArray does.
            array[size] = null;
        }

        return array;
    }

}
