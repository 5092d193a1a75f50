/*
 * Holds fixed command byte arrays and checks replies for an acknowledgement. In every array the
 * first byte equals the array length, the layout isValidResponse expects, and the last byte is 0
 * here, the slot checksum leaves out of its XOR. isValidResponse splits a reply into
 * length-prefixed messages and uses checksum to validate each one before reading its status byte.
 */
package sicp.control;

import java.util.Arrays;

import uk.org.galrivio.log.LogManager;

public abstract class SicpProtocol {

    public static final byte[] powerStateQueryCmd;
    public static final byte[] screenOffCmd;
    public static final byte[] screenOnCmd;
    public static final byte[] backlightOffCmd;
    public static final byte[] backlightOnCmd;
    public static final byte[] muteOffCmd;
    public static final byte[] muteOnCmd;
    public static final byte[] ledQueryCmd;
    public static final byte[] ledWhiteCmd;
    public static final byte[] ledRedCmd;
    public static final byte[] ledGreenCmd;
    public static final byte[] ledBlueCmd;
    public static final byte[] ledEnableCmd;
    public static final byte[] ledDisableCmd;

    static {
        powerStateQueryCmd = new byte[]{5, 1, 0, 25, 0};
        screenOffCmd = new byte[]{6, 1, 0, 24, 1, 0};
        screenOnCmd = new byte[]{6, 1, 0, 24, 2, 0};
        backlightOffCmd = new byte[]{6, 1, 0, 114, 0, 0};
        backlightOnCmd = new byte[]{6, 1, 0, 114, 1, 0};

        muteOffCmd = new byte[]{6, 1, 0, 71, 1, 0};
        muteOnCmd = new byte[]{6, 1, 0, 71, 0, 0};

        ledQueryCmd = new byte[]{5, 1, 0, -12, 0};
        ledWhiteCmd = new byte[]{9, 1, 0, -13, 1, -1, -1, -1, 0};
        ledRedCmd = new byte[]{9, 1, 0, -13, 1, -1, 0, 0, 0};
        ledGreenCmd = new byte[]{9, 1, 0, -13, 1, 0, -1, 0, 0};
        ledBlueCmd = new byte[]{9, 1, 0, -13, 1, 0, 0, -1, 0};
        ledEnableCmd = new byte[]{9, 1, 0, -13, 1, 16, 85, 85, 0};
        ledDisableCmd = new byte[]{9, 1, 0, -13, 0, -1, -1, -1, 0};
    }

    public static boolean isValidResponse(final byte[] paramArrayOfByte) {

        if (paramArrayOfByte == null) {
            return false;
        }

        // each message starts with its own length byte; stop at the first ACK
        int curIndex = 0;
        // Example: {6, 1, 0, 0, 6, 1} has checksum 6^1^0^0^6 = 1, matching its last byte, and byte
        // 4 is 6, so it returns true; a NACK message placed before it would be logged and skipped
        // first.
        while (curIndex < paramArrayOfByte.length) {
            final int i = paramArrayOfByte[curIndex] & 255;
            // A length under 5 or a message running past the end stops the scan, so bytes after a
            // short or cut-off message are never read.
            if (i >= 5) {
                final int j = curIndex + i;
                if (j <= paramArrayOfByte.length) {
                    byte[] arrayOfByte = new byte[i];
                    System.arraycopy(paramArrayOfByte, curIndex, arrayOfByte, 0, i);
                    if (i < 5) {
                        continue;
                    }
                    // A message with a bad checksum is skipped, not treated as a failure, so a
                    // later ACK can still make the result true.
                    if (arrayOfByte[i - 1] != checksum(arrayOfByte)) {
                        LogManager.getLogger("SICPDef").warn("checkSICPCallback, checkSum Error...");
                        curIndex = j;

                    } else if (arrayOfByte[4] == 6) {
                        LogManager.getLogger("SICPDef").debug("checkSICPCallback, Acknowledge (ACK)");
                        return true;
                    } else if (arrayOfByte[4] == 21) {
                        // NACK here, like NAV and unknown statuses below, is only logged; the scan
                        // then moves on to the next message.
                        LogManager.getLogger("SICPDef").warn("checkSICPCallback, Not Acknowledge (NACK)");


                    } else if (arrayOfByte[4] == 24) {
                        LogManager.getLogger("SICPDef").warn("checkSICPCallback, " + "Not Available (NAV). Command not available, not relevant or cannot execute");

                    } else {
                        LogManager.getLogger("SICPDef").warn("checkSICPCallback, unknown data: %s", Arrays.toString(arrayOfByte));
                    }
                    curIndex = j;
                } else {
                    break;
                }

            } else {
                break;
            }
        }
        // Reached when no message carried an ACK, including for an empty array.
        return false;
    }

    /**
     * XORs every byte except the last, each masked to 0..255; arrays shorter than 2 throw
     * ArrayIndexOutOfBoundsException, and for exactly 2 bytes both are included.
     */
    public static byte checksum(final byte[] paramArrayOfByte) {
        int checksum = (paramArrayOfByte[0] ^ paramArrayOfByte[1]) & 255;
        for (int i = 2; ; i++) {
            if (i >= paramArrayOfByte.length - 1) {
                LogManager.getLogger("SICPDef").debug("getDataCheckSum: checksum is %s", checksum);

                return (byte) (checksum & 0xFF);

            }
            checksum = checksum ^ paramArrayOfByte[i] & 255;

        }
    }

}
