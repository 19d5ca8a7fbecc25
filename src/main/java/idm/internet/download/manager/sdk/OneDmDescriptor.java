/*
 * Wraps an optional ParcelFileDescriptor so it can cross a Parcel inside a length frame from
 * ParcelFrame. Writing opens the frame, records a presence flag, adds the descriptor when there is
 * one and closes the frame. Reading mirrors those steps within a boundary. It rejects a flagged
 * descriptor that is absent, null or runs past the frame, and closes any descriptor it already
 * read before throwing.
 */
package idm.internet.download.manager.sdk;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

public final class OneDmDescriptor implements Parcelable {
    /**
     * May be null, meaning no file was attached.
     */
    private final ParcelFileDescriptor descriptor;

    public OneDmDescriptor(ParcelFileDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public ParcelFileDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public int describeContents() {
        // Tells Android the parcel carries a file descriptor only when one is held.
        return descriptor != null ? CONTENTS_FILE_DESCRIPTOR : 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The value from begin must be handed to end so the frame length can be recorded.
        int length = ParcelFrame.begin(out);
        ParcelFrame.writeBoolean(out, descriptor != null);
        if (descriptor != null) {
            out.writeFileDescriptor(descriptor.getFileDescriptor());
        }
        ParcelFrame.end(out, length);
    }

    public static final Parcelable.Creator<OneDmDescriptor> CREATOR =
            new Parcelable.Creator<OneDmDescriptor>() {
                @Override
                public OneDmDescriptor createFromParcel(Parcel in) {
                    // The frame is bounded by the parcel's data size.
                    int boundary = ParcelFrame.open(in, in.dataSize());
                    ParcelFileDescriptor descriptor = null;
                    // A frame too short to hold the flag reads as false, meaning no descriptor.
                    if (ParcelFrame.readBoolean(in, boundary, false)) {
                        // At least 4 bytes must remain inside the frame before a descriptor read
                        // is attempted.
                        if (!ParcelFrame.present(in, boundary, 4)) {
                            throw new BadParcelableException("Missing descriptor");
                        }
                        descriptor = in.readFileDescriptor();
                        if (descriptor == null || in.dataPosition() > boundary) {
                            // The descriptor read from the parcel belongs to this code, so it is
                            // closed before rejecting to avoid a leak.
                            closeQuietly(descriptor);
                            throw new BadParcelableException("Invalid descriptor");
                        }
                    }
                    // Ends reading at the frame boundary.
                    ParcelFrame.close(in, boundary);
                    return new OneDmDescriptor(descriptor);
                }

                @Override
                public OneDmDescriptor[] newArray(int size) {
                    return new OneDmDescriptor[size];
                }
            };

    private static void closeQuietly(ParcelFileDescriptor descriptor) {
        if (descriptor == null) {
            return;
        }
        try {
            // Close failures are swallowed because this runs only on a path that is already
            // throwing.
            descriptor.close();
        } catch (Exception ignored) {
        }
    }
}
