/*
 * Encodes and decodes batches of download callbacks in one byte array. Writer opens an outer
 * ParcelFrame and reserves an int for the entry count. It then appends each entry as its own frame
 * that starts with a kind code, and bytes() goes back to patch the count, closes the outer frame
 * and marshalls. read unmarshalls the array, reads the count and calls readEntry once per entry.
 * readEntry picks the fields by kind, in the order the matching Writer method wrote them.
 */
package idm.internet.download.manager.sdk;

import android.os.BadParcelableException;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

/**
 * The wire format for batched callback delivery: a single byte[] carries
 * many entries, and each entry carries its own length prefix (via
 * {@link ParcelFrame}) so a reader can skip kinds it does not know.
 */
final class OneDmEntries {

    /**
     * Kind codes are written into every entry and matched in readEntry, so existing values must
     * keep their numbers.
     */
    static final int KIND_PROGRESS = 1;
    static final int KIND_STATE = 2;
    static final int KIND_REMOVED = 3;
    static final int KIND_LIST = 4;
    static final int KIND_LIST_END = 5;
    static final int KIND_CONTROL = 6;

    static final int CONTROL_GRANTED = 1;
    static final int CONTROL_ACCESS_DISABLED = 2;
    static final int CONTROL_READY = 3;
    static final int CONTROL_STOPPING = 4;

    private OneDmEntries() {}

    /**
     * One decoded entry. A single class serves every kind, and only the fields set for its kind
     * carry data. KIND_CONTROL puts its message in id, and KIND_LIST_END puts its total in rows
     * and its status in code.
     */
    final static class Entry {
        int kind;
        String id = "";
        int status;
        int error;
        long downloaded;
        long total;
        int progress;
        long speed;
        long eta;
        OneDmDownload download;
        long request;
        long rows;
        int code;
        int what;
        long value;
    }

    /** Builds one marshalled batch; {@link #bytes} may be called once, and {@link #discard} is safe at any point. */
    final static class Writer {
        /**
         * Field initializers run in declaration order before the constructor body. The parcel is
         * obtained, the outer frame begins and countAt is recorded, and then the constructor
         * writes the placeholder at that position.
         */
        private Parcel parcel = Parcel.obtain();
        private final int start = ParcelFrame.begin(parcel);
        private final int countAt = parcel.dataPosition();
        private int count;

        Writer() {
            parcel.writeInt(0); // entry count, patched when the batch is finished
        }

        /** Accumulated byte size; must be read before {@link #bytes}. */
        int size() {
            return parcel.dataSize();
        }

        int count() {
            return count;
        }

        Writer progress(String id, int status, int error, long downloaded, long total,
                int progress, long speed, long eta) {
            // Every entry method follows the same pattern: open starts a frame and writes the
            // kind, the fields follow, and close ends the frame and counts the entry. The field
            // order must match the matching case in readEntry.
            int frame = open(KIND_PROGRESS);
            ParcelFrame.writeString(parcel, id);
            parcel.writeInt(status);
            parcel.writeInt(error);
            parcel.writeLong(downloaded);
            parcel.writeLong(total);
            parcel.writeInt(progress);
            parcel.writeLong(speed);
            parcel.writeLong(eta);
            return close(frame);
        }

        Writer state(OneDmDownload download) {
            int frame = open(KIND_STATE);
            // The snapshot writes its own nested frame inside this entry's frame.
            download.writeToParcel(parcel, 0);
            return close(frame);
        }

        Writer removed(String id, int status) {
            int frame = open(KIND_REMOVED);
            ParcelFrame.writeString(parcel, id);
            parcel.writeInt(status);
            return close(frame);
        }

        Writer list(long request, OneDmDownload snapshot) {
            int frame = open(KIND_LIST);
            parcel.writeLong(request);
            snapshot.writeToParcel(parcel, 0);
            return close(frame);
        }

        Writer listEnd(long request, long total, int status) {
            int frame = open(KIND_LIST_END);
            parcel.writeLong(request);
            parcel.writeLong(total);
            parcel.writeInt(status);
            return close(frame);
        }

        Writer control(int what, long value, String message) {
            int frame = open(KIND_CONTROL);
            parcel.writeInt(what);
            parcel.writeLong(value);
            ParcelFrame.writeString(parcel, message);
            return close(frame);
        }

        /** Finalizes the count and returns the bytes, recycling the parcel. */
        byte[] bytes() {
            Parcel p = parcel;
            if (p == null) {
                throw new IllegalStateException("Already written");
            }
            // Cleared before any work, so a second call or a later discard sees null even if
            // marshalling throws. The finally block then recycles the parcel exactly once.
            parcel = null;
            try {
                // Saves the end of the data and overwrites the placeholder at countAt with the
                // real count. It then returns to the end, so the outer frame closes after the last
                // entry rather than after the count. With three entries written, the int at
                // countAt changes from 0 to 3.
                int end = p.dataPosition();
                p.setDataPosition(countAt);
                p.writeInt(count);
                p.setDataPosition(end);
                ParcelFrame.end(p, start);
                return p.marshall();
            } finally {
                p.recycle();
            }
        }

        /** Abandons the batch and recycles the parcel if it is still held. */
        void discard() {
            if (parcel != null) {
                parcel.recycle();
                parcel = null;
            }
        }

        private int open(int kind) {
            int frame = ParcelFrame.begin(parcel);
            parcel.writeInt(kind);
            return frame;
        }

        private Writer close(int frame) {
            ParcelFrame.end(parcel, frame);
            count++;
            return this;
        }
    }

    /**
     * Reads a batch starting at its entry count. Unknown kinds produce
     * kind-only entries (their frames are skipped); any decoding failure
     * is thrown as BadParcelableException.
     */
    static List<Entry> read(byte[] payload) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(payload, 0, payload.length);
            // Rewinds to the first byte, where the outer frame starts.
            parcel.setDataPosition(0);
            int start = ParcelFrame.open(parcel, parcel.dataSize());
            List<Entry> out = new ArrayList<>();
            // The count is read only if four bytes remain inside the outer frame; otherwise the
            // batch decodes as an empty list.
            if (ParcelFrame.present(parcel, start, 4)) {
                int count = ParcelFrame.readLength(parcel, start);
                // The count comes from the payload, so the starting capacity is capped at 64
                // instead of being sized from it. The list grows as entries are actually decoded.
                out = new ArrayList<>(Math.min(count, 64));
                for (int i = 0; i < count; i++) {
                    out.add(readEntry(parcel, start));
                }
            }
            ParcelFrame.close(parcel, start);
            return out;
        } catch (RuntimeException e) {
            // Report every malformed batch as BadParcelableException.
            if (e instanceof BadParcelableException) {
                throw (BadParcelableException) e;
            }
            // Any other runtime failure is wrapped, so callers need to catch only one exception
            // type.
            throw new BadParcelableException(e);
        } finally {
            // Runs on success and on failure. The returned entries hold only strings, numbers and
            // OneDmDownload objects, not the parcel.
            parcel.recycle();
        }
    }

    private static Entry readEntry(Parcel parcel, int batchEnd) {
        // Each entry's frame is bounded by the batch end. The kind is read first with fallback 0,
        // which matches no case.
        int frame = ParcelFrame.open(parcel, batchEnd);
        Entry e = new Entry();
        e.kind = ParcelFrame.readInt(parcel, frame, 0);
        switch (e.kind) {
            case KIND_PROGRESS:
                e.id = ParcelFrame.readString(parcel, frame);
                e.status = ParcelFrame.readInt(parcel, frame, 0);
                e.error = ParcelFrame.readInt(parcel, frame, 0);
                e.downloaded = ParcelFrame.readLong(parcel, frame, 0);
                e.total = ParcelFrame.readLong(parcel, frame, 0);
                e.progress = ParcelFrame.readInt(parcel, frame, 0);
                e.speed = ParcelFrame.readLong(parcel, frame, 0);
                e.eta = ParcelFrame.readLong(parcel, frame, 0);
                break;
            case KIND_STATE:
                e.download = OneDmDownload.read(parcel, frame);
                break;
            case KIND_REMOVED:
                e.id = ParcelFrame.readString(parcel, frame);
                e.status = ParcelFrame.readInt(parcel, frame, 0);
                break;
            case KIND_LIST:
                e.request = ParcelFrame.readLong(parcel, frame, 0);
                e.download = OneDmDownload.read(parcel, frame);
                break;
            case KIND_LIST_END:
                e.request = ParcelFrame.readLong(parcel, frame, 0);
                e.rows = ParcelFrame.readLong(parcel, frame, 0);
                // When the frame holds no status, code takes 116 as its fallback rather than 0.
                e.code = ParcelFrame.readInt(parcel, frame, OneDm.ERROR_INTERNAL);
                break;
            case KIND_CONTROL:
                e.what = ParcelFrame.readInt(parcel, frame, 0);
                e.value = ParcelFrame.readLong(parcel, frame, 0);
                e.id = ParcelFrame.readString(parcel, frame);
                break;
            default:
                break;
        }
        // Closing at the frame end passes over whatever this reader did not consume, including the
        // whole body of an unknown kind.
        ParcelFrame.close(parcel, frame);
        return e;
    }
}
