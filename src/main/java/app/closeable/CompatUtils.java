/*
 * Groups static Android compatibility helpers: a single-interface proxy factory, reflective access
 * to the WebView provider's factory, AppCompat drawable loading, a 4K-size video check, a
 * point-in-polygon test over GeoJSON rings, and reflective lookup of the media3 rotation builder.
 * The helpers are independent of each other. The exception is the three builder members, which
 * stay null until initRotationReflection fills them. Subclasses must implement the abstract
 * methods.
 */
package app.closeable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.webkit.WebView;

import androidx.appcompat.widget.ResourceManagerInternal;

import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.PositionList;
import com.cocoahero.android.geojson.Ring;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;

import geometry.BoundingBox;
import geometry.GeoPoint;
import geometry.LineSegment;

import uk.org.galrivio.log.LogManager;

public abstract class CompatUtils {

	public static Field cachedField;
	public static boolean cachedFieldFetched;
	public static Class cachedClass;
	public static boolean cachedClassFetched;
	public static Field cachedClassField;
	public static boolean cachedClassFieldFetched;
	public static Field lookupField;
	public static boolean lookupFieldFetched;
	public static Constructor builderConstructor;
	public static Method setRotationMethod;
	public static Method buildMethod;

	/**
	 * Returns null instead of a proxy when no handler is given; otherwise the proxy implements
	 * only cls and is defined in this class's loader.
	 */
	public static Object newProxy(Class cls, InvocationHandler h) {
		return h == null ? null : cls.cast(Proxy.newProxyInstance(CompatUtils.class.getClassLoader(), new Class[]{cls}, h));
	}

	/**
	 * From API 28 the public WebView class loader is used. Older releases call the hidden static
	 * WebView.getFactory and use the loader of the provider it returns, so the glue class resolves
	 * from that loader. The static factory's result is cast to InvocationHandler.
	 */
	public static InvocationHandler getWebViewInvocationHandler() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		ClassLoader loader;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			loader = WebView.getWebViewClassLoader();
		} else {
			Object webViewProvider;
			try {
				Method method = WebView.class.getDeclaredMethod("getFactory");
				method.setAccessible(true);
				webViewProvider = method.invoke(null);
			} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
				// Pre-P lookup failures are rethrown unchecked rather than as the declared checked
				// exceptions.
				throw new RuntimeException(e);
			}
			loader = webViewProvider.getClass().getClassLoader();
		}
		Method method2 = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, loader).getDeclaredMethod("createWebViewProviderFactory");
		return (InvocationHandler) method2.invoke(null);
	}

	public static Drawable loadDrawable(Context context, int id) {
		return ResourceManagerInternal.get().getDrawable(context, id);
	}

	/**
	 * A width or height that is missing or unparsable stays 0, which forces the result to false.
	 */
	public static boolean isHeavyVideo(MediaMetadataRetriever retriever) {
		// 3840 x 2160 pixels
		long pixels = 8294400L;
		String wStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		String hStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

		int width = 0;
		int height = 0;

		if (wStr != null) {
			try {
				width = Integer.parseInt(wStr.trim());
			} catch (NumberFormatException ignored) {
			}
		}

		if (hStr != null) {
			try {
				height = Integer.parseInt(hStr.trim());
			} catch (NumberFormatException ignored) {
			}
		}

		// Multiplying as long keeps huge dimensions from overflowing int. For example, 1920x1080
		// gives 2073600, which is below 8294400 and so not heavy, while 4096x2160 gives 8847360
		// and is heavy.
		boolean heavy = (width > 0 && height > 0) && ((long) width * height >= pixels);

		LogManager.getLogger("XFA:VideoProbe").log("isHeavy: %sx%s, heavy = %s", width, height, heavy);
		return heavy;
	}

	/**
	 * Treats each ring as a separate polygon and returns true as soon as any one ring gives an odd
	 * crossing count; a point contained by no ring returns false.
	 */
	public static boolean polygonContains(Point point, Polygon polygon) {
		double[] coordinates = point.getPosition().toArray();
		// Array index 1 becomes x and index 0 becomes y, the same order used for the vertices
		// below, so point and edges share one axis order.
		double px = coordinates[1];
		double py = coordinates[0];
		Iterator<Ring> iterator = polygon.getRings().iterator();
		while (iterator.hasNext()) {
			PositionList positionList = iterator.next();
			ArrayList<GeoPoint> vertices = new ArrayList<GeoPoint>();
			ArrayList<LineSegment> edges = new ArrayList<LineSegment>();
			boolean first = true;
			BoundingBox bounds = null;
			for (Position position : positionList.getPositions()) {
				double[] positionCoordinates = position.toArray();
				GeoPoint vertex = new GeoPoint(positionCoordinates[1], positionCoordinates[0]);
				// The first vertex seeds all four bounds, so a later value can exceed the max or
				// fall below the min but never both, which is why else-if is enough.
				if (first) {
					bounds = new BoundingBox();
					bounds.maxX = vertex.x;
					bounds.minX = vertex.x;
					bounds.maxY = vertex.y;
					bounds.minY = vertex.y;
					first = false;
				} else {
					double vx = vertex.x;
					if (vx > bounds.maxX) {
						bounds.maxX = vx;
					} else if (vx < bounds.minX) {
						bounds.minX = vx;
					}
					double vy = vertex.y;
					if (vy > bounds.maxY) {
						bounds.maxY = vy;
					} else if (vy < bounds.minY) {
						bounds.minY = vy;
					}
				}
				vertices.add(vertex);
				// An edge needs a previous vertex; the closing edge from the last vertex back to
				// the first is added after the loop.
				if (vertices.size() <= 1) {
					continue;
				}
				edges.add(new LineSegment(vertices.get(vertices.size() - 2), vertex));
			}
			// A ring with fewer than 3 positions throws rather than being skipped.
			if (vertices.size() < 3) {
				throw new RuntimeException("Polygon must have at least 3 points");
			}
			edges.add(new LineSegment(vertices.get(vertices.size() - 1), vertices.get(0)));
			double minX = bounds.minX;
			// A point outside the ring's bounding box cannot lie inside the ring, so the next ring
			// is tried.
			if (px < minX) {
				continue;
			}
			double maxX = bounds.maxX;
			if (px > maxX || py < bounds.minY || py > bounds.maxY) {
				continue;
			}
			// Ray from just outside the bounding box to the point; an odd number of edge crossings means inside
			double rayStartX = minX - (maxX - minX) / 10000000.0;
			// The offset is one ten-millionth of the box width: minX 0 and maxX 10 give rayStartX
			// -0.000001. The ray starts at height minY.
			double dx = px - rayStartX;
			boolean rayVertical;
			double raySlope;
			double rayIntercept;
			// dx is zero only for a zero-width box, where px equals both minX and rayStartX; the
			// ray is then handled as vertical with NaN slope.
			if (dx != 0.0) {
				rayVertical = false;
				raySlope = (py - bounds.minY) / dx;
				double rayStartY = bounds.minY;
				rayIntercept = rayStartY - raySlope * rayStartX;
			} else {
				raySlope = Double.NaN;
				rayIntercept = Double.NaN;
				rayVertical = true;
			}
			int crossings = 0;
			for (LineSegment edge : edges) {
				GeoPoint hit = null;
				// Two sloped lines y = m1x + b1 and y = m2x + b2 meet at x = (b2 - b1) / (m1 -
				// m2); parallel lines have no single meeting point and are skipped.
				if (!rayVertical && !edge.vertical) {
					final double edgeSlope = edge.slope;
					final double slopeDiff = raySlope - edgeSlope;
					if (slopeDiff == 0.0) {
						continue;
					}
					final double hitX = (edge.intercept - rayIntercept) / slopeDiff;
					hit = new GeoPoint(hitX, edgeSlope * hitX + edge.intercept);
				} else if (rayVertical && !edge.vertical) {
					hit = new GeoPoint(rayStartX, edge.slope * rayStartX + edge.intercept);
				} else {
					// Two vertical lines never meet at one point, so that pair is skipped.
					if (rayVertical || !edge.vertical) {
						continue;
					}
					final double edgeX = edge.start.x;
					hit = new GeoPoint(edgeX, raySlope * edgeX + rayIntercept);
				}
				final double startX = edge.start.x;
				final double endX = edge.end.x;
				double edgeMaxX;
				if (startX > endX) {
					edgeMaxX = startX;
				} else {
					edgeMaxX = endX;
				}
				double edgeMinX;
				if (startX < endX) {
					edgeMinX = startX;
				} else {
					edgeMinX = endX;
				}
				final double startY = edge.start.y;
				final double endY = edge.end.y;
				double edgeMaxY;
				if (startY > endY) {
					edgeMaxY = startY;
				} else {
					edgeMaxY = endY;
				}
				double edgeMinY;
				if (startY < endY) {
					edgeMinY = startY;
				} else {
					edgeMinY = endY;
				}
				final double hitX = hit.x;
				final double hitY = hit.y;
				final double rayStartY = bounds.minY;
				// A hit counts only if it lies inside both the edge's extent and the ray's box
				// from (rayStartX, minY) to the point, so meetings of the infinite lines beyond
				// either segment are ignored.
				if (hitX < edgeMinX || hitX > edgeMaxX || hitY < edgeMinY || hitY > edgeMaxY || hitX < ((rayStartX < px) ? rayStartX : px) || hitX > ((rayStartX > px) ? rayStartX : px) || hitY < ((rayStartY < py) ? rayStartY : py) || hitY > ((rayStartY > py) ? rayStartY : py)) {
					continue;
				}
				++crossings;
			}
			if (crossings % 2 != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves the three members only while any of them is null; later calls reuse them.
	 * Class.forName throws ClassNotFoundException when the builder class cannot be loaded.
	 */
	public static void initRotationReflection() throws ClassNotFoundException, NoSuchMethodException {
		if (builderConstructor == null || setRotationMethod == null || buildMethod == null) {
			Class<?> cls = Class.forName("androidx.media3.effect.ScaleAndRotateTransformation$Builder");
			builderConstructor = cls.getConstructor();
			setRotationMethod = cls.getMethod("setRotationDegrees", Float.TYPE);
			buildMethod = cls.getMethod("build");
		}
	}

	/**
	 * Any exception from release is swallowed, so the call can sit in cleanup code without a try
	 * block.
	 */
	public static void releaseQuietly(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception ignored) {
		}
	}

	public abstract Method getAccessor(Class type, Field field);

	public abstract Constructor getCanonicalConstructor(Class type);

	public abstract String[] getComponentNames(Class type);

	public abstract boolean isRecord(Class type);

	public abstract void handleError(Throwable throwable);
}
