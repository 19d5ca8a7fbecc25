/*
 * Gives an app access to the 1DM download manager through the shared OneDmRuntime. Each public
 * method first checks its required arguments. It then takes a reservation with reserve(), copies
 * and validates the input, and hands a OneDmCall carrying this client and its app order to
 * runtime.publish. Every early exit after a successful reservation releases it with unreserve().
 * Every early answer is posted to runtime.main, so those callbacks never run inside the calling
 * method. Single adds pick between a plain call and a one-item batch by parcel size. List
 * operations always go through a batch run or chunks.
 */
package idm.internet.download.manager.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class OneDmClient {
    /**
     * Receives the outcome of calls answered by a result code. The client's own early answers are
     * 104 for missing input, 112 when no reservation is free and 117 for an oversized payload.
     */
    public interface Callback {
        void onResult(OneDmResult result);
    }

    /**
     * Used by availability and checkAccess. When checkAccess cannot get a reservation, it receives
     * 0 instead of a code.
     */
    public interface LongCallback {
        void onResult(long value);
    }

    /**
     * Registered through observe and stopObserving. This class never calls these methods itself;
     * the runtime receives the observer.
     */
    public interface Observer {
        void onSnapshot(List<OneDmDownload> downloads);

        void onDownloads(List<OneDmDownload> downloads);

        void onRemoved(String id, int reason);

        void onAccess(long grantedMask, boolean approvalPending);
    }

    /**
     * Every call goes through this runtime. reserve and unreserve bracket each request, main
     * carries posted answers, and publish sends built calls.
     */
    private final OneDmRuntime runtime;

    /**
     * App order checked in get: one or two distinct names from the two accepted packages, in the
     * caller's order. It is a clone, so later writes to the caller's array don't change it.
     */
    private final String[] order;

    OneDmClient(OneDmRuntime runtime, String[] order) {
        this.runtime = runtime;
        this.order = order;
    }

    /**
     * Default order puts the plus package first.
     */
    public static OneDmClient get(Context context) {
        return get(context, OneDm.APP_1DM_PLUS, OneDm.APP_1DM);
    }

    public static OneDmClient get(Context context, String... preferredApps) {
        if (context == null) throw new IllegalArgumentException("No context");
        // Examples: a single "idm.internet.download.manager" passes, the same name twice fails,
        // and three names fail. A null entry fails through equals without throwing.
        boolean valid = preferredApps != null
                && (preferredApps.length == 1 || preferredApps.length == 2);
        for (int i = 0; valid && i < preferredApps.length; i++) {
            valid = OneDm.APP_1DM.equals(preferredApps[i])
                    || OneDm.APP_1DM_PLUS.equals(preferredApps[i]);
        }
        if (valid && preferredApps.length == 2) {
            valid = !preferredApps[0].equals(preferredApps[1]);
        }
        if (!valid) {
            throw new IllegalArgumentException("The order holds OneDm.APP_1DM_PLUS "
                    + "and OneDm.APP_1DM, in either order, or one of them");
        }
        // Cloning detaches the varargs array from the caller before the runtime stores it.
        return OneDmRuntime.get(context).client(preferredApps.clone());
    }

    public void availability(LongCallback callback) {
        // Needs no reservation, unlike the request methods below.
        if (callback == null) throw new IllegalArgumentException("No callback");
        runtime.availability(order, callback);
    }

    public int availabilityNow() {
        return runtime.availabilityCode(order);
    }

    public void promptInstallOrUpdate(Activity activity) {
        if (activity == null) throw new IllegalArgumentException("No activity");
        // Passes null as the third argument; only the activity and the order are supplied.
        runtime.prompt(activity, order, null);
    }

    public void requestAccess(Activity activity, long permissionMask, Callback callback) {
        if (activity == null) throw new IllegalArgumentException("No activity");
        requireCallback(callback);
        // Runs before the reservation check, so the activity is tracked even when the call is then
        // answered 112.
        runtime.trackHosts(activity);
        if (!reserved(callback, null)) return;
        publish(new OneDmCall.Builder(OneDmCall.REQUEST_ACCESS, order)
                .mask(permissionMask).host(activity).callback(callback));
    }

    public void checkAccess(long permissionMask, LongCallback callback) {
        if (callback == null) throw new IllegalArgumentException("No callback");
        // Passes a null Callback so that a busy runtime is reported as 0 on the LongCallback
        // rather than code 112.
        if (!reserved(null, callback)) {
            return;
        }
        publish(new OneDmCall.Builder(OneDmCall.CHECK_ACCESS, order)
                .mask(permissionMask).longCallback(callback));
    }

    public static boolean isGranted(long grantedMask, long permission) {
        // Needs every bit of permission set. Mask 0b0110 with permission 0b0100 gives true, with
        // 0b1100 false, and permission 0 always false.
        return permission != 0 && (grantedMask & permission) == permission;
    }

    public void add(OneDmRequest request, Callback callback) {
        // The null-callback check throws before any reservation is taken, so nothing has to be
        // released.
        requireCallback(callback);
        if (!reserved(callback, null)) return;
        if (invalid(request == null, callback)) return;
        OneDmRequest copy;
        // If copying throws, the reservation is released before rethrowing so it is not left held.
        try {
            copy = copyForAdd(request, false);
        } catch (RuntimeException e) {
            runtime.unreserve();
            throw e;
        }
        // Measured on the copy because that is what is sent, including any generated id.
        int size = copy.getParcelSize();
        if (tooLarge(size, copy.getId(), callback)) return;
        publish(addCall(copy, size, false).callback(callback));
    }

    /**
     * Builds the add call; payloads over 60 KiB go through the batch path.
     */
    private OneDmCall.Builder addCall(OneDmRequest copy, int size, boolean mayScan) {
        // Example: 61440 bytes stays on call 1, while 61441 becomes a one-item batch on call 17.
        // tooLarge has already answered anything above 278528, so only sizes 61441 through 278528
        // reach this branch.
        if (size > OneDm.MAX_BATCH_BYTES) {
            OneDmBatchRun run = OneDmBatchRun.prepare(
                    new OneDmRequest[] { copy }, true, mayScan);
            return new OneDmCall.Builder(OneDmCall.ADD_ALL, order)
                    .batch(run).idSet(run.held);
        }
        // canonical returns null for ids over 64 characters or with characters other than letters,
        // digits, '_' and '-'. ids then receives null.
        return new OneDmCall.Builder(OneDmCall.ADD, order)
                .request(copy).ids(canonical(copy.getId()));
    }

    public void add(Activity activity, OneDmRequest request, Callback callback) {
        if (activity == null) throw new IllegalArgumentException("No activity");
        requireCallback(callback);
        runtime.trackHosts(activity);
        if (!reserved(callback, null)) return;
        if (invalid(request == null, callback)) return;
        OneDmRequest copy;
        try {
            copy = copyForAdd(request, false);
        } catch (RuntimeException e) {
            runtime.unreserve();
            throw e;
        }
        int size = copy.getParcelSize();
        if (tooLarge(size, copy.getId(), callback)) return;
        // The guide stands between the call and the caller's callback.
        OneDmGuide guide = new OneDmGuide(runtime, activity, callback);
        // The guide is both attached to the call and given as its callback, so results reach the
        // caller only through it.
        publish(addCall(copy, size, true).guide(guide).callback(guide));
    }

    public void addAll(Activity activity, List<OneDmRequest> requests, Callback callback) {
        if (activity == null) throw new IllegalArgumentException("No activity");
        requireCallback(callback);
        runtime.trackHosts(activity);
        if (!reserved(callback, null)) return;
        if (invalid(requests == null, callback)) return;
        OneDmBatchRun run;
        try {
            // A null entry keeps its position in the copies.
            OneDmRequest[] copies = new OneDmRequest[requests.size()];
            int i = 0;
            for (OneDmRequest request : requests) {
                // Null entries skip copyForAdd but keep their index, so the batch can still answer
                // per position.
                copies[i++] = request != null ? copyForAdd(request, false) : null;
            }
            // The flags differ from the activity-less variant, which passes false as the third
            // argument.
            run = OneDmBatchRun.prepare(copies, false, true);
        } catch (RuntimeException e) {
            runtime.unreserve();
            throw e;
        }
        // When the run has nothing to send, the reservation is released and the run's own result
        // is posted without publishing anything.
        if (run.nothingToSend()) {
            runtime.unreserve();
            OneDmResult answer = run.result();
            runtime.main.post(() -> callback.onResult(answer));
            return;
        }
        OneDmGuide guide = new OneDmGuide(runtime, activity, callback);
        publish(new OneDmCall.Builder(OneDmCall.ADD_ALL, order)
                .batch(run).idSet(run.held).guide(guide).callback(guide));
    }

    /**
     * Adds the requests without a hosting activity; one Callback covers the whole batch.
     */
    public void addAll(List<OneDmRequest> requests, Callback callback) {
        // No size check is made here; OneDmBatchRun.prepare receives every copy.
        requireCallback(callback);
        if (!reserved(callback, null)) return;
        if (invalid(requests == null, callback)) return;
        OneDmBatchRun run;
        try {
            OneDmRequest[] copies = new OneDmRequest[requests.size()];
            int i = 0;
            for (OneDmRequest request : requests) {
                copies[i++] = request != null ? copyForAdd(request, false) : null;
            }
            run = OneDmBatchRun.prepare(copies, false, false);
        } catch (RuntimeException e) {
            runtime.unreserve();
            throw e;
        }
        if (run.nothingToSend()) {
            runtime.unreserve();
            OneDmResult answer = run.result();
            runtime.main.post(() -> callback.onResult(answer));
            return;
        }
        publish(new OneDmCall.Builder(OneDmCall.ADD_ALL, order)
                .batch(run).idSet(run.held).callback(callback));
    }

    public void addTorrent(Uri torrentFile, OneDmRequest request, Callback callback) {
        requireCallback(callback);
        if (!reserved(callback, null)) return;
        // Both the file and the request are required; either one missing is answered 104 after the
        // reservation has been released.
        if (invalid(torrentFile == null || request == null, callback)) return;
        OneDmRequest copy;
        try {
            // torrent=true empties the url, so the torrent file Uri is what identifies the
            // content.
            copy = copyForAdd(request, true);
        } catch (RuntimeException e) {
            runtime.unreserve();
            throw e;
        }
        if (tooLarge(copy.getParcelSize(), copy.getId(), callback)) return;
        publish(new OneDmCall.Builder(OneDmCall.ADD_TORRENT, order)
                .request(copy).uri(torrentFile).ids(canonical(copy.getId()))
                .callback(callback));
    }

    public void pause(String id, Callback callback) {
        // pause, resume, remove and getFile share command and differ only by call number and flag.
        command(OneDmCall.PAUSE, id, false, callback);
    }

    public void resume(String id, Callback callback) {
        command(OneDmCall.RESUME, id, false, callback);
    }

    public void remove(String id, boolean withPartFile, Callback callback) {
        command(OneDmCall.REMOVE, id, withPartFile, callback);
    }

    public void pauseAll(List<String> ids, Callback callback) {
        // The list forms go through commandAll, which splits ids into chunks.
        commandAll(OneDmCall.PAUSE_ALL, ids, false, callback);
    }

    public void resumeAll(List<String> ids, Callback callback) {
        commandAll(OneDmCall.RESUME_ALL, ids, false, callback);
    }

    public void removeAll(List<String> ids, boolean withPartFile, Callback callback) {
        commandAll(OneDmCall.REMOVE_ALL, ids, withPartFile, callback);
    }

    public void refreshLink(String downloadId, String freshUrl, Callback callback) {
        // The fresh link is not started; startNow is false.
        refreshLink(downloadId, new OneDmRequest(freshUrl), false, callback);
    }

    public void refreshLink(String downloadId, String freshVideoUrl,
                            String freshAudioUrl, Callback callback) {
        refreshLink(downloadId,
                new OneDmRequest(freshVideoUrl).audioUrl(freshAudioUrl), false, callback);
    }

    public void refreshLink(String downloadId, OneDmRequest fresh,
                            boolean startNow, Callback callback) {
        requireCallback(callback);
        if (!reserved(callback, null)) return;
        if (invalid(fresh == null, callback)) return;
        OneDmRequest copy;
        try {
            // Only the urls and headers carry over; name, folder and options are left at the
            // request's defaults.
            copy = copyForRefresh(fresh);
        } catch (RuntimeException e) {
            runtime.unreserve();
            throw e;
        }
        // A null id means the 117 answer carries no id.
        if (tooLarge(copy.getParcelSize(), null, callback)) return;
        publish(new OneDmCall.Builder(OneDmCall.REFRESH, order)
                .id(downloadId).request(copy).flag(startNow)
                .ids(canonical(downloadId)).callback(callback));
    }

    public void getFile(String id, Callback callback) {
        command(OneDmCall.GET_FILE, id, false, callback);
    }

    public void checkFolderAccess(String folderPath, Callback callback) {
        requireCallback(callback);
        if (!reserved(callback, null)) return;
        // The folder path is passed on unchecked, including null.
        publish(new OneDmCall.Builder(OneDmCall.CHECK_FOLDER, order)
                .path(folderPath).callback(callback));
    }

    public void requestFolderAccess(Activity activity, String folderPath, Callback callback) {
        if (activity == null) throw new IllegalArgumentException("No activity");
        requireCallback(callback);
        runtime.trackHosts(activity);
        if (!reserved(callback, null)) return;
        publish(new OneDmCall.Builder(OneDmCall.REQUEST_FOLDER, order)
                .path(folderPath).host(activity).callback(callback));
    }

    public void observe(Observer observer) {
        if (observer == null) throw new IllegalArgumentException("No observer");
        // No reservation is taken; the runtime receives both this client and the observer.
        runtime.observe(this, observer);
    }

    public void stopObserving(Observer observer) {
        if (observer == null) throw new IllegalArgumentException("No observer");
        runtime.stopObserving(this, observer);
    }

    public void getActive(Callback callback) {
        requireCallback(callback);
        if (!reserved(callback, null)) return;
        publish(new OneDmCall.Builder(OneDmCall.GET_ACTIVE, order).callback(callback));
    }

    public void getDownloads(int filter, Callback callback) {
        requireCallback(callback);
        if (!reserved(callback, null)) return;
        // The filter is sent through the mask field.
        publish(new OneDmCall.Builder(OneDmCall.GET_DOWNLOADS, order)
                .mask(filter).callback(callback));
    }

    public void getDownload(String id, Callback callback) {
        requireCallback(callback);
        if (!reserved(callback, null)) return;
        // The id is sent both raw and canonical, as in command.
        publish(new OneDmCall.Builder(OneDmCall.GET_DOWNLOAD, order)
                .id(id).ids(canonical(id)).callback(callback));
    }

    /** Returns a short English description of a result code. */
    public static String describe(int code) {
        // Unlisted codes fall to the default case, so 150 gives "Unknown code 150".
        switch (code) {
            case 0: return "OK";
            case OneDm.CODE_ACCEPTED: return "Accepted; 1DM is carrying it out";
            case OneDm.CODE_SAVED_NOT_STARTED: return "Saved; not started";
            case OneDm.CODE_STREAMED: return "Delivered in parts";
            case OneDm.ERROR_NOT_CONNECTED: return "Not connected to 1DM";
            case OneDm.ERROR_PERMISSION_DENIED:
                return "Permission not granted";
            case OneDm.ERROR_PERMISSION_BLOCKED:
                return "The user blocked this app's requests in 1DM";
            case OneDm.ERROR_NOT_FOUND: return "Download not found";
            case OneDm.ERROR_INVALID_ARGUMENT: return "Invalid argument";
            case OneDm.ERROR_INVALID_STATE:
                return "Not possible in the download's current state";
            case OneDm.ERROR_ALREADY_EXISTS: return "Already exists";
            case OneDm.ERROR_FOLDER_ACCESS_REQUIRED:
                return "1DM needs access to the folder";
            case OneDm.ERROR_INVALID_FOLDER: return "Invalid folder";
            case OneDm.ERROR_FILE_NOT_FOUND: return "File not found";
            case OneDm.ERROR_FILE_ACCESS_DENIED: return "File access denied";
            case OneDm.ERROR_ACCESS_DISABLED:
                return "Other apps are turned off in 1DM's settings";
            case OneDm.ERROR_BUSY: return "1DM is busy; try again";
            case OneDm.ERROR_RATE_LIMITED: return "Too many requests; try again later";
            case OneDm.ERROR_UNSUPPORTED: return "Not supported";
            case OneDm.ERROR_START_REFUSED: return "1DM could not run the command now";
            case OneDm.ERROR_INTERNAL: return "Internal error";
            case OneDm.ERROR_TOO_LARGE: return "Too large";
            case OneDm.ERROR_CANCELLED: return "Cancelled";
            case OneDm.ERROR_NOT_INSTALLED: return "1DM is not installed";
            case OneDm.ERROR_UPDATE_REQUIRED: return "1DM needs an update";
            case OneDm.ERROR_BIND_TIMEOUT: return "1DM did not answer in time";
            case OneDm.ERROR_DISCONNECTED: return "The connection to 1DM was lost";
            case OneDm.ERROR_SDK_UPDATE_REQUIRED:
                return "This app's 1DM SDK is too old for the installed 1DM";
            default: return "Unknown code " + code;
        }
    }

    // ---- internals ----

    private void command(int sequence, String id, boolean flag, Callback callback) {
        // Shared body for the single-id commands. Unlike commandAll, a null id is not answered 104
        // here; it is sent as given.
        requireCallback(callback);
        if (!reserved(callback, null)) return;
        publish(new OneDmCall.Builder(sequence, order)
                .id(id).flag(flag).ids(canonical(id)).callback(callback));
    }

    private void commandAll(int sequence, List<String> ids, boolean flag, Callback callback) {
        requireCallback(callback);
        if (!reserved(callback, null)) return;
        // A null list is answered 104; an empty list is left to OneDmChunks.prepare.
        if (invalid(ids == null, callback)) return;
        OneDmChunks chunks;
        try {
            chunks = OneDmChunks.prepare(ids);
        } catch (RuntimeException e) {
            runtime.unreserve();
            throw e;
        }
        publish(new OneDmCall.Builder(sequence, order)
                .flag(flag).chunks(chunks).idSet(chunks.held).callback(callback));
    }

    private void publish(OneDmCall.Builder call) {
        // The client is attached here, so every call built in this class carries it.
        runtime.publish(call.client(this).build());
    }

    private boolean invalid(boolean condition, Callback callback) {
        // Callers must already hold a reservation, because a true condition releases one before
        // answering 104.
        if (!condition) return false;
        runtime.unreserve();
        answer(callback, OneDm.ERROR_INVALID_ARGUMENT);
        return true;
    }

    private boolean reserved(Callback callback, LongCallback longCallback) {
        // When reserve fails, a Callback gets 112 and otherwise the LongCallback gets 0, both
        // posted to main.
        if (runtime.reserve()) return true;
        if (callback != null) {
            answer(callback, OneDm.ERROR_BUSY);
        } else {
            runtime.main.post(() -> longCallback.onResult(0L));
        }
        return false;
    }

    private void answer(Callback callback, int code) {
        runtime.main.post(() -> callback.onResult(OneDmResult.of(code)));
    }

    /**
     * Answers 117 when the payload is over the size limit, naming the id
     * when one is given, and releases the reservation.
     */
    private boolean tooLarge(int size, String singleId, Callback callback) {
        // A size of 278528 passes and 278529 is answered 117. The reservation is released first,
        // so callers must already hold one.
        if (size <= OneDm.MAX_REQUEST_BYTES) return false;
        runtime.unreserve();
        OneDmResult answer = singleId != null
                ? new OneDmResult.Builder(OneDm.ERROR_TOO_LARGE).id(singleId).build()
                : OneDmResult.of(OneDm.ERROR_TOO_LARGE);
        runtime.main.post(() -> callback.onResult(answer));
        return true;
    }

    private static void requireCallback(Callback callback) {
        if (callback == null) throw new IllegalArgumentException("No callback");
    }

    /**
     * Copies the request with trimmed text fields and assigns a random
     * upper-case id when the caller supplied none. A torrent's url is left
     * empty.
     */
    static OneDmRequest copyForAdd(OneDmRequest caller, boolean torrent) {
        // Text fields pass through trim, so null becomes "". The folder value and the caller's id
        // are carried over untrimmed.
        OneDmRequest copy = new OneDmRequest(torrent ? "" : trim(caller.getUrl()))
                .audioUrl(trim(caller.getAudioUrl()))
                .fileName(trim(caller.getFileName()))
                .folder(caller.getFolder())
                .subfolder(trim(caller.getSubfolder()))
                .connections(caller.getConnections())
                .startPaused(caller.isStartPaused())
                .wifiOnly(caller.isWifiOnly())
                .overwrite(caller.isOverwrite())
                .secure(caller.isSecure());
        // Headers are re-added in index order as name and value pairs.
        for (int i = 0, n = caller.getHeaderCount(); i < n; i++) {
            copy.header(caller.getHeaderName(i), caller.getHeaderValue(i));
        }
        String id = caller.getId();
        // A null or empty id is replaced by a random UUID upper-cased with Locale.ROOT, so locale
        // rules can't alter its letters.
        copy.id(TextUtils.isEmpty(id) ? UUID.randomUUID().toString().toUpperCase(Locale.ROOT) : id);
        return copy;
    }

    static OneDmRequest copyForRefresh(OneDmRequest caller) {
        // The refresh copy gets no id; the target download is named separately in the call.
        OneDmRequest copy = new OneDmRequest(trim(caller.getUrl()))
                .audioUrl(trim(caller.getAudioUrl()));
        for (int i = 0, n = caller.getHeaderCount(); i < n; i++) {
            copy.header(caller.getHeaderName(i), caller.getHeaderValue(i));
        }
        return copy;
    }

    private static String trim(String value) {
        // Null maps to "", so copies never hold a null text field.
        return value == null ? "" : value.trim();
    }

    /**
     * Upper-cases ASCII only ([a-z] -> [A-Z]). Returns null when the id is
     * null, empty, longer than 64 characters, or holds anything other than
     * letters, digits, '_' and '-'.
     */
    static String canonical(String id) {
        // Examples: "job_7a" gives "JOB_7A", "job 7" gives null, and 65 characters give null.
        // Non-ASCII letters such as 'é' also give null.
        if (id == null || id.isEmpty() || id.length() > OneDm.MAX_ID_LENGTH) return null;
        char[] out = new char[id.length()];
        for (int i = 0; i < out.length; i++) {
            char c = id.charAt(i);
            // 'a' minus 'A' is 32, so 'q' becomes 'Q'.
            if (c >= 'a' && c <= 'z') c -= 'a' - 'A';
            else if (!(c >= 'A' && c <= 'Z') && !(c >= '0' && c <= '9') && c != '_' && c != '-') {
                return null;
            }
            out[i] = c;
        }
        return new String(out);
    }
}
