/*
 * Carries the outcome of a download call: a code whose range 0 to 99 means success, plus
 * permission masks, limits, per-item codes and ids, downloads, a file, a folder, a PendingIntent
 * and package-internal ordering data. Instances come only from of() or Builder, and no public
 * setter exists. writeToParcel writes one frame that read consumes in the same order, each read
 * taking a default when its field is absent before the frame end. acceptedThrough and epoch can be
 * set only by package code, through the Builder or markFinal.
 */
package idm.internet.download.manager.sdk;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of a download call. It is immutable to callers.
 */
public final class OneDmResult implements Parcelable {
    /**
     * The initial 116 is also the fallback read uses when the code field is absent.
     */
    private int code = OneDm.ERROR_INTERNAL;
    private long missingPermissions;
    private long grantedPermissions;
    private int apiLevel;
    private int maxConnections;
    private long retryAfterMs;
    private String id = "";
    /**
     * Empty arrays rather than null, so callers can index and loop without a null check.
     */
    private int[] itemCodes = new int[0];
    private String[] itemIds = new String[0];
    private List<OneDmDownload> downloads = Collections.emptyList();
    /**
     * May be null; writeToParcel writes a presence flag before it.
     */
    private OneDmFile file;
    private String folder = "";
    private PendingIntent intent;
    // Reason code for a busy result, or 0 when it does not apply.
    private int busyReason;
    // Ordinal of the last accepted item; -1 when unset.
    private int acceptedThrough = -1;
    // Connection epoch of the result; 0 when unset.
    private long epoch;

    private OneDmResult() {
    }

    /** Creates a result that carries only a code. */
    public static OneDmResult of(int code) {
        OneDmResult result = new OneDmResult();
        result.code = code;
        return result;
    }

    /** The result code: 0 to 99 is success, anything else is an error. */
    public int getCode() {
        return code;
    }

    /**
     * For example, 0 and 99 count as success; 100 and -1 do not.
     */
    public boolean isSuccess() {
        return code >= 0 && code < 100;
    }

    public int getError() {
        // Success codes report 0, so a code of 5 gives getError() == 0.
        return isSuccess() ? 0 : code;
    }

    /** Whether the code is one of the recoverable errors. */
    public boolean isRecoverable() {
        // All listed codes lie outside 0 to 99, so a recoverable result is never a success.
        switch (code) {
            case OneDm.ERROR_PERMISSION_DENIED:
            case OneDm.ERROR_FOLDER_ACCESS_REQUIRED:
            case OneDm.ERROR_BUSY:
            case OneDm.ERROR_RATE_LIMITED:
            case OneDm.ERROR_NOT_INSTALLED:
            case OneDm.ERROR_UPDATE_REQUIRED:
                return true;
            default:
                return false;
        }
    }

    public long getMissingPermissions() { return missingPermissions; }
    public long getGrantedPermissions() { return grantedPermissions; }
    public int getApiLevel() { return apiLevel; }
    public int getMaxConnections() { return maxConnections; }
    public long getRetryAfterMs() { return retryAfterMs; }
    public String getId() { return id; }
    public int[] getItemCodes() { return itemCodes; }
    public String[] getItemIds() { return itemIds; }
    public List<OneDmDownload> getDownloads() { return downloads; }
    /**
     * The first download, or null when the list is empty.
     */
    public OneDmDownload getDownload() { return downloads.isEmpty() ? null : downloads.get(0); }
    public OneDmFile getFile() { return file; }
    public String getFolder() { return folder; }
    public PendingIntent getIntent() { return intent; }
    public int getBusyReason() { return busyReason; }

    int acceptedThrough() { return acceptedThrough; }
    /**
     * Unlike the other fields, this one can change after the result is built; only package code
     * can call it.
     */
    void markFinal(int ordinal) { acceptedThrough = ordinal; }
    long epoch() { return epoch; }

    @Override
    public String toString() {
        // The id and the download count are left out when empty.
        return "OneDmResult{code=" + code
                + (id.isEmpty() ? "" : ", id=" + id)
                + (downloads.isEmpty() ? "" : ", downloads=" + downloads.size())
                + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = ParcelFrame.begin(dest);
        dest.writeInt(code);
        dest.writeLong(missingPermissions);
        dest.writeLong(grantedPermissions);
        dest.writeInt(apiLevel);
        dest.writeInt(maxConnections);
        dest.writeLong(retryAfterMs);
        ParcelFrame.writeString(dest, id);
        ParcelFrame.writeIntArray(dest, itemCodes);
        ParcelFrame.writeStringArray(dest, itemIds);
        dest.writeInt(downloads.size());
        for (OneDmDownload download : downloads) download.writeToParcel(dest, flags);
        // The flag tells read whether to call OneDmFile.read.
        ParcelFrame.writeBoolean(dest, file != null);
        if (file != null) file.writeToParcel(dest, flags);
        ParcelFrame.writeString(dest, folder);
        // The PendingIntent helper also accepts a null intent.
        PendingIntent.writePendingIntentOrNullToParcel(intent, dest);
        dest.writeInt(busyReason);
        dest.writeInt(acceptedThrough);
        dest.writeLong(epoch);
        ParcelFrame.end(dest, start);
    }

    static OneDmResult read(Parcel in, int limit) {
        // Fields are read in writeToParcel order, each bounded by end and given a default when
        // absent.
        int end = ParcelFrame.open(in, limit);
        OneDmResult r = new OneDmResult();
        r.code = ParcelFrame.readInt(in, end, r.code);
        r.missingPermissions = ParcelFrame.readLong(in, end, 0L);
        r.grantedPermissions = ParcelFrame.readLong(in, end, 0L);
        r.apiLevel = ParcelFrame.readInt(in, end, 0);
        r.maxConnections = ParcelFrame.readInt(in, end, 0);
        r.retryAfterMs = ParcelFrame.readLong(in, end, 0L);
        r.id = ParcelFrame.readString(in, end);
        r.itemCodes = ParcelFrame.readIntArray(in, end);
        r.itemIds = ParcelFrame.readStringArray(in, end);
        // The download count is read only if 4 bytes remain before end; a count of 0 or an absent
        // one leaves the shared empty list.
        if (ParcelFrame.present(in, end, 4)) {
            int count = ParcelFrame.readLength(in, end);
            if (count > 0) {
                ArrayList<OneDmDownload> list = new ArrayList<>();
                // Each download is read against the same frame end.
                for (int i = 0; i < count; i++) list.add(OneDmDownload.read(in, end));
                r.downloads = Collections.unmodifiableList(list);
            }
        }
        if (ParcelFrame.readBoolean(in, end, false)) {
            r.file = OneDmFile.read(in, end);
        }
        r.folder = ParcelFrame.readString(in, end);
        // The PendingIntent reader takes no end bound, so checkInside is called with the frame end
        // right after it.
        if (ParcelFrame.present(in, end, 4)) {
            r.intent = PendingIntent.readPendingIntentOrNullFromParcel(in);
            ParcelFrame.checkInside(in, end);
        }
        r.busyReason = ParcelFrame.readInt(in, end, 0);
        // Falls back to -1, the same unset value as the field.
        r.acceptedThrough = ParcelFrame.readInt(in, end, -1);
        r.epoch = ParcelFrame.readLong(in, end, 0L);
        ParcelFrame.close(in, end);
        return r;
    }

    public static final Creator<OneDmResult> CREATOR = new Creator<OneDmResult>() {
        @Override
        public OneDmResult createFromParcel(Parcel in) {
            return OneDmResult.read(in, in.dataSize());
        }

        @Override
        public OneDmResult[] newArray(int size) {
            return new OneDmResult[size];
        }
    };

    /** Assembles a result step by step; {@link #build()} may be called only once. */
    public static final class Builder {
        /**
         * Holds the result under construction; build hands this instance out and clears the field,
         * so one builder yields at most one result.
         */
        private OneDmResult r = new OneDmResult();

        public Builder(int code) {
            r.code = code;
        }

        public Builder missingPermissions(long missingPermissions) {
            r.missingPermissions = missingPermissions;
            return this;
        }

        public Builder grantedPermissions(long grantedPermissions) {
            r.grantedPermissions = grantedPermissions;
            return this;
        }

        public Builder apiLevel(int apiLevel, int maxConnections) {
            r.apiLevel = apiLevel;
            r.maxConnections = maxConnections;
            return this;
        }

        public Builder retryAfterMs(long retryAfterMs) {
            r.retryAfterMs = retryAfterMs;
            return this;
        }

        public Builder id(String id) {
            r.id = OneDmDownload.text(id);
            return this;
        }

        public Builder items(int[] codes, String[] ids) {
            // Null arrays become empty arrays; the arrays given are stored as they are.
            r.itemCodes = codes != null ? codes : new int[0];
            r.itemIds = ids != null ? ids : new String[0];
            return this;
        }

        public Builder downloads(List<OneDmDownload> downloads) {
            // A null list becomes the empty list; otherwise the caller's list is wrapped in a
            // read-only view.
            r.downloads = downloads != null ? Collections.unmodifiableList(downloads) : Collections.emptyList();
            return this;
        }

        public Builder file(OneDmFile file) {
            r.file = file;
            return this;
        }

        public Builder folder(String folder) {
            r.folder = OneDmDownload.text(folder);
            return this;
        }

        public Builder intent(PendingIntent intent) {
            r.intent = intent;
            return this;
        }

        public Builder busyReason(int busyReason) {
            r.busyReason = busyReason;
            return this;
        }

        Builder acceptedThrough(int ordinal) {
            r.acceptedThrough = ordinal;
            return this;
        }

        Builder epoch(long epoch) {
            r.epoch = epoch;
            return this;
        }

        public OneDmResult build() {
            OneDmResult built = r;
            // A second call finds the field already null and throws instead of returning the same
            // instance again.
            if (built == null) throw new IllegalStateException("Already built");
            r = null;
            return built;
        }
    }
}
