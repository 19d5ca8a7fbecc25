/*
 * Drives one blocked call through the user-facing steps it still needs, then hands the outcome
 * back. notReady shows an install or update prompt, and the inner lifecycle tracker waits for the
 * host activity to come back from the store before reporting the return to the runtime. answered
 * routes later replies either to the single-request path (added) or to the batch paths (owed, then
 * items). Each question to the user is a helper call whose callback posts the decision onto the
 * runtime's intake lane, which then resumes or completes the call. The asked, foldered, covered
 * and prompted flags limit each kind of question to once per guide.
 */
package idm.internet.download.manager.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Carries a blocked [OneDmCall] through the decisions it needs next to an open
 * screen (install or update prompt, permission consent, folder pick) and then
 * resumes or completes the connection with the outcome.
 */
final class OneDmGuide implements OneDmClient.Callback, OneDmPrompt.Outcome {

    private final OneDmRuntime runtime;
    /**
     * Receives the final result through onResult; done keeps that to at most one delivery.
     */
    private final OneDmClient.Callback callback;
    /**
     * Replaced by each notReady and answered, so helper calls reuse the latest call's connection
     * and order.
     */
    private OneDmCall call;
    /** Weak so the guide does not keep the host Activity alive. */
    private volatile WeakReference<Activity> host;
    /**
     * Set once consent was requested; after that, refusals are taken instead of asked again.
     */
    private boolean asked;
    /**
     * Set once denied batch items were retried under a grant, so that retry happens only once.
     */
    private boolean covered;
    /**
     * Set once a folder pick was offered, for a single request or for a batch.
     */
    private boolean foldered;
    /**
     * Set once the install or update prompt was shown; a second notReady answers with its code
     * directly.
     */
    private boolean prompted;
    private boolean done;
    /**
     * The not-ready code answered when the user dismisses the prompt or the host dies before
     * leaving.
     */
    private int notReady;
    /**
     * Non-null only while lifecycle callbacks are registered; stopTracking clears it.
     */
    private Tracker tracker;

    OneDmGuide(OneDmRuntime runtime, Activity host, OneDmClient.Callback callback) {
        this.runtime = runtime;
        this.host = new WeakReference<>(host);
        this.callback = callback;
    }

    /** 1DM is missing or too old: prompt once to install or update it, otherwise answer with the code. */
    void notReady(OneDmCall call, int code, String packageName) {
        this.call = call;
        final Activity shown = host.get();
        // Only codes 200 and 201 get a prompt, only once and only with a live host; anything else
        // answers with the code at once.
        if (prompted || shown == null
                || (code != OneDm.ERROR_NOT_INSTALLED && code != OneDm.ERROR_UPDATE_REQUIRED)) {
            finish(OneDmResult.of(code));
            return;
        }
        prompted = true;
        notReady = code;
        // The tracker is registered before the dialog shows, so it sees the host's pause when the
        // store opens.
        tracker = new Tracker(shown);
        tracker.application.registerActivityLifecycleCallbacks(tracker);
        OneDmPrompt.show(shown, code, packageName, this);
    }

    @Override
    public void onOutcome(int outcome) {
        // Outcomes after tracking stopped, or after the user already went away, are ignored.
        if (tracker == null || tracker.away) return;
        // Only an opened store with a live host waits; NO_STORE, DISMISSED or a lost host answer
        // with the saved not-ready code.
        if (outcome == OneDmPrompt.STORE_OPENED && host.get() != null) {
            tracker.away = true; // wait for the user to come back from the store
        } else {
            finish(OneDmResult.of(notReady));
        }
    }

    /**
     * Follows the host activity while the user is in the store: a resume after
     * a pause reports the return, a destroy before leaving ends the call, and a
     * configuration change rebinds to the recreated instance.
     */
    private final class Tracker implements Application.ActivityLifecycleCallbacks {
        final Application application;
        Activity host;
        /**
         * Set by a pause of the host; a later resume counts as a return only if away is also set.
         */
        boolean paused;
        boolean away;
        /**
         * Class of a host destroyed for a configuration change; with task it identifies the
         * replacement instance.
         */
        Class<?> recreating;
        int task;

        Tracker(Activity host) {
            this.host = host;
            this.application = host.getApplication();
        }

        @Override public void onActivityCreated(Activity activity, Bundle saved) {
            // Bind the recreated instance of the same class in the same task.
            if (recreating == null || activity.getClass() != recreating
                    || activity.getTaskId() != task) return;
            host = activity;
            OneDmGuide.this.host = new WeakReference<>(activity);
            recreating = null;
        }

        @Override public void onActivityPaused(Activity activity) {
            if (activity == host) paused = true;
        }

        @Override public void onActivityResumed(Activity activity) {
            if (activity != host) return;
            // Example: the store opens (away set), the host pauses, then resumes, giving
            // returned(false). A resume while not away clears paused, so an earlier pause never
            // counts.
            if (away && paused) returned(false);
            else paused = false;
        }

        @Override public void onActivityDestroyed(Activity activity) {
            if (activity != host) return;
            if (!away) { // destroyed before the user left for the store
                finish(OneDmResult.of(notReady));
                return;
            }
            // A configuration change keeps the wait alive: the tracker drops the old instance and
            // rebinds in onActivityCreated.
            if (activity.isChangingConfigurations()) {
                recreating = activity.getClass();
                task = activity.getTaskId();
                host = null;
                return;
            }
            // A real destroy while away clears the guide's host and reports the return with gone
            // set.
            OneDmGuide.this.host = new WeakReference<>(null);
            returned(true);
        }

        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle out) {}
    }

    /**
     * Tracking stops before the runtime is told, so no further lifecycle event reports a second
     * return.
     */
    private void returned(boolean gone) {
        stopTracking();
        runtime.returned(call, gone);
    }

    /** Asks 1DM, from the shown activity, for the missing permissions. */
    private void askAccess(Activity shown, long needed, OneDmClient.Callback consented) {
        // The helper call carries the needed permission mask, the showing activity and the consent
        // callback under the guided call's order.
        call.connection.submitHelper(new OneDmCall.Builder(
                        OneDmCall.REQUEST_ACCESS, call.order)
                .mask(needed).host(shown).callback(consented).build());
    }

    private void askFolder(Activity shown, String pick, OneDmClient.Callback picked) {
        // Submits a helper call with the folder to pick under the same order; picked receives the
        // chooser's result.
        call.connection.submitHelper(new OneDmCall.Builder(
                        OneDmCall.REQUEST_FOLDER, call.order)
                .path(pick).host(shown).callback(picked).build());
    }

    /** Routes a reply to the single request, the batch owing consent, or the batch's items. */
    void answered(OneDmCall call, OneDmResult result) {
        // A batch that still owes consent is handled before its items; items run only once owed()
        // returns null.
        this.call = call;
        if (call.batch == null) added(result);
        else if (call.batch.owed() != null) owed(result);
        else items();
    }

    // Single-Request ---------------------------------------------------------

    private void added(OneDmResult result) {
        final Activity shown = host.get();
        // Code 101 asks for consent once, and code 107 with a non-empty folder offers a pick once;
        // anything else, or a lost host, completes with the result.
        if (result.getCode() == OneDm.ERROR_PERMISSION_DENIED && !asked && shown != null) {
            asked = true;
            final long needed = result.getMissingPermissions();
            // The consent reply is processed on the intake lane rather than on the thread that
            // delivers it.
            askAccess(shown, needed, consent -> decide(() -> addConsented(needed, consent)));
        } else if (result.getCode() == OneDm.ERROR_FOLDER_ACCESS_REQUIRED && !foldered
                && shown != null && !result.getFolder().isEmpty()) {
            // Let the user pick a folder; a declined pick answers with the original refusal.
            foldered = true;
            askFolder(shown, result.getFolder(), picked ->
                    decide(() -> addFoldered(result, picked)));
        } else complete(result);
    }

    private void addConsented(long needed, OneDmResult consent) {
        // A full grant resumes, a partial grant completes with a 101 result listing what is still
        // missing, and a failed consent completes with its own result. Example: needed 0b110 and
        // granted 0b010 leave missing 0b100.
        if (consent.isSuccess() && OneDmClient.isGranted(consent.getGrantedPermissions(), needed)) {
            resume();
        } else if (consent.isSuccess()) {
            long granted = consent.getGrantedPermissions();
            complete(new OneDmResult.Builder(OneDm.ERROR_PERMISSION_DENIED)
                    .missingPermissions(needed & ~granted).grantedPermissions(granted).build());
        } else complete(consent);
    }

    private void addFoldered(OneDmResult folder, OneDmResult picked) {
        // A successful non-empty pick rewrites the request into that folder and resumes; a
        // successful but empty pick keeps the 107 result, and a failed pick completes with its own
        // failure.
        if (picked.isSuccess() && !picked.getFolder().isEmpty()) {
            call.request = atFolder(call.request, picked.getFolder());
            resume();
        } else {
            complete(picked.isSuccess() ? folder : picked);
        }
    }

    // Batches ----------------------------------------------------------------

    /** The batch owes consent before it can go on: ask once, otherwise take the refusal. */
    private void owed(OneDmResult consent) {
        final OneDmBatchRun run = call.batch;
        final Activity shown = host.get();
        if (!asked && shown != null) {
            asked = true;
            // Asks for pending needs that are not yet granted, falling back to the reply's missing
            // mask when the grant already covers them. Example: pending 0b111 and granted 0b011
            // ask for 0b100.
            long beyond = run.pendingNeeds() & ~run.granted();
            final long needed = beyond != 0L ? beyond : consent.getMissingPermissions();
            askAccess(shown, needed, next -> decide(() -> owedConsented(needed, next)));
            return;
        }
        // Already asked, or no host: the batch takes the refusal, and step decides whether to
        // resume or go on to the items.
        step(run.owedTaken(null));
    }

    private void owedConsented(long needed, OneDmResult consent) {
        final OneDmBatchRun run = call.batch;
        long granted = consent.getGrantedPermissions();
        // A grant with PERMISSION_ADD replays the batch under that grant and resumes; a failure
        // other than 101 ends the owed step with it; otherwise the partial grant is recorded and
        // the refusal taken with what is still missing.
        if (consent.isSuccess() && (granted & OneDm.PERMISSION_ADD) != 0L) {
            run.replay(granted);
            resume();
        } else if (!consent.isSuccess() && consent.getCode() != OneDm.ERROR_PERMISSION_DENIED) {
            step(run.owedEnded(consent));
        } else {
            run.consented(granted);
            step(run.owedTaken(new OneDmResult.Builder(OneDm.ERROR_PERMISSION_DENIED)
                    .missingPermissions(needed & ~granted).grantedPermissions(granted).build()));
        }
    }

    private void step(int owed) {
        // A returned DONE goes on to the batch's items; any other value resumes the call.
        if (owed == OneDmBatchRun.DONE) items();
        else resume();
    }

    private void items() {
        final OneDmBatchRun run = call.batch;
        final Activity shown = host.get();
        final int size = run.size();
        int[] denied = new int[size];
        int count = 0;
        long needs = 0L;
        // Collects the positions answered 101 and ORs their needs into one mask.
        for (int i = 0; i < size; i++) {
            if (run.codeAt(i) != OneDm.ERROR_PERMISSION_DENIED) continue;
            denied[count++] = i;
            needs |= OneDmBatchRun.need(run.requestAt(i));
        }
        // Ask for the needs of the denied items that are not granted yet.
        if (count > 0 && !asked && shown != null) {
            asked = true;
            long needed = needs & ~run.granted();
            // If the grant already covers every collected need, the batch's missing mask is asked
            // for instead.
            if (needed == 0L) needed = run.missing();
            // Trimmed so the callback holds exactly the denied positions.
            final int[] which = Arrays.copyOf(denied, count);
            askAccess(shown, needed, consent -> decide(() -> itemsConsented(which, consent)));
            return;
        } else if (count > 0 && run.consent() >= 0L && !covered) {
            // Once only: retry the denied items the current grant now covers.
            covered = true;
            // Only items whose needs are fully covered are retried; with none, the flow falls
            // through to the folder pick.
            int[] again = coveredOf(run, denied, count, run.granted());
            if (again.length > 0) {
                run.again(again, null);
                resumeOrComplete(run);
                return;
            }
        }
        // One folder pick per guide, for the earliest named item, and only with a live host.
        final OneDmBatchRun.Named named = foldered || shown == null
                ? null : run.earliestNamed();
        if (named != null) {
            foldered = true;
            askFolder(shown, named.folder,
                    pick -> decide(() -> itemsFoldered(named.position, pick)));
            return;
        }
        // Nothing left to ask: complete with the batch's joined result.
        complete(run.joined());
    }

    private void itemsConsented(int[] which, OneDmResult consent) {
        final OneDmBatchRun run = call.batch;
        // A failure other than 101 relabels the asked items with it and re-runs items, which skips
        // asking because asked is set.
        if (!consent.isSuccess() && consent.getCode() != OneDm.ERROR_PERMISSION_DENIED) {
            run.relabel(which, consent);
            items();
            return;
        }
        long granted = consent.getGrantedPermissions();
        // Recording the grant and setting covered keeps items() from retrying the same items
        // again.
        run.consented(granted);
        covered = true;
        int[] again = coveredOf(run, which, which.length, granted);
        if (again.length > 0) {
            run.again(again, null);
            resumeOrComplete(run);
            return;
        }
        // No asked item is fully covered, so items() goes on to the folder pick or completes.
        items();
    }

    /** The denied positions whose needs the grant fully covers. */
    private static int[] coveredOf(OneDmBatchRun run, int[] which, int count, long granted) {
        int[] again = new int[count];
        int covered = 0;
        // Example: needs 0b01 and 0b11 under grant 0b01 keep only the first position.
        for (int n = 0; n < count; n++) {
            long need = OneDmBatchRun.need(run.requestAt(which[n]));
            if ((granted & need) == need) again[covered++] = which[n];
        }
        // Returns the array itself when every position is covered, and a trimmed copy otherwise.
        return covered == count ? again : Arrays.copyOf(again, covered);
    }

    private void itemsFoldered(int denied, OneDmResult picked) {
        final OneDmBatchRun run = call.batch;
        if (picked.isSuccess() && !picked.getFolder().isEmpty()) {
            // Move every folder-refused item that named the same folder and subfolder.
            OneDmRequest named = run.requestAt(denied);
            int size = run.size();
            int[] which = new int[size];
            OneDmRequest[] resubmit = new OneDmRequest[size];
            int count = 0;
            for (int n = 0; n < size; n++) {
                OneDmRequest request = run.requestAt(n);
                // Only items refused with 107 whose folder and subfolder match the picked item's,
                // under equal's null-or-empty rule, are moved.
                if (run.codeAt(n) != OneDm.ERROR_FOLDER_ACCESS_REQUIRED
                        || !equal(request.getFolder(), named.getFolder())
                        || !equal(request.getSubfolder(), named.getSubfolder())) continue;
                which[count] = n;
                resubmit[count++] = atFolder(request, picked.getFolder());
            }
            // The batch resends these positions with the rewritten requests.
            run.again(Arrays.copyOf(which, count), Arrays.copyOf(resubmit, count));
            resumeOrComplete(run);
        } else {
            // A single-item batch carries the chooser's failure as its own result.
            if (run.single && !picked.isSuccess()) {
                run.relabel(new int[]{0}, picked);
            }
            // Otherwise the batch completes with its items' results as they stand.
            complete(run.joined());
        }
    }

    private void complete(OneDmResult result) {
        // complete and resume hand the guided call back to its connection, to finish or to
        // continue.
        call.connection.complete(call, result);
    }

    private void resume() {
        call.connection.resume(call);
    }

    /** Completes when nothing is left to send, otherwise resumes. */
    private void resumeOrComplete(OneDmBatchRun run) {
        if (run.nothingToSend()) complete(run.joined());
        else resume();
    }

    /** Runs the decision on the runtime's intake lane. */
    private void decide(Runnable work) {
        runtime.intakeLane.execute(work);
    }

    /** Relays the result once and stops tracking the host. */
    @Override public void onResult(OneDmResult result) {
        if (done) return;
        done = true;
        // Stops tracking first, so a late lifecycle event cannot report a return after the result.
        stopTracking();
        callback.onResult(result);
    }

    private void finish(OneDmResult result) {
        // Answers through the runtime rather than the connection, and unregisters the tracker.
        stopTracking();
        runtime.answer(call, result);
    }

    private void stopTracking() {
        if (tracker == null) return;
        tracker.application.unregisterActivityLifecycleCallbacks(tracker);
        tracker = null;
    }

    private static boolean equal(String a, String b) {
        // Null and empty count as equal: equal(null, "") and equal("", null) are true, and
        // equal(null, "a") is false.
        return a == null ? (b == null || b.isEmpty())
                : a.equals(b) || (a.isEmpty() && b == null);
    }

    private static OneDmRequest atFolder(OneDmRequest from, String folder) {
        // Copies every field except folder and subfolder: the picked folder replaces the folder
        // and the subfolder is cleared.
        OneDmRequest to = new OneDmRequest(from.getUrl())
                .audioUrl(from.getAudioUrl()).fileName(from.getFileName())
                .folder(folder).subfolder("")
                .connections(from.getConnections()).startPaused(from.isStartPaused())
                .wifiOnly(from.isWifiOnly()).overwrite(from.isOverwrite())
                .secure(from.isSecure());
        // Headers are copied by index, in order.
        for (int n = 0, headers = from.getHeaderCount(); n < headers; n++) {
            to.header(from.getHeaderName(n), from.getHeaderValue(n));
        }
        // The id is carried over unchanged.
        return to.id(from.getId());
    }
}
