/*
 * Takes an array of requests, refuses null entries, repeated canonical ids and oversized parcels
 * up front, and packs the rest into groups of at most 100 positions under a byte budget. Each
 * group is marshalled once, cut into 61440-byte slices and sent as one stream of OneDmBatch units;
 * replies come back through answered, which either advances the slice walk or settles the group.
 * Busy and rate-limited items are set aside and revisited before the next fresh group through
 * following, which the caller sees as WAIT, NEXT or DONE. Every path writes the per-position
 * codes, ids and reasons arrays, and result folds them into one cached OneDmResult. A guided run
 * may hold one permission refusal as owed, to be settled later by owedTaken, owedEnded or replay.
 */
package idm.internet.download.manager.sdk;

import java.util.AbstractList;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// Splits a batch of requests into groups that fit one dispatch, sends each group in slices, and folds the
// replies into per-item codes and one combined result.
final class OneDmBatchRun {
    /**
     * Step signals returned by answered, spent, unresolved and the owed handlers: NEXT means
     * unit() can be sent, WAIT means the current group sits behind waitFor, and DONE means nothing
     * is left to send.
     */
    static final int NEXT = 1;
    static final int WAIT = 2;
    static final int DONE = 3;
    // A reply that does not match the slice in flight.
    static final int UNMARKED = 4;
    // The run holds an owed refusal and the caller is asked to guide the user; at most once per run.
    static final int GUIDE = 5;

    // Code of an item that is not decided yet.
    private static final int PENDING = Integer.MIN_VALUE;

    /**
     * Indexed by position, like codes, ids, reasons and marks; again may overwrite entries with
     * replacement requests.
     */
    private final OneDmRequest[] requests;
    /**
     * Outcome per position, PENDING while undecided; result turns any leftover PENDING into 118 in
     * place.
     */
    private final int[] codes;
    /**
     * Starts as empty strings and takes ids from replies; any refusal resets an entry to empty.
     */
    private final String[] ids;
    private final int[] reasons;
    /**
     * When set, result reports position 0 alone instead of item lists.
     */
    final boolean single;

    /**
     * Allows unresolved to hold back one code 101 refusal as owed.
     */
    private final boolean guided;
    /**
     * Insertion-ordered canonical ids accepted by the constructor, used to refuse repeats.
     */
    final Set<String> held;

    // Groups of positions waiting to be sent, each within the item and byte limits of a dispatch.
    private ArrayDeque<int[]> groups = new ArrayDeque<>();
    /**
     * Group under construction; filled counts its used slots and fillingBytes sums their parcel
     * sizes.
     */
    private int[] filling;
    private int filled;
    private long fillingBytes;
    /**
     * Positions currently sent or waited on; null once nothing is left.
     */
    private int[] group;
    // The current group as slice units; the slices are rebuilt only when the group changes.
    private OneDmBatch[] units;
    /**
     * Index in units of the slice to send next.
     */
    private int ordinal;
    // Session the current units were sent on; a different session restarts the group from its first slice.
    private int streamSession;
    /**
     * Cached per group array and compared by reference, so a rebuilt array is marshalled again
     * even when it holds the same positions.
     */
    private byte[][] slices;
    private int[] slicedGroup;
    private int sliceTotal;

    /**
     * Refusal the current group waits behind; non-null means inWait is true.
     */
    OneDmResult waitFor;
    // The current wait is a rate-limit wait rather than a busy wait.
    boolean waitRate;
    // When the rate wait may end, or zero when the refusal named no retry time.
    long waitDue;
    /**
     * Positions refused busy one by one, kept ascending, resent after the current group;
     * busyRefusal is their joined refusal.
     */
    private int[] busyLater;
    private OneDmResult busyRefusal;
    // Rate-limited position sets, kept in the order they may be retried.
    private ArrayList<RateSet> rateLater = new ArrayList<>(2);

    private static final class RateSet {
        final int[] positions;
        final OneDmResult refusal;
        final long due;
        /**
         * The due time, or the time of queueing when no due time was given; rateLater stays sorted
         * by it.
         */
        final long order;
        // Refused as a whole group; such a set is never merged with others.
        final boolean whole;

        RateSet(int[] positions, OneDmResult refusal, long due, long order, boolean whole) {
            this.positions = positions;
            this.refusal = refusal;
            this.due = due;
            this.order = order;
            this.whole = whole;
        }
    }
    // Set when an item gets a code; cleared when read.
    private boolean progressed;
    /**
     * Last permission mask recorded by noteGranted or consented; missing ORs the missing masks
     * seen, and retryAfter keeps the largest retry time.
     */
    private long granted;
    private long missing;
    private long retryAfter;
    /**
     * Folders reported with code 107, one per reply or refusal at most; earliestNamed picks among
     * them.
     */
    private ArrayList<Named> named = new ArrayList<>(2);
    // Some reply carried per-item codes.
    private boolean anyItems;
    /**
     * Refusal held back for the caller after GUIDE; cleared by owedTaken, owedEnded or replay.
     */
    private OneDmResult owed;
    // A guided refusal is owed at most once per run.
    private boolean owedOnce;

    /**
     * Stays -1 until consented; any value of zero or more changes how result reports missing
     * permissions.
     */
    private long consent = -1;
    /**
     * Last built result; again and relabel clear it so joined builds a new one.
     */
    private OneDmResult combined;

    static final class Named {
        final int position;
        final String folder;

        Named(int position, String folder) {
            this.position = position;
            this.folder = folder;
        }
    }

    /**
     * Also creates marks and canonicalIds, which are declared further down. Passing n - i as left
     * keeps the last group's array no larger than the positions remaining.
     */
    private OneDmBatchRun(OneDmRequest[] requests, boolean single, boolean guided) {
        int n = requests.length;
        this.requests = requests;
        this.single = single;
        this.guided = guided;
        codes = new int[n];
        ids = new String[n];
        reasons = new int[n];
        marks = new int[n];
        canonicalIds = new String[n];
        Arrays.fill(ids, "");
        held = new LinkedHashSet<>(Math.max(4, n * 2));
        for (int i = 0; i < n; i++) {
            // A null request is refused at once; it is never queued and its canonical id stays
            // null.
            if (requests[i] == null) {
                codes[i] = OneDm.ERROR_INVALID_ARGUMENT;
                continue;
            }
            String key = OneDmClient.canonical(requests[i].getId());
            // A null key skips the repeat check, so requests without a canonical id are never
            // refused as repeats.
            if (key != null && !held.add(key)) {
                // A repeated id is refused.
                codes[i] = OneDm.ERROR_INVALID_ARGUMENT;
                continue;
            }
            canonicalIds[i] = key;
            queue(i, n - i);
        }
        // Closes the trailing partial group and takes the first. When every position was refused,
        // group stays null and nothingToSend reports true.
        queued();
        group = groups.poll();
    }

    // Adds an entry to the group being filled, closing the group first when this entry would not fit beside
    // the ones already held, and closing it once it reaches its item count.
    private void queue(int position, int left) {
        int size = requests[position].getParcelSize();
        // For example, a 300000-byte parcel exceeds 278528, so it gets 117, never enters a group
        // and is not left pending.
        if (size > OneDm.MAX_REQUEST_BYTES) {
            // Too large to ride any dispatch.
            codes[position] = OneDm.ERROR_TOO_LARGE;
            return;
        }
        codes[position] = PENDING;
        // For example, with 8000000 bytes already held, a 200000-byte entry would pass 8110080, so
        // the held entries close as a group of their own and this entry opens the next one.
        if (filling != null && fillingBytes + size > 8110080L) {
            queued();
        }
        if (filling == null) {
            // Group arrays are sized by the positions left: 250 entries that all fit give groups
            // of 100, 100 and 50. Entries skipped later only leave an array short, and queued
            // trims it.
            filling = new int[Math.min(OneDm.MAX_BATCH, left)];
            fillingBytes = 0;
        }
        filling[filled++] = position;
        fillingBytes += size;
        if (filled == filling.length) {
            queued();
        }
    }

    /**
     * Closes the open group, copying it down when short so that each queued array's length equals
     * its count; does nothing when no group is open.
     */
    private void queued() {
        if (filling == null) {
            return;
        }
        groups.add(filled == filling.length ? filling : Arrays.copyOf(filling, filled));
        filling = null;
        filled = 0;
    }

    static OneDmBatchRun prepare(OneDmRequest[] copies, boolean single, boolean guided) {
        return new OneDmBatchRun(copies, single, guided);
    }

    // No request was queued for sending.
    boolean nothingToSend() {
        return group == null;
    }

    // The unit to send next for the current group; a fresh walk starts a new stream from the first slice.
    OneDmBatch unit() {
        // No walk is in flight, so any wait is cleared before a new stream is built.
        if (units == null) {
            waitFor = null;
            waitRate = false;
            waitDue = 0;
            if (slicedGroup != group) {
                ArrayList<OneDmRequest> send = new ArrayList<>(group.length);
                for (int p : group) {
                    send.add(requests[p]);
                }
                byte[] total = OneDmBatch.marshal(send);
                // Ceiling division: a 130000-byte marshal gives 3 slices of 61440, 61440 and 7120
                // bytes. An empty marshal still gives one empty slice through the max.
                int parts = Math.max(1, (total.length + OneDm.MAX_BATCH_BYTES - 1)
                        / OneDm.MAX_BATCH_BYTES);
                slices = new byte[parts][];
                for (int i = 0; i < parts; i++) {
                    int from = i * OneDm.MAX_BATCH_BYTES;
                    slices[i] = Arrays.copyOfRange(total, from,
                            Math.min(total.length, from + OneDm.MAX_BATCH_BYTES));
                }
                sliceTotal = total.length;
                slicedGroup = group;
            }
            // Every fresh walk takes a new stream number, even when the cached slices are reused.
            int stream = OneDmBatch.nextStream();
            OneDmBatch[] fresh = new OneDmBatch[slices.length];
            for (int i = 0; i < fresh.length; i++) {
                // The third argument is 1 on every slice but the last and 0 on the last; each unit
                // carries the full marshalled length.
                fresh[i] = new OneDmBatch(stream, i, i + 1 < fresh.length ? OneDmBatch.FLAG_MORE : 0,
                        slices[i], sliceTotal);
            }
            units = fresh;
            ordinal = 0;
        }
        // Keeps returning the same unit until answered moves ordinal.
        return units[ordinal];
    }

    // Records the session the current units go out on; units started on another session are dropped so
    // the group restarts from its first slice.
    void dispatched(int stream) {
        // Units begun under another session are dropped so the next unit() builds a fresh stream;
        // with no units in flight, the given session is adopted.
        if (units != null && stream != streamSession) {
            units = null;
            ordinal = 0;
        }
        if (units == null) {
            streamSession = stream;
        }
    }

    boolean inWait() {
        return waitFor != null;
    }

    // Folds one reply into the run: advances the walk if it was the one expected, or resolves the group.
    int answered(OneDmResult r, long now, int readyMark) {
        // No walk is in flight, so no reply can belong to one.
        if (units == null) {
            return UNMARKED;
        }
        int last = units.length - 1;
        int through = r.acceptedThrough();
        if (ordinal < last) {
            // Slices before the last only move the walk forward.
            if (r.getCode() != 0 || through < ordinal) {
                return UNMARKED;
            }
            // A reply may vouch for several slices at once: with 4 slices, ordinal 0 and through
            // 2, ordinal becomes 3. It never passes the last slice.
            ordinal = Math.min(through + 1, last);
            return NEXT;
        }
        // The final slice's reply must name exactly the last index.
        if (through != last) {
            return UNMARKED;
        }
        // The walk is over whatever follows, so the group is kept in sent before units are
        // cleared.
        int[] sent = group;
        units = null;
        ordinal = 0;
        noteGranted(r);
        int code = r.getCode();
        int[] each = r.getItemCodes();
        // A nonzero code, or a success whose item count does not match the group, settles the
        // group as a whole; refuse turns code 0 into 116.
        if (code != 0 || each.length != sent.length) {
            // The whole group stays current and waits behind r, with each position marked by the
            // ready mark.
            if (code == OneDm.ERROR_BUSY) {
                waitFor = r;
                waitRate = false;
                waitDue = 0;
                for (int p : sent) {
                    marks[p] = readyMark;
                }
                return WAIT;
            }
            // Queued as a whole set, which following never merges with others.
            if (code == OneDm.ERROR_RATE_LIMITED) {
                queueRate(sent, r, now, true);
                return following();
            }
            refuse(sent, r);
            return following();
        }
        anyItems = true;
        String[] itemIds = r.getItemIds();
        int[] waiting = null;
        int[] rates = null;
        int waits = 0;
        int rated = 0;
        // True when the reply has no folder; once the first 107 item takes the folder this turns
        // true, so one reply names at most one position.
        boolean named = r.getFolder().isEmpty();
        for (int i = 0; i < sent.length; i++) {
            int position = sent[i];
            int verdict = each[i];
            // Busy and rate items take their code provisionally, so they are no longer pending,
            // until a later reply for the position overwrites it.
            if (verdict == OneDm.ERROR_BUSY || verdict == OneDm.ERROR_RATE_LIMITED) {
                codes[position] = verdict;
                reasons[position] = r.getBusyReason();
                if (verdict == OneDm.ERROR_BUSY) {
                    marks[position] = readyMark;
                    if (waiting == null) {
                        waiting = new int[sent.length];
                    }
                    waiting[waits++] = position;
                } else {
                    if (rates == null) {
                        rates = new int[sent.length];
                    }
                    rates[rated++] = position;
                }
                continue;
            }
            // Items past the end of the reply's id list get an empty id.
            resolve(position, verdict, i < itemIds.length ? itemIds[i] : "", r);
            if (verdict == OneDm.ERROR_PERMISSION_DENIED) {
                missing |= r.getMissingPermissions();
            }
            if (verdict == OneDm.ERROR_FOLDER_ACCESS_REQUIRED && !named) {
                this.named.add(new Named(position, r.getFolder()));
                named = true;
            }
        }
        if (waiting != null) {
            // When every item is busy and nothing was deferred before, the sent array itself is
            // kept; otherwise the busy positions are merged into the ascending deferred list.
            busyLater = merged(busyLater, busyLater == null && waits == sent.length ? sent : waiting, waits);
            busyRefusal = joinedRefusal(busyRefusal, r);
        }
        if (rates != null) {
            // Items refused one by one may later be merged with other such sets.
            queueRate(rated == sent.length ? sent : Arrays.copyOf(rates, rated), r, now, false);
        }
        return following();
    }

    // Queues a rate-limited set, ordered by its due time or, when the refusal named none, by now.
    private void queueRate(int[] positions, OneDmResult r, long now, boolean whole) {
        // For example, now 5000 with retry 2000 gives due and order 7000; a refusal without a
        // retry time gives due 0 and order 5000.
        long due = r.getRetryAfterMs() > 0 ? now + r.getRetryAfterMs() : 0;
        RateSet set = new RateSet(positions, r, due, due > 0 ? due : now, whole);
        int slot = rateLater.size();
        // Insertion from the tail keeps equal orders in arrival order.
        while (slot > 0 && rateLater.get(slot - 1).order > set.order) {
            slot--;
        }
        rateLater.add(slot, set);
        rateSeen = true;
    }

    // Merges two ascending position lists, keeping walk order.
    private static int[] merged(int[] a, int[] b, int bCount) {
        // With no first list, b is returned trimmed to bCount, or b itself when it is full.
        if (a == null) {
            return bCount == b.length ? b : Arrays.copyOf(b, bCount);
        }
        int[] out = new int[a.length + bCount];
        int i = 0, j = 0, k = 0;
        while (i < a.length && j < bCount) {
            // Equal values are taken from b first. For example, a {2, 5} and b {3} give {2, 3, 5}.
            out[k++] = a[i] < b[j] ? a[i++] : b[j++];
        }
        while (i < a.length) {
            out[k++] = a[i++];
        }
        while (j < bCount) {
            out[k++] = b[j++];
        }
        return out;
    }

    // Busy refusals with different reasons combine into one with no reason and the longer retry time.
    private static OneDmResult joinedRefusal(OneDmResult before, OneDmResult r) {
        // The same reason keeps the newer reply unchanged; reasons 3 and 5 give reason 0 with the
        // larger of the two retry times.
        if (before != null && before.getBusyReason() != r.getBusyReason()) {
            return new OneDmResult.Builder(OneDm.ERROR_BUSY)
                    .busyReason(0)
                    .retryAfterMs(Math.max(before.getRetryAfterMs(), r.getRetryAfterMs()))
                    .build();
        }
        return r;
    }

    // The wait ran out: unless it came from a successful reply, the waiting group is refused, without
    // counting as progress.
    int spent(OneDmResult refusal) {
        // The wait is cleared before the refusal is applied, and its retry time counts toward the
        // combined result.
        OneDmResult waited = waitFor;
        waitFor = null;
        waitRate = false;
        waitDue = 0;
        retryAfter = Math.max(retryAfter, refusal.getRetryAfterMs());
        boolean was = progressed;
        // A wait behind a successful reply, as joinedRefusal can leave for busy items, is not
        // refused; those positions keep their busy codes.
        if (waited == null || waited.getCode() != 0) {
            refuse(group, refusal);
        }
        // A refusal caused by a timed-out wait does not count as progress.
        progressed = was;
        return following();
    }

    // Keeps only the flagged positions in the waiting group; the others wait with the busy-deferred ones.
    void readyOnly(boolean[] ready) {
        // ready is indexed like group. For example, group {4, 7, 9} with ready {true, false, true}
        // keeps {4, 9}, and 7 joins busyLater.
        int covered = 0;
        for (boolean c : ready) {
            if (c) {
                covered++;
            }
        }
        // When none or all are flagged, the group is left as it is.
        if (covered == 0 || covered == group.length) {
            return;
        }
        int[] pinned = new int[covered];
        int[] left = new int[group.length - covered];
        int p = 0;
        int l = 0;
        for (int i = 0; i < group.length; i++) {
            if (ready[i]) {
                pinned[p++] = group[i];
            } else {
                left[l++] = group[i];
            }
        }
        busyLater = merged(busyLater, left, left.length);
        busyRefusal = joinedRefusal(busyRefusal, waitFor);
        group = pinned;
    }

    // A reply that ends the current group. The first permission refusal of a guided run is held as owed;
    // otherwise the group is refused and the run moves on, or ends for the codes that stop it.
    int unresolved(OneDmResult r) {
        int code = r.getCode();
        // Only the first code 101 of a guided run; group and units stay intact so the group can be
        // replayed or settled later.
        if (guided && !owedOnce && code == OneDm.ERROR_PERMISSION_DENIED) {
            owedOnce = true;
            owed = r;
            noteGranted(r);
            return GUIDE;
        }
        units = null;
        ordinal = 0;
        waitFor = null;
        boolean was = progressed;
        refuse(group, r);
        // Busy and rate refusals do not count as progress.
        if (code == OneDm.ERROR_BUSY || code == OneDm.ERROR_RATE_LIMITED) {
            progressed = was;
        }
        // Codes 111, 101, 102 and 203 end the run; any other code moves to the next group or wait.
        return code == OneDm.ERROR_ACCESS_DISABLED || code == OneDm.ERROR_PERMISSION_DENIED
                || code == OneDm.ERROR_PERMISSION_BLOCKED || code == OneDm.ERROR_DISCONNECTED
                ? ended() : following();
    }

    // Drops everything still queued or waiting; nothing more will be sent.
    private int ended() {
        // Fresh containers replace the deferred queues; decided codes are kept, and undecided
        // items keep PENDING.
        groups = new ArrayDeque<>();
        group = null;
        busyLater = null;
        busyRefusal = null;
        rateLater = new ArrayList<>(2);
        return DONE;
    }

    // Restarts the current group from its first slice.
    void restart() {
        units = null;
        ordinal = 0;
    }

    /**
     * Reads and clears the flag, so each item progress is reported once.
     */
    boolean progressed() {
        boolean was = progressed;
        progressed = false;
        return was;
    }

    /**
     * Canonical id per position; null for null requests and refused repeats.
     */
    private final String[] canonicalIds;

    // Canonical ids of the waiting group.
    List<String> waitingIds() {
        // The view keeps the group array as it is now, so later regrouping does not change it,
        // while ids are read live.
        final int[] waiting = group;
        return new AbstractList<String>() {
            @Override
            public String get(int index) {
                return canonicalIds[waiting[index]];
            }

            @Override
            public int size() {
                return waiting.length;
            }
        };
    }

    // Moves to whatever is next, in this order: busy-deferred positions first, then the earliest
    // rate-deferred set, then the next group.
    private int following() {
        // Busy-deferred positions always go before rate sets and fresh groups, and their wait
        // carries no due time.
        if (busyLater != null) {
            group = busyLater;
            waitFor = busyRefusal;
            waitRate = false;
            waitDue = 0;
            busyLater = null;
            busyRefusal = null;
            return WAIT;
        }
        if (!rateLater.isEmpty()) {
            // For example, queued item sets ordered 7000, 7000 and 9000 merge the first two into
            // one group due at 7000, and the 9000 set stays queued. A whole set neither pulls
            // others nor is pulled.
            RateSet window = rateLater.remove(0);
            int[] ready = window.positions;
            // Item-level sets due no later than this one ride along; whole-group sets never merge.
            while (!window.whole && !rateLater.isEmpty() && !rateLater.get(0).whole
                    && rateLater.get(0).order <= window.order) {
                int[] more = rateLater.remove(0).positions;
                ready = merged(ready, more, more.length);
            }
            group = ready;
            waitFor = window.refusal;
            waitRate = true;
            waitDue = window.due;
            return WAIT;
        }
        // With every wait used up, the next fresh group is taken; none left means DONE.
        group = groups.poll();
        return group != null ? NEXT : DONE;
    }

    // Mark of the reply that last refused each position as busy.
    private final int[] marks;

    /**
     * waiting indexes the current group, not the position array.
     */
    int markAt(int waiting) {
        return marks[group[waiting]];
    }

    // Size of the waiting group.
    int waitingCount() {
        return group.length;
    }

    // A rate wait is active or queued.
    boolean ratePending() {
        // && binds tighter than ||, so a current wait counts only when it is a rate wait.
        return !rateLater.isEmpty() || waitFor != null && waitRate;
    }

    // Set when a rate refusal is queued; cleared when read.
    private boolean rateSeen;

    boolean takeRateSeen() {
        boolean seen = rateSeen;
        rateSeen = false;
        return seen;
    }

    private void resolve(int position, int code, String id, OneDmResult r) {
        progressed = true;
        codes[position] = code;
        // A null id is stored as empty; only busy code 112 records a busy reason.
        ids[position] = id != null ? id : "";
        if (code == OneDm.ERROR_BUSY) {
            reasons[position] = r.getBusyReason();
        }
    }

    private void refuse(int[] positions, OneDmResult r) {
        if (positions == null || positions.length == 0) {
            return;
        }
        // A successful code cannot mark refused positions as success; code 0 becomes 116.
        int code = r.getCode() == 0 ? OneDm.ERROR_INTERNAL : r.getCode();
        noteGranted(r);
        for (int p : positions) {
            progressed = true;
            codes[p] = code;
            ids[p] = "";
            reasons[p] = r.getBusyReason();
        }
        if (code == OneDm.ERROR_PERMISSION_DENIED) {
            missing |= r.getMissingPermissions();
        }
        retryAfter = Math.max(retryAfter, r.getRetryAfterMs());
        if (code == OneDm.ERROR_FOLDER_ACCESS_REQUIRED && !r.getFolder().isEmpty()) {
            // A code 107 folder is attached to the first refused position only.
            named.add(new Named(positions[0], r.getFolder()));
        }
    }

    // Records the granted permissions when the reply names any, or when it is a permission refusal.
    private void noteGranted(OneDmResult r) {
        // A zero mask is recorded only with code 101, so a permission refusal can clear granted.
        if (r.getGrantedPermissions() != 0 || r.getCode() == OneDm.ERROR_PERMISSION_DENIED) {
            granted = r.getGrantedPermissions();
        }
    }

    OneDmResult owed() {
        return owed;
    }

    // Settles the owed refusal with the given reply, or with the owed refusal itself when there is none.
    int owedTaken(OneDmResult consented) {
        OneDmResult refusal = owed;
        owed = null;
        // owedOnce is already set, so a second 101 here refuses the group and ends the run instead
        // of asking again.
        return unresolved(consented != null ? consented : refusal);
    }

    // Refuses the current group with the given reply and ends the run.
    int owedEnded(OneDmResult refusal) {
        owed = null;
        units = null;
        ordinal = 0;
        waitFor = null;
        // Refuses only the current group; ended then drops everything still queued.
        refuse(group, refusal);
        return ended();
    }

    // Drops the owed refusal and resends the current units from the first slice under the given grant.
    void replay(long granted) {
        // ordinal goes back to 0 while units are kept, so the same stream is sent again from its
        // first slice.
        owed = null;
        ordinal = 0;
        consented(granted);
    }

    void consented(long mask) {
        consent = mask;
        // From now on, result reports only the needed bits still missing from this mask.
        granted = mask;
    }

    long consent() {
        return consent;
    }

    long granted() {
        return granted;
    }

    long missing() {
        return missing;
    }

    int size() {
        return codes.length;
    }

    int codeAt(int position) {
        return codes[position];
    }

    OneDmRequest requestAt(int position) {
        return requests[position];
    }

    Named earliestNamed() {
        Named first = null;
        for (Named n : named) {
            // Folders whose position was given another code since are skipped, and the lowest
            // position wins.
            if ((first == null || n.position < first.position)
                    && codes[n.position] == OneDm.ERROR_FOLDER_ACCESS_REQUIRED) {
                first = n;
            }
        }
        return first;
    }

    // Permission bits one request needs; overwriting needs one more.
    static long need(OneDmRequest request) {
        // For example, an overwriting request needs 18 and any other request needs 2.
        return OneDm.PERMISSION_ADD
                | (request.isOverwrite() ? OneDm.PERMISSION_OVERWRITE_FILES : 0L);
    }

    // Permission bits still needed by the undecided items.
    long pendingNeeds() {
        long mask = 0;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == PENDING) {
                mask |= need(requests[i]);
            }
        }
        return mask;
    }

    // Puts the given positions back to pending, optionally with replacement requests, drops their named
    // folders, and regroups them for sending.
    void again(int[] positions, OneDmRequest[] replacements) {
        // Codes are reset before the folder filter so that the folders of these positions are
        // dropped; replacements must line up with positions by index.
        combined = null;
        int n = positions.length;
        for (int k = 0; k < n; k++) {
            int p = positions[k];
            if (replacements != null) {
                requests[p] = replacements[k];
            }
            codes[p] = PENDING;
            ids[p] = "";
            reasons[p] = 0;
        }
        ArrayList<Named> keep = new ArrayList<>(named.size());
        for (Named disclosure : named) {
            if (codes[disclosure.position] != PENDING) {
                keep.add(disclosure);
            }
        }
        named = keep;
        for (int k = 0; k < n; k++) {
            // queue marks each position pending again, or 117 when a replacement is too large, and
            // groups them after any groups already queued.
            queue(positions[k], n - k);
        }
        queued();
        // The current group becomes the head of the queue and any walk in flight is dropped.
        group = groups.poll();
        units = null;
        ordinal = 0;
    }

    // Gives the positions a final code taken from another reply.
    void relabel(int[] positions, OneDmResult superseding) {
        combined = null;
        // Code 0 becomes 116, as in refuse; the positions are not marked as progress.
        int code = superseding.getCode() == 0 ? OneDm.ERROR_INTERNAL : superseding.getCode();
        for (int p : positions) {
            codes[p] = code;
            ids[p] = "";
            reasons[p] = superseding.getBusyReason();
        }
        if (code == OneDm.ERROR_PERMISSION_DENIED) {
            missing |= superseding.getMissingPermissions();
        }
        retryAfter = Math.max(retryAfter, superseding.getRetryAfterMs());
        noteGranted(superseding);
    }

    boolean isCombined(OneDmResult candidate) {
        return candidate == combined;
    }

    // Builds the combined result. Items still undecided get code 118; busy reasons that disagree combine
    // to no reason, and after a consent only the permissions still not granted are reported missing.
    OneDmResult result() {
        // busy is -1 until a busy item is seen; first takes the code of the first non-null
        // request.
        int busy = -1;
        int first = Integer.MIN_VALUE;
        boolean denied = false;
        long stillMissing = 0;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == PENDING) {
                codes[i] = OneDm.ERROR_CANCELLED;
            }
            int code = codes[i];
            if (code == OneDm.ERROR_BUSY) {
                // Reasons 3 and 3 give 3; reasons 3 and then 5 give 0, and once 0 the value stays
                // 0.
                busy = busy != -1 && busy != reasons[i] ? 0 : reasons[i];
            }
            if (first == Integer.MIN_VALUE && requests[i] != null) {
                first = code;
            }
            if (code == OneDm.ERROR_PERMISSION_DENIED) {
                denied = true;
                if (consent >= 0) {
                    // After a consent, each denied request adds only the needed bits that are
                    // still not granted.
                    stillMissing |= need(requests[i]) & ~granted;
                }
            }
        }
        // No denial reports nothing missing; a consent with bits still lacking reports those bits,
        // and otherwise the accumulated missing mask is reported.
        long outer = !denied ? 0 : (consent >= 0 && stillMissing != 0 ? stillMissing : missing);
        Named disclosure = earliestNamed();
        String header = disclosure != null ? disclosure.folder : null;
        OneDmResult r;
        if (single) {
            // When no reply gave an id, the request's own id is reported; a null request has none.
            String id = ids[0].isEmpty() && requests[0] != null ? requests[0].getId() : ids[0];
            OneDmResult.Builder b = new OneDmResult.Builder(codes[0]).id(id).grantedPermissions(granted);
            r = guidance(b, busy, outer, header).build();
        } else {
            // The first request's code becomes the overall code only when no reply carried
            // per-item codes; otherwise the overall code is 0.
            int whole = !anyItems && first != Integer.MIN_VALUE ? first : 0;
            r = guidance(new OneDmResult.Builder(whole).items(codes, ids).grantedPermissions(granted), busy, outer, header).build();
        }
        // Cached so that isCombined and joined can recognise it.
        combined = r;
        return r;
    }

    OneDmResult joined() {
        return combined != null ? combined : result();
    }

    private OneDmResult.Builder guidance(OneDmResult.Builder b, int busy, long outerMissing, String header) {
        if (outerMissing != 0) {
            b.missingPermissions(outerMissing);
        }
        if (retryAfter > 0) {
            b.retryAfterMs(retryAfter);
        }
        if (header != null) {
            b.folder(header);
        }
        // Only a positive reason is reported, which leaves out both "none seen" and "reasons
        // disagreed".
        if (busy > 0) {
            b.busyReason(busy);
        }
        return b;
    }

    // Ends the run with the given reply: undecided items take its code, and a wait's retry time is kept
    // only when the positions it covered hold decided codes.
    OneDmResult endedWith(OneDmResult cause) {
        // A result already built is returned unchanged.
        if (cause == combined) {
            return cause;
        }
        // A wait's retry time counts only when some of its positions already hold a decided code.
        if (waitFor != null && anyDecided(group)) {
            retryAfter = Math.max(retryAfter, waitFor.getRetryAfterMs());
        }
        if (busyRefusal != null && anyDecided(busyLater)) {
            retryAfter = Math.max(retryAfter, busyRefusal.getRetryAfterMs());
        }
        for (RateSet set : rateLater) {
            if (anyDecided(set.positions)) {
                retryAfter = Math.max(retryAfter, set.refusal.getRetryAfterMs());
            }
        }
        // Undecided items take the cause's code, with 0 turned into 116, so the result leaves none
        // to become 118.
        int code = cause.getCode() == 0 ? OneDm.ERROR_INTERNAL : cause.getCode();
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == PENDING) {
                codes[i] = code;
                reasons[i] = cause.getBusyReason();
            }
        }
        if (cause.getCode() == OneDm.ERROR_PERMISSION_DENIED) {
            missing |= cause.getMissingPermissions();
        }
        retryAfter = Math.max(retryAfter, cause.getRetryAfterMs());
        noteGranted(cause);
        return result();
    }

    /**
     * A null list has nothing decided.
     */
    private boolean anyDecided(int[] positions) {
        if (positions == null) {
            return false;
        }
        for (int p : positions) {
            if (codes[p] != PENDING) {
                return true;
            }
        }
        return false;
    }
}
