package app.closeable;

// Left out of the compile (pom excludes): the members of CompatUtils that nothing reaches and that
// name classes the project does not have. They are library code (kotlin
// appendElement/listOf/closeFinally, media3 BitmapUtil and Util, ResourcesCompat's colour cache,
// the emoji2 loader).

import android.content.Context;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;
import exif.ExifReader;
import exif.ExifTag;
import app.core.DeviceUtils;
import errors.ErrorUtils;
import media.MediaConstants;
import resources.ColorCacheEntry;
import resources.ColorCacheKey;
import resources.ColorStateListInflater;
import resources.FrameworkColors;
import resources.ResourcesHelper;
import functions.Predicate2;
import v4.ArrayUtils;

abstract class CompatUtilsParts {
	/**
	 * A formatter, when given, takes precedence; otherwise null and CharSequence append directly,
	 * a Character as one char, anything else through String.valueOf.
	 */
	public static void appendFormatted(StringBuilder sb, Object arg, Predicate2 predicate) throws IOException {
		if (predicate != null) {
			// The formatter's result is cast to CharSequence, so a formatter that returns any
			// other type throws ClassCastException.
			sb.append((CharSequence) predicate.invoke(arg));
		} else if (arg == null || (arg instanceof CharSequence)) {
			// A null arg goes through append(CharSequence), which appends the four characters
			// "null".
			sb.append((CharSequence) arg);
		} else if (arg instanceof Character) {
			sb.append(((Character) arg).charValue());
		} else {
			sb.append((CharSequence) String.valueOf(arg));
		}
	}

	/**
	 * When th is non-null, a close failure is attached to it as suppressed instead of replacing
	 * it; with no pending error the close failure itself propagates.
	 */
	public static final void closeAndSuppress(Closeable closeable, Throwable th) {
		try {
			if (closeable != null) {
				if (th == null) {
					closeable.close();
				} else
					try {
						closeable.close();
					} catch (Throwable suppressed) {
						// addSuppressedSafely can throw as well; the outer catch rethrows that
						// unchecked, and the original error is lost.
						DeviceUtils.addSuppressedSafely(th, suppressed);
					}
			}
		} catch (Throwable thrown) {
			// Rethrown unchecked so the checked IOException from close need not be declared.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Decodes the first length bytes, then turns the image upright from its EXIF Orientation tag;
	 * mirrored orientations only get the rotation, not the flip.
	 */
	public static Bitmap decodeRotatedBitmap(byte[] rawBytes, int length) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, length, null);
		if (bitmap == null) {
			throw ErrorUtils.withMessage(new IllegalStateException(), "Could not decode image data");
		}
		ExifReader exif;
		// The EXIF reader parses the whole array, not just the first length bytes.
		try (ByteArrayInputStream stream = new ByteArrayInputStream(rawBytes)) {
			exif = new ExifReader(stream);
		}
		ExifTag exifTag = exif.getTag("Orientation");
		// 1 means upright, used when the tag is absent or unparsable.
		int orientation = 1;
		if (exifTag != null) {
			try {
				orientation = exifTag.getIntValue(exif.byteOrder);
			} catch (NumberFormatException ignored) {
			}
		}

		// EXIF values 3/4 need 180 degrees, 6/7 need 90, 5/8 need 270; anything else leaves the
		// bitmap unrotated.
		int rotation = switch (orientation) {
			case 3, 4 -> 180;
			case 5, 8 -> 270;
			case 6, 7 -> 90;
			default -> 0;
		};

		if (rotation != 0) {
			Matrix mat = new Matrix();
			// For 90 and 270 degrees, createBitmap returns a bitmap with width and height swapped.
			mat.postRotate((float) rotation);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// Filtering is off; rotations by multiples of 90 degrees map pixels one to one.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, mat, false);
		}
		return bitmap;
	}

	/**
	 * Serves from the shared cache when configuration and theme still match; a stale entry is
	 * evicted and the list reinflated.
	 */
	public static ColorStateList loadColorStateList(Context context, int id) {
		Resources res = context.getResources();
		Resources.Theme theme = context.getTheme();

		ColorCacheKey key = new ColorCacheKey(res, theme);

		ColorStateList csl = null;
		ColorStateList cached = null;
		// The lock is held only for cache reads and writes, so inflation below runs outside it.
		synchronized (ResourcesHelper.cacheLock) {
			SparseArray entries = (SparseArray) ResourcesHelper.colorStateCaches.get(key);
			if (entries != null && entries.size() > 0) {
				ColorCacheEntry entry = (ColorCacheEntry) entries.get(id);
				if (entry != null) {
					// A null theme is stored as hash 0, so it only matches an entry cached without
					// a theme.
					if (entry.configuration.equals(res.getConfiguration()) && ((theme == null && entry.themeHash == 0) || (theme != null && entry.themeHash == theme.hashCode()))) {
						cached = entry.value;
					} else {
						// The entry is evicted even if reinflation then fails, so in that case the
						// id stays uncached.
						entries.remove(id);
					}
				}
			}
		}
		if (cached != null) {
			return cached;
		}

		// Reuses one TypedValue per holder to avoid allocating on every lookup.
		TypedValue value = (TypedValue) ResourcesHelper.typedValueHolder.get();
		if (value == null) {
			value = new TypedValue();
			ResourcesHelper.typedValueHolder.set(value);
		}
		// resolveRefs is true, so a reference to another resource is followed before its type is
		// checked.
		res.getValue(id, value, true);
		// Types 28 to 31 are plain color values, not XML, so inflation is skipped and the
		// framework resolves them.
		if (value.type >= 28 && value.type <= 31) {
			csl = null;
		} else {
			XmlResourceParser rp = res.getXml(id);
			try {
				csl = ColorStateListInflater.createFromXml(res, rp, theme);
			} catch (Exception e) {
				// The failure is not rethrown; csl stays null and the framework lookup below
				// serves the id.
				Log.w("ResourcesCompat", "Failed to inflate ColorStateList, leaving it to the framework", e);
			}
		}

		if (csl != null) {
			// Add to the cache
			synchronized (ResourcesHelper.cacheLock) {
				WeakHashMap caches = ResourcesHelper.colorStateCaches;
				SparseArray entries = (SparseArray) caches.get(key);
				if (entries == null) {
					entries = new SparseArray<>();
					caches.put(key, entries);
				}
				// append is safe here because any stale entry for id was removed above.
				entries.append(id, new ColorCacheEntry(csl, key.resources.getConfiguration(), theme));
			}
			return csl;
		} else {
			// If we reach here then then we couldn't inflate the color state list from an XML
			// file so it might be a single color
			return FrameworkColors.getColorStateList(res, id, theme);
		}
	}

	public static <T> List<T> singletonOf(T element) {
		List<T> singletonList = Collections.singletonList(element);
		// Collections.singletonList accepts a null element; only the returned list is checked, not
		// the element.
		ArrayUtils.checkNotNullValue("singletonList(...)", singletonList);

		return singletonList;
	}

	public static long offsetTimestamp(long baseVal, long timeUs, long offsetUs, int numerator) {
		int sdkInt = MediaConstants.sdkInt;
		// Scales the time offset from microseconds by numerator/1000000, rounding down, and adds
		// it to baseVal.
		return baseVal + MediaConstants.scaleValue(timeUs - offsetUs, 1000000L, numerator, RoundingMode.FLOOR);
	}


	public abstract void load(androidx.emoji2.text.u_2 callback);

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
