/*
 * Coordinates many client calls over one bound connection to an external service, making every
 * decision under a single lock and running binds, transactions, timers and callbacks only after
 * leaving it. submit places a call in arrival order and behind every id it names; pumpLocked
 * starts whatever the lanes, the listener registration and the id queues allow; runCall sends on a
 * lane; and finished sorts each outcome into delivered, parked with a deadline, replayed, handed
 * to the listener or failed. A Binding moves through bind, connect and handshake to a READY
 * session, and sessionGeneration lets stale sends and answers be told apart. A users count keeps
 * an internal register or unregister call queued, so the listener registration follows the waiting
 * calls and attached observers. Answers are posted to main, and ids held by large calls are
 * released afterwards in bounded steps.
 */
package idm.internet.download.manager.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.TransactionTooLargeException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Everything the shared binding does on behalf of the calls bound to it. All
 * decisions happen under one lock; every transaction runs on a pool lane after
 * it, and every answer is posted to main.
 */
final class OneDmConnection {

    /** Calls held at once; beyond this the caller is refused. */
    static final int QUEUE_LIMIT = 64;
    /** Ids one hold or release step may walk. */
    static final int HOLD_STEP = 256;
    /** Longest to wait for the system to bind before failing what is waiting. */
    static final long BIND_TIMEOUT_MS = 10_000;
    /** A bound connection with nothing to do lets go after this much quiet. */
    static final long IDLE_UNBIND_MS = 60_000;
    /** Total time one call may spend parked behind a full queue. */
    static final long BUSY_BUDGET_MS = 60_000;
    /** Total time one call may spend parked behind rate limits. */
    static final long RATE_BUDGET_MS = 10 * 60_000;
    /** First backoff step when a refusal gave no retry hint. */
    static final long BACKOFF_FIRST_MS = 250;
    /** Longest backoff step when a refusal gave no retry hint. */
    static final long BACKOFF_MAX_MS = 8_000;

    private static final int NO_SESSION = 0;        // not bound
    private static final int HANDSHAKING = 1;       // bound, being negotiated
    private static final int READY = 2;             // negotiated, calls may run

    /** For internal calls whose answer nobody waits for. */
    private static final OneDmClient.Callback IGNORED = result -> {};
    /** Stands for a parcel too large to send, told apart from the service's own 117. */
    private static final OneDmResult LOCAL_TOO_LARGE = OneDmResult.of(OneDm.ERROR_TOO_LARGE);

    /**
     * Supplies the lanes, the main handler, the context and the jitter that every step below uses.
     */
    private final OneDmRuntime runtime;
    final String packageName;
    final OneDmListener listener;
    /**
     * Guards every mutable field of this class; methods named ...Locked expect it held, and
     * transactions, binds and deliveries run only after it is released.
     */
    private final Object lock = new Object();
    /**
     * The same Binder object goes into every connect call of this connection, across rebinds.
     */
    private final Binder token = new Binder();

    // Session. A Binding is one bind the system knows about; a session is one
    // negotiated conversation on it.
    private Binding binding;                    // current bind, or null
    /**
     * Numbers each new Binding; callbacks compare Binding objects themselves, not this number.
     */
    private int bindingGeneration;
    private IOneDmService service;              // null until that bind is held
    /**
     * Goes from NO_SESSION to HANDSHAKING on connect or on a loss with the binder alive, to READY
     * when the handshake reports an api level above zero, and back to NO_SESSION in
     * retiringLocked.
     */
    private int session = NO_SESSION;
    private int sessionGeneration;              // bumps every time a session ends
    private long granted;                       // last permissions the service reported
    private int apiLevel;                       // the service's level after handshake
    private long handshakeBusyDeadline;         // retries give up at this instant
    private int handshakeBackoffStep;
    private OneDmResult handshakeRefusal;       // the refusal to give up with
    private int handshakeLosses;                // bindings that died mid-negotiation

    // Work. The two lanes are counted separately because they have different
    // capacities; anything that must not overlap other work runs alone.
    private final ArrayList<OneDmCall> calls = new ArrayList<>();
    /**
     * For each id, the calls naming it in arrival order; the head holds the id, and each later
     * call carries one unit of blockedBy for it until the head releases.
     */
    private final HashMap<String, ArrayDeque<OneDmCall>> holders = new HashMap<>();
    /**
     * Calls running on the add lane; laneFullLocked allows one at a time.
     */
    private int addRunning;
    /**
     * Calls running on the command lane, a handshake in progress included; laneFullLocked allows
     * two.
     */
    private int commandRunning;
    private OneDmCall alone;                    // a heavy call that runs with nothing beside it
    /**
     * The pending idle-unbind task; idle compares identity, so a cancelled or replaced task
     * returns without acting.
     */
    private Runnable idleCheck;
    private OneDmCall confirmation;             // a follow-up grant check after an add
    private final HashMap<String, OneDmCall> shared = new HashMap<>();   // leading read per share key
    /**
     * Summed over all leaders; these count toward QUEUE_LIMIT although they never enter calls.
     */
    private int followers;                      // calls riding on someone else's answer
    private OneDmCall batchOwner;               // the batch whose callback is still pending
    /**
     * Subtracted in submit's QUEUE_LIMIT test and lowered again when releaseLocked frees a helper.
     */
    private int helpers;                        // internal steps, outside the user's queue cap

    /** How many ids have a standing place in a queue. */
    int heldIdsForTesting() {
        synchronized (lock) { return holders.size(); }
    }

    // Listener subscription.
    private static final int UNREGISTERED = 0;
    private static final int REGISTERING = 1;
    private static final int REGISTERED = 2;
    private static final int UNREGISTERING = 3;

    /**
     * UNREGISTERED becomes REGISTERING when a register call is queued, REGISTERED on its success,
     * UNREGISTERING when an unregister is queued, and returns through registrationAnswerLocked or
     * endRegistrationLocked.
     */
    private int registration = UNREGISTERED;
    /**
     * The one register or unregister call in flight; while it is set, neither
     * ensureRegistrationLocked nor maybeUnregisterLocked queues another.
     */
    private OneDmCall registrationCall;
    private boolean registrationUncertain;      // a refused unregister may have landed anyway
    /**
     * One per call flagged listenerUser plus one per attach; a registration is requested while
     * this is above zero and dropped once it reaches zero.
     */
    private int users;                          // waiting calls and attachments together
    /**
     * Observers compared by identity, each with its attach count; users includes the sum of these
     * counts.
     */
    private final IdentityHashMap<OneDmClient.Observer, Integer> attached = new IdentityHashMap<>();
    /**
     * A detach carrying an older generation is ignored, because its count was already taken off
     * users.
     */
    private int attachGeneration;               // bumps when attachments end as a group

    // Reads. One listener failure is retried silently per snapshot commit; a
    // second failure ends every open read once.
    private int readsOutstanding;
    /**
     * A leader keeps the value it was sent under, and a different value stops later reads from
     * joining it.
     */
    private int accessGeneration;               // bumps when the grants change
    /**
     * Set by the first listener failure and cleared by snapshotCommitted, so two failures with no
     * commit between them end every open read.
     */
    private boolean listenerRetried;
    /**
     * Keys are the bare reason, reason:id for reason 2, or reason:id for reason 1 when the notice
     * names one, each mapped to the readySeq value of its newest notice.
     */
    private final HashMap<String, Integer> readyAt = new HashMap<>();   // ready notices by key
    /**
     * Grows by one per notice; a call copies it into readyMark when sent, so a notice counts for
     * the call only if its number is larger.
     */
    private int readySeq;
    /** Runs after a reply is processed and before it is delivered. For tests. */
    static Runnable afterReplyForTesting;

    // Calls whose ids are still held. Released once their answer is posted,
    // in bounded steps, so a large call cannot lock the lane out of new work.
    private final ArrayDeque<OneDmCall> releasing = new ArrayDeque<>();
    /**
     * True while a releaseSteps task is queued or running, so releaseAfterAnswer never queues a
     * second one.
     */
    private boolean releaseScheduled;

    /**
     * The listener is built around this connection here, so it exists before any call is
     * submitted.
     */
    OneDmConnection(OneDmRuntime runtime, String packageName) {
        this.runtime=runtime;
        this.packageName=packageName;
        this.listener=new OneDmListener(this, runtime);
    }

    // ---------------------------------------------------------------------
    // Admission.
    // ---------------------------------------------------------------------

    /** Accept a call or refuse it. Never blocks waiting for the link. */
    void submit(OneDmCall call) {
        // Set when the call's ids could not all be placed in the first HOLD_STEP step.
        boolean waits=false;
        Binding start=null;
        Runnable idleTask=null;
        List<OneDmCall> next=null;
        final boolean full;
        synchronized (lock) {
            // The pending registration call and helpers are left out, while followers count: with
            // 62 calls, one of them the registration call, no helpers and 3 followers, 62-1-0+3=64
            // reaches the limit and the call is refused.
            full = calls.size() - (registrationCall!=null?1:0) - helpers
                    + followers >= QUEUE_LIMIT;
            // A read may join an identical one already in flight.
            OneDmCall shareable=full||!call.isRead()? null:shared.get(shareKey(call));
            // A follower never enters calls or holders; it gets the leader's result in deliverNow
            // and leaves the followers count when the leader is released.
            if (shareable!=null&&joinableLocked(shareable, call)) {
                if (shareable.followers==null) shareable.followers=new ArrayList<>(2);
                shareable.followers.add(call);
                followers++;
                return;
            }
            if (!full) {
                // State 0 marks a call waiting to be sent.
                call.connection=this;
                call.state=OneDmCall.QUEUED;
                calls.add(call);
                // The extra blockedBy unit keeps pumpLocked from starting the call until
                // holdStepLocked has placed its last id and takes the unit back.
                call.holdNext=call.ids.iterator(); call.blockedBy++;
                waits=!holdStepLocked(call);
                // Needing the listener, or being a downloads read after an unregister of unknown
                // outcome, makes the call a listener user and queues a register call if none is
                // pending.
                if ((call.needsListener() || call.kind==OneDmCall.GET_DOWNLOAD
                        && registrationUncertain)) {
                    // A downloads read after an uncertain unregister must stream.
                    if(call.kind==OneDmCall.GET_DOWNLOAD)call.mustStream=true;
                    useListenerLocked(call);
                    ensureRegistrationLocked();
                }
                // Taking the idle task under the lock is what stops idle from acting;
                // removeCallbacks below only spares main a wasted run.
                idleTask=idleCheck; idleCheck=null;
                // Binds only when no Binding exists; one still waiting to connect is reused.
                start=bindIfNeededLocked();
                next=pumpLocked();
            }
        }
        // Cancel any pending idle unbind.
        if (idleTask!=null) runtime.main.removeCallbacks(idleTask);
        // Refused outside the lock; deliver posts 112 to main, so the callback never runs inside
        // submit.
        if (full) {
            deliver(call, OneDmResult.of(OneDm.ERROR_BUSY));
            return;
        }
        if (start!=null) bind(start);
        // What starts here may already include this call, when all its ids were placed in the
        // first step.
        dispatch(next);
        // Place the remaining ids one step at a time, letting others take the lock between.
        while (waits) {
            List<OneDmCall> more=null;
            synchronized (lock) {
                // Each pass takes the lock anew, so a call naming thousands of ids places
                // HOLD_STEP of them per pass while other threads get in between.
                waits=!holdStepLocked(call);
                // Pumping pays off only once the last id is placed, since until then the call
                // still carries its extra blockedBy unit.
                if (!waits) more=pumpLocked();
            }
            dispatch(more);
        }
    }

    /**
     * Queues the call behind each of its ids, at most HOLD_STEP per step.
     * Returns whether all ids are placed.
     */
    private boolean holdStepLocked(OneDmCall call) {
        Iterator<String> it=call.holdNext;
        // A call already released (state 3) places nothing more; releaseStepLocked walks only the
        // ids it did place.
        if (call.state!=OneDmCall.DONE) {
            int done=0;
            while (done<HOLD_STEP&&it.hasNext()) {
                String key=it.next();
                ArrayDeque<OneDmCall> line=holders.get(key);
                // The first call to name an id holds it at once and is not blocked by it.
                if (line==null) { line=new ArrayDeque<>(2); holders.put(key,line); }
                else call.blockedBy++;   // someone ahead already holds it
                // held counts the ids placed so far and later bounds how many releaseStepLocked
                // walks.
                line.add(call); call.held++; done++;
            }
            // Ids remain; the caller comes back for another step.
            if (it.hasNext()) return false;
        }
        call.holdNext=null;
        // Takes back the unit added in submit or submitHelper.
        call.blockedBy--;
        return true;
    }

    /**
     * Remove a call from its ids' queues, crediting each id to its next
     * holder; what the allowance does not cover is left for later steps.
     */
    private int releaseIdsLocked(OneDmCall call, int budget) {
        // Release walks the ids from the start, in the order they were placed.
        call.releaseNext=call.ids.iterator();
        // With a budget of zero nothing is walked now and every held id waits in releasing.
        budget=releaseStepLocked(call, budget);
        if (call.released<call.held) {
            // releasePending makes releaseAfterAnswer schedule the rest; releaseSteps skips the
            // call until answerPosted is set.
            releasing.add(call); call.releasePending=true;
        }
        return budget;
    }

    private int releaseStepLocked(OneDmCall call, int budget) {
        Iterator<String> it=call.releaseNext;
        while (budget>0&&call.released<call.held) {
            String key=it.next();
            ArrayDeque<OneDmCall> line=holders.get(key);
            // Only when the call heads the line does the next call gain the id, so only then is
            // its blockedBy lowered; removing a call from further back frees no one.
            boolean passing=line.peekFirst()==call;
            if (passing) line.pollFirst(); else line.removeFirstOccurrence(call);
            // Empty lines are dropped, so holders.size() counts ids that someone still holds or
            // waits on.
            if (line.isEmpty()) holders.remove(key);
            else if (passing) line.peekFirst().blockedBy--;
            call.released++; budget--;
        }
        // Marks the walk complete for this call.
        if (call.released==call.held) call.releaseNext=null;
        return budget;
    }

    /** The call's answer is posted: its remaining ids may now be released in steps. */
    private void releaseAfterAnswer(OneDmCall call) {
        // Calls released with a full budget finished inside releaseLocked and have nothing left to
        // walk.
        if (!call.releasePending) return;
        boolean start;
        synchronized (lock) {
            // releaseSteps waits for this flag, so ids stay held until the answer has been handed
            // to main.
            call.answerPosted=true;
            // Only the first caller starts a walk; later calls are picked up by the one already
            // scheduled.
            start=!releaseScheduled; releaseScheduled=true;
        }
        if (start) runtime.intakeLane.execute(this::releaseSteps);
    }

    /** Walk the standing holds one step at a time, never a whole backlog. */
    private void releaseSteps() {
        List<OneDmCall> next; boolean continues=false;
        synchronized (lock) {
            // One step spends at most HOLD_STEP ids across all calls: 600 held ids are walked as
            // 256 now, 256 in the next task and 88 in the third.
            int budget=HOLD_STEP;
            for (Iterator<OneDmCall> it=releasing.iterator(); it.hasNext();) {
                OneDmCall call=it.next();
                // A call whose answer is not yet posted keeps its place for a later walk.
                if (!call.answerPosted) continue;
                // The budget is spent but calls remain, so another task is queued instead of
                // looping under the lock.
                if (budget==0) { continues=true; break; }
                budget=releaseStepLocked(call, budget);
                if (call.released==call.held) { call.releasePending=false; it.remove(); }
                else continues=true;
            }
            // Cleared under the lock, so a releaseAfterAnswer arriving after this sees no walk
            // scheduled and starts one.
            if(!continues)releaseScheduled=false;
            // Freed ids may unblock queued calls.
            next=pumpLocked();
        }
        dispatch(next);
        // A new task on the intake lane, so other work can take the lock between steps.
        if (continues) runtime.intakeLane.execute(this::releaseSteps);
    }

    /**
     * Start anything that can start, in arrival order, without letting a later
     * call pass an earlier heavy one that is waiting for the service to come empty.
     */
    private List<OneDmCall> pumpLocked() {
        // Nothing starts before the handshake is done, and nothing at all while a heavy call runs
        // alone.
        if (session!=READY||alone!=null) return null;
        ArrayList<OneDmCall> start=null;
        // Also holds before any grant has been reported, since granted starts at zero.
        boolean oneAtATime=granted==0;
        for (int i=0; i<calls.size(); i++) {
            // With no permissions granted, one call runs at a time.
            if(oneAtATime?addRunning+commandRunning>0
                    :laneFullLocked(true)&&laneFullLocked(false))break;
            // Walks calls in arrival order; a call that cannot start is skipped, so later calls
            // may go ahead of it unless the heavy-call break below applies.
            OneDmCall call=calls.get(i);
            if (call.state!=OneDmCall.QUEUED) continue;
            // Waiting behind another call on a shared id, or not yet fully placed.
            if (call.blockedBy>0) continue;
            // This lane is full but the other may have room, so later calls on the other lane
            // still get their turn.
            if (laneFullLocked(call.onAddLane())) continue;
            if (!admissibleLocked(call)) continue;
            // A call taking more than one slot must run with both lanes empty.
            boolean heavy=call.slots()>1;
            // Breaking here keeps every later call from starting until the running calls finish
            // and this one can go.
            if (heavy&&addRunning+commandRunning>0) break;   // drain, then send alone
            call.state=OneDmCall.RUNNING;
            // Lets runCall and finished tell whether the session the call was started under is
            // still current.
            call.sessionGeneration=sessionGeneration;
            // Ready notices numbered above this mark arrived after the send.
            call.readyMark=readySeq;
            if (call.batch!=null) {
                // batchOwner stays set until batchCalledBack runs after the batch's callback,
                // which keeps other batches back in admissibleLocked.
                batchOwner=call;
                call.batch.dispatched(sessionGeneration);
            }
            if (call.onAddLane()) addRunning++; else commandRunning++;
            // A sent read becomes the leader for its share key until it is released or unsent.
            if (call.isRead()) {
                readsOutstanding++;
                call.accessSeen=accessGeneration;
                shared.put(shareKey(call), call);
            }
            // A running call holds the registration up while it runs; the register and unregister
            // calls themselves are left out.
            if (registration==REGISTERED&&!call.isRegistration()) useListenerLocked(call);
            if (start==null) start=new ArrayList<>(2);
            start.add(call);
            // Nothing else may start beside a heavy call.
            if (heavy) { alone=call; break; }
        }
        return start;
    }

    private boolean laneFullLocked(boolean addLane) {
        // The add lane takes one call and the command lane two; a handshake also holds a command
        // slot.
        return addLane?addRunning>=1:commandRunning>=2;
    }

    /** Only one batch runs at a time; streaming calls wait for the listener. */
    private boolean admissibleLocked(OneDmCall call) {
        // A batch other than the current owner waits until the owner's callback has run.
        if (call.batch!=null&&batchOwner!=null&&batchOwner!=call) return false;
        if (call.needsListener()||call.kind==OneDmCall.GET_DOWNLOAD&&call.mustStream)
            return registration==REGISTERED;
        // A plain downloads read waits out a register or unregister in progress, but runs with or
        // without a registration.
        if (call.kind==OneDmCall.GET_DOWNLOAD) return registration==REGISTERED||registration==UNREGISTERED;
        return true;
    }

    /** Reads with the same key may share one answer. */
    private static String shareKey(OneDmCall call) {
        // For example kind 13 with mask 5 gives "L5", kind 14 with first id "a" gives "Da", kind
        // 14 with no ids gives "D", and every other read gives "A".
        if (call.kind==OneDmCall.GET_DOWNLOADS) return "L"+call.mask;
        if (call.kind==OneDmCall.GET_DOWNLOAD) return call.ids.isEmpty()?"D":"D"+call.ids.iterator().next();
        return "A";
    }

    /** Whether a read may ride on the leader's answer instead of being sent. */
    private boolean joinableLocked(OneDmCall leader, OneDmCall call) {
        // The leader must still be in flight (sent, or accepted and waiting on the listener), from
        // this session, while registered, under the same grants and of the same kind.
        if ((leader.state!=OneDmCall.RUNNING&&leader.state!=OneDmCall.STREAMING)||leader.sessionGeneration!=sessionGeneration
                ||registration!=REGISTERED||leader.accessSeen!=accessGeneration||leader.kind!=call.kind)
            return false;
        if (call.kind!=OneDmCall.GET_DOWNLOAD) return true;
        // A downloads read without ids never joins.
        if (call.ids.isEmpty()) return false;
        // The leader must be the last one queued on this id.
        ArrayDeque<OneDmCall> line=holders.get(call.ids.iterator().next());
        // If another call queued on the id after the leader, a joiner would be answered ahead of
        // it; requiring the leader to be last keeps the id's order.
        return line!=null&&line.peekLast()==leader;
    }

    /**
     * listenerUser makes the count per call: each call adds at most one to users.
     */
    private void useListenerLocked(OneDmCall call) {
        if (!call.listenerUser) { call.listenerUser=true; users++; }
    }

    private void releaseListenerLocked(OneDmCall call) {
        if (call.listenerUser) { call.listenerUser=false; users--; }
    }

    /**
     * Builds an internal call whose answer goes to IGNORED; callers add it to calls themselves,
     * and it is never placed in holders.
     */
    private OneDmCall internalCallLocked(int kind) {
        OneDmCall call=new OneDmCall.Builder(kind, new String[]{packageName}).callback(IGNORED).build();
        call.listener=listener;
        call.connection=this;
        call.state=OneDmCall.QUEUED;
        return call;
    }

    /**
     * Each started call goes to the executor of its lane, where its blocking transaction runs.
     */
    private void dispatch(List<OneDmCall> next) {
        if (next==null) return;
        for (OneDmCall call : next) {
            (call.onAddLane()?runtime.addLane:runtime.commandLane).execute(() -> runCall(call));
        }
    }

    /** Send one call. The lane is the only place a blocking transaction runs. */
    private void runCall(OneDmCall call) {
        final OneDmResult expired;
        final IOneDmService svc;
        synchronized (lock) {
            // A call that still carries a refusal and whose park deadline passed before the lane
            // reached it ends with that refusal instead of being sent.
            expired=(call.lastRefusal!=null&&SystemClock.uptimeMillis()>=call.parkDeadline)?call.lastRefusal:null;
            // A session change since pumpLocked started the call means the service it was meant
            // for is gone.
            svc=call.sessionGeneration==sessionGeneration?service:null;
        }
        if (expired!=null) { finished(call, expired, null); return; }
        // Unsent calls go back to waiting and are sent again under a later session.
        if (svc==null) { unsent(call); return; }
        OneDmResult result=null;
        Throwable thrown=null;
        try {
            // The blocking transaction runs here, outside the lock.
            result=call.invoke(svc, runtime.context);
            // A screen the host starts must come from the service's own package.
            if (result!=null&&call.asksScreen(result)
                    &&!packageName.equals(result.getIntent().getCreatorPackage()))
                result=OneDmResult.of(OneDm.ERROR_INTERNAL);
        } catch (Throwable t) { thrown=t; }
        // Exceptions are passed on rather than thrown, so every send ends in exactly one finished.
        finished(call, result, thrown);
    }

    /** A call was finished without ever reaching the service. */
    private void unsent(OneDmCall call) {
        Binding start;
        List<OneDmCall> next;
        synchronized (lock) {
            // Frees the lane slot pumpLocked took; the call itself stays queued at state 0.
            releaseLaneLocked(call);
            if (call.isRead()) { readsOutstanding--; unshareLocked(call); }
            call.state=OneDmCall.QUEUED;
            // The binding may have been retired meanwhile; a new one is made only if calls are
            // waiting.
            start=rebindIfWaitingLocked();
            next=pumpLocked();
        }
        if (start!=null) bind(start);
        dispatch(next);
    }

    /** Drop a leader whose answer may no longer be joined. */
    private void unshareLocked(OneDmCall call) {
        String key=shareKey(call);
        // A newer leader for the same key stays in place.
        if (shared.get(key)==call) shared.remove(key);
    }

    private static long requestNumber(OneDmResult result) {
        // An id that is not a number gives -1, which finished turns into 116.
        try { return Long.parseLong(result.getId()); }
        catch (NumberFormatException e) { return -1; }
    }

    /** Whether a ready notice for what this call waits on arrived since it was sent. */
    private boolean readySinceLocked(OneDmCall call, int reason) {
        // For reason 2 any waiting id counts: a call sent at mark 7 naming x and y is ready once
        // "2:y" was stamped 8 or more.
        if (reason==OneDm.BUSY_COMMAND_PENDING) {
            for (String id : waitIds(call)) {
                Integer at=readyAt.get(reason+":"+id);
                if (at!=null&&at>call.readyMark) return true;
            }
            return false;
        }
        Integer at=readyAt.get(String.valueOf(reason));
        if (at!=null&&at>call.readyMark) return true;
        // Reason 1 also matches the call's slot count: a call with 2 slots counts a notice stored
        // under "1:2" as well as one under "1".
        if (reason==OneDm.BUSY_IN_FLIGHT) {
            at=readyAt.get(reason+":"+call.slots());
            return at!=null&&at>call.readyMark;
        }
        return false;
    }

    /**
     * A listener-needing call reads 105 as the listener being gone; a streaming downloads read
     * reads the service's own 117 that way, but never the local too-large result.
     */
    private static boolean missingListener(OneDmCall call, OneDmResult result) {
        int code=result.getCode();
        return call.needsListener()?code==OneDm.ERROR_INVALID_STATE
                :call.kind==OneDmCall.GET_DOWNLOAD&&call.mustStream
                 &&code==OneDm.ERROR_TOO_LARGE&&result!=LOCAL_TOO_LARGE;
    }

    // ---------------------------------------------------------------------
    // Outcome.
    // ---------------------------------------------------------------------

    /** Every way a send can end. Called once per send. */
    private void finished(OneDmCall call, OneDmResult result, Throwable trouble) {
        // Deadlines are measured on the uptime clock, like every other deadline in this class.
        long now=SystemClock.uptimeMillis();
        OneDmResult answer=null;
        boolean lost=false;
        boolean dead=false;
        boolean confirm=false;
        long serverPosition=-1;         // request number of an accepted read
        List<OneDmCall> readValues=null;
        OneDmResult readResult=null;
        Binding retiring=null;
        Binding start=null;
        Binding handshaking=null;
        Runnable backoff=null;
        long waitFor=0;
        boolean guided;
        List<OneDmCall> next;
        Runnable idleTask;
        synchronized (lock) {
            // The lane slot is freed first, so pumpLocked below may fill it.
            releaseLaneLocked(call);
            // Cleared for every outcome; parkLocked or queueKeepingDeadlineLocked sets it again
            // when the call is kept.
            call.lastRefusal=null;
            call.readyWait=false;
            // False once the sending session has ended or a new handshake is under way.
            boolean activeSession=call.sessionGeneration==sessionGeneration&&session==READY;
            // A batch rates a clean answer: 1 to 3 go to batchStepLocked now, while 0 and 4 leave
            // the result to the checks below and to stepAnsweredLocked.
            int batched=call.batch!=null&&trouble==null&&result!=null
                    ?(call.batch.inWait()?call.batch.spent(result)
                      :call.batch.answered(result,now,call.readyMark))
                    :0;
            if(batched==OneDmBatchRun.NEXT||batched==OneDmBatchRun.WAIT||batched==OneDmBatchRun.DONE) {
                answer=batchStepLocked(call,batched,now,activeSession);
            } else if(trouble instanceof TransactionTooLargeException) {
                // The parcel cannot be carried. The connection and the queue are fine.
                answer=parkLocked(call,now,busyDeadlineLocked(call,now),0,LOCAL_TOO_LARGE);
            } else if(trouble instanceof RemoteException) {
                // A RemoteException means the binder is gone, so the binding is retired below
                // instead of renegotiated.
                lost=true;
                dead=true;
            } else if(trouble!=null) {
                // Any other exception from the send becomes 116.
                answer=OneDmResult.of(OneDm.ERROR_INTERNAL);
            } else if(result==null) {
                // A send that returned no result becomes 114.
                answer=OneDmResult.of(OneDm.ERROR_UNSUPPORTED);
            } else if(result.getCode()==OneDm.ERROR_NOT_CONNECTED) {
                // Code 100 is handled as a lost send on a binder that still lives, so a new
                // handshake starts on it below.
                lost=true;
            } else if(result.getCode()==OneDm.ERROR_BUSY) {
                // A ready notice is owed only under the current registered session, and only when
                // the refusal names a busy reason.
                boolean interest=activeSession&&registration==REGISTERED
                        &&result.getBusyReason()!=0;
                // The busy budget runs from the call's first 112 and is pushed back by resume for
                // time spent in a guided flow.
                long deadline=busyDeadlineLocked(call,now);
                // A notice that already arrived since the send will not come again, so the call is
                // requeued at once and keeps its deadline.
                if(interest&&readySinceLocked(call,result.getBusyReason())) {
                    if(now<deadline) { queueKeepingDeadlineLocked(call,result,deadline); }
                    else answer=result;
                } else {
                    // Parked until a notice or the deadline when one is owed; otherwise for the
                    // service's hint or one backoff step.
                    answer=parkLocked(call,now,deadline,waitFor(interest,result),result);
                    // readyWait lets ready and registrationGone find this call; busyReason says
                    // which notices wake it.
                    if(answer==null&&interest) { call.readyWait=true; call.busyReason=result.getBusyReason(); }
                }
            } else if(result.getCode()==OneDm.ERROR_RATE_LIMITED) {
                // Rate limited: the budget runs from the first such answer, not from each one.
                answer=parkLocked(call,now,rateDeadlineLocked(call,now),
                        result.getRetryAfterMs(),result);
            } else if(call.kind==OneDmCall.UNREGISTER&&result.getCode()==OneDm.ERROR_INTERNAL) {
                // An unregister answered 116 is retried within the busy budget rather than
                // delivered.
                answer=parkLocked(call,now,busyDeadlineLocked(call,now),0,result);
            } else {
                // Everything else is final; answers from the current session may update granted.
                answer=result;
                if(activeSession) confirm=noteGrantsLocked(call,result);
            }
            // A read answered 3, or a register or listener-needing call answered 0, was accepted,
            // and its real answer comes through the listener.
            boolean accepted=answer!=null&&(answer.getCode()==OneDm.CODE_STREAMED
                    ||answer.getCode()==0&&(call.kind==OneDmCall.REGISTER||call.needsListener()));
            // The listener of a session that has ended will never deliver it, so the call counts
            // as lost.
            if(accepted&&!activeSession) {
                // Accepted by a session that is already gone.
                lost=true;
                answer=null;
            } else if(answer!=null&&call.isRead()) {
                int raw=answer.getCode();
                if(accepted) {
                    // The accepted answer's id is the request number the listener reports against.
                    serverPosition=requestNumber(answer);
                    if(serverPosition<0) answer=OneDmResult.of(OneDm.ERROR_INTERNAL);
                    else {
                        // State 4 keeps the call queued, with its ids held, until readDone or
                        // readsEnded.
                        call.state=OneDmCall.STREAMING;
                        // Once accepted, a downloads read streams on every replay.
                        if(call.kind==OneDmCall.GET_DOWNLOAD)call.mustStream=true;
                        long acceptedEpoch=answer.epoch();
                        answer=null;
                        // The listener takes over delivery; readsOutstanding is lowered later by
                        // readClaimed, not here.
                        listener.claim(call,serverPosition,acceptedEpoch);
                    }
                } else if(call.kind==OneDmCall.GET_DOWNLOAD
                        &&raw==OneDm.ERROR_TOO_LARGE&&answer!=LOCAL_TOO_LARGE
                        &&!call.mustStream) {
                    // Too large to answer at once: replay it in streaming form.
                    call.mustStream=true;
                    // Now needing the listener, the call stays a listener user and may wait in
                    // admissibleLocked for the registration.
                    useListenerLocked(call);
                    call.state=OneDmCall.QUEUED;
                    answer=null;
                } else if(!activeSession&&missingListener(call,answer)) {
                    // From a session that has ended, a missing listener is handled as a lost send.
                    lost=true;
                    answer=null;
                } else if(activeSession&&missingListener(call,answer)
                        &&!call.retriedAfterLoss) {
                    // The service lost the listener: register again and retry once.
                    call.retriedAfterLoss=true;
                    // Ending the registration lets ensureRegistrationLocked below queue a fresh
                    // register call.
                    if(registration==REGISTERED) endRegistrationLocked(false);
                    call.state=OneDmCall.QUEUED;
                    answer=null;
                }
            }
            if (lost) {
                // Each call gets one replay; a second loss fails it with 203.
                if (!call.retriedAfterLoss) {
                    call.retriedAfterLoss=true;
                    call.state=OneDmCall.QUEUED;
                    // A batch replays from its start.
                    if(call.batch!=null)call.batch.restart();
                } else answer=OneDmResult.of(OneDm.ERROR_DISCONNECTED);
                if (activeSession) {
                    // A dead binder ends the binding; rebindIfWaitingLocked below makes a new one
                    // if calls wait.
                    if (dead) retiring=retiringLocked();
                    else {
                        // The binder lives on: negotiate a new session on it.
                        sessionGeneration++;
                        session=HANDSHAKING;
                        // The new handshake holds a command slot, freed again in handshakeDone.
                        commandRunning++;
                        handshaking=binding;
                        // The registration belonged to the old session.
                        endRegistrationLocked(false);
                    }
                }
            }
            // Chunked calls, and batches whose answer was not settled above, go to the step
            // handlers, which may keep the call going instead of delivering.
            if (answer!=null&&(call.chunks!=null
                    ||call.batch!=null&&(batched==0||batched==OneDmBatchRun.UNMARKED)))
                answer=stepAnsweredLocked(call,answer,now,activeSession);
            // Reads handed to the listener are counted down in readClaimed instead.
            if(call.isRead()&&serverPosition<0) readsOutstanding--;
            if (answer!=null&&call==registrationCall) {
                // A finished register or unregister settles the registration; a refused register
                // also collects the listener reads to fail.
                readValues=registrationAnswerLocked(call,answer); readResult=answer;
            }
            guided=answer!=null&&call.guide!=null;
            // A guided call stays queued in state 5 and gets its answer through toGuide.
            if(guided) { guideLocked(call,now); }
            else if(answer!=null) {
                // Plain calls release their ids at once with a full budget; batches and chunked
                // calls with none.
                calls.remove(call); releaseLocked(call);
                // At most one confirming kind 10 call is pending; it is queued without ids and
                // answers to IGNORED.
                if(confirm) {
                    confirmation=new OneDmCall.Builder(OneDmCall.REQUEST_ACCESS,call.order).callback(IGNORED).build();
                    confirmation.connection=this;
                    calls.add(confirmation);
                }
            }
            else if(call.state==OneDmCall.PARKED) { backoff=call.wakeTask; waitFor=call.wakeDelay; }
            if(answer==null) {
                // A call kept in the queue stays a listener user only while it waits for a notice,
                // streams, is accepted or needs the listener; otherwise its count drops so the
                // registration may lapse.
                if(!call.readyWait && call.state!=OneDmCall.STREAMING && !call.needsListener() && (call.kind!=OneDmCall.GET_DOWNLOAD||!call.mustStream))
                    releaseListenerLocked(call);
                else useListenerLocked(call);  // the wait survives the attempt that started it
            }
            // These run for every outcome, since the branches above change users, registration and
            // the queue.
            ensureRegistrationLocked();
            maybeUnregisterLocked();
            start=rebindIfWaitingLocked();
            next=pumpLocked();
            idleTask=scheduleIdleCheckLocked();
        }
        // The test hook runs after the lock is released and before anything is delivered.
        Runnable race=afterReplyForTesting;
        if (race!=null) race.run();
        listener.kick();
        // A parked call's wake task is posted on main with the delay parkLocked chose.
        if (backoff!=null)runtime.main.postDelayed(backoff,waitFor);
        if (idleTask!=null) runtime.main.postDelayed(idleTask, IDLE_UNBIND_MS);
        if(retiring!=null) unbind(retiring);
        if(start!=null) bind(start);
        // The renegotiation decided above starts on the command lane.
        if(handshaking!=null) startHandshake(handshaking);
        if(guided) toGuide(call,answer);
        else {
            // JOINED is replaced by the answer call.joined() builds.
            if(answer==OneDmCall.JOINED) answer=call.joined();
            if(answer!=null) deliver(call, answer);
        }
        // Reads failed by a refused register are delivered after the call's own answer.
        if (readValues!=null) deliverAll(readValues, readResult);
        dispatch(next);
    }

    /** A step made progress: its backoff starts over. */
    private static void stepDoneLocked(OneDmCall call, long now) {
        // A batch step that made no progress keeps its backoff and budgets.
        if(call.batch!=null&&!call.batch.progressed()) return;
        // The busy budget is untouched; the rate budget restarts for a batch still holding
        // rate-limited entries and is cleared otherwise, so the next 113 starts a fresh one.
        call.rateDeadline=call.batch!=null&&call.batch.ratePending()
            ?now+RATE_BUDGET_MS:0;
        // The next backoff starts again from BACKOFF_FIRST_MS.
        call.backoffStep=0;
    }

    /** How long to park: until a ready notice when one is owed, else the service's hint. */
    private static long waitFor(boolean interest,OneDmResult result) {
        // Long.MAX_VALUE is cut to the deadline in parkLocked: with 40000 ms of budget left the
        // call waits 40000 ms unless a notice wakes it; reason 4 with a positive hint uses the
        // hint even when a notice is owed.
        if(interest&&(result.getBusyReason()!=OneDm.BUSY_SAF_REFRESH||result.getRetryAfterMs()<=0)) return Long.MAX_VALUE;
        return result.getRetryAfterMs();
    }

    private OneDmResult batchWaitLocked(OneDmCall call,long now,boolean activeSession) {
        // A batch waiting on rate limits uses the rate budget and never waits for notices.
        OneDmResult result=call.batch.waitFor;long budget=call.batch.waitRate?rateDeadlineLocked(call,now):busyDeadlineLocked(call,now);
        int reason=result.getBusyReason();
        boolean interest=!call.batch.waitRate&&activeSession&&registration==REGISTERED
                &&reason!=0;
        // Entries that were already announced ready go again now.
        boolean[] ready=interest&&now<budget?seenSinceLocked(call,reason):null;
        // Only the entries announced since they were sent go again; the rest keep waiting.
        if(ready!=null) {
            call.batch.readyOnly(ready); queueKeepingDeadlineLocked(call,result,budget); return null;
        }
        // A due time the batch set for itself that has passed sends the batch again now.
        if(call.batch.waitDue>0&&call.batch.waitDue<=now&&now<budget) { queueKeepingDeadlineLocked(call,result,budget); return null; }
        // The batch's own due time wins over the notice or hint wait.
        long waitFor=call.batch.waitDue>0?call.batch.waitDue-now:waitFor(interest,result);
        OneDmResult exhausted=parkLocked(call,now,budget,waitFor,result);
        // As in finished, readyWait is set only when a notice is owed.
        if(exhausted==null) { if(interest) { call.readyWait=true; call.busyReason=reason; } return null; }
        // The budget is spent; the batch decides what becomes of its waiting entries.
        return stepSpentLocked(call,exhausted,now,activeSession);
    }

    private static void queueKeepingDeadlineLocked(OneDmCall call,OneDmResult result,long budget) {
        // The call waits in state 0 with its refusal kept, so runCall ends it if the deadline
        // passes before it is sent again.
        call.lastRefusal=result;call.parkDeadline=budget;call.state=OneDmCall.QUEUED;
    }

    private OneDmResult batchStepLocked(OneDmCall call,int action,long now,boolean activeSession) {
        // 3 means the batch is complete and its answer is joined from its parts.
        if(action==OneDmBatchRun.DONE) return OneDmCall.JOINED;
        // Progress resets the backoff; a rate limit the batch saw starts the rate budget if it is
        // not running.
        stepDoneLocked(call,now); if(call.batch.takeRateSeen()) rateDeadlineLocked(call,now);
        // 2 means some entries must wait.
        if(action==OneDmBatchRun.WAIT) return batchWaitLocked(call,now,activeSession);
        // Otherwise the batch sends its next step at once.
        call.state=OneDmCall.QUEUED; call.lastRefusal=null; return null;
    }

    private OneDmResult stepAnsweredLocked(OneDmCall call,OneDmResult result,long now,
            boolean activeSession) {
        if(call.batch!=null) {
            // 5 means the result is final for the batch and is delivered as it stands.
            int step=call.batch.unresolved(result);
            return step==OneDmBatchRun.GUIDE?result
                          :batchStepLocked(call,step,now,activeSession);
        }
        OneDmResult next=call.chunks.answered(result);
        // A null from chunks means another chunk is to be sent; anything else is the final answer.
        if(next==null) { stepDoneLocked(call,now); call.state=OneDmCall.QUEUED; call.lastRefusal=null; }
        return next;
    }

    private OneDmResult stepSpentLocked(OneDmCall call,OneDmResult result,long now,
            boolean activeSession) {
        // A batch in its wait phase reports how the spent budget ends the wait; otherwise the
        // refusal is treated as a step answer.
        if(call.batch!=null&&call.batch.inWait())
            return batchStepLocked(call,call.batch.spent(result),now,activeSession);
        return stepAnsweredLocked(call,result,now,activeSession);
    }

    /**
     * Track the granted permissions. Returns whether an add left requested
     * grants the service did not report, which calls for a confirming check.
     */
    private boolean noteGrantsLocked(OneDmCall call, OneDmResult result) {
        // A kind 10 check replaces granted with what it reports, on 101 as well as on success.
        if (call.kind==OneDmCall.REQUEST_ACCESS) {
            if (result.isSuccess()||result.getCode()==OneDm.ERROR_PERMISSION_DENIED)
                granted=result.getGrantedPermissions();
            return false;
        }
        if (call.kind!=OneDmCall.CHECK_ACCESS||result.getCode()!=0) return false;
        // A kind 11 success adds its reported grants; with mask 6, granted 2 before and 4
        // reported, granted becomes 6 and 6&6&~4=2, so a confirming check is asked for.
        long was=result.getGrantedPermissions(); granted=granted|was;
        return confirmation==null&&(call.mask&granted&~was)!=0;
    }

    private void releaseLaneLocked(OneDmCall call) {
        if (call.onAddLane()) addRunning--; else commandRunning--;
        // The heavy call leaving lets pumpLocked start other calls again.
        if (call==alone) alone=null;
    }

    private void releaseLocked(OneDmCall call) {
        // Batches and chunked calls free their ids only after their answer is posted.
        releaseLocked(call, call.batch==null&&call.chunks==null?HOLD_STEP:0);
    }

    /** Returns the ids left to walk this turn. */
    private int releaseLocked(OneDmCall call, int budget) {
        // State 3 also makes holdStepLocked stop placing ids, even while submit is still stepping.
        call.state=OneDmCall.DONE;
        // Its followers leave the queue count with it, though they are delivered only in
        // deliverNow.
        if(call.followers!=null) followers-=call.followers.size();
        if(call.helper) helpers--;
        budget=releaseIdsLocked(call, budget);
        if (call==confirmation) confirmation=null;
        releaseListenerLocked(call);
        if (call.isRead()) unshareLocked(call);
        // With nothing queued, old notice stamps are dropped; readySeq keeps counting, so later
        // marks stay comparable.
        if (calls.isEmpty()) readyAt.clear();   // a new cycle starts from nothing
        return budget;
    }

    private long busyDeadlineLocked(OneDmCall call, long now) {
        // Set once per call and kept across replays; zero means not started.
        if (call.busyDeadline==0) call.busyDeadline=now+BUSY_BUDGET_MS;
        return call.busyDeadline;
    }

    private long rateDeadlineLocked(OneDmCall call, long now) {
        if (call.rateDeadline==0) call.rateDeadline=now+RATE_BUDGET_MS;
        return call.rateDeadline;
    }

    /**
     * Wait and replay, or give up. Returns the result to deliver when the call
     * is not being kept. The deadline is when giving up starts.
     */
    private OneDmResult parkLocked(OneDmCall call, long now, long deadline, long suggested, OneDmResult last) {
        // A spent budget returns the refusal to deliver.
        if (now>=deadline) return last;
        call.state=OneDmCall.PARKED;
        call.lastRefusal=last;
        call.parkDeadline=deadline;
        // With a hint of 5000 and 3000 ms left the wake comes after 3000 and then gives up;
        // without a hint a backoff step is used, also cut to the deadline.
        call.wakeDelay=Math.min(suggested>0 ? suggested : backoffLocked(call), deadline-now);
        // A fresh task object per park lets wake reject any older task still posted.
        call.wakeTask=wakeTaskFor(call);
        return null;
    }

    private Runnable wakeTaskFor(OneDmCall call) {
        return new Runnable() { @Override public void run() { wake(call, this); } };
    }

    /** Half the step always waits; jitter only adds spread to a set of callers. */
    private long backoffLocked(OneDmCall call) {
        // Step 0 gives a ceiling of 250, so the wait is 125 plus jitter(125); from step 5 on the
        // ceiling is 8000; capping the shift at 5 keeps it from growing further.
        long ceiling=Math.min(BACKOFF_MAX_MS, BACKOFF_FIRST_MS<<Math.min(call.backoffStep,5));
        call.backoffStep++;
        return ceiling/2 + runtime.jitter(ceiling/2);
    }

    /** A parked call becomes eligible again, or gives up at its deadline. */
    private void wake(OneDmCall call, Runnable task) {
        OneDmResult exhausted=null;
        boolean guideTook=false;
        List<OneDmCall> values=null;
        Binding start=null;
        Runnable idleTask=null;
        Runnable backoff=null;
        long waitFor=0;
        List<OneDmCall> next;
        synchronized (lock) {
            // A task that lost a race with ready, a new park or a delivery returns here, because
            // the state or the task object changed.
            if (call.state!=OneDmCall.PARKED||call.wakeTask!=task) return;
            call.wakeTask=null;
            long now=SystemClock.uptimeMillis();
            // At the deadline a plain call gives up with its last refusal, while a batch or
            // chunked call lets its step logic decide.
            if (now>=call.parkDeadline) {
                if (call.batch==null&&call.chunks==null) {
                    exhausted=call.lastRefusal;
                } else {
                    call.readyWait=false;
                    boolean activeSession=call.sessionGeneration==sessionGeneration&&session==READY;
                    exhausted=stepSpentLocked(call,call.lastRefusal,now,activeSession);
                }
                if (exhausted==null) {
                    // The step logic parked it again: its new wake task is posted, and a call not
                    // waiting on a notice stops counting as a listener user.
                    if(call.state==OneDmCall.PARKED) { backoff=call.wakeTask; waitFor=call.wakeDelay; if(!call.readyWait){releaseListenerLocked(call);maybeUnregisterLocked();} }
                    // A call kept in the queue needs a binding.
                    start=bindIfNeededLocked();
                } else if (call.guide!=null) { guideTook=true; guideLocked(call,now); maybeUnregisterLocked();
                } else { if(call==registrationCall)values=registrationAnswerLocked(call,exhausted); calls.remove(call); releaseLocked(call); ensureRegistrationLocked(); maybeUnregisterLocked(); idleTask=scheduleIdleCheckLocked(); }
            } else {
                // Before the deadline the call just rejoins the queue; runCall still ends it if
                // the deadline passes before it is sent.
                call.state=OneDmCall.QUEUED;
                start=bindIfNeededLocked();
            }
            next=pumpLocked();
        }
        listener.kick();
        if (backoff!=null) runtime.main.postDelayed(backoff,waitFor);
        if (idleTask!=null) runtime.main.postDelayed(idleTask, IDLE_UNBIND_MS);
        if (start!=null) bind(start);
        if (guideTook) { toGuide(call,exhausted); dispatch(next); return; }
        if (exhausted==OneDmCall.JOINED) {
            // The joined answer is built on the call's own lane.
            final OneDmCall leader=call; final List<OneDmCall> follow=next;
            (call.onAddLane()?runtime.addLane:runtime.commandLane).execute(() -> { deliver(leader,leader.joined()); dispatch(follow); });
            return;
        }
        if (exhausted!=null) deliver(call, exhausted);
        if (values!=null) deliverAll(values, exhausted);
        dispatch(next);
    }

    // ---------------------------------------------------------------------
    // Pausing.
    // ---------------------------------------------------------------------

    /** Enter a guided flow. The listener may lapse; the deadlines shift. */
    private void guideLocked(OneDmCall call, long now) {
        // pumpLocked skips state 5 and takeWaitingLocked keeps it, so the call survives lost
        // bindings while the guide runs.
        call.state=OneDmCall.GUIDING;
        call.lastRefusal=null;
        call.readyWait=false;
        // Lets resume push the deadlines back by the time spent.
        call.guidedAt=now;
        releaseListenerLocked(call);
    }

    private void toGuide(OneDmCall call, OneDmResult answer) {
        // The guide is called on the intake lane, after the lock is released.
        runtime.intakeLane.execute(() -> call.guide.answered(call, answer));
    }

    /** Hand a guided call back to be assessed against the current queue. */
    void resume(OneDmCall call) {
        Binding start;
        List<OneDmCall> next;
        synchronized (lock) {
            // Ignored unless the call is still guided, so a second resume does nothing.
            if (call.state!=OneDmCall.GUIDING) return;
            long walkedOff=SystemClock.uptimeMillis()-call.guidedAt;
            // Time spent in the guided flow does not count against the budgets.
            if (call.busyDeadline!=0) call.busyDeadline+=walkedOff;
            if (call.rateDeadline!=0) call.rateDeadline+=walkedOff;
            call.state=OneDmCall.QUEUED;
            start=bindIfNeededLocked();
            next=pumpLocked();
        }
        if (start!=null) bind(start);
        dispatch(next);
    }

    // ---------------------------------------------------------------------
    // Internal calls.
    // ---------------------------------------------------------------------

    /** Queue an internal call; it does not count against the queue limit. */
    void submitHelper(OneDmCall call) {
        // helper makes releaseLocked lower helpers again.
        call.helper=true;
        Runnable idleTask;
        Binding start;
        List<OneDmCall> next;
        synchronized (lock) {
            call.connection=this;
            call.state=OneDmCall.QUEUED;
            calls.add(call);
            // Counted apart so QUEUE_LIMIT never refuses internal work.
            helpers++;
            call.holdNext=call.ids.iterator(); call.blockedBy++; holdStepLocked(call);
            idleTask=idleCheck; idleCheck=null;
            start=bindIfNeededLocked();
            next=pumpLocked();
        }
        if (idleTask!=null) runtime.main.removeCallbacks(idleTask);
        if (start!=null) bind(start);
        dispatch(next);
    }

    /** A guided call finished with this result. */
    void complete(OneDmCall call, OneDmResult result) {
        List<OneDmCall> next;
        Runnable idleTask;
        synchronized (lock) {
            // Only a guided call completes, and only once.
            if(call.state!=OneDmCall.GUIDING) return;
            calls.remove(call); releaseLocked(call); maybeUnregisterLocked();
            next = pumpLocked(); idleTask = scheduleIdleCheckLocked();
        }
        listener.kick();
        if (idleTask != null) runtime.main.postDelayed(idleTask, IDLE_UNBIND_MS);
        // Mapped and posted to main like any other answer.
        deliver(call, result);
        dispatch(next);
    }

    /** Acknowledge progress up to this order. */
    void ack(long epoch, long order) {
        IOneDmService svc;
        // The service is read under the lock but called outside it; a failure is dropped.
        synchronized (lock) { svc=service; }
        if(svc==null) return;
        try { svc.ackProgress(epoch,order); } catch (RemoteException | RuntimeException ignored) {}
    }

    // ---------------------------------------------------------------------
    // Service ends.
    // ---------------------------------------------------------------------

    /**
     * The service is stopping: end this session, acknowledge, and bind again
     * if calls are waiting.
     */
    void stopping(long epoch, long order) {
        Binding start=null;
        IOneDmService svc;
        Binding retiring;
        synchronized (lock) {
            svc=service;
            // The session ends now; calls still running on it become stale sends.
            retiring=retiringLocked();
            // A new binding is made only for calls still waiting.
            if(hasWaitingLocked()) start=newBindingLocked();
        }
        listener.kick();
        if (retiring!=null) unbind(retiring);
        // The acknowledgement goes to the old service object on the intake lane, after the binding
        // was handed to unbind.
        if (svc!=null) runtime.intakeLane.execute(new Runnable() {
            @Override public void run() {
                try { svc.ackProgress(epoch,order); }
                catch (RemoteException | RuntimeException ignored) {}
            }
        });
        if (start!=null) bind(start);
    }

    // ---------------------------------------------------------------------
    // Ready notices.
    // ---------------------------------------------------------------------

    /** The service reported capacity: every call parked on it is sent again now. */
    void ready(List<OneDmEntries.Entry> notices) {
        ArrayList<Runnable> stale=null;
        List<OneDmCall> next;
        synchronized (lock) {
            HashSet<String> keys=new HashSet<>(Math.max(4, notices.size()*2));
            for (OneDmEntries.Entry notice : notices) {
                // A notice's value is the busy reason it ends.
                int reason=(int) notice.value;
                // Reason 2 keys on the canonical form of its id, reason 1 on its id when one is
                // given, and any other on the reason alone.
                String canonical=reason==OneDm.BUSY_COMMAND_PENDING?OneDmClient.canonical(notice.id):null;
                if (canonical==null&&reason==OneDm.BUSY_IN_FLIGHT&&notice.id!=null&&!notice.id.isEmpty()) canonical=notice.id;
                String key=canonical!=null?reason+":"+canonical:String.valueOf(reason);
                // Each key keeps its newest notice, so calls that come back later can test it
                // through readySinceLocked.
                readyAt.put(key, ++readySeq);
                keys.add(key);
            }
            for (OneDmCall call : calls) {
                // Only calls parked waiting for a notice are woken here.
                if (call.state!=OneDmCall.PARKED||!call.readyWait) continue;
                // A batch waiting on reason 2 with no bare reason-2 notice wakes only for the
                // entries named.
                if (call.batch!=null&&call.batch.inWait()&&call.busyReason==OneDm.BUSY_COMMAND_PENDING
                        &&!keys.contains(String.valueOf(call.busyReason))) {
                    // Only the named entries of the batch go again.
                    boolean[] named=namedIn(call, keys, call.busyReason);
                    if (named==null) continue;
                    call.batch.readyOnly(named);
                } else if (!readyFor(call, keys)) continue;
                // Back to waiting; the pump below may send it at once.
                call.state=OneDmCall.QUEUED;
                call.readyWait=false;
                // Stale wake tasks are removed from main after the lock; wake would reject them
                // anyway since the state is no longer 2.
                if (call.wakeTask!=null) {
                    if (stale==null) stale=new ArrayList<>(2);
                    stale.add(call.wakeTask);
                    call.wakeTask=null;
                }
                // It now waits only for its turn, so unless it streams it stops holding the
                // listener.
                if (!call.needsListener()&&(call.kind!=OneDmCall.GET_DOWNLOAD||!call.mustStream)) releaseListenerLocked(call);
            }
            next=pumpLocked();
        }
        if (stale!=null) for (Runnable task : stale) runtime.main.removeCallbacks(task);
        dispatch(next);
    }

    private static boolean readyFor(OneDmCall call, HashSet<String> keys) {
        // A bare reason notice wakes every call parked on that reason; reason 1 also matches the
        // call's slot count and reason 2 any waiting id.
        if (keys.contains(String.valueOf(call.busyReason))) return true;
        if (call.busyReason==OneDm.BUSY_IN_FLIGHT) return keys.contains("1:"+call.slots());
        if (call.busyReason!=OneDm.BUSY_COMMAND_PENDING) return false;
        for (String id : waitIds(call)) if (keys.contains(call.busyReason+":"+id)) return true;
        return false;
    }

    private static Iterable<String> waitIds(OneDmCall call) {
        // A batch waits only on its pending entries; a plain call on all its ids.
        return call.batch!=null?call.batch.waitingIds():call.ids;
    }

    private static boolean[] namedIn(OneDmCall call, HashSet<String> keys, int reason) {
        List<String> ids=call.batch.waitingIds();boolean[] ready=null;int size=ids.size();
        // Returns null when no entry is named, so the batch stays parked.
        for(int i=0;i<size;i++) { String id=ids.get(i); if(id!=null&&keys.contains(reason+":"+id)) { if(ready==null) ready=new boolean[size]; ready[i]=true; } }
        return ready;
    }

    /** Which waiting batch entries were announced ready since they were sent. */
    private boolean[] seenSinceLocked(OneDmCall call,int reason) {
        OneDmBatchRun batch=call.batch; boolean[] ready=null;
        if(reason!=OneDm.BUSY_COMMAND_PENDING) {
            Integer readyAt=this.readyAt.get(String.valueOf(reason));
            // For reason 1 the newer of the bare and the slot-specific notice is used.
            if(reason==OneDm.BUSY_IN_FLIGHT) { Integer own=this.readyAt.get(reason+":"+call.slots()); if(own!=null&&(readyAt==null||own>readyAt)) readyAt=own; }
            if(readyAt==null) return null;
            int seenAt=readyAt; int size=batch.waitingCount();
            // Each waiting entry has its own send mark; an entry marked 5 is ready after a notice
            // numbered 6.
            for(int i=0;i<size;i++) if(seenAt>batch.markAt(i)) { if(ready==null) ready=new boolean[size]; ready[i]=true; }
            return ready;
        }
        List<String> ids=batch.waitingIds(); int size=ids.size();
        for(int i=0;i<size;i++) {
            String id=ids.get(i); Integer readyAt=id==null?null:this.readyAt.get(reason+":"+id);
            if(readyAt!=null&&readyAt>batch.markAt(i)) { if(ready==null) ready=new boolean[size]; ready[i]=true; }
        }
        return ready;
    }

    // ---------------------------------------------------------------------
    // Listener.
    // ---------------------------------------------------------------------

    /**
     * The listener failed. The first time it is registered again; the second
     * time every streaming read fails and the registration is dropped.
     */
    void listenerFailed() {
        List<OneDmCall> fail=null;
        List<OneDmCall> next;
        Binding start;
        synchronized (lock) {
            // Only a working registration can fail.
            if(registration!=REGISTERED) return;
            // The first failure re-registers and keeps open reads; the second ends all
            // attachments, fails every unsent or parked listener read with 116 and queues an
            // unregister.
            if(!listenerRetried) { listenerRetried=true; registration=UNREGISTERED; listener.ended(false,OneDm.ERROR_INTERNAL); ensureRegistrationLocked(); }
            else { listenerRetried=false; listener.ended(true,OneDm.ERROR_INTERNAL); if(!attached.isEmpty()) { for(int count:attached.values()) users-=count; attached.clear(); attachGeneration++; } fail=takeListenerReadsLocked(); registrationCall=internalCallLocked(OneDmCall.UNREGISTER); calls.add(registrationCall); registration=UNREGISTERING; }
            start=bindIfNeededLocked();
            next=pumpLocked();
        }
        listener.kick();
        if (start!=null) bind(start);
        dispatch(next);
        if(fail!=null) deliverAll(fail,OneDmResult.of(OneDm.ERROR_INTERNAL));
    }

    /** The listener delivered a snapshot; a later failure may be retried again. */
    void snapshotCommitted() { synchronized (lock) { listenerRetried=false; } }

    /** Reads that were sent and not yet claimed. */
    int readsOutstanding() { synchronized (lock) { return readsOutstanding; } }

    /**
     * Called when the listener takes over a read, balancing the increment in pumpLocked.
     */
    void readClaimed() { synchronized (lock) { readsOutstanding--; } }

    /** Accepted reads ended without their own answer. */
    void readsEnded(List<OneDmCall> reads,int responseCode) {
        List<OneDmCall> failed=null;
        List<OneDmCall> next;
        Binding start;
        Runnable idleTask;
        synchronized (lock) {
            // Only reads still at state 4 count; a clean end (0) replays each once, anything else
            // removes and fails them, and a 0 after a replay is failed as 203.
            for(OneDmCall call:reads) { if(call.state!=OneDmCall.STREAMING) continue; if(responseCode==0&&!call.retriedAfterLoss) { call.retriedAfterLoss=true; call.state=OneDmCall.QUEUED; continue; } calls.remove(call); releaseLocked(call); if(failed==null) failed=new ArrayList<>(2); failed.add(call); }
            ensureRegistrationLocked();
            maybeUnregisterLocked();
            start=rebindIfWaitingLocked();
            next=pumpLocked();
            idleTask=scheduleIdleCheckLocked();
        }
        if(idleTask!=null) runtime.main.postDelayed(idleTask,IDLE_UNBIND_MS);
        if(start!=null) bind(start);
        if(failed!=null) deliverAll(failed,OneDmResult.of(responseCode==0?OneDm.ERROR_DISCONNECTED:responseCode));
        dispatch(next);
    }

    /** An accepted read got its answer through the listener. */
    void readDone(OneDmCall call, OneDmResult result) {
        List<OneDmCall> next;
        Runnable idleTask;
        synchronized (lock) {
            // A read already ended or failed is not answered twice.
            if(call.state!=OneDmCall.STREAMING) return;
            calls.remove(call); releaseLocked(call); maybeUnregisterLocked();
            next = pumpLocked(); idleTask = scheduleIdleCheckLocked();
        }
        if(idleTask!=null) runtime.main.postDelayed(idleTask,IDLE_UNBIND_MS);
        // deliverNow runs the callback on the current thread, without the mapping and posting that
        // deliver does; the held ids are released in steps afterwards.
        deliverNow(call,result); releaseAfterAnswer(call);
        dispatch(next);
    }

    /** The grants changed: nothing already read may be joined again. */
    void accessControl(long mask,boolean grantedControl) {
        List<OneDmCall> next=null;
        synchronized (lock) {
            // Every in-flight read becomes unjoinable.
            accessGeneration++;
            // Only a control change during a ready session replaces granted, which may lift the
            // one-at-a-time rule in pumpLocked.
            if(grantedControl&&session==READY) { granted=mask; next=pumpLocked(); }
        }
        dispatch(next);
    }

    /** Ask the service for the current grants and report the outcome to the listener. */
    void probeAccess(int sentAfter) {
        // Goes through submit like any user call, so it can be refused with 112, and the listener
        // then sees that code.
        submit(new OneDmCall.Builder(OneDmCall.REQUEST_ACCESS, new String[]{packageName})
                .callback(result -> listener.probed(sentAfter,result.getCode())).build());
    }

    /** The registration is gone: calls parked for a ready notice fall back to their own timers. */
    void registrationGone() {
        ArrayList<OneDmCall> moved=null;
        synchronized (lock) {
            long now=SystemClock.uptimeMillis();
            for (OneDmCall call : calls) {
                // Calls waiting on a notice get their own timer instead.
                if (call.state!=OneDmCall.PARKED||!call.readyWait) continue;
                call.readyWait=false;
                if (!call.needsListener()&&(call.kind!=OneDmCall.GET_DOWNLOAD||!call.mustStream)) releaseListenerLocked(call);
                long hint=call.lastRefusal!=null?call.lastRefusal.getRetryAfterMs():0;
                // With no hint, backoff step 0 and a deadline 90 ms away, the wait of 125 plus
                // jitter is cut to 90; a passed deadline gives 0, so wake gives up at once.
                call.wakeDelay=Math.min(hint>0?hint:backoffLocked(call), Math.max(0L, call.parkDeadline-now));
                call.wakeTask=wakeTaskFor(call);
                if (moved==null) moved=new ArrayList<>(2);
                moved.add(call);
            }
            maybeUnregisterLocked();
        }
        // Posted after the lock is released.
        if (moved!=null) for (OneDmCall call : moved) runtime.main.postDelayed(call.wakeTask, call.wakeDelay);
    }

    /** Attach an observer; returns the attachment generation it belongs to. */
    int attach(OneDmClient.Observer observer) {
        Runnable idleTask;
        Binding start;
        List<OneDmCall> next;
        int era;
        synchronized (lock) {
            // Repeated attaches of one observer count separately; the listener hears only of the
            // first.
            Integer count=attached.get(observer);
            boolean first=count==null;
            attached.put(observer, first?1:count+1);
            // Each attach holds the registration up like a waiting call.
            users++;
            ensureRegistrationLocked();
            idleTask=idleCheck; idleCheck=null;
            start=bindIfNeededLocked();
            next=pumpLocked();
            // The caller passes this back to detach; if the group ended meanwhile, the detach does
            // nothing.
            era=attachGeneration;
            if (first) listener.attach(observer);
        }
        listener.kick();
        if (idleTask!=null) runtime.main.removeCallbacks(idleTask);
        if (start!=null) bind(start);
        dispatch(next);
        return era;
    }

    /** Detach an observer, unless its attachments already ended as a group. */
    void detach(OneDmClient.Observer observer, int era) {
        List<OneDmCall> next;
        Runnable idleTask;
        synchronized (lock) {
            Integer count=attached.get(observer);
            // After a group end the counts were already taken off users, so a stale detach would
            // subtract twice.
            if (era!=attachGeneration||count==null) return;
            users--;
            if (count>1) attached.put(observer, count-1);
            else { attached.remove(observer); listener.detach(observer); }
            maybeUnregisterLocked();
            next=pumpLocked();
            idleTask=scheduleIdleCheckLocked();
        }
        listener.kick();
        if (idleTask!=null) runtime.main.postDelayed(idleTask, IDLE_UNBIND_MS);
        dispatch(next);
    }

    /**
     * Lets a caller check whether its attachment was ended as a group.
     */
    boolean attachedIn(int era) {
        synchronized (lock) { return era==attachGeneration; }
    }

    private void ensureRegistrationLocked() {
        // At most one register call, only while someone needs the listener and nothing is
        // registered or in between.
        if(users==0||registration!=UNREGISTERED||registrationCall!=null) return;
        // Appended without ids and excluded from QUEUE_LIMIT.
        registrationCall=internalCallLocked(OneDmCall.REGISTER); calls.add(registrationCall); registration=REGISTERING;
    }

    private void maybeUnregisterLocked() {
        // The mirror of ensureRegistrationLocked: one unregister, only once no user is left.
        if(users>0||registration!=REGISTERED||registrationCall!=null) return;
        registrationCall=internalCallLocked(OneDmCall.UNREGISTER); calls.add(registrationCall); registration=UNREGISTERING;
    }

    /** Settle a registration answer; a refused register fails the reads that need the listener. */
    private List<OneDmCall> registrationAnswerLocked(OneDmCall call, OneDmResult result) {
        // Clearing registrationCall first lets the next ensure or unregister step queue a new
        // call; an unregister answered with neither 0, 103 nor 112 sets registrationUncertain,
        // which makes the next downloads read stream.
        registrationCall=null; int code=result.getCode();
        if(call.kind==OneDmCall.REGISTER) {
            // Success also refreshes granted and passes the epoch and grants to the listener.
            if(code==0) { registration=REGISTERED; registrationUncertain=false; granted=result.getGrantedPermissions(); listener.registered(result.epoch(),granted); return null; }
            // A refused register ends the attachments and removes every waiting listener read, to
            // be failed with the same answer.
            registration=UNREGISTERED; releaseReaderLocked(); return takeListenerReadsLocked();
        }
        // A busy unregister keeps the registration, to be tried again.
        if(code==OneDm.ERROR_BUSY) registration=REGISTERED; else { registration=UNREGISTERED; registrationUncertain=code!=0&&code!=OneDm.ERROR_NOT_FOUND; listener.ended(false,0); }
        return null;
    }

    private List<OneDmCall> takeListenerReadsLocked() {
        ArrayList<OneDmCall> values=new ArrayList<>(2); int kept=0;
        // Only unsent or parked listener reads are taken; the rest are compacted in place, keeping
        // their order, and budget 0 leaves the taken ids in releasing.
        for(int i=0;i<calls.size();i++) { OneDmCall call=calls.get(i); if((call.state==OneDmCall.QUEUED||call.state==OneDmCall.PARKED)&&(call.needsListener()||call.kind==OneDmCall.GET_DOWNLOAD&&call.mustStream)) { releaseLocked(call,0); values.add(call); } else calls.set(kept++,call); }
        calls.subList(kept,calls.size()).clear(); return values;
    }

    /** End every attachment as a group. */
    private void releaseReaderLocked() {
        if(attached.isEmpty()) return;
        // The counts leave users together with the attachments.
        for(int count:attached.values()) users-=count;
        attached.clear(); attachGeneration++;
        listener.ended(true,0);
    }

    /** The session ended; a registration still being sent stays in its in-between state. */
    private void endRegistrationLocked(boolean resetReader) {
        // Nothing registered, pending or attached: nothing to end.
        if(registration==UNREGISTERED&&registrationCall==null&&attached.isEmpty()) return;
        // A register or unregister still in flight keeps REGISTERING or UNREGISTERING, so its
        // answer still settles the state.
        registration=registrationCall==null?UNREGISTERED:registrationCall.kind==OneDmCall.REGISTER?REGISTERING:UNREGISTERING;
        // Only the end of a binding also ends the attachments.
        if(resetReader&&!attached.isEmpty()) { for(int count:attached.values()) users-=count; attached.clear(); attachGeneration++; }
        listener.ended(resetReader,0);
    }

    // ---------------------------------------------------------------------
    // Delivery.
    // ---------------------------------------------------------------------

    private void deliverAll(List<OneDmCall> values, OneDmResult result) {
        // Mapping positions may be slow; do it off the calling thread.
        for (OneDmCall call : values) if (call.mapsPositions(result)) { runtime.intakeLane.execute(() -> deliverEach(values, result)); return; }
        // If any call maps positions, the whole list moves to the intake lane, keeping its order.
        deliverEach(values, result);
    }

    private void deliverEach(List<OneDmCall> values, OneDmResult result) {
        for (OneDmCall call : values) deliver(call, result);
    }

    /** Map, then post. The callback always runs once, on main. */
    private void deliver(OneDmCall call, OneDmResult result) {
        // Drop a pending wake: a task that has begun is guarded by state.
        if(call.wakeTask!=null) runtime.main.removeCallbacks(call.wakeTask);
        // Mapping runs on the calling thread; only the callback runs on main.
        OneDmResult out=call.mapped(result);
        runtime.main.post(new Runnable() { @Override public void run() { answered(call, out); } });
        // Batches and chunked calls may release their ids only after this post.
        releaseAfterAnswer(call);
    }

    private void answered(OneDmCall call, OneDmResult result) {
        // A result asking for a screen is shown through the host activity when it is alive and may
        // start it; otherwise, or if launching throws, the result is delivered as it stands.
        if (call.asksScreen(result)) {
            Activity host=call.host!=null?call.host.get():null;
            if (host!=null&&runtime.canStartFrom(host)) {
                try { OneDmProxyActivity.launch(host, result.getIntent(),
                        new ScreenReceiver(call, result)); return; }
                catch (RuntimeException ignored) {}
            }
        }
        deliverNow(call, result);
    }

    private void deliverNow(OneDmCall call, OneDmResult result) {
        try {
            call.deliver(result);
            // Followers get the leader's exact result object.
            if (call.followers!=null) for (OneDmCall caller : call.followers) caller.deliver(result);
        } finally {
            // In finally, so a throwing callback still frees the batch slot.
            if(call.batch!=null) batchCalledBack(call);
        }
    }

    /** A batch is over and its next call may send. */
    private void batchCalledBack(OneDmCall call) {
        List<OneDmCall> next;
        synchronized (lock) {
            // A batch that is no longer the owner changes nothing.
            if(batchOwner!=call) return;
            batchOwner=null;
            next=pumpLocked();
        }
        dispatch(next);
    }

    /** The screen came back; finish the call from what it was asked. */
    private void screenResult(OneDmCall call, OneDmResult asked, int result, Bundle data) {
        // Result 3 resubmits the copy made by again() instead of answering, unless requestedAgain
        // is already set.
        if(result==OneDmProxyActivity.RESULT_REQUEST_AGAIN&&!call.requestedAgain) {
            OneDmCall again=call.again();
            if(again.helper) submitHelper(again); else submit(again);
            return;
        }
        // A forwarded result carries data; a choice also needs RESULT_OK as its result code.
        boolean forwarded=result==OneDmProxyActivity.RESULT_FORWARDED&&data!=null;
        boolean chosen=forwarded&&data.getInt(OneDmProxyActivity.KEY_RESULT_CODE,0)==Activity.RESULT_OK;
        OneDmResult answer;
        if (result==OneDmProxyActivity.RESULT_NO_SCREEN) {
            // Result 2 fails with 116.
            answer=OneDmResult.of(OneDm.ERROR_INTERNAL);
        } else if (call.kind==OneDmCall.REQUEST_ACCESS) {
            if (chosen&&data.containsKey(OneDmProxyActivity.KEY_PERMISSIONS)) {
                long now=data.getLong(OneDmProxyActivity.KEY_PERMISSIONS);
                synchronized (lock) {
                    // Only the session that sent the call may update granted.
                    if(call.sessionGeneration==sessionGeneration&&session==READY) {
                        granted=now;
                    }
                }
                answer=new OneDmResult.Builder(0)
                        .grantedPermissions(now).build();
            } else {
                // Anything short of a chosen grant answers 101 with the permissions from the
                // original answer.
                answer=new OneDmResult.Builder(OneDm.ERROR_PERMISSION_DENIED)
                        .missingPermissions(asked.getMissingPermissions())
                        .grantedPermissions(asked.getGrantedPermissions()).build();
            }
        } else {
            String folder=forwarded?data.getString(OneDmProxyActivity.KEY_FOLDER):null;
            // A folder call succeeds only with a chosen folder; otherwise it answers 107 with the
            // folder first asked.
            answer=chosen&&folder!=null
                    ?new OneDmResult.Builder(0).folder(folder).build()
                    :new OneDmResult.Builder(OneDm.ERROR_FOLDER_ACCESS_REQUIRED)
                            .folder(asked.getFolder()).build();
        }
        // Called directly on the receiver's thread, main.
        call.deliver(answer);
    }

    /** Receives the outcome of a screen shown from the host. */
    private final class ScreenReceiver extends ResultReceiver {
        private OneDmCall call;
        private OneDmResult asked;

        ScreenReceiver(OneDmCall call, OneDmResult asked) {
            // The handler makes results arrive on main.
            super(runtime.main);
            this.call=call;
            this.asked=asked;
        }

        @Override protected void onReceiveResult(int result, Bundle data) {
            OneDmCall callback=call;
            OneDmResult expected=asked;
            // Deliver only once.
            if(callback==null) return;
            // Clearing the fields also drops the references to the call once it is answered.
            call=null;
            asked=null;
            screenResult(callback, expected, result, data);
        }
    }

    // ---------------------------------------------------------------------
    // Test inspection.
    // ---------------------------------------------------------------------

    int queuedForTesting() { synchronized (lock) { return calls.size(); } }
    boolean boundForTesting() { synchronized (lock) { return binding!=null; } }
    long grantedForTesting() { synchronized (lock) { return granted; } }
    int apiLevelForTesting() { synchronized (lock) { return apiLevel; } }
    int registrationForTesting() { synchronized (lock) { return registration; } }
    int usersForTesting() { synchronized (lock) { return users; } }
    int holdersForTesting() { synchronized (lock) { return holders.size(); } }

    // ---------------------------------------------------------------------
    // Connection ownership. Every bind belongs to exactly one Binding; only
    // the current one may send calls.
    // ---------------------------------------------------------------------

    private final class Binding implements ServiceConnection {
        /**
         * Taken from bindingGeneration at creation.
         */
        final int generation;
        /**
         * Set when the binding is handed to unbind; a released Binding never binds or connects
         * again.
         */
        boolean released;
        /**
         * Set on connection, so timedOut leaves a connected binding alone.
         */
        boolean connected;

        Binding(int generation) { this.generation=generation; }

        @Override public void onServiceConnected(ComponentName name, IBinder svc) { connected(this, svc); }
        @Override public void onServiceDisconnected(ComponentName name) { dead(this); }
        @Override public void onBindingDied(ComponentName name) { dead(this); }
        /**
         * A null binding is refused with 201.
         */
        @Override public void onNullBinding(ComponentName name) { refused(this, OneDm.ERROR_UPDATE_REQUIRED); }
    }

    /**
     * Reuses the current binding, connected or not.
     */
    private Binding bindIfNeededLocked() {
        return binding==null?newBindingLocked():null;
    }

    /**
     * Rebinds only for calls that still wait.
     */
    private Binding rebindIfWaitingLocked() {
        return binding==null&&hasWaitingLocked()?newBindingLocked():null;
    }

    /**
     * Becomes the current binding at once, so later decisions see it before the bind has run.
     */
    private Binding newBindingLocked() {
        binding=new Binding(++bindingGeneration);
        return binding;
    }

    private boolean hasWaitingLocked() {
        // Sent, accepted and guided calls do not count as waiting.
        for(OneDmCall waiting:calls)
            if(waiting.state==OneDmCall.QUEUED||waiting.state==OneDmCall.PARKED) return true;
        return false;
    }

    private void bind(Binding b) {
        // bindService runs on the intake lane.
        runtime.intakeLane.execute(() -> bindNow(b));
    }

    private void bindNow(Binding b) {
        boolean unneeded;
        synchronized (lock) {
            // Released before this task ran.
            if (b.released) return;
            // With nothing queued when the task runs, the binding is retired without binding.
            unneeded=calls.isEmpty();
            if (unneeded&&b==binding) retiringLocked();
        }
        if (unneeded) { listener.kick(); return; }
        // The component is fixed; only the package varies.
        Intent intent=new Intent(packageName+OneDm.ACTION_BIND_SUFFIX)
                .setComponent(new ComponentName(packageName, OneDm.SERVICE_CLASS));
        int refusal=0;
        try {
            if (!runtime.context.bindService(intent, b, Context.BIND_AUTO_CREATE)) refusal=OneDm.ERROR_UPDATE_REQUIRED;
        } catch (SecurityException e) {
            refusal=OneDm.ERROR_UPDATE_REQUIRED;
        } catch (RuntimeException e) {
            // Any other runtime failure maps to 116.
            refusal=OneDm.ERROR_INTERNAL;
        }
        if (refusal!=0) { refused(b, refusal); return; }
        // The timeout is armed only after bindService succeeded.
        runtime.main.postDelayed(() -> timedOut(b), BIND_TIMEOUT_MS);
    }

    private void connected(Binding b, IBinder svc) {
        // The service returned no binder.
        if (svc==null) { refused(b, OneDm.ERROR_UPDATE_REQUIRED); return; }
        synchronized (lock) {
            // A connection for a retired or replaced binding is ignored.
            if (b!=binding||b.released) return;
            b.connected=true;
            service=IOneDmService.Stub.asInterface(svc);
            session=HANDSHAKING;
            commandRunning++;   // the handshake holds a command lane slot
        }
        startHandshake(b);
    }

    /** The binding died. Two losses during negotiation fail what is waiting. */
    private void dead(Binding b) {
        Binding start=null;
        List<OneDmCall> failed=null;
        Binding retiring;
        synchronized (lock) {
            if (b!=binding) return;
            // Losing the binding before READY counts toward handshakeLosses.
            boolean handshaking=session!=READY;
            retiring=retiringLocked();
            // A second loss during negotiation fails every waiting call with 203; otherwise a new
            // binding is made for them.
            if (handshaking&&++handshakeLosses>=2) failed=takeWaitingLocked();
            else if (hasWaitingLocked()) start=newBindingLocked();
        }
        listener.kick();
        if (retiring!=null) unbind(retiring);
        if (start!=null) bind(start);
        if (failed!=null) deliverAll(failed, OneDmResult.of(OneDm.ERROR_DISCONNECTED));
    }

    private void refused(Binding b, int code) {
        Binding retiring;
        List<OneDmCall> failed;
        synchronized (lock) {
            if (b!=binding) return;
            retiring=retiringLocked();
            // Every unsent or parked call fails with the refusal code.
            failed=takeWaitingLocked();
        }
        listener.kick();
        if (retiring!=null) unbind(retiring);
        deliverAll(failed, OneDmResult.of(code));
    }

    private void timedOut(Binding b) {
        Binding retiring;
        List<OneDmCall> failed;
        synchronized (lock) {
            // A binding that connected or was replaced is left alone.
            if (b!=binding||b.connected) return;
            retiring=retiringLocked();
            failed=takeWaitingLocked();
        }
        listener.kick();
        if (retiring!=null) unbind(retiring);
        deliverAll(failed, OneDmResult.of(OneDm.ERROR_BIND_TIMEOUT));
    }

    /** Take every call still waiting to be sent, to be failed. */
    private List<OneDmCall> takeWaitingLocked() {
        // The loss count starts over once waiting calls are failed.
        handshakeLosses=0;
        ArrayList<OneDmCall> values=new ArrayList<>();int kept=0;
        for(int i=0;i<calls.size();i++) {
            OneDmCall waiting=calls.get(i);
            if(waiting.state!=OneDmCall.QUEUED&&waiting.state!=OneDmCall.PARKED)
                calls.set(kept++,waiting);
            else {
                // A pending register or unregister is dropped, so the registration starts from
                // nothing.
                if(waiting==registrationCall) {registrationCall=null;registration=UNREGISTERED;}
                // Budget zero: the ids wait in releasing and are freed once the failure is posted.
                releaseLocked(waiting,0);values.add(waiting);
            }
        }
        calls.subList(kept,calls.size()).clear();
        return values;
    }

    /** End the session; returns the binding to unbind, if it was not released yet. */
    private Binding retiringLocked() {
        Binding retiring=binding;
        // The generation bump makes every call in flight a stale send.
        binding=null; service=null; session=NO_SESSION; sessionGeneration++;
        handshakeBusyDeadline=0; handshakeBackoffStep=0; handshakeRefusal=null;
        // Ends the attachments as well.
        endRegistrationLocked(true);
        // Hands out each binding at most once, so it is unbound once.
        if (retiring!=null&&!retiring.released) { retiring.released=true; return retiring; }
        return null;
    }

    private void unbind(Binding retiring) {
        runtime.intakeLane.execute(new Runnable() {
            @Override public void run() {
                // Exceptions from unbinding are dropped.
                try { runtime.context.unbindService(retiring); }
                catch (RuntimeException ignored) {}
            }
        });
    }

    // ---------------------------------------------------------------------
    // Handshake.
    // ---------------------------------------------------------------------

    private void startHandshake(Binding b) {
        // Runs on the command lane in the slot its caller already counted.
        runtime.commandLane.execute(() -> handshake(b));
    }

    private void handshake(Binding b) {
        IOneDmService svc;
        OneDmResult expired;
        synchronized (lock) {
            // A replaced binding sends nothing; handshakeDone then only frees the slot and pumps.
            svc=b==binding?service:null;
            // A busy retry that outlived its budget fails with the last refusal without sending.
            expired=svc!=null&&handshakeRefusal!=null&&SystemClock.uptimeMillis()>=handshakeBusyDeadline
                    ?handshakeRefusal:null;
        }
        if (expired!=null) { handshakeDone(b, true, expired, false, false, false); return; }
        OneDmResult result=null;
        boolean lost=false;
        boolean broken=false;
        boolean tooLarge=false;
        if (svc!=null) {
            try {
                // Sends the connection's token and this app's package name.
                result=svc.connect(token, runtime.context.getPackageName(), OneDm.API_LEVEL);
            } catch (TransactionTooLargeException e) {
                tooLarge=true;
            } catch (RemoteException e) {
                lost=true;
            } catch (RuntimeException e) {
                broken=true;
            }
        }
        handshakeDone(b, svc!=null, result, lost, broken, tooLarge);
    }

    private void handshakeDone(Binding b, boolean ran, OneDmResult result, boolean lost, boolean broken,
            boolean tooLarge) {
        long now=SystemClock.uptimeMillis();
        Binding retiring=null;
        Binding start=null;
        List<OneDmCall> failed=null;
        OneDmResult failure=null;
        long retryIn=-1;
        List<OneDmCall> next=null;
        Runnable idleTask;
        synchronized (lock) {
            commandRunning--;   // the lane slot the handshake held
            // A handshake for a replaced binding only frees its slot.
            if (ran&&b==binding) {
                if (lost) {
                    retiring=retiringLocked();
                    // A second loss during negotiation fails the waiting calls; otherwise they get
                    // a new binding.
                    if (++handshakeLosses>=2) { failed=takeWaitingLocked(); failure=OneDmResult.of(OneDm.ERROR_DISCONNECTED); }
                    else if (hasWaitingLocked()) start=newBindingLocked();
                } else if (broken) {
                    retiring=retiringLocked();
                    failed=takeWaitingLocked();
                    failure=OneDmResult.of(OneDm.ERROR_INTERNAL);
                } else if (!tooLarge&&(result==null||result.getApiLevel()>0||result.getCode()!=OneDm.ERROR_BUSY)) {
                    if (result==null) {
                        retiring=retiringLocked();
                        failed=takeWaitingLocked();
                        failure=OneDmResult.of(OneDm.ERROR_UNSUPPORTED);
                    } else if (result.getApiLevel()>0) {
                        // Any positive api level means success, whatever the code.
                        session=READY;
                        // A new generation, so calls from an earlier session stay stale.
                        sessionGeneration++;
                        granted=result.getGrantedPermissions();
                        // Calls waiting on the listener get their register call now.
                        ensureRegistrationLocked();
                        apiLevel=result.getApiLevel();
                        handshakeLosses=0;
                        handshakeBusyDeadline=0;
                        handshakeBackoffStep=0;
                        handshakeRefusal=null;
                        next=pumpLocked();
                    } else {
                        retiring=retiringLocked();
                        failed=takeWaitingLocked();
                        // A success code without an api level still fails, as 116.
                        failure=OneDmResult.of(result.isSuccess()?OneDm.ERROR_INTERNAL:result.getCode());
                    }
                } else {
                    // Busy or too large: retry within the busy budget.
                    if (handshakeBusyDeadline==0) handshakeBusyDeadline=now+BUSY_BUDGET_MS;
                    // A parcel too large to send is kept as a 117 refusal here.
                    handshakeRefusal=tooLarge?OneDmResult.of(OneDm.ERROR_TOO_LARGE):result;
                    if (now>=handshakeBusyDeadline) {
                        failure=handshakeRefusal;
                        retiring=retiringLocked();
                        failed=takeWaitingLocked();
                    } else {
                        long hint=tooLarge?0:result.getRetryAfterMs();
                        // The same backoff as backoffLocked: at step 3 the ceiling is 2000 and the
                        // wait 1000 plus jitter, cut to the budget left.
                        long ceiling=Math.min(BACKOFF_MAX_MS, BACKOFF_FIRST_MS<<Math.min(handshakeBackoffStep++,5));
                        retryIn=Math.min(hint>0?hint:ceiling/2+runtime.jitter(ceiling/2),
                                handshakeBusyDeadline-now);
                    }
                }
            } else {
                next=pumpLocked();
            }
            idleTask=scheduleIdleCheckLocked();
        }
        listener.kick();
        if (idleTask!=null) runtime.main.postDelayed(idleTask, IDLE_UNBIND_MS);
        if (retiring!=null) unbind(retiring);
        if (start!=null) bind(start);
        if (failed!=null) deliverAll(failed, failure);
        // Retried from main after the delay; retryHandshake checks the binding is still
        // negotiating.
        if (retryIn>=0) runtime.main.postDelayed(() -> retryHandshake(b), retryIn);
        dispatch(next);
    }

    private void retryHandshake(Binding b) {
        Binding retiring=null;
        List<OneDmCall> failed=null;
        OneDmResult failure=null;
        synchronized (lock) {
            // The binding changed, was lost or finished negotiating meanwhile.
            if (b!=binding||service==null||session!=HANDSHAKING) return;
            if (SystemClock.uptimeMillis()>=handshakeBusyDeadline) {
                failure=handshakeRefusal;
                retiring=retiringLocked();
                failed=takeWaitingLocked();
            } else {
                // Takes the command slot back before the next handshake.
                commandRunning++;
            }
        }
        listener.kick();
        if (failed==null) { startHandshake(b); return; }
        if (retiring!=null) unbind(retiring);
        deliverAll(failed, failure);
    }

    // ---------------------------------------------------------------------
    // Idle unbind.
    // ---------------------------------------------------------------------

    private Runnable scheduleIdleCheckLocked() {
        // One idle check at a time, and only for a bound, empty connection with no attachments.
        if (binding==null||!calls.isEmpty()||idleCheck!=null||!attached.isEmpty()) return null;
        Binding b=binding;
        idleCheck=new Runnable() { @Override public void run() { idle(b, this); } };
        return idleCheck;
    }

    private void idle(Binding b, Runnable check) {
        Binding retiring=null;
        synchronized (lock) {
            // Cancelled or superseded.
            if (idleCheck!=check) return;
            idleCheck=null;
            // Running calls or a handshake keep the binding even with an empty queue.
            if (b==binding&&calls.isEmpty()&&addRunning==0&&commandRunning==0&&attached.isEmpty())
                retiring=retiringLocked();
        }
        listener.kick();
        if (retiring!=null) unbind(retiring);
    }
}
