/*
 * Turns a list of OneDmRequest into framed Parcel bytes and back, and carries those bytes in a
 * Parcelable unit tagged with a stream id, ordinal, flags and total. marshal writes a frame
 * holding a count and then each request. parse reads the count, capped by OneDm.MAX_BATCH, and
 * that many requests. writeToParcel and CREATOR must keep the same field order.
 */
package idm.internet.download.manager.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A batch of requests carried as marshalled bytes. A batch may travel as several units
 * sharing one {@link #stream}.
 */
public final class OneDmBatch implements Parcelable {

    /** Set on every unit except the stream's last. */
    static final int FLAG_MORE = 0x01;

    /** Upper bound on a reassembled stream payload. */
    static final int MAX_JOIN_BYTES = 8 * 1024 * 1024;

    /**
     * Process-wide counter whose first id is 1; incrementAndGet wraps to negative values after
     * Integer.MAX_VALUE.
     */
    private static final AtomicInteger STREAMS = new AtomicInteger();

    /** Stream id shared by all units of one batch. */
    final int stream;

    /** Position of this unit within its stream. */
    final int ordinal;

    /**
     * Only the FLAG_MORE bit is interpreted here, by isFinal; other bits round-trip untouched.
     */
    final int flags;

    /** Marshalled payload. */
    final byte[] bytes;

    final int total;

    public OneDmBatch(List<OneDmRequest> batch) {
        // A whole batch becomes one unit with a fresh stream id, ordinal 0 and flags 0, so isFinal
        // is true and total is 0.
        this(nextStream(), 0, 0, marshal(batch));
    }

    /** Allocates a new stream id. */
    static int nextStream() {
        return STREAMS.incrementAndGet();
    }

    OneDmBatch(int stream, int ordinal, int flags, byte[] bytes) {
        this(stream, ordinal, flags, bytes, 0);
    }

    OneDmBatch(int stream, int ordinal, int flags, byte[] bytes, int total) {
        this.stream = stream;
        this.ordinal = ordinal;
        this.flags = flags;
        // A null argument becomes an empty array, so bytes is never null when written.
        this.bytes = bytes != null ? bytes : new byte[0];
        this.total = total;
    }

    static byte[] marshal(List<OneDmRequest> batch) {
        Parcel data = Parcel.obtain();
        try {
            int open = ParcelFrame.begin(data);
            data.writeInt(batch != null ? batch.size() : 0);
            if (batch != null) {
                for (OneDmRequest request : batch) {
                    if (request != null) {
                        request.writeToParcel(data, 0);
                    } else {
                        // A null entry is written as an empty frame, so the count written above
                        // still matches the entries that follow.
                        ParcelFrame.end(data, ParcelFrame.begin(data));
                    }
                }
            }
            ParcelFrame.end(data, open);
            return data.marshall();
        } finally {
            // The finally block returns the pooled Parcel even if a request's writeToParcel
            // throws.
            data.recycle();
        }
    }

    static List<OneDmRequest> parse(byte[] bytes) {
        Parcel data = Parcel.obtain();
        try {
            data.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so it is rewound before the
            // frame is opened.
            data.setDataPosition(0);
            int end = ParcelFrame.open(data, data.dataSize());
            List<OneDmRequest> batch;
            if (ParcelFrame.present(data, end, 4)) {
                int size = ParcelFrame.readLength(data, end, OneDm.MAX_BATCH);
                batch = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    batch.add(OneDmRequest.read(data, end));
                }
            } else {
                batch = new ArrayList<>(0);
            }
            ParcelFrame.close(data, end);
            return batch;
        } catch (RuntimeException e) {
            // Every runtime failure, including a NullPointerException from null bytes, reaches
            // callers as BadParcelableException; other exception types are wrapped as its cause.
            throw e instanceof android.os.BadParcelableException
                    ? (android.os.BadParcelableException) e
                    : new android.os.BadParcelableException(e);
        } finally {
            data.recycle();
        }
    }

    /** True on the last unit of a stream. */
    boolean isFinal() {
        return (flags & FLAG_MORE) == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int open = ParcelFrame.begin(dest);
        dest.writeInt(stream);
        dest.writeInt(ordinal);
        dest.writeInt(this.flags);
        ParcelFrame.writeBytes(dest, bytes);
        dest.writeInt(total);
        ParcelFrame.end(dest, open);
    }

    public static final Creator<OneDmBatch> CREATOR = new Creator<OneDmBatch>() {
        @Override
        public OneDmBatch createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel writes them, each bounded by the frame
            // end. Changing one side alone shifts every later field.
            int end = ParcelFrame.open(in, in.dataSize());
            int stream = ParcelFrame.readInt(in, end, 0);
            int ordinal = ParcelFrame.readInt(in, end, 0);
            int flags = ParcelFrame.readInt(in, end, 0);
            // readBytes is given OneDm.MAX_BATCH_BYTES (61440) as its limit, and an absent payload
            // becomes an empty array.
            byte[] bytes = ParcelFrame.present(in, end, 4)
                    ? ParcelFrame.readBytes(in, end, OneDm.MAX_BATCH_BYTES)
                    : new byte[0];
            int total = ParcelFrame.readInt(in, end, 0);
            ParcelFrame.close(in, end);
            return new OneDmBatch(stream, ordinal, flags, bytes, total);
        }

        @Override
        public OneDmBatch[] newArray(int size) {
            return new OneDmBatch[size];
        }
    };
}
