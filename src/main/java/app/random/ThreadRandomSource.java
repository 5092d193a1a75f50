/*
 * Returns a per-thread Random from an IndexedThreadLocal after passing the value to a not-null
 * check, then casts it.
 */
package app.random;

import java.util.Random;

import threads.IndexedThreadLocal;
import v4.ArrayUtils;

public final class ThreadRandomSource extends RandomSource {

	public final IndexedThreadLocal randomCache = new IndexedThreadLocal(3);

	@Override
	public final Random getRandom() {
		Object value = randomCache.get();
		ArrayUtils.checkNotNullValue("get(...)", value);

		return (Random) value;
	}
}
