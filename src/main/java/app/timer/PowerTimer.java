package app.timer;

/**
 * A power timer rule, one per Hisense timer slot, as the CMS's "timers" setting lists them (JSON): the display is
 * switched on at {@code on} and off at {@code off} ("HH:mm") on the given days (1 Monday .. 7 Sunday; none means
 * every day).
 */
public final class PowerTimer {
    public String on;
    public String off;
    public int[] days;

    /** The slot's values: on hour and minute, off hour and minute, then one bit a day (bit 0 Monday). */
    public int[] toSlotValues() {
        // Both times must be "HH:mm". A value without a colon throws on the second index, and text
        // that is not a number throws in parseInt.
        String[] on = this.on.split(":");
        String[] off = this.off.split(":");
        int dayBits = days == null || days.length == 0 ? 0x7F : 0;
        if (days != null) {
            for (int day : days) {
                // Day 1 sets bit 0, so days {1, 7} give 0x41. A repeated day sets the same bit
                // again.
                dayBits |= 1 << (day - 1);
            }
        }
        return new int[]{Integer.parseInt(on[0]), Integer.parseInt(on[1]), Integer.parseInt(off[0]),
                Integer.parseInt(off[1]), dayBits};
    }
}
