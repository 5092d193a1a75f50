/*
 * Picks one shared RandomSource when the class loads. SDK levels below 34 get ThreadRandomSource;
 * other levels get PlatformRandomSource.
 */
package app.random;

import platform.PlatformVersion;
import platformrandom.PlatformRandomSource;

public abstract class RandomFactory {

	public static final RandomSource source;

	static {
		Integer num = PlatformVersion.sdkInt;

		// A null SDK level also selects PlatformRandomSource.
		source = num != null && num < 34 ? new ThreadRandomSource() : new PlatformRandomSource();
	}

	public RandomFactory() {}

	public RandomFactory(int i) {}
}
