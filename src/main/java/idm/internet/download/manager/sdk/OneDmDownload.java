/*
 * Holds one download's fields as a flat value object and moves it across Parcels. Code outside the
 * package fills it through Builder, which replaces null strings with empty ones. Package code
 * derives progress updates with withProgress, which copies every field and replaces seven of them.
 * writeToParcel writes the fields inside one ParcelFrame frame in a fixed order, and read consumes
 * them in that same order within a limit the caller gives. Adding a field therefore means changing
 * writeToParcel, read, withProgress and, for strings, getParcelSize together.
 */
package idm.internet.download.manager.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Snapshot of a single download as seen by the IDM⁺ host process.
 *
 * <p>String fields are never {@code null}; unknown values read as the empty
 * string. Registered as {@link Parcelable} so instances can cross
 * {@code Intent}s and process boundaries.</p>
 */
public final class OneDmDownload implements Parcelable {

    /** Parcel size of the fixed-width members and framing, excluding the string fields. */
    private static final int FIXED_PARCEL_BYTES = 84;

    /** IDM⁺ download ID, or the empty string when unknown. */
    String id = "";

    /** File name, or the empty string when unknown. */
    String fileName = "";

    /** Lifecycle state. */
    int status = 0;

    /** Failure detail accompanying the state. */
    int failureReason = 0;

    /** Raw status from the host, 0 when unknown. */
    int rawStatus;

    /** Total bytes when known, otherwise {@code -1}. */
    long totalBytes = -1;

    /** Bytes already downloaded. */
    long downloadedBytes;

    /** Progress percentage, or {@code -1} when unknown. */
    int progress = -1;

    /** Current transfer speed. */
    long speed;

    /** Remaining seconds, or {@code -1} when unknown. */
    long etaSeconds = -1;

    /** Creation time, 0 when unknown. */
    long addedAt;

    /** Completion time, 0 when unknown. */
    long completedAt;

    /** Content type. */
    int type = 0;

    /** MIME type, or the empty string when the row has none. */
    String mimeType = "";

    /** Whether the row is a folder rather than a file. */
    boolean folder;

    /** Whether the download belongs to the app that made the request. */
    boolean ownedByCaller;

    /** The item's stored download URL, or empty when none was recorded. */
    String url = "";

    /** The separate audio stream's stored URL, or empty when there is none. */
    String audioUrl = "";

    /** The item's stored source-page value, or empty when none was recorded. */
    String pageUrl = "";

    /** Whether the link is a secure link. */
    boolean secureLink;

    /**
     * Package-private, so outside code must go through Builder. Fields start at their declared
     * initial values, which read later passes as fallbacks.
     */
    OneDmDownload() {}

    /** Returns the IDM⁺ download ID, or an empty string when unknown. */
    public String getId() {
        return id;
    }

    /** Returns the file name, or an empty string when unknown. */
    public String getFileName() {
        return fileName;
    }

    /** Lifecycle state. */
    public int getStatus() {
        return status;
    }

    /** Failure detail accompanying the state. */
    public int getFailureReason() {
        return failureReason;
    }

    /** Raw status from the host, or 0 when unknown. */
    public int getRawStatus() {
        return rawStatus;
    }

    /** Total size in bytes when known, otherwise {@code -1}. */
    public long getTotalBytes() {
        return totalBytes;
    }

    /** Bytes downloaded so far. */
    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    /** Completion percentage, or {@code -1} when unknown. */
    public int getProgress() {
        return progress;
    }

    /** Current transfer speed. */
    public long getSpeed() {
        return speed;
    }

    /** Remaining seconds, or {@code -1} when unknown. */
    public long getEtaSeconds() {
        return etaSeconds;
    }

    /** Creation time, or 0 when unknown. */
    public long getAddedAt() {
        return addedAt;
    }

    /** Completion time, or 0 when unknown. */
    public long getCompletedAt() {
        return completedAt;
    }

    /** Content type. */
    public int getType() {
        return type;
    }

    /** Mime type string, or an empty string when the row has none. */
    public String getMimeType() {
        return mimeType;
    }

    /** Whether the row represents a folder rather than a file. */
    public boolean isFolder() {
        return folder;
    }

    /** Whether the download was created on behalf of the querying app. */
    public boolean isOwnedByCaller() {
        return ownedByCaller;
    }

    /** The item's stored download URL, or empty when none was recorded. */
    public String getUrl() {
        return url;
    }

    /** The separate audio stream's URL, or empty when there is none. */
    public String getAudioUrl() {
        return audioUrl;
    }

    /** The item's stored source-page value, or empty when none was recorded. */
    public String getPageUrl() {
        return pageUrl;
    }

    /** Whether the link is a secure link. */
    public boolean isSecureLink() {
        return secureLink;
    }

    /** Estimated parcel size in bytes: the fixed members plus each length-prefixed UTF-16 string. */
    public int getParcelSize() {
        // Adds textBytes for the six string fields to the fixed part. With all strings empty the
        // result is 84 + 6 × 8 = 132. A string field added to writeToParcel also needs a term
        // here.
        return FIXED_PARCEL_BYTES + textBytes(id) + textBytes(fileName) + textBytes(mimeType)
                + textBytes(url) + textBytes(audioUrl) + textBytes(pageUrl);
    }

    /**
     * Counts a 4-byte length word, plus the UTF-16 units and a terminator rounded up to a multiple
     * of 4 by adding 3 and masking with ~3. For "abc": (3 + 1) × 2 = 8, 8 + 3 = 11, 11 & ~3 = 8,
     * plus 4 gives 12. An empty string gives 4 + 4 = 8. The argument must be non-null, since
     * length() is called on it.
     */
    static int textBytes(String s) {
        return 4 + (((s.length() + 1) * 2 + 3) & ~3);
    }

    /** Copy with the progress-related fields replaced. */
    OneDmDownload withProgress(int status, int failureReason, long downloadedBytes,
            long totalBytes, int progress, long speed, long etaSeconds) {
        // Builds a new instance instead of changing this one, so a snapshot already handed out
        // keeps its old values. String fields share references to immutable String values.
        OneDmDownload copy = new OneDmDownload();
        copy.id = this.id;
        copy.fileName = this.fileName;
        // Only status, failureReason, totalBytes, downloadedBytes, progress, speed and etaSeconds
        // take the arguments. Every other field is copied by hand, so a new field must be added
        // here or the copy will hold its initial value.
        copy.status = status;
        copy.failureReason = failureReason;
        copy.rawStatus = this.rawStatus;
        copy.totalBytes = totalBytes;
        copy.downloadedBytes = downloadedBytes;
        copy.progress = progress;
        copy.speed = speed;
        copy.etaSeconds = etaSeconds;
        copy.addedAt = this.addedAt;
        copy.completedAt = this.completedAt;
        copy.type = this.type;
        copy.mimeType = this.mimeType;
        copy.folder = this.folder;
        copy.ownedByCaller = this.ownedByCaller;
        copy.url = this.url;
        copy.audioUrl = this.audioUrl;
        copy.pageUrl = this.pageUrl;
        copy.secureLink = this.secureLink;
        return copy;
    }

    /** Builder for a snapshot; {@code null} strings become empty strings. */
    public static final class Builder {
        /**
         * The snapshot under construction. build hands it out and sets this to null. After that
         * every setter below dereferences null and throws NullPointerException, so a builder
         * serves only one snapshot.
         */
        private OneDmDownload d = new OneDmDownload();

        /**
         * The id is the only value the constructor requires; a null id is stored as the empty
         * string.
         */
        public Builder(String id) { d.id = text(id); }

        public Builder fileName(String fileName) { d.fileName = text(fileName); return this; }

        /**
         * Neither this setter nor the others check ranges; any int or long is stored as given.
         */
        public Builder status(int status, int failureReason, int rawStatus) {
            d.status = status; d.failureReason = failureReason; d.rawStatus = rawStatus; return this;
        }

        public Builder progress(long totalBytes, long downloadedBytes, int progress) {
            d.totalBytes = totalBytes; d.downloadedBytes = downloadedBytes; d.progress = progress;
            return this;
        }

        public Builder speed(long speedBps, long etaSeconds) {
            d.speed = speedBps; d.etaSeconds = etaSeconds; return this;
        }

        public Builder times(long addedAt, long completedAt) {
            d.addedAt = addedAt; d.completedAt = completedAt; return this;
        }

        public Builder type(int type, String mimeType, boolean folder) {
            d.type = type; d.mimeType = text(mimeType); d.folder = folder; return this;
        }

        public Builder ownedByCaller(boolean ownedByCaller) {
            d.ownedByCaller = ownedByCaller; return this;
        }

        /** Sets the stored links; unset values keep the "non-null empty" contract. */
        public Builder links(String url, String audioUrl,
                String pageUrl, boolean secureLink) {
            d.url = text(url); d.audioUrl = text(audioUrl); d.pageUrl = text(pageUrl);
            d.secureLink = secureLink;
            return this;
        }

        /** Consumes the builder; one instance yields one snapshot. */
        public OneDmDownload build() {
            // A second call finds d null and throws, rather than handing the same mutable object
            // out twice.
            if (d == null) throw new IllegalStateException("Already built");
            OneDmDownload out = d;
            d = null;
            return out;
        }
    }

    /**
     * Null-to-empty conversion shared by Builder and by OneDmFile's constructor. Non-null strings,
     * including empty ones, come back unchanged.
     */
    static String text(String s) {
        return s != null ? s : "";
    }

    @Override
    public String toString() {
        // Only id, status and progress appear; the file name and link fields are left out of the
        // text.
        return "OneDmDownload{id=" + id + ", status=" + status + ", progress=" + progress + '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Opens a frame around the whole object, and the returned value goes to ParcelFrame.end
        // after the last field. The field order below is the wire layout and must match read line
        // for line.
        int frame = ParcelFrame.begin(dest);
        ParcelFrame.writeString(dest, id);
        ParcelFrame.writeString(dest, fileName);
        // Numbers are written with plain Parcel methods, while strings and booleans go through
        // ParcelFrame helpers. read uses ParcelFrame readers for every field, so each writer must
        // stay paired with its matching reader.
        dest.writeInt(status);
        dest.writeInt(failureReason);
        dest.writeInt(rawStatus);
        dest.writeLong(totalBytes);
        dest.writeLong(downloadedBytes);
        dest.writeInt(progress);
        dest.writeLong(speed);
        dest.writeLong(etaSeconds);
        dest.writeLong(addedAt);
        dest.writeLong(completedAt);
        dest.writeInt(type);
        ParcelFrame.writeString(dest, mimeType);
        ParcelFrame.writeBoolean(dest, folder);
        ParcelFrame.writeBoolean(dest, ownedByCaller);
        ParcelFrame.writeString(dest, url);
        ParcelFrame.writeString(dest, audioUrl);
        ParcelFrame.writeString(dest, pageUrl);
        ParcelFrame.writeBoolean(dest, secureLink);
        ParcelFrame.end(dest, frame);
    }

    static OneDmDownload read(Parcel in, int limit) {
        // Opens the frame that writeToParcel wrote, bounded by limit. The returned frameEnd caps
        // every read below, so no field is taken from bytes after this object.
        int frameEnd = ParcelFrame.open(in, limit);
        OneDmDownload d = new OneDmDownload();
        d.id = ParcelFrame.readString(in, frameEnd);
        d.fileName = ParcelFrame.readString(in, frameEnd);
        // Each number and boolean read passes the field's current value, its declared initial
        // value, as the fallback argument, for example -1 for totalBytes and etaSeconds.
        d.status = ParcelFrame.readInt(in, frameEnd, d.status);
        d.failureReason = ParcelFrame.readInt(in, frameEnd, d.failureReason);
        d.rawStatus = ParcelFrame.readInt(in, frameEnd, d.rawStatus);
        d.totalBytes = ParcelFrame.readLong(in, frameEnd, d.totalBytes);
        d.downloadedBytes = ParcelFrame.readLong(in, frameEnd, d.downloadedBytes);
        d.progress = ParcelFrame.readInt(in, frameEnd, d.progress);
        d.speed = ParcelFrame.readLong(in, frameEnd, d.speed);
        d.etaSeconds = ParcelFrame.readLong(in, frameEnd, d.etaSeconds);
        d.addedAt = ParcelFrame.readLong(in, frameEnd, d.addedAt);
        d.completedAt = ParcelFrame.readLong(in, frameEnd, d.completedAt);
        d.type = ParcelFrame.readInt(in, frameEnd, d.type);
        d.mimeType = ParcelFrame.readString(in, frameEnd);
        d.folder = ParcelFrame.readBoolean(in, frameEnd, d.folder);
        d.ownedByCaller = ParcelFrame.readBoolean(in, frameEnd, d.ownedByCaller);
        d.url = ParcelFrame.readString(in, frameEnd);
        d.audioUrl = ParcelFrame.readString(in, frameEnd);
        d.pageUrl = ParcelFrame.readString(in, frameEnd);
        d.secureLink = ParcelFrame.readBoolean(in, frameEnd, d.secureLink);
        // Closes at frameEnd. OneDmEntries calls this method inside its own entry frames, passing
        // the entry's end as the limit.
        ParcelFrame.close(in, frameEnd);
        return d;
    }

    public static final Parcelable.Creator<OneDmDownload> CREATOR =
            new Parcelable.Creator<OneDmDownload>() {
                @Override
                public OneDmDownload createFromParcel(Parcel in) {
                    // A top-level Parcel uses its whole data size as the limit, so the frame may
                    // reach the end of the parcel.
                    return read(in, in.dataSize());
                }
                @Override
                public OneDmDownload[] newArray(int size) {
                    return new OneDmDownload[size];
                }
            };
}
