/*
 * Describes a download request that is assembled by chained setters, each returning the same
 * instance, and is written to a Parcel as one framed record. Header name and value pairs are
 * appended together, so index i in both lists always forms one pair. A running byte total of the
 * header text is kept alongside, so getParcelSize can add it to the fixed part and the string
 * fields without walking the headers again. writeToParcel and read must keep the same field order:
 * six strings, connections, the header count and pairs, then four booleans.
 */
package idm.internet.download.manager.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A download request built fluently and parcelled whole. Headers are kept as parallel name and
 * value lists in add order.
 */
public final class OneDmRequest implements Parcelable {
    /**
     * Added to the string byte counts in getParcelSize; that is its only use.
     */
    private static final int FIXED_PARCEL_BYTES = 28;

    String id = "";
    String url = "";
    String audioUrl = "";
    String fileName = "";
    String folder = "";
    String subfolder = "";
    /**
     * Stays 0 unless connections(int) is called or a parcelled value is read.
     */
    int connections;
    final ArrayList<String> headerNames;
    final ArrayList<String> headerValues;
    boolean startPaused;
    boolean wifiOnly;
    boolean overwrite;
    boolean secure;
    /**
     * Sum of textBytes over every header name and value; only header() and read add to it, and
     * headers cannot be removed, so it never decreases.
     */
    private int headerBytes;
    /**
     * Set only by read, as the frame end minus the position where reading began; a request built
     * in code keeps 0.
     */
    int frameBytes;

    public OneDmRequest(String url) {
        this.url = OneDmDownload.text(url);
        headerNames = new ArrayList<>();
        headerValues = new ArrayList<>();
    }

    /**
     * Used only by read. Capacity is capped at 16, so a large count taken from a parcel does not
     * preallocate big lists before any header has actually been read.
     */
    private OneDmRequest(int headers) {
        headerNames = new ArrayList<>(Math.min(headers, 16));
        headerValues = new ArrayList<>(Math.min(headers, 16));
    }

    public OneDmRequest id(String id) { this.id = OneDmDownload.text(id); return this; }
    public OneDmRequest audioUrl(String audioUrl) { this.audioUrl = OneDmDownload.text(audioUrl); return this; }
    public OneDmRequest fileName(String fileName) { this.fileName = OneDmDownload.text(fileName); return this; }
    public OneDmRequest folder(String folder) { this.folder = OneDmDownload.text(folder); return this; }
    public OneDmRequest subfolder(String subfolder) { this.subfolder = OneDmDownload.text(subfolder); return this; }
    public OneDmRequest connections(int connections) { this.connections = connections; return this; }

    /**
     * Duplicate names are kept as separate entries: header("A","1") then header("A","2") gives a
     * header count of 2, in add order.
     */
    public OneDmRequest header(String name, String value) {
        String n = OneDmDownload.text(name);
        String v = OneDmDownload.text(value);
        headerNames.add(n);
        headerValues.add(v);
        headerBytes += OneDmDownload.textBytes(n) + OneDmDownload.textBytes(v);
        return this;
    }

    public OneDmRequest startPaused(boolean startPaused) { this.startPaused = startPaused; return this; }
    public OneDmRequest wifiOnly(boolean wifiOnly) { this.wifiOnly = wifiOnly; return this; }
    public OneDmRequest overwrite(boolean overwrite) { this.overwrite = overwrite; return this; }
    public OneDmRequest secure(boolean secure) { this.secure = secure; return this; }

    public String getId() { return id; }
    public String getUrl() { return url; }
    public String getAudioUrl() { return audioUrl; }
    public String getFileName() { return fileName; }
    public String getFolder() { return folder; }
    public String getSubfolder() { return subfolder; }
    public int getConnections() { return connections; }
    public int getHeaderCount() { return headerNames.size(); }
    public String getHeaderName(int index) { return headerNames.get(index); }
    public String getHeaderValue(int index) { return headerValues.get(index); }
    public boolean isStartPaused() { return startPaused; }
    public boolean isWifiOnly() { return wifiOnly; }
    public boolean isOverwrite() { return overwrite; }
    public boolean isSecure() { return secure; }

    /**
     * The result is 28 plus textBytes of id, url, audioUrl, fileName, folder and subfolder, plus
     * the cached header total; no header list is walked here.
     */
    public int getParcelSize() {
        int size = FIXED_PARCEL_BYTES + OneDmDownload.textBytes(id)
                + OneDmDownload.textBytes(url) + OneDmDownload.textBytes(audioUrl)
                + OneDmDownload.textBytes(fileName) + OneDmDownload.textBytes(folder)
                + OneDmDownload.textBytes(subfolder);
        return size + headerBytes;
    }

    @Override
    public String toString() {
        return "OneDmRequest{id=" + id + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The mark returned by begin is handed to end after the last field; every write in between
        // must stay in step with read.
        int start = ParcelFrame.begin(dest);
        ParcelFrame.writeString(dest, id);
        ParcelFrame.writeString(dest, url);
        ParcelFrame.writeString(dest, audioUrl);
        ParcelFrame.writeString(dest, fileName);
        ParcelFrame.writeString(dest, folder);
        ParcelFrame.writeString(dest, subfolder);
        dest.writeInt(connections);
        int count = headerNames.size();
        // The count is written before the pairs so read knows how many name and value strings
        // follow.
        dest.writeInt(count);
        for (int i = 0; i < count; i++) {
            ParcelFrame.writeString(dest, headerNames.get(i));
            ParcelFrame.writeString(dest, headerValues.get(i));
        }
        ParcelFrame.writeBoolean(dest, startPaused);
        ParcelFrame.writeBoolean(dest, wifiOnly);
        ParcelFrame.writeBoolean(dest, overwrite);
        ParcelFrame.writeBoolean(dest, secure);
        ParcelFrame.end(dest, start);
    }

    /**
     * limit bounds the frame that open checks, and the end it returns bounds every later read.
     * Fields are read into locals first because the header count must be known before the instance
     * can be created.
     */
    static OneDmRequest read(Parcel in, int limit) {
        int start = in.dataPosition();
        int end = ParcelFrame.open(in, limit);
        String id = ParcelFrame.readString(in, end);
        String url = ParcelFrame.readString(in, end);
        String audioUrl = ParcelFrame.readString(in, end);
        String fileName = ParcelFrame.readString(in, end);
        String folder = ParcelFrame.readString(in, end);
        String subfolder = ParcelFrame.readString(in, end);
        int connections = ParcelFrame.readInt(in, end, 0);
        // The header count is read only if present reports 4 bytes before end; otherwise the
        // request gets no headers.
        int headers = ParcelFrame.present(in, end, 4) ? ParcelFrame.readLength(in, end) : 0;
        OneDmRequest r = new OneDmRequest(headers);
        for (int i = 0; i < headers; i++) {
            // Pairs come back name first, then value, the same order writeToParcel used.
            String name = ParcelFrame.readItemString(in, end);
            String value = ParcelFrame.readItemString(in, end);
            r.headerNames.add(name);
            r.headerValues.add(value);
            // The byte total is rebuilt here so getParcelSize gives the same figure as for a
            // request built with header().
            r.headerBytes += OneDmDownload.textBytes(name) + OneDmDownload.textBytes(value);
        }
        r.id = id;
        r.url = url;
        r.audioUrl = audioUrl;
        r.fileName = fileName;
        r.folder = folder;
        r.subfolder = subfolder;
        r.connections = connections;
        // Booleans missing before end fall back to false, matching the field defaults.
        r.startPaused = ParcelFrame.readBoolean(in, end, false);
        r.wifiOnly = ParcelFrame.readBoolean(in, end, false);
        r.overwrite = ParcelFrame.readBoolean(in, end, false);
        r.secure = ParcelFrame.readBoolean(in, end, false);
        r.frameBytes = end - start;
        // close is given the same end that open returned.
        ParcelFrame.close(in, end);
        return r;
    }

    public static final Creator<OneDmRequest> CREATOR = new Creator<OneDmRequest>() {
        @Override
        public OneDmRequest createFromParcel(Parcel in) {
            // The whole data size of the parcel is passed as the limit.
            return OneDmRequest.read(in, in.dataSize());
        }

        @Override
        public OneDmRequest[] newArray(int size) {
            return new OneDmRequest[size];
        }
    };
}
