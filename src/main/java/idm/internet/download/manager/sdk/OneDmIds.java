/*
 * Holds download ids as an unmodifiable copy and moves them across a Parcel inside a ParcelFrame
 * guard. Reading tolerates a missing count but rejects oversize input.
 */
package idm.internet.download.manager.sdk;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A parcelable, unmodifiable list of download ids; null entries become empty
 * strings.
 */
public final class OneDmIds implements Parcelable {

    private final List<String> ids;

    public OneDmIds(List<String> ids) {
        // The copy is separate from the caller's list; a null list yields an empty set.
        List<String> copy = new ArrayList<>(ids != null ? ids.size() : 0);
        if (ids != null) {
            for (String id : ids) {
                copy.add(id != null ? id : "");
            }
        }
        this.ids = Collections.unmodifiableList(copy);
    }

    public List<String> getIds() {
        return ids;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // begin and end wrap the count and the strings, so the reader can check bounds against the
        // guard.
        final int guard = ParcelFrame.begin(out);
        out.writeInt(ids.size());
        for (String id : ids) {
            ParcelFrame.writeString(out, id);
        }
        ParcelFrame.end(out, guard);
    }

    public static final Creator<OneDmIds> CREATOR = new Creator<OneDmIds>() {
        @Override
        public OneDmIds createFromParcel(Parcel in) {
            final int guard = ParcelFrame.open(in, in.dataSize());
            List<String> ids = new ArrayList<>();
            if (ParcelFrame.present(in, guard, 4)) { // An absent count leaves the set empty.
                // The count passes through readLength with a limit of 100, and any id over 64
                // characters rejects the whole parcel.
                int count = ParcelFrame.readLength(in, guard, OneDm.MAX_BATCH);
                ids = new ArrayList<>(count);
                for (int n = 0; n < count; n++) {
                    String id = ParcelFrame.readItemString(in, guard);
                    if (id.length() > OneDm.MAX_ID_LENGTH) {
                        throw new BadParcelableException("Id too long");
                    }
                    ids.add(id);
                }
            }
            // close is reached only after every id was read.
            ParcelFrame.close(in, guard);
            return new OneDmIds(ids);
        }

        @Override
        public OneDmIds[] newArray(int size) {
            return new OneDmIds[size];
        }
    };
}
