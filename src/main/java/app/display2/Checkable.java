/*
 * Holds a string value whose expiry is ttl seconds after construction; it expires once that time
 * has passed.
 */
package app.display2;

import org.joda.time.LocalDateTime;

public final class Checkable {
	public String value;
	public final LocalDateTime expiry;

	public Checkable(int ttl) {
		expiry = new LocalDateTime().plusSeconds(ttl);
	}

	public boolean isExpired() {
		return expiry != null && expiry.isBefore(new LocalDateTime());
	}
}
