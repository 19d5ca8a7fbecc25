/*
 * Reassembles chunked deliveries that arrive on binder threads through onProgress: units are
 * appended under `lock` until a final unit, and the result becomes a Delivery in the `waiting`
 * slot or, if that is taken, the `held` slot. drain() runs on runtime.drainLane. Each pass runs
 * one queued task, decodes one delivery, or applies the waiting one. Applying updates the cache,
 * snapshot staging and claimed reads, and collects the results in a HandOff. The HandOff is posted
 * to runtime.main, and a delivery's HandOff reschedules the drain when it has run. Fields outside
 * `lock` are changed only by code that drain() runs, and every queue() call must be followed by
 * kick() before anything drains.
 */
package idm.internet.download.manager.sdk;

import android.os.BadParcelableException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Receives chunked progress deliveries from the service, reassembles and
// decodes them on the drain lane, folds them into a cache of active downloads
// and hands the resulting events, snapshots and read results to main.
final class OneDmListener extends IOneDmProgressListener.Stub {

    // A fully assembled delivery; `entries` is set once it is decoded.
    static final class Delivery {
        /**
         * Epoch of the registration whose units formed this delivery; an EndTask compares it
         * against its cutoff.
         */
        final long epoch;
        final long id;
        /**
         * Order of the final unit, used as the ack key and to recognise a resend of this delivery.
         */
        final long finalOrder;
        // Flag bit 2 of the units: the delivery is applied as a staged snapshot.
        final boolean resync;
        /**
         * Takes over the listener's assembly list, which onProgress replaces with a new list
         * before clearing its assembly state.
         */
        final ArrayList<byte[]> parts;
        /**
         * Sum of the part lengths, so join() can size its output without another pass.
         */
        final int size;
        List<OneDmEntries.Entry> entries;

        Delivery(long epoch, long id, long finalOrder, boolean resync,
                ArrayList<byte[]> parts, int size) {
            this.epoch = epoch;
            this.id = id;
            this.finalOrder = finalOrder;
            this.resync = resync;
            this.parts = parts;
            this.size = size;
        }

        /**
         * A single part is returned as is. Otherwise the parts are copied end to end; for parts of
         * 3 and 5 bytes, out has 8 bytes and the second part starts at offset 3.
         */
        byte[] join() {
            if (parts.size() == 1) return parts.get(0);
            byte[] out = new byte[size];
            int at = 0;
            int n = parts.size();
            for (int i = 0; i < n; i++) {
                byte[] p = parts.get(i);
                System.arraycopy(p, 0, out, at, p.length);
                at += p.length;
            }
            return out;
        }
    }

    // Epoch fencing and the assembly of the delivery currently arriving,
    // guarded by `lock`.
    private final Object lock = new Object();
    /**
     * Highest epoch accepted so far; ended() resets it to 0 so the next registration's first unit
     * is adopted.
     */
    private long epoch;
    /**
     * Units below this are stale. For example, if epoch 5 ends, the floor becomes 6, and a late
     * epoch-5 unit fails the check even though `epoch` is now 0.
     */
    private long epochFloor;
    /**
     * Id of the delivery being assembled, -1 while no unit 0 has been taken.
     */
    private long assembling = -1;
    /**
     * Index of the unit expected next; anything else breaks the assembly.
     */
    private int nextUnit;
    // Taken from unit 0 of the assembling delivery.
    private boolean assemblyResync;
    private ArrayList<byte[]> parts = new ArrayList<>();
    /**
     * Running byte count of `parts`, passed on as the Delivery size.
     */
    private int assemblyBytes;

    /**
     * Epoch and order of the last unit or delivery acked; a unit matching both is acked again
     * rather than reassembled.
     */
    private long ackedEpoch;
    private long ackedOrder;
    // At most two assembled deliveries: `waiting` is applied next, `held`
    // follows it. Each tracks whether it has been acked.
    private Delivery waiting;
    /**
     * Set by decode() or promoteHeldLocked(); an acked slot survives dropUnacceptedLocked().
     */
    private boolean waitingAcked;
    private Delivery held;
    private boolean heldAcked;
    // True while a delivery's hand-off is posted to main and has not run yet;
    // no further delivery is applied meanwhile.
    private boolean onMain;

    private final OneDmConnection connection;
    private final OneDmRuntime runtime;
    // Set while a drain is scheduled or running; only the rising edge
    // schedules one.
    private boolean draining;
    // A task was queued without scheduling a drain; kick() starts it.
    private volatile boolean kickDue;
    /**
     * Run by drain() ahead of deliveries, in queue order, except for an EndTask that must wait
     * (see drain()).
     */
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

    // Active downloads only, in insertion order.
    private final LinkedHashMap<String, OneDmDownload> cache = new LinkedHashMap<>();
    // Rows of a snapshot being staged; non-null while one is open.
    private ArrayList<OneDmDownload> staging;
    // Request id of the staged snapshot's rows, -1 while not yet known.
    private long stagingRequest = -1;
    // Rows received for the staged snapshot, null ones included.
    private long stagedRaw;
    // liveCount when staging began: newer live events win at commit.
    private long stagingFrom;
    // A snapshot has been committed, so observers can get their baseline from
    // the cache.
    private boolean committed;
    // Access state as last reported by the service.
    private long accessMask;
    /**
     * Starts true, and registered() sets it true again while access is not yet known.
     */
    private boolean enabled = true;
    /**
     * Set by granted() and disabled(); while false, registered() may overwrite the mask with the
     * registration's state.
     */
    private boolean accessKnown;
    /**
     * Set when the service reports access off; together with `probing`, noDataConfirmed() uses it
     * to tell observers no snapshot will come.
     */
    private boolean offConfirmed;
    // Attached observers with their attach counts.
    private final IdentityHashMap<OneDmClient.Observer, Integer> observers = new IdentityHashMap<>();
    // Observers still waiting for their first snapshot.
    private final Set<OneDmClient.Observer> needBaseline =
            Collections.newSetFromMap(new IdentityHashMap<OneDmClient.Observer, Boolean>());
    /**
     * Cached unmodifiable copy of the cache values, rebuilt by start() after cacheChanged() nulls
     * it.
     */
    private List<OneDmDownload> startList;
    // Bumped on every access change; a probe reply from an older value is stale.
    private int accessControls;

    // A blocking read claimed by this listener, collecting its rows.
    static final class Read {
        /**
         * The call handed to connection.readDone or readsEnded when the read finishes.
         */
        final OneDmCall call;
        /**
         * Request id that rows and ends carry to be matched to this read.
         */
        final long request;
        final ArrayList<OneDmDownload> rows = new ArrayList<>();
        // Rows received, null ones included; compared with the end entry's count.
        long rawRows;
        // liveCount when the read was claimed.
        final long claimedAt;

        /**
         * claimedAt is the current liveCount, so only live events stamped later override this
         * read's rows.
         */
        Read(OneDmCall call, long request, long claimedAt) {
            this.call = call;
            this.request = request;
            this.claimedAt = claimedAt;
        }
    }
    // Claimed reads by request id, and entries that arrived for a request not
    // yet claimed.
    private final HashMap<Long, Read> reads = new HashMap<>();
    private final HashMap<Long, ArrayList<OneDmEntries.Entry>> early = new HashMap<>();
    /**
     * Marks a removal inside a HandOff event sequence, between runs of changed downloads.
     */
    private static final class Removal {
        final String id;
        final int status;
        Removal(String id, int status) { this.id = id; this.status = status; }
    }

    // Newest version of a download (null once removed) seen while a read or a
    // staging is open, stamped with a rising liveCount.
    private static final class Live {
        /**
         * The liveCount value of the latest event for this id; compared with stagingFrom and
         * claimedAt.
         */
        long at;
        OneDmDownload version;
    }
    /**
     * Keyed by download id. It is cleared once no read and no staging remain open, so it only
     * grows while one of them is open.
     */
    private final HashMap<String, Live> live = new HashMap<>();
    /**
     * Monotonic counter shared by Live stamps, stagingFrom and Read.claimedAt; ended() clears
     * `live` but never resets this.
     */
    private long liveCount;

    private static final int NOT_SEEN = Integer.MIN_VALUE;

    OneDmListener(OneDmConnection connection, OneDmRuntime runtime) {
        this.connection = connection;
        this.runtime = runtime;
    }

    // Binder entry point: one unit of a chunked delivery. Units of a delivery
    // arrive in order; flag bit 1 marks a non-final unit, which is acked at once.
    @Override
    public void onProgress(OneDmProgress u) {
        // A null unit is ignored without an ack.
        if (u == null) return;
        boolean ack = false;
        boolean schedule = false;
        boolean broken = false;
        synchronized (lock) {
            // Checked against both the fence and the current epoch, so both pre-end units and
            // units of an older epoch are dropped silently.
            if (u.epoch < epochFloor || u.epoch < epoch) return; // stale epoch
            if (u.epoch > epoch) {                      // newer epoch
                // Adopting a newer epoch discards partial assembly and unacked deliveries of the
                // old one.
                epoch = u.epoch;
                dropUnacceptedLocked();
            }
            if (u.epoch == ackedEpoch && u.order == ackedOrder) {
                // Resend of the last acked unit: ack again.
                ack = true;
            } else if ((held != null && !heldAcked && u.order == held.finalOrder)
                    || (waiting != null && !waitingAcked && u.order == waiting.finalOrder)) {
                return;                                 // resend of an unacked delivery: drop
            } else if ((u.unit == 0 && assembling == -1)
                    || (u.unit == nextUnit && u.delivery == assembling)) {
                // Only unit 0 starts an assembly and carries the resync flag; later units must
                // continue the same delivery id in sequence.
                if (u.unit == 0) {
                    assembling = u.delivery;
                    assemblyResync = (u.flags & OneDmProgress.FLAG_RESYNC) != 0;
                }
                parts.add(u.bytes);
                assemblyBytes += u.bytes.length;
                nextUnit++;
                if ((u.flags & OneDmProgress.FLAG_MORE) != 0) {
                    ack = true;                        // consumed, still assembling
                    ackedEpoch = u.epoch;
                    ackedOrder = u.order;
                } else {
                    // A unit with flag bit 1 clear is the last one. It is not acked here; decode()
                    // or promoteHeldLocked() acks the whole delivery by its final order.
                    Delivery d = new Delivery(u.epoch, u.delivery, u.order,
                            assemblyResync, parts, assemblyBytes);
                    // Swapped before clearAssemblyLocked(), because parts.clear() would otherwise
                    // empty the list the Delivery now owns.
                    parts = new ArrayList<>();
                    clearAssemblyLocked();
                    // The first free slot takes the delivery: `waiting` if empty, otherwise
                    // `held`.
                    if (waiting == null) { waiting = d; waitingAcked = false; }
                    else { held = d; heldAcked = false; }
                    schedule = scheduleLocked();
                }
            } else {                                    // wrong unit: drop the assembly
                // A unit out of sequence, or a unit 0 while another delivery is still assembling,
                // discards the assembly and reports the listener failed.
                broken = true;
                clearAssemblyLocked();
            }
        }
        // Ack, failure and scheduling calls run after `lock` is released.
        if (ack) connection.ack(u.epoch, u.order);
        if (broken) connection.listenerFailed();
        if (schedule) runtime.drainLane.execute(this::drain);
    }

    /**
     * parts is cleared in place, so any list already handed to a Delivery must be swapped out
     * first.
     */
    private void clearAssemblyLocked() {
        assembling = -1;
        nextUnit = 0;
        parts.clear();
        assemblyBytes = 0;
    }

    // Drops the assembly and any delivery not yet acked; a held delivery moves
    // up if the waiting one is dropped. Caller holds `lock`.
    private void dropUnacceptedLocked() {
        // Acked deliveries survive and are still applied. For example, an acked waiting and an
        // unacked held keep waiting and drop held.
        clearAssemblyLocked();
        if (held != null && !heldAcked) held = null;
        if (waiting != null && !waitingAcked) { waiting = null; promoteHeldLocked(); }
    }

    // True if the caller must schedule a drain. Caller holds `lock`.
    private boolean scheduleLocked() {
        // Only the first caller after an idle drain gets true and executes it; the others see
        // `draining` already set.
        if (draining) return false;
        draining = true;
        return true;
    }

    // Registration succeeded: adopt a newer epoch and, unless access is already
    // known, the registration's mask.
    void registered(long serviceEpoch, long state) {
        // Only a higher epoch is adopted, so a late registration reply cannot roll back an epoch
        // that units already raised.
        synchronized (lock) {
            if (serviceEpoch > epoch) {
                epoch = serviceEpoch;
                dropUnacceptedLocked();
            }
        }
        // Queued without a drain, so it only runs after kick() or a drain that other work starts.
        queue(() -> {
            if (!accessKnown) {
                accessMask = state;
                enabled = true;
            }
        });
    }

    // A queued reset task; a waiting delivery of an epoch below `cutoff` is
    // applied before it runs.
    private abstract static class EndTask implements Runnable {
        /**
         * Equals epochFloor at the time of ended(); drain() holds this task back while a decoded
         * waiting delivery of a lower epoch exists.
         */
        final long cutoff;
        EndTask(long cutoff) { this.cutoff = cutoff; }
    }

    // The registration ended: fence off its epoch and queue a reset of all
    // state. Open reads end with `terminal`.
    void ended(boolean forDormancy, int terminal) {
        final long cutoff;
        synchronized (lock) {
            // Raises the floor above the ending epoch and never lowers it, even if ended() runs
            // twice.
            epochFloor = Math.max(epochFloor, epoch + 1);
            epoch = 0;
            dropUnacceptedLocked();
            cutoff = epochFloor;
        }
        // Because of the cutoff, an acked delivery of the ended epoch is applied first and then
        // wiped by this reset. For example, floor 6 and a decoded waiting delivery of epoch 5
        // means apply, then reset.
        queue(new EndTask(cutoff) {
            @Override public void run() {
                cache.clear();
                cacheChanged();
                accessKnown = false;
                offConfirmed = false;
                // Together with the accessControls bump below, any probe reply already in flight
                // is ignored and a new probe can be sent.
                probing = false;
                // Makes replies of probes already sent stale.
                accessControls++;
                staging = null;
                stagingRequest = -1;
                committed = false;
                early.clear();
                // Only a dormancy end forgets observers. Otherwise they stay attached and keep
                // their attach counts.
                if (forDormancy) {
                    observers.clear();
                    needBaseline.clear();
                }
                // Open reads are collected before `reads` is cleared and ended together with
                // `terminal`.
                if (!reads.isEmpty()) {
                    ArrayList<OneDmCall> survivors = new ArrayList<>(reads.size());
                    for (Read r : reads.values()) survivors.add(r.call);
                    reads.clear();
                    connection.readsEnded(survivors, terminal);
                }
                live.clear();
                // Runs last, after all state is reset.
                connection.registrationGone();
            }
        });
    }

    // Queues a claimed read; a read accepted in an ended epoch ends at once.
    // Entries that arrived before the claim are replayed into it.
    void claim(OneDmCall call, long request, long tokenEpoch) {
        // A token epoch of 0 is never stale; any other value below the floor belongs to an ended
        // registration.
        final boolean stale;
        synchronized (lock) { stale = tokenEpoch != 0 && tokenEpoch < epochFloor; }
        queue(() -> {
            // Reported for every claim, stale ones included, before the stale check.
            connection.readClaimed();
            if (stale) {
                connection.readsEnded(Collections.singletonList(call), 0);
                return;
            }
            Read r = new Read(call, request, liveCount);
            reads.put(request, r);
            // `early` only holds rows and ends (from routeRow and routeEnd), so non-row entries
            // are replayed as ends.
            ArrayList<OneDmEntries.Entry> bucket = early.remove(request);
            if (bucket != null) {
                HandOff ho = new HandOff();
                for (OneDmEntries.Entry e : bucket) {
                    if (e.kind == OneDmEntries.KIND_LIST) {
                        row(r, e.download);
                    } else {
                        end(r, e, ho);
                    }
                }
                handOff(ho);
            }
        });
    }

    // Reference-counted. A new observer gets the cached baseline at once if a
    // snapshot is committed, otherwise it waits for one.
    void attach(OneDmClient.Observer o) {
        // Runs as a queued task, so the count and the baseline decision are serialized with
        // deliveries.
        queue(() -> {
            Integer n = observers.get(o);
            observers.put(o, n == null ? 1 : n + 1);
            // A repeated attach only raises the count and gets no second baseline.
            if (n != null) return; // already attached
            // With access known to yield no data, the empty cache counts as committed and serves
            // as the baseline.
            if (!committed && noDataConfirmed()) committed = true;
            if (committed) {
                HandOff ho = new HandOff();
                ho.baseline = start();
                ho.baselineFor = new ArrayList<>(1);
                ho.baselineFor.add(o);
                handOff(ho);
            } else {
                needBaseline.add(o);
            }
        });
    }

    /**
     * An unknown observer is ignored; the last detach also drops a pending baseline wait.
     */
    void detach(OneDmClient.Observer o) {
        queue(() -> {
            Integer n = observers.get(o);
            if (n == null) return;
            if (n > 1) observers.put(o, n - 1);
            else { observers.remove(o); needBaseline.remove(o); }
        });
    }

    // Result of an access probe sent when accessControls was `probeTaken`. If
    // access changed since, only a disabled state probes again; otherwise 0
    // (enabled) or 111 (off) updates the state.
    void probed(int probeTaken, int code) {
        // Uses post(), so unlike attach or claim it schedules the drain itself.
        post(() -> {
            probing = false;
            // A reply from before an access change is ignored, but a disabled state that is known
            // asks again.
            if (probeTaken != accessControls) {
                if (!enabled && accessKnown) probe();
            } else if (code == 0 || code == OneDm.ERROR_ACCESS_DISABLED) {
                boolean nowEnabled = code == 0;
                offConfirmed = !nowEnabled;
                if (nowEnabled != enabled) {
                    enabled = nowEnabled;
                    // Re-enabling invalidates the committed baseline, so new observers wait for
                    // the next snapshot.
                    if (enabled) committed = false;
                    HandOff ho = new HandOff();
                    ho.access = true;
                    handOff(ho);
                }
            }
            // A confirmed-off reply may let observers waiting for a baseline get an empty one.
            startWaitersIfNoData();
        });
    }

    // Queues a task and schedules a drain if none is running.
    private void post(Runnable t) {
        boolean schedule;
        synchronized (lock) {
            tasks.add(t);
            schedule = scheduleLocked();
        }
        if (schedule) runtime.drainLane.execute(this::drain);
    }

    // Queues a task without scheduling; kick() starts the drain later.
    private void queue(Runnable t) {
        // This sets `draining` without executing a drain, so until kick() runs, post() and
        // onProgress cannot schedule one either.
        synchronized (lock) {
            tasks.add(t);
            if (scheduleLocked()) kickDue = true;
        }
    }

    // Starts a drain deferred by queue().
    void kick() {
        // The volatile check skips the lock in the common case; the value is read again under
        // `lock` so only one caller executes the drain.
        if (!kickDue) return;
        boolean start;
        synchronized (lock) {
            start = kickDue;
            kickDue = false;
        }
        if (start) runtime.drainLane.execute(this::drain);
    }

    // Runs queued tasks and decodes and applies deliveries in order until
    // nothing is left to do.
    private void drain() {
        // Each pass picks one unit of work under `lock` and runs it outside, so binder threads can
        // keep adding units meanwhile.
        while (true) {
            Runnable t = null;
            Delivery decodeNext = null;
            Delivery applyNext = null;
            synchronized (lock) {
                Runnable head = tasks.peek();
                // A queued task runs first, except an EndTask whose cutoff is
                // above the epoch of a decoded waiting delivery.
                boolean waitingReady = waiting != null && waiting.entries != null;
                if (head != null && (!waitingReady
                        || !(head instanceof EndTask)
                        || waiting.epoch >= ((EndTask) head).cutoff)) {
                    t = tasks.poll();
                } else if (waitingReady && !onMain) {
                    applyNext = waiting;
                } else if (waiting != null && waiting.entries == null) {
                    decodeNext = waiting;
                } else if (held != null && held.entries == null) {
                    decodeNext = held;
                } else {
                    // Idle exit. New work sees `draining` false and schedules a fresh drain.
                    draining = false;
                    return;
                }
            }
            if (t != null) t.run();
            else if (decodeNext != null) decode(decodeNext);
            else apply(applyNext);
        }
    }

    // Decodes a delivery. Ready entries (kind 6, what 3) go to the connection
    // at once. The waiting delivery is acked after decoding; a held one only
    // if it carries a stopping entry (kind 6, what 4).
    private void decode(Delivery d) {
        // Joining and decoding run outside `lock`; the slots are checked again afterwards because
        // the delivery may have been dropped meanwhile.
        List<OneDmEntries.Entry> entries;
        try {
            entries = OneDmEntries.read(d.join());
        } catch (BadParcelableException broken) {
            // Undecodable: drop the delivery and report the listener broken.
            Delivery nextAck = null;
            synchronized (lock) {
                // If waiting is dropped, held moves up and is acked if it was already decoded; a
                // failed held is simply discarded.
                if (waiting == d) { waiting = null; nextAck = promoteHeldLocked(); }
                else if (held == d) held = null;
            }
            if (nextAck != null) connection.ack(nextAck.epoch, nextAck.finalOrder);
            connection.listenerFailed();
            return;
        }
        // A single scan finds both kinds of access entries, so a second pass runs only when ready
        // entries exist.
        boolean hasReady = false;
        boolean hasAdopted = false;
        for (OneDmEntries.Entry r : entries) {
            if (r.kind != OneDmEntries.KIND_CONTROL) continue;
            if (r.what == OneDmEntries.CONTROL_READY) hasReady = true;
            else if (r.what == OneDmEntries.CONTROL_STOPPING) hasAdopted = true;
        }
        if (hasReady) {
            ArrayList<OneDmEntries.Entry> ready = new ArrayList<>(2);
            for (OneDmEntries.Entry r : entries) {
                if (r.kind == OneDmEntries.KIND_CONTROL && r.what == OneDmEntries.CONTROL_READY) {
                    ready.add(r);
                }
            }
            // Ready entries reach the connection before the ack and before the delivery is
            // applied.
            connection.ready(ready);
        }
        boolean ack = false;
        synchronized (lock) {
            if (waiting == d) { d.entries = entries; waitingAcked = true; ack = true; }
            else if (held == d) {
                // A held delivery keeps its entries but stays unacked; it is acked when it moves
                // up into waiting.
                d.entries = entries;
                if (hasAdopted) {
                    heldAcked = true;
                    ack = true;
                }
            } else return;                  // dropped while decoding
            if (ack) {
                ackedEpoch = d.epoch;
                ackedOrder = d.finalOrder;
            }
        }
        if (!ack) return;
        // A delivery that carries a stopping entry is reported through stopping(), which takes the
        // place of a plain ack.
        if (hasAdopted) connection.stopping(d.epoch, d.finalOrder);
        else connection.ack(d.epoch, d.finalOrder);
    }

    // Moves `held` into the empty `waiting` slot. Returns it if it was decoded
    // but not yet acked; the caller then acks it. Caller holds `lock`.
    private Delivery promoteHeldLocked() {
        // Example: waiting was just applied and held is decoded but unacked, so held becomes
        // waiting, is marked acked and is returned for the caller to ack outside `lock`.
        if (waiting != null || held == null) return null;
        Delivery h = held;
        held = null;
        waiting = h;
        waitingAcked = heldAcked;
        heldAcked = false;
        if (h.entries != null && !waitingAcked) {
            waitingAcked = true;
            ackedEpoch = h.epoch;
            ackedOrder = h.finalOrder;
            return h;
        }
        return null;
    }

    // Applies a decoded delivery to the cache and hands the results to main.
    private void apply(Delivery d) {
        HandOff ho = new HandOff();
        ho.delivery = true;
        boolean broken = false;
        // Taken once per delivery; it decides whether unmatched rows and ends are kept in `early`.
        int open = connection.readsOutstanding();
        // A resync delivery stages its rows as a snapshot.
        boolean streaming = d.resync;
        for (OneDmEntries.Entry e : d.entries) {
            if (streaming && e.kind != OneDmEntries.KIND_CONTROL) {
                streaming = false;
                staging = new ArrayList<>();
                stagingRequest = -1;
                stagedRaw = 0;
                stagingFrom = liveCount;
            }
            // Entries after a mismatch are not applied, but the delivery is still released and its
            // HandOff posted.
            if (!applyEntry(e, ho, open)) {
                broken = true;    // row count mismatch
                break;
            }
        }
        // Early entries are kept only while reads are outstanding.
        if (open == 0) early.clear();
        Delivery nextAck = null;
        synchronized (lock) {
            // The slot is freed before the hand-off, so the next delivery can be decoded while
            // main runs this one.
            if (waiting == d) { waiting = null; nextAck = promoteHeldLocked(); }
        }
        if (nextAck != null) connection.ack(nextAck.epoch, nextAck.finalOrder);
        handOff(ho);
        startWaitersIfNoData();
        // Reported after the hand-off, so results already gathered still reach main.
        if (broken) connection.listenerFailed();
    }

    // Returns false when a declared row count does not match.
    private boolean applyEntry(OneDmEntries.Entry r, HandOff ho, int open) {
        switch (r.kind) {
            case OneDmEntries.KIND_PROGRESS: { // incremental progress
                // Progress for an id not in the cache is ignored, and no event is emitted for it.
                OneDmDownload live = cache.get(r.id);
                if (live == null) return true;                 // not cached
                OneDmDownload updated = live.withProgress(r.status, r.error,
                        r.downloaded, r.total, r.progress, r.speed, r.eta);
                // keep() may drop the updated download from the cache if its status is inactive;
                // the change is still reported and recorded.
                keep(updated);
                ho.changed(updated);
                liveEvent(r.id, updated);
                return true;
            }
            case OneDmEntries.KIND_STATE: // full download update
                if (r.download == null) return true;
                keep(r.download);
                ho.changed(r.download);
                liveEvent(r.download.getId(), r.download);
                return true;
            case OneDmEntries.KIND_REMOVED: // removal
                // The removal event is emitted whether or not the id was cached.
                if (cache.remove(r.id) != null) cacheChanged();
                ho.removed(r.id, r.status);
                liveEvent(r.id, null);
                return true;
            case OneDmEntries.KIND_LIST: // a row: staged for an open snapshot, else routed to its read
                // The first row stamps the staging with its request; rows of other requests go to
                // reads.
                if (staging != null && (stagingRequest == -1 || r.request == stagingRequest)) {
                    stagingRequest = r.request;
                    stagedRaw++;
                    if (r.download != null) staging.add(r.download); // null rows are counted, not stored
                } else routeRow(r, open);
                return true;
            case OneDmEntries.KIND_LIST_END: // an end: commits the snapshot on a count match, else routed to its read
                // An unstamped staging takes the first successful end.
                if (staging == null || (r.request != stagingRequest && (stagingRequest != -1 || r.code != 0)))
                    return routeEnd(r, ho, open);
                if (r.code != 0) { endStaging(); return true; }   // failed end drops the staging
                // The staging stays open, and apply() stops and reports the listener failed.
                if (r.rows != stagedRaw) return false;            // count mismatch
                commit(ho);
                return true;
            case OneDmEntries.KIND_CONTROL: // access granted or disabled
                if (r.what == OneDmEntries.CONTROL_GRANTED) granted(r.value, ho);
                else if (r.what == OneDmEntries.CONTROL_ACCESS_DISABLED) disabled(ho);
                return true;
            default: return true;
        }
    }

    // Replaces the cache with the staged snapshot. A live event newer than the
    // start of staging overrides a staged row; a removal drops it.
    private void commit(HandOff ho) {
        // The cache is rebuilt only from staged rows, with newer live versions replacing them.
        cache.clear();
        cacheChanged();
        ArrayList<OneDmDownload> rows = new ArrayList<>(staging.size());
        for (OneDmDownload staged : staging) {
            Live newer = live.isEmpty() ? null : live.get(staged.getId());
            // With stagingFrom 10, a live stamp at 12 replaces the staged row with its version,
            // while a stamp at 8 leaves the staged row.
            OneDmDownload row = newer != null && newer.at > stagingFrom ? newer.version : staged;
            if (row == null) continue;  // removed during staging
            rows.add(row);
            // Inactive rows stay in the snapshot list but keep() leaves them out of the cache.
            keep(row);
        }
        ho.snapshot = rows;
        // Events before the commit are delivered before the snapshot, the rest
        // after it; observers waiting for a baseline skip the earlier ones.
        ho.preEvents = ho.events;
        ho.events = null;
        if (!needBaseline.isEmpty()) {
            ho.fresh = Collections.newSetFromMap(new IdentityHashMap<OneDmClient.Observer, Boolean>());
            ho.fresh.addAll(needBaseline);
        }
        // A commit reports access as on, and the accessControls bump below makes pending probe
        // replies stale.
        ho.access = true;
        endStaging();
        committed = true;
        enabled = true;
        offConfirmed = false;
        accessControls++;
        needBaseline.clear();
        // Called after all state changes, so the connection sees the committed state.
        connection.snapshotCommitted();
    }

    /**
     * Ends the staging without touching the cache; commit() and failure paths share it.
     */
    private void endStaging() {
        staging = null;
        stagingRequest = -1;
        // The live history is still needed by open reads.
        if (reads.isEmpty()) live.clear();
    }

    // The cache keeps only active downloads; any change drops the start list.
    private void keep(OneDmDownload d) {
        // Called for every change, even one that leaves the cache as it was, so start() always
        // rebuilds.
        cacheChanged();
        if (active(d.getStatus())) cache.put(d.getId(), d);
        else cache.remove(d.getId());
    }

    private List<OneDmDownload> start() {
        // The same list is reused by every baseline until the next cache change.
        if (startList == null) startList = Collections.unmodifiableList(new ArrayList<>(cache.values()));
        return startList;
    }

    private void cacheChanged() {
        startList = null;
    }

    // True when access is known and no snapshot will arrive: no read access
    // (bit 0), or access confirmed off with no probe pending.
    private boolean noDataConfirmed() {
        // Also requires no open staging, since a staging in progress means a snapshot may still
        // commit.
        return accessKnown && staging == null && ((accessMask & OneDm.PERMISSION_READ) == 0L
                || (offConfirmed && !probing));
    }

    // Gives waiting observers an empty baseline when no snapshot will arrive.
    private void startWaitersIfNoData() {
        if (needBaseline.isEmpty() || !noDataConfirmed()) return;
        // Marks the empty cache as committed, so later attachers get a baseline at once.
        committed = true;
        HandOff ho = new HandOff();
        ho.baseline = Collections.emptyList();
        ho.baselineFor = new ArrayList<>(needBaseline);
        needBaseline.clear();
        handOff(ho);
    }

    static boolean active(int status) {
        // Only statuses 1, 2, 3 and 6 are kept in the cache; keep() removes any other status.
        return status == OneDm.STATUS_QUEUED || status == OneDm.STATUS_DOWNLOADING
                || status == OneDm.STATUS_PROCESSING || status == OneDm.STATUS_SEEDING;
    }

    // Records a live change, only while a read or a staging is open.
    private void liveEvent(String id, OneDmDownload version) {
        // Nothing is recorded while no read or staging could use it, which keeps `live` empty.
        if (reads.isEmpty() && staging == null) return;
        Live stamp = live.get(id);
        if (stamp == null) {
            stamp = new Live();
            live.put(id, stamp);
        }
        // Every event gets a fresh stamp, so the newest event for an id always has the highest
        // `at`.
        stamp.at = ++liveCount;
        stamp.version = version; // null when removed
    }

    // Routes a row to its claimed read, or keeps it while reads are outstanding.
    private void routeRow(OneDmEntries.Entry r, int open) {
        // A row for an unclaimed request is dropped when no reads are outstanding.
        Read p = reads.get(r.request);
        if (p != null) row(p, r.download);
        else if (open > 0) keepEarly(r);
    }

    // Counts the row and keeps it unless null.
    private void row(Read p, OneDmDownload fresh) {
        // Null rows still count, so the count can be checked against the end's declared total.
        p.rawRows++;
        if (fresh != null) p.rows.add(fresh);
    }

    // Routes an end to its claimed read, or keeps it while reads are outstanding.
    private boolean routeEnd(OneDmEntries.Entry r, HandOff ho, int open) {
        // Unclaimed ends are kept like rows; returning true means an unmatched end never breaks
        // the delivery.
        Read p = reads.get(r.request);
        if (p == null) {
            if (open > 0) keepEarly(r);
            return true;
        }
        return end(p, r, ho);
    }

    // Finishes a read; a successful end whose count does not match the rows
    // received fails it with 116.
    private boolean end(Read p, OneDmEntries.Entry r, HandOff ho) {
        // Removed first, so the reads.isEmpty() check below sees this read as finished.
        reads.remove(p.request);
        // Example: an end with code 0 declaring 3 rows after 2 were received gives 116, and false
        // makes apply() report the listener failed. A failed end is passed on with its own code.
        boolean trust = r.code != 0 || r.rows == p.rawRows;
        OneDmResult result;
        if (!trust) {
            result = OneDmResult.of(OneDm.ERROR_INTERNAL);
        } else if (r.code == 0) {
            result = new OneDmResult.Builder(0)
                    .downloads(current(p)).build();
        } else {
            result = OneDmResult.of(r.code);
        }
        if (reads.isEmpty() && staging == null) live.clear();
        // The result goes to main in the HandOff and reaches connection.readDone there.
        ho.read(p.call, result);
        return trust;
    }

    // The read's rows with live events newer than its claim applied. A changed
    // row of a kind-13 call is kept only if its status is in the call's mask.
    private List<OneDmDownload> current(Read p) {
        // Without live events the collected list is returned as is, not copied.
        if (live.isEmpty()) return p.rows;
        // For other call kinds the mask is all ones, so no changed row is filtered.
        long mask = p.call.kind == OneDmCall.GET_DOWNLOADS ? p.call.mask : -1L;
        ArrayList<OneDmDownload> out = new ArrayList<>(p.rows.size());
        for (OneDmDownload row : p.rows) {
            Live stamp = live.get(row.getId());
            OneDmDownload version = stamp != null && stamp.at > p.claimedAt ? stamp.version : row;
            if (version == null) continue;                 // removed since the claim
            // Only replaced rows are filtered: status 2 needs mask bit 2 (value 4), while
            // unchanged rows pass regardless of status.
            if (version != row && (mask & (1 << version.getStatus())) == 0L) continue;
            out.add(version);
        }
        return out;
    }

    /**
     * Entries are bucketed per request in arrival order, and claim() replays them in that order.
     */
    private void keepEarly(OneDmEntries.Entry r) {
        ArrayList<OneDmEntries.Entry> bucket = early.get(r.request);
        if (bucket == null) {
            bucket = new ArrayList<>(4);
            early.put(r.request, bucket);
        }
        bucket.add(r);
    }

    // Access granted with a new mask. Losing bit 0 (read) clears the cache;
    // losing bit 32 keeps only rows owned by the caller.
    private void granted(long state, HandOff ho) {
        // The bump makes replies of probes sent before this grant stale.
        accessControls++;
        accessKnown = true;
        long old = accessMask;
        accessMask = state;
        // Losing bit 0 wins over losing bit 32; only one branch applies.
        boolean readLost = (old & OneDm.PERMISSION_READ) != 0L
                && (state & OneDm.PERMISSION_READ) == 0L;
        boolean allToOwn = (old & OneDm.ALL_DOWNLOADS) != 0L
                && (state & OneDm.ALL_DOWNLOADS) == 0L;
        if (readLost) {
            cache.clear();
            cacheChanged();
            committed = false;
            if (staging != null) endStaging();
        } else if (allToOwn) {
            Iterator<OneDmDownload> it = cache.values().iterator();
            while (it.hasNext()) if (!it.next().isOwnedByCaller()) it.remove();
            cacheChanged();
            committed = false;
        } else if (((old ^ state) & (OneDm.PERMISSION_READ | OneDm.ALL_DOWNLOADS)) != 0L) {
            // Gaining bit 0 or 32 needs a new snapshot.
            committed = false;
        }
        ho.access = true;
        // Reported before any probe is sent.
        connection.accessControl(state, true);
        // Disabled: probe whether access is back on.
        if (!enabled) {
            committed = false;
            offConfirmed = false;
            probe();
        }
    }

    private void disabled(HandOff ho) {
        // Unlike granted(), the mask is left unchanged, and the connection is told 0 and off.
        accessControls++;
        accessKnown = true;
        offConfirmed = true;
        connection.accessControl(0, false);
        // An open staging ends even if already disabled.
        if (staging != null) endStaging();
        // A repeated disable does not clear the cache or emit an access event again.
        if (!enabled) return;
        enabled = false;
        cache.clear();
        cacheChanged();
        committed = false;
        ho.access = true;
    }

    // One probe at a time; its reply comes back through probed().
    private boolean probing;

    private void probe() {
        if (probing) return;
        probing = true;
        // The current accessControls value goes out as a token and comes back to probed() as
        // probeTaken.
        connection.probeAccess(accessControls);
    }

    // Results of one apply or task, dispatched on main. Events are runs of
    // changed downloads (a LinkedHashMap by id) and Removals, in order.
    final class HandOff implements Runnable {
        /**
         * Set only by apply(); handOff() then sets onMain, and run() clears it.
         */
        boolean delivery;             // produced by apply(); releases onMain when run
        /**
         * Observers in `fresh` get it without the events that came before it.
         */
        List<OneDmDownload> snapshot; // committed snapshot
        List<OneDmDownload> baseline; // baseline for the observers in baselineFor
        /**
         * Observers that get only the baseline and access, with none of the events.
         */
        List<OneDmClient.Observer> baselineFor;
        ArrayList<Object> events;
        // Events that came before a committed snapshot.
        ArrayList<Object> preEvents;
        // Observers that get the snapshot without the earlier events.
        Set<OneDmClient.Observer> fresh;
        boolean access;               // deliver the current (mask, on) pair
        /**
         * Filled in by handOff() on the drain lane, so main delivers the state as of this apply.
         */
        long mask; boolean on;
        ArrayList<Object[]> readsDone;
        /**
         * Observers at hand-off time, minus those still waiting for a baseline unless a snapshot
         * is included.
         */
        List<OneDmClient.Observer> audience;

        // Consecutive changes merge into one run; a repeated id moves to its end.
        void changed(OneDmDownload d) {
            // For changes A, B, A the result is one run [B, A]. For A, then removal X, then A, the
            // result is run{A}, Removal, run{A}.
            if (events == null) events = new ArrayList<>(2);
            int i = events.size() - 1;
            Object top = i < 0 ? null : events.get(i);
            LinkedHashMap<String, OneDmDownload> acc;
            if (top instanceof LinkedHashMap) acc = (LinkedHashMap<String, OneDmDownload>) top;
            else {
                acc = new LinkedHashMap<>();
                events.add(acc);
            }
            String id = d.getId();
            acc.remove(id);
            acc.put(id, d);
        }

        void removed(String id, int status) {
            // Removals are never merged, so each one splits runs and keeps its place in the order.
            if (events == null) events = new ArrayList<>(2);
            events.add(new Removal(id, status));
        }

        void read(OneDmCall c, OneDmResult result) {
            if (readsDone == null) readsDone = new ArrayList<>(1);
            readsDone.add(new Object[]{c, result});
        }

        /**
         * An empty HandOff is not posted at all by handOff().
         */
        boolean empty() {
            return snapshot == null && baseline == null && events == null && preEvents == null && !access && readsDone == null;
        }

        // Earlier events, the snapshot, later events, then access; stops once
        // the observer is no longer subscribed.
        private void callbacks(OneDmClient.Observer observer, List<OneDmDownload> stable,
                               List<Object> pre, List<Object> forward) {
            // Integer.MIN_VALUE forces the first subscription check to ask the runtime.
            int[] generation = {Integer.MIN_VALUE};
            if (!subscribed(observer, generation)) return;

            // Observers in `fresh` skip the earlier events. For everyone else, unsubscribing
            // during those events skips the snapshot, later events and access.
            if (fresh != null && fresh.contains(observer) || pre == null
                    || inOrder(observer, generation, pre)) {
                if (stable != null) {
                    observer.onSnapshot(stable);
                    if (!subscribed(observer, generation)) return;
                }
                // The access callback comes last and only after all later events are delivered.
                if (forward != null && !inOrder(observer, generation, forward)) return;
                if (access) observer.onAccess(mask, on);
            }
        }

        private boolean inOrder(OneDmClient.Observer observer, int[] generation,
                                List<Object> sequence) {
            // The subscription is checked after each event, so an observer that leaves stops at
            // once.
            for (Object step : sequence) {
                if (step instanceof Removal) {
                    observer.onRemoved(((Removal) step).id, ((Removal) step).status);
                } else {
                    observer.onDownloads((List<OneDmDownload>) step);
                }
                if (!subscribed(observer, generation)) return false;
            }
            return true;
        }

        // Re-checks the subscription only when the runtime reports a change.
        private boolean subscribed(OneDmClient.Observer observer, int[] generation) {
            // Example: the runtime counter is 7 and this observer was checked at 7, so it is taken
            // as subscribed. At 8 it is asked again and 8 is remembered.
            int current = runtime.subscriptionChanges();
            if (generation[0] == current) return true;
            generation[0] = current;
            return runtime.subscribedOn(observer, connection);
        }

        // Unmodifiable per-event lists, shared by all observers.
        @SuppressWarnings("unchecked")
        private List<Object> shared(ArrayList<Object> raw) {
            // Built once per run and shared by all observers, instead of copied per observer.
            if (raw == null) return null;
            ArrayList<Object> shared = new ArrayList<>(raw.size());
            for (Object event : raw) {
                if (event instanceof Removal) shared.add(event);
                else shared.add(Collections.unmodifiableList(
                        new ArrayList<OneDmDownload>(((LinkedHashMap<String, OneDmDownload>) event).values())));
            }
            return shared;
        }

        @Override
        public void run() {
            // Baseline observers get the snapshot and access only, never this HandOff's events.
            if (baseline != null) {
                for (OneDmClient.Observer o : baselineFor) {
                    int[] generation = {Integer.MIN_VALUE};
                    if (!subscribed(o, generation)) continue;
                    o.onSnapshot(baseline);
                    if (subscribed(o, generation)) o.onAccess(mask, on);
                }
            }
            if (audience != null) {
                List<OneDmDownload> stable =
                        snapshot != null ? Collections.unmodifiableList(snapshot) : null;
                List<Object> pre = shared(preEvents);
                List<Object> forward = shared(events);
                for (OneDmClient.Observer o : audience) callbacks(o, stable, pre, forward);
            }
            // Read results are delivered after all observer callbacks of this HandOff.
            if (readsDone != null) {
                for (Object[] done : readsDone) {
                    connection.readDone((OneDmCall) done[0], (OneDmResult) done[1]);
                }
            }
            // Only a delivery's HandOff releases onMain; task HandOffs leave it alone.
            if (!delivery) return;
            // Let the drain apply the next delivery.
            boolean reschedule;
            // The drain may have gone idle while blocked on onMain, so it is scheduled again here.
            synchronized (lock) {
                onMain = false;
                reschedule = scheduleLocked();
            }
            if (reschedule) {
                runtime.drainLane.execute(OneDmListener.this::drain);
            }
        }
    }

    private void handOff(HandOff ho) {
        // Skipped HandOffs never set onMain, so an apply with nothing to report does not block the
        // next delivery.
        if (ho.empty()) return;
        ho.mask = accessMask;
        ho.on = enabled;
        // HandOffs with only a baseline or read results get no audience.
        if (ho.snapshot != null || ho.events != null || ho.preEvents != null || ho.access) {
            ArrayList<OneDmClient.Observer> on = new ArrayList<>(observers.size());
            for (Map.Entry<OneDmClient.Observer, Integer> e : observers.entrySet()) {
                // Observers waiting for a baseline only get hand-offs with a snapshot.
                if (ho.snapshot == null && needBaseline.contains(e.getKey())) continue;
                on.add(e.getKey());
            }
            ho.audience = on;
        }
        // Set before posting, so drain() cannot apply the next delivery before main has run this
        // one.
        if (ho.delivery) {
            synchronized (lock) {
                onMain = true;                   // until run() releases it
            }
        }
        // Posted to main even with no audience, so read results and the onMain release still
        // happen.
        runtime.main.post(ho);
    }

    // Test hook: number of cached downloads.
    int cachedForTesting() { return cache.size(); }
}
