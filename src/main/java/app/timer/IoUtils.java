package app.timer;

/**
 * A power timer rule, one per Hisense timer slot. Its fields and its encoding for the slot are
 * not in the sources.
 */
public final class IoUtils {
}
