/*
 * Holds one mutable text string in a public field, set and read directly.
 */
package app.display2;

public final class TextHolder {
	/**
	 * Null until a caller assigns it, since no constructor sets it.
	 */
	public String text;
}
