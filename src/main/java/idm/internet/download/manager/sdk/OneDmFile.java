/*
 * Describes a download's file: its path, content Uri, MIME type, size and folder flag. It builds
 * an ACTION_VIEW intent for the file and moves across Parcels. writeToParcel and read wrap the
 * fields in one ParcelFrame frame in matching order. The Uri is written with Uri's static writer,
 * read back with Uri.CREATOR and then checked against the frame end.
 */
package idm.internet.download.manager.sdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Read-only description of a download's file. Exposes the
 * {@link #getUri() Uri} directly so it can be handed off through any intent
 * type. Registered as {@link Parcelable} so it can cross {@code Intent}s and
 * process boundaries.
 */
public final class OneDmFile implements Parcelable {

    private String path = "";
    private Uri uri;
    private String mimeType = "";
    private long size = -1;
    private boolean folder;

    /**
     * Null path and mimeType become empty strings. uri stays null if given null, and size is
     * stored without checks.
     */
    public OneDmFile(String path, Uri uri, String mimeType, long size, boolean folder) {
        this.path = OneDmDownload.text(path);
        this.uri = uri;
        this.mimeType = OneDmDownload.text(mimeType);
        this.size = size;
        this.folder = folder;
    }

    /**
     * Used only by read. The field initializers, such as -1 for size, are the values passed to
     * ParcelFrame as read fallbacks.
     */
    private OneDmFile() {
    }

    /** Path of the file, or an empty string when unknown. */
    public String getPath() {
        return path;
    }

    /** Content URI of the file, or null if none was given. */
    public Uri getUri() {
        return uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    /** Size in bytes, or {@code -1} when unknown. */
    public long getSize() {
        return size;
    }

    public boolean isFolder() {
        return folder;
    }

    /**
     * An {@code ACTION_VIEW} {@link Intent} for the file with read access
     * granted, or null when {@link #getUri()} is null.
     */
    public Intent getViewIntent() {
        if (uri == null) return null;
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mimeType.isEmpty() ? "*/*" : mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Override
    public String toString() {
        return "OneDmFile{uri=" + uri + ", folder=" + folder + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int frame = ParcelFrame.begin(dest);
        ParcelFrame.writeString(dest, path);
        // Uri.writeToParcel also accepts null, so a file without a Uri comes back from read with
        // uri still null.
        Uri.writeToParcel(dest, uri);
        ParcelFrame.writeString(dest, mimeType);
        dest.writeLong(size);
        ParcelFrame.writeBoolean(dest, folder);
        ParcelFrame.end(dest, frame);
    }

    static OneDmFile read(Parcel in, int limit) {
        int frameEnd = ParcelFrame.open(in, limit);
        OneDmFile f = new OneDmFile();
        f.path = ParcelFrame.readString(in, frameEnd);
        // The Uri is read only if an int remains in the frame. Uri.CREATOR is not given frameEnd,
        // so checkInside afterwards confirms the read did not pass the frame.
        if (ParcelFrame.present(in, frameEnd, 4)) {
            f.uri = Uri.CREATOR.createFromParcel(in);
            ParcelFrame.checkInside(in, frameEnd);
        }
        f.mimeType = ParcelFrame.readString(in, frameEnd);
        f.size = ParcelFrame.readLong(in, frameEnd, f.size);
        f.folder = ParcelFrame.readBoolean(in, frameEnd, f.folder);
        ParcelFrame.close(in, frameEnd);
        return f;
    }

    public static final Parcelable.Creator<OneDmFile> CREATOR =
            new Parcelable.Creator<OneDmFile>() {
                @Override
                public OneDmFile createFromParcel(Parcel in) {
                    return OneDmFile.read(in, in.dataSize());
                }
                @Override
                public OneDmFile[] newArray(int size) {
                    return new OneDmFile[size];
                }
            };
}
