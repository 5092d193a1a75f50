package app.display2;

/**
 * The player activity as the display classes see it.
 */
public interface PlayerListener {
}
