/*
 * Holds one operation against the download manager service, from its arguments to the state kept
 * while it runs. A Builder gathers the arguments, and invoke sends the operation to the
 * IOneDmService method that matches kind. deliver then routes the answer to the long callback, to
 * the combined result of an ADD_ALL batch or a multi-id chunked call, or to the plain callback
 * with the request's id added. The mutable fields start at their defaults with state QUEUED; this
 * class reads or changes only listener, requestedAgain and helper itself.
 */
package idm.internet.download.manager.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * One queued operation against the download manager service, together with the state kept while it runs.
 */
final class OneDmCall {

    // ── The operations, one per AIDL entry point ────────────────────────────────────
    static final int ADD = 1;
    static final int ADD_TORRENT = 2;
    static final int PAUSE = 3;
    static final int RESUME = 4;
    static final int REMOVE = 5;
    static final int REFRESH = 6;
    static final int GET_FILE = 7;
    static final int CHECK_FOLDER = 8;
    static final int REQUEST_FOLDER = 9;
    static final int REQUEST_ACCESS = 10;
    static final int CHECK_ACCESS = 11;
    static final int GET_ACTIVE = 12;
    static final int GET_DOWNLOADS = 13;
    static final int GET_DOWNLOAD = 14;
    static final int REGISTER = 15;
    static final int UNREGISTER = 16;
    static final int ADD_ALL = 17;
    static final int PAUSE_ALL = 18;
    static final int RESUME_ALL = 19;
    static final int REMOVE_ALL = 20;

    // ── Call states ─────────────────────────────────────────────────────────────────
    static final int QUEUED = 0;
    static final int RUNNING = 1;
    static final int PARKED = 2;
    static final int DONE = 3;
    static final int STREAMING = 4;
    static final int GUIDING = 5;

    /** Marker answer telling {@link #mapped} to hand out the combined result of a chunked call. */
    static final OneDmResult JOINED = OneDmResult.of(0);

    final int kind;
    final String[] order;
    final Set<String> ids;
    OneDmRequest request;
    final String id;
    final boolean flag;
    final String path;
    final long mask;
    final Uri uri;
    final WeakReference<Activity> host; // never strongly held
    final OneDmClient.Callback callback;
    final OneDmClient.LongCallback longCallback; // receives the granted permission mask
    final OneDmClient client;
    final OneDmBatchRun batch;            // set for ADD_ALL
    final OneDmChunks chunks;             // set for PAUSE_ALL / RESUME_ALL / REMOVE_ALL
    final OneDmGuide guide;

    /**
     * Not set by the Builder; REGISTER and UNREGISTER pass this value to the service, so it must
     * be assigned before invoke runs for those kinds.
     */
    IOneDmProgressListener listener;

    // ── Worker state ────────────────────────────────────────────────────────────────
    OneDmConnection connection;
    int state = QUEUED;
    int sessionGeneration;
    long busyDeadline;
    long rateDeadline;
    int backoffStep;
    int blockedBy;

    Iterator<String> holdNext;
    int held;
    Iterator<String> releaseNext;
    int released;
    volatile boolean releasePending;
    boolean answerPosted;

    long guidedAt;
    boolean helper;
    Runnable wakeTask;
    long wakeDelay;
    OneDmResult lastRefusal;
    long parkDeadline;

    boolean retriedAfterLoss;
    boolean requestedAgain;
    boolean listenerUser;
    boolean mustStream;
    boolean readyWait;
    int busyReason;
    int accessSeen;
    int readyMark;
    ArrayList<OneDmCall> followers;

    /**
     * Copies every Builder field; a null host stays null instead of becoming an empty
     * WeakReference.
     */
    private OneDmCall(Builder builder) {
        kind = builder.kind;
        order = builder.order;
        ids = builder.ids;
        request = builder.request;
        id = builder.id;
        flag = builder.flag;
        path = builder.path;
        mask = builder.mask;
        uri = builder.uri;
        host = builder.host != null ? new WeakReference<>(builder.host) : null;
        callback = builder.callback;
        longCallback = builder.longCallback;
        client = builder.client;
        batch = builder.batch;
        chunks = builder.chunks;
        guide = builder.guide;
    }

    /**
     * Only the two list reads need a listener; GET_DOWNLOAD counts as a read in isRead but not
     * here.
     */
    boolean needsListener() {
        return kind == GET_ACTIVE || kind == GET_DOWNLOADS;
    }

    boolean isRead() {
        return kind == GET_ACTIVE || kind == GET_DOWNLOADS || kind == GET_DOWNLOAD;
    }

    boolean isRegistration() {
        return kind == REGISTER || kind == UNREGISTER;
    }

    /** A fresh copy of this call for a retry; batch, chunks and guide are not carried over. */
    OneDmCall again() {
        Builder fresh = new Builder(kind, order);
        fresh.ids = ids; fresh.request = request;
        fresh.id = id; fresh.flag = flag; fresh.path = path; fresh.mask = mask; fresh.uri = uri;
        // The host may already have been collected, and then the copy has no host at all.
        fresh.host = host != null ? host.get() : null;
        fresh.callback = callback;
        fresh.longCallback = longCallback;
        fresh.client = client;
        OneDmCall copy = new OneDmCall(fresh);
        // Marks the copy as a retry and keeps helper. Every other worker field, including listener
        // and state, starts again from its default.
        copy.requestedAgain = true;
        copy.helper = helper;
        return copy;
    }

    boolean onAddLane() {
        return kind == ADD || kind == ADD_TORRENT || kind == ADD_ALL;
    }

    /** Number of 60 KiB slots the request's parcel occupies; one for everything else. */
    int slots() {
        // Rounds the parcel size up to whole 61440-byte slots, with a minimum of one. For example,
        // a size of 61440 gives 1, 61441 gives 2, and 0 gives 1. Kinds without a request, or
        // outside ADD, ADD_TORRENT and REFRESH, always count as one slot.
        if (request != null && (kind == ADD || kind == ADD_TORRENT || kind == REFRESH)) {
            return Math.max(1, (request.getParcelSize() + OneDm.MAX_BATCH_BYTES - 1)
                    / OneDm.MAX_BATCH_BYTES);
        }
        return 1;
    }

    /**
     * True only when the answer carries an intent and its code matches the kind: 101 for
     * REQUEST_ACCESS, 107 for REQUEST_FOLDER.
     */
    boolean asksScreen(OneDmResult result) {
        return result.getIntent() != null
                && ((kind == REQUEST_ACCESS && result.getCode() == OneDm.ERROR_PERMISSION_DENIED)
                || (kind == REQUEST_FOLDER
                && result.getCode() == OneDm.ERROR_FOLDER_ACCESS_REQUIRED));
    }

    /** Runs this operation against the service. */
    OneDmResult invoke(IOneDmService service, Context context) throws RemoteException {
        // Each kind reads only its own arguments, such as id and flag for REMOVE or path for the
        // folder calls. ADD_ALL needs batch, and the three *_ALL chunk kinds need chunks; only the
        // current unit is sent per invoke.
        switch (kind) {
            case ADD:
                return service.add(request, null);
            case ADD_TORRENT:
                return addTorrent(service, context);
            case PAUSE:
                return service.pause(id);
            case RESUME:
                return service.resume(id);
            case REMOVE:
                return service.remove(id, flag);
            case REFRESH:
                return service.refreshLink(id, request, flag);
            case GET_FILE:
                return service.getFile(id);
            case CHECK_FOLDER:
                return service.checkFolderAccess(path);
            case REQUEST_FOLDER:
                return service.requestFolderAccess(path);
            case REQUEST_ACCESS:
                return service.requestAccess(mask);
            case CHECK_ACCESS:
                // checkAccess returns a bare mask, which is wrapped into a result with code 0 so
                // deliver can handle it like the others.
                return new OneDmResult.Builder(0)
                        .grantedPermissions(service.checkAccess(mask)).build();
            case GET_ACTIVE:
                return service.getActive();
            case GET_DOWNLOADS:
                // mask is narrowed to int here, so only its low 32 bits reach the service.
                return service.getDownloads((int) mask);
            case GET_DOWNLOAD:
                return service.getDownload(id);
            case REGISTER:
                return service.registerProgressListener(listener);
            case UNREGISTER:
                return service.unregisterProgressListener(listener);
            case ADD_ALL:
                return service.addAll(batch.unit());
            case PAUSE_ALL:
                return service.pauseAll(chunks.unit());
            case RESUME_ALL:
                return service.resumeAll(chunks.unit());
            case REMOVE_ALL:
                return service.removeAll(chunks.unit(), flag);
            default:
                // Any kind outside 1 to 20 fails loudly instead of returning a result.
                throw new IllegalStateException("Unknown call " + kind);
        }
    }

    /**
     * Opens uri read-only and turns opening failures into result codes without calling the
     * service: 109 for a missing file or a null descriptor, 110 for a SecurityException, 104 for
     * an IllegalArgumentException.
     */
    private OneDmResult addTorrent(IOneDmService service, Context context) throws RemoteException {
        ParcelFileDescriptor descriptor;
        try {
            descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            return OneDmResult.of(OneDm.ERROR_FILE_NOT_FOUND);
        } catch (SecurityException e) {
            return OneDmResult.of(OneDm.ERROR_FILE_ACCESS_DENIED);
        } catch (IllegalArgumentException e) {
            return OneDmResult.of(OneDm.ERROR_INVALID_ARGUMENT);
        }
        if (descriptor == null) {
            return OneDmResult.of(OneDm.ERROR_FILE_NOT_FOUND);
        }
        try {
            return service.add(request, new OneDmDescriptor(descriptor));
        } finally {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Delivers to whichever callback shape this call holds. */
    void deliver(OneDmResult result) {
        // A long callback takes precedence and gets the granted mask on success, or 0 otherwise.
        // Chunked and batch calls get the combined result, and all others get the answer with the
        // request id added.
        if (longCallback != null) {
            longCallback.onResult(result.isSuccess() ? result.getGrantedPermissions() : 0);
        } else if (batch != null || chunks != null) {
            callback.onResult(mapped(result));
        } else {
            callback.onResult(withOwnId(result));
        }
    }

    /** Maps an answer of a chunked call to the combined result of the whole call. */
    OneDmResult mapped(OneDmResult result) {
        // The JOINED marker picks up the result combined so far. Any other answer is applied to
        // every unit not yet answered, then combined. Calls with neither batch nor chunks get the
        // answer back unchanged.
        if (batch != null) {
            return result == JOINED ? batch.result() : batch.endedWith(result);
        }
        if (chunks != null) {
            return result == JOINED ? chunks.joined() : chunks.endedWith(result);
        }
        return result;
    }

    /**
     * True unless the answer is the very object its batch or chunks last combined, so a combined
     * result is not mapped twice.
     */
    boolean mapsPositions(OneDmResult result) {
        return (batch != null && !batch.isCombined(result))
                || (chunks != null && !chunks.isCombined(result));
    }

    /**
     * Needs batch or chunks; when batch is null it goes to chunks.
     */
    OneDmResult joined() {
        return batch != null ? batch.joined() : chunks.joined();
    }

    /** Stamps the request's id onto an add result that carries none. */
    OneDmResult withOwnId(OneDmResult result) {
        // Only ADD and ADD_TORRENT results are touched, and only when they carry no id or an empty
        // one; any other result comes back as the same object. The rebuilt result keeps the code,
        // both permission masks, retry delay, busy reason and folder, and takes its id from the
        // request.
        if (kind != ADD && kind != ADD_TORRENT) return result;
        if (request == null || (result.getId() != null && !result.getId().isEmpty())) return result;
        return new OneDmResult.Builder(result.getCode())
                .id(request.getId())
                .missingPermissions(result.getMissingPermissions())
                .grantedPermissions(result.getGrantedPermissions())
                .retryAfterMs(result.getRetryAfterMs())
                .busyReason(result.getBusyReason())
                .folder(result.getFolder())
                .build();
    }

    /**
     * ids starts as an empty set, so a call built without ids has an empty set instead of null,
     * unless idSet(null) is used.
     */
    static final class Builder {
        private final int kind;
        private final String[] order;
        private Set<String> ids = Collections.emptySet();
        private OneDmRequest request;
        private String id;
        private boolean flag;
        private String path;
        private long mask;
        private Uri uri;
        private Activity host;
        private OneDmClient.Callback callback;
        private OneDmClient.LongCallback longCallback;
        private OneDmClient client;
        private OneDmBatchRun batch;
        private OneDmChunks chunks;
        private OneDmGuide guide;

        Builder(int kind, String[] order) {
            this.kind = kind;
            this.order = order;
        }

        /**
         * One argument becomes a singleton, or an empty set if it is null. Otherwise nulls are
         * dropped and repeats collapse in a HashSet; for example, ("a", null, "a") gives {a}. The
         * varargs array itself must not be null.
         */
        Builder ids(String... ids) {
            if (ids.length == 1) {
                this.ids = ids[0] != null ? Collections.singleton(ids[0]) : Collections.<String>emptySet();
            } else {
                HashSet<String> set = new HashSet<>(Math.max(4, ids.length * 2));
                for (String value : ids) {
                    if (value != null) set.add(value);
                }
                this.ids = set;
            }
            return this;
        }

        Builder request(OneDmRequest request) { this.request = request; return this; }

        Builder id(String id) { this.id = id; return this; }

        Builder flag(boolean flag) { this.flag = flag; return this; }

        Builder path(String path) { this.path = path; return this; }

        Builder mask(long mask) { this.mask = mask; return this; }

        Builder uri(Uri uri) { this.uri = uri; return this; }

        Builder host(Activity host) { this.host = host; return this; }

        Builder callback(OneDmClient.Callback callback) { this.callback = callback; return this; }

        Builder longCallback(OneDmClient.LongCallback callback) { this.longCallback = callback; return this; }

        Builder client(OneDmClient client) { this.client = client; return this; }

        /**
         * The given set is stored as is, not copied, so later changes to it show through.
         */
        Builder idSet(Set<String> ids) { this.ids = ids; return this; }

        Builder batch(OneDmBatchRun batch) { this.batch = batch; return this; }

        Builder chunks(OneDmChunks chunks) { this.chunks = chunks; return this; }

        Builder guide(OneDmGuide guide) { this.guide = guide; return this; }

        OneDmCall build() {
            return new OneDmCall(this);
        }
    }
}
