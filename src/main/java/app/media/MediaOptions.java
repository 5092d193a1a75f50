/*
 * Stores a widget's options as string pairs and reads them back as int, boolean or string, with a
 * fallback when a key is missing or empty. Every typed getter treats a missing key and an empty
 * value alike, so callers pass a default instead of checking first. createAnimation builds on
 * these readers: one named option gives the animation kind (fadein, fadeout or fly), a second
 * gives the duration in milliseconds and a third gives the fly directions. It returns an
 * AnimatorSet for the caller to start.
 */
package app.media;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;

import java.util.Hashtable;

import geometry.Bounds;
import uk.org.galrivio.log.LogManager;

public final class MediaOptions {
    /**
     * Values are cast to String on every read, so a value of another type would make the getters
     * throw ClassCastException; as a Hashtable it also rejects null keys and values.
     */
    public Hashtable options = new Hashtable<>();

    /**
     * The fallback comes first here, unlike getOptionOrDefault. Any parse failure keeps the
     * fallback, e.g. "1500" gives 1500 but "2s" or "" gives the fallback.
     */
    public final int getIntOption(int fallback, String name) {
        int result = fallback;
        String s = (String) options.get(name);
        if (!Strings.isNullOrEmpty(s)) {
            try {
                result = Integer.parseInt(s);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    public final String getOptionOrDefault(String name, String fallback) {
        final String s = (String) options.get(name);
        return Strings.isNullOrEmpty(s) ? fallback : s;
    }

    /**
     * Only "true" in any case, or exactly "1", gives true; "yes", "0", an empty value or a missing
     * key all give false.
     */
    public final boolean getBooleanOption(String name) {
        boolean result = false;
        String s = (String) options.get(name);
        if (Strings.isNullOrEmpty(s)) {
            result = false;
        } else if (s.equalsIgnoreCase("true") || s.equals("1")) {
            result = true;
        }
        return result;
    }

    public final String getRawOption(String name) {
        return (String) options.get(name);
    }
    /**
     * A null value makes Hashtable.put throw NullPointerException, so options cannot be cleared
     * through this method.
     */
    public final void setOption(String key, String value) {
        if (options.get(key) != null) {
            options.remove(key);
        }
        options.put(key, value);
    }

    /**
     * The comparison ignores case, and a missing option reads as "", which matches none of the
     * three kinds.
     */
    public final boolean isTransition(String name) {
        String trans = getOptionOrDefault(name, "");
        return (trans.equalsIgnoreCase("fadeout") || trans.equalsIgnoreCase("fadein") || trans.equalsIgnoreCase("fly"));
    }


    /**
     * optName, dur and direction are option keys, not values: the kind, the duration and the
     * direction letters are looked up under them. It throws if the kind is missing or not one of
     * the three.
     */
    public final AnimatorSet createAnimation(Bounds mayBounds, View viewToAnimate, Bounds bounds, String optName, String dur, String direction) throws Exception {
        String opt = getOptionOrDefault(optName, null);
        if (opt == null) {
            LogManager.getLogger("XFA:MediaOption").debug("animationSelector: animation not found. %s", optName);
            throw new Exception("Animation not found");
        }
        int w;
        int h;
        int x;
        int y;
        // Without explicit bounds, the target size and position are the view's current ones.
        if (bounds == null) {
            w = viewToAnimate.getWidth();
            h = viewToAnimate.getHeight();
            x = (int) viewToAnimate.getX();
            y = (int) viewToAnimate.getY();
        } else {
            w = bounds.width;
            h = bounds.height;
            x = bounds.left;
            y = bounds.top;
        }
        final AnimatorSet set = new AnimatorSet();
        // Defaults to 2000 ms when the duration option is missing or not an integer.
        int duration = getIntOption(2000, dur);
        set.setDuration(duration);
        if (opt.equalsIgnoreCase("fadeout")) {
            set.playTogether(ObjectAnimator.ofFloat(viewToAnimate, "alpha", 0.0F));
        } else if (opt.equalsIgnoreCase("fadein")) {
            set.playTogether(ObjectAnimator.ofFloat(viewToAnimate, "alpha", 1.0F));
            // On the way in, the view is made invisible and placed at its target first, so fading
            // alpha to 1 reveals it in place; other option names just fade from the current alpha.
            if (optName.equals("transIn")) {
                viewToAnimate.setAlpha(0.0F);
                viewToAnimate.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
            }
        } else if (opt.equalsIgnoreCase("fly")) {
            // Each letter adds one animator to the set, and they all run for the same duration.
            // For example, "NW" moves both y and x, giving a diagonal path; any letter other than
            // N, S or W is handled as E.
            String dir = getOptionOrDefault(direction, "E");
            for (int n = 0; n < dir.length(); n++) {
                final ObjectAnimator anim;
                char a = dir.charAt(n);
                // Coming in, the view starts 10 px past an edge of mayBounds and moves to the
                // target. For example, with 'N', a height of 1080 and y = 200, y runs from 1090 to
                // 200. The layout params fix the target on the other axis.
                if (optName.equals("transIn")) {
                    if (a == 'N') {
                        anim = ObjectAnimator.ofFloat(viewToAnimate, "y", mayBounds.height + 10, y);
                        LogManager.getLogger("XFA:MediaOption").debug("animationSelector: transIn North, moving y position from %s to %s. My target is at %s x %s [%s, %s]", mayBounds.height + 10, y, viewToAnimate.getWidth(), viewToAnimate.getHeight(), viewToAnimate.getX(), viewToAnimate.getY());
                        viewToAnimate.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, (int) viewToAnimate.getY()));
                    } else if (a == 'S') {
                        anim = ObjectAnimator.ofFloat(viewToAnimate, "y", -10 - mayBounds.height, y);
                        LogManager.getLogger("XFA:MediaOption").debug("animationSelector: transIn South, moving y position from %s to %s. My target is at %s x %s [%s, %s]", -10 - mayBounds.height, y, viewToAnimate.getWidth(), viewToAnimate.getHeight(), viewToAnimate.getX(), viewToAnimate.getY());
                        viewToAnimate.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, (int) viewToAnimate.getY()));
                    } else if (a == 'W') {
                        anim = ObjectAnimator.ofFloat(viewToAnimate, "x", mayBounds.width + 10, x);
                        viewToAnimate.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, (int) viewToAnimate.getX(), y));
                    } else {
                        anim = ObjectAnimator.ofFloat(viewToAnimate, "x", -10 - mayBounds.width, x);
                        viewToAnimate.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, (int) viewToAnimate.getX(), y));
                    }
                } else {
                    // Going out, the view moves from where it is to 10 px past an edge, e.g. 'E'
                    // with a width of 1920 ends at x = 1930.
                    if (a == 'N') {
                        anim = ObjectAnimator.ofFloat(viewToAnimate, "y", -10 - mayBounds.height);
                    } else if (a == 'S') {
                        anim = ObjectAnimator.ofFloat(viewToAnimate, "y", mayBounds.height + 10);
                    } else if (a == 'W') {
                        anim = ObjectAnimator.ofFloat(viewToAnimate, "x", -10 - mayBounds.width);
                    } else {
                        anim = ObjectAnimator.ofFloat(viewToAnimate, "x", mayBounds.width + 10);
                    }
                }
                set.playTogether(anim);
            }
        } else {
            throw new Exception("Unable to construct known Animation.");
        }
        return set;
    }
}
