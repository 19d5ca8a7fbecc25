/*
 * Carries one unit of a serialized progress image, along with its epoch, order, delivery, flags
 * and granted mask. units gives how many 65536-byte units an image needs, and slice cuts one of
 * them out. writeToParcel and CREATOR use the same fixed field order, and each field read back
 * falls back to zero when absent.
 */
package idm.internet.download.manager.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/// One chunk of a progress delivery; the serialized image travels in units of
/// at most 65536 bytes.
final class OneDmProgress implements Parcelable {

    static final int FLAG_MORE = 1;
    static final int FLAG_RESYNC = 2;

    final long epoch;
    final long order;
    final long delivery;
    final int unit;
    final int flags;
    final long grantedMask;
    final byte[] bytes;

    OneDmProgress(long epoch, long order, long delivery, int unit, int flags,
                  long grantedMask, byte[] bytes) {
        this.epoch = epoch;
        this.order = order;
        this.delivery = delivery;
        this.unit = unit;
        this.flags = flags;
        this.grantedMask = grantedMask;
        // bytes is never null, so an absent payload is an empty array.
        this.bytes = bytes != null ? bytes : new byte[0];
    }

    /** Chunks an image of this serialized size travels as. */
    static int units(int length) {
        // Rounds up and never returns zero: 0 bytes gives 1 unit, 65536 gives 1, and 65537 gives
        // 2.
        return Math.max(1, (length + OneDm.CALLBACK_UNIT_BYTES - 1)
                / OneDm.CALLBACK_UNIT_BYTES);
    }

    static byte[] slice(byte[] whole, int unit) {
        // Out-of-range units give an empty slice: for a 70000-byte image, unit 1 is bytes 65536 to
        // 69999 and unit 2 is empty.
        int start = Math.min(whole.length, unit * OneDm.CALLBACK_UNIT_BYTES);
        int end = Math.min(whole.length, start + OneDm.CALLBACK_UNIT_BYTES);
        byte[] part = new byte[end - start];
        System.arraycopy(whole, start, part, 0, part.length);
        return part;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        final int guard = ParcelFrame.begin(out);
        out.writeLong(epoch);
        out.writeLong(order);
        out.writeLong(delivery);
        out.writeInt(unit);
        // The field flags is written here, not the method's flags parameter.
        out.writeInt(this.flags);
        out.writeLong(grantedMask);
        ParcelFrame.writeBytes(out, bytes);
        ParcelFrame.end(out, guard);
    }

    public static final Creator<OneDmProgress> CREATOR = new Creator<OneDmProgress>() {
        @Override
        public OneDmProgress createFromParcel(Parcel in) {
            final int guard = ParcelFrame.open(in, in.dataSize());
            long epoch = ParcelFrame.readLong(in, guard, 0L);
            long order = ParcelFrame.readLong(in, guard, 0L);
            long delivery = ParcelFrame.readLong(in, guard, 0L);
            int unit = ParcelFrame.readInt(in, guard, 0);
            int flags = ParcelFrame.readInt(in, guard, 0);
            long grantedMask = ParcelFrame.readLong(in, guard, 0L);
            // A read payload is capped at one unit's size.
            byte[] bytes = ParcelFrame.present(in, guard, 4)
                    ? ParcelFrame.readBytes(in, guard, OneDm.CALLBACK_UNIT_BYTES) : new byte[0];
            ParcelFrame.close(in, guard);
            return new OneDmProgress(epoch, order, delivery, unit, flags, grantedMask, bytes);
        }

        @Override
        public OneDmProgress[] newArray(int size) {
            return new OneDmProgress[size];
        }
    };
}
