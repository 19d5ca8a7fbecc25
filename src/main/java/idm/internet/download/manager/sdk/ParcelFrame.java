/*
 * Writes and reads length-prefixed frames in a Parcel so a reader can skip fields it does not know
 * and treat fields the writer left out as absent. A writer calls begin, writes its fields, then
 * end, which back-patches the byte count; a reader calls open with the enclosing limit, reads
 * fields against the limit it returned, then close to jump to the frame's end. Field readers
 * return a fallback when the frame has no bytes left, and throw BadParcelableException when bytes
 * are present but too few or a length runs past the limit.
 */
package idm.internet.download.manager.sdk;

import android.os.BadParcelableException;
import android.os.Parcel;

/**
 * Length-framed Parcel reader/writer with bounds checks; malformed input is
 * reported as {@link BadParcelableException}.
 */
final class ParcelFrame {
    private ParcelFrame() { }

    /**
     * Writes a 4-byte placeholder and returns its position, which must be passed to end.
     */
    static int begin(Parcel parcel) {
        int start = parcel.dataPosition();
        parcel.writeInt(0);
        return start;
    }

    static void end(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start);
        // The length excludes the header: start 100 and end 124 store 20.
        parcel.writeInt(end - start - 4);
        parcel.setDataPosition(end);
    }

    static int open(Parcel parcel, int parentLimit) {
        int start = parcel.dataPosition();
        // At least the 4-byte header must fit before the parent limit.
        if (start < 0 || parentLimit - start < 4) {
            throw new BadParcelableException("Truncated frame");
        }
        int length = parcel.readInt();
        // Lengths must be non-negative, a multiple of 4 and fit after the header; start 100 with
        // length 20 returns limit 124.
        if (length < 0 || (length & 3) != 0
                || length > parentLimit - start - 4) {
            throw new BadParcelableException("Invalid frame size " + length);
        }
        return start + 4 + length;
    }

    static void close(Parcel parcel, int limit) {
        if (parcel.dataPosition() > limit) throw new BadParcelableException("Frame overrun");
        // Jumps past any unread trailing fields, so fields a reader does not know are skipped.
        parcel.setDataPosition(limit);
    }

    static boolean present(Parcel parcel, int limit, int byteLength) {
        int remaining = limit - parcel.dataPosition();
        // Exactly zero bytes left means the field is absent; some bytes but fewer than needed is
        // malformed.
        if (remaining == 0) return false;
        if (remaining < byteLength) throw new BadParcelableException("Truncated field");
        return true;
    }

    static int readInt(Parcel parcel, int limit, int fallback) {
        return present(parcel, limit, 4) ? parcel.readInt() : fallback;
    }

    static long readLong(Parcel parcel, int limit, long fallback) {
        return present(parcel, limit, 8) ? parcel.readLong() : fallback;
    }

    static boolean readBoolean(Parcel parcel, int limit, boolean fallback) {
        return present(parcel, limit, 4) ? parcel.readInt() != 0 : fallback;
    }

    static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    static String readString(Parcel parcel, int limit) {
        // An absent string reads as ""; since writeString stores null as "", null never
        // round-trips.
        if (!present(parcel, limit, 4)) return "";
        String value = parcel.readString();
        checkInside(parcel, limit);
        if (value == null) throw new BadParcelableException("Unreadable text");
        return value;
    }

    static String readItemString(Parcel parcel, int limit) {
        // Inside a list every item must be present, so absence here is an error rather than a
        // default.
        if (!present(parcel, limit, 4)) throw new BadParcelableException("Truncated list");
        String value = parcel.readString();
        checkInside(parcel, limit);
        if (value == null) throw new BadParcelableException("Unreadable text");
        return value;
    }

    static void writeString(Parcel parcel, String value) {
        if (value != null) parcel.writeString(value);
        else parcel.writeString("");
    }

    static String[] readStringArray(Parcel parcel, int limit) {
        if (!present(parcel, limit, 4)) return new String[0];
        // Every item takes at least 4 bytes, so the count check stops oversized allocations.
        int count = readLength(parcel, limit);
        String[] result = new String[count];
        for (int index = 0; index < count; index++) {
            result[index] = readItemString(parcel, limit);
        }
        return result;
    }

    static void writeStringArray(Parcel parcel, String[] value) {
        if (value == null) {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(value.length);
        for (String text : value) writeString(parcel, text);
    }

    static int[] readIntArray(Parcel parcel, int limit) {
        if (!present(parcel, limit, 4)) return new int[0];
        int count = readLength(parcel, limit);
        int[] result = new int[count];
        // No per-item check is needed: readLength already proved count ints fit before the limit.
        for (int index = 0; index < count; index++) result[index] = parcel.readInt();
        return result;
    }

    static void writeIntArray(Parcel parcel, int[] value) {
        if (value == null) {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(value.length);
        for (int item : value) parcel.writeInt(item);
    }

    static int readLength(Parcel parcel, int limit) {
        int count = parcel.readInt();
        // With 40 bytes left after the count, at most 10 elements are allowed.
        if (count < 0 || count > (limit - parcel.dataPosition()) / 4) {
            throw new BadParcelableException("Invalid length " + count);
        }
        return count;
    }

    static int readLength(Parcel parcel, int limit, int maximum) {
        int count = readLength(parcel, limit);
        if (count > maximum) throw new BadParcelableException("Too many elements " + count);
        return count;
    }

    static void checkInside(Parcel parcel, int limit) {
        if (parcel.dataPosition() > limit) throw new BadParcelableException("Frame overrun");
    }

    static void writeBytes(Parcel parcel, byte[] value) {
        parcel.writeByteArray(value != null ? value : new byte[0]);
    }

    static byte[] readBytes(Parcel parcel, int limit, int maximum) {
        int saved = parcel.dataPosition();
        int length = parcel.readInt();
        if (length < 0 || length > maximum
                || length > limit - parcel.dataPosition()) {
            throw new BadParcelableException("Invalid byte length " + length);
        }
        // Rewinds so createByteArray reads its own length prefix; checkInside then catches any
        // overrun.
        parcel.setDataPosition(saved);
        byte[] value = parcel.createByteArray();
        if (value == null || value.length != length) {
            throw new BadParcelableException("Unreadable bytes");
        }
        checkInside(parcel, limit);
        return value;
    }

}
