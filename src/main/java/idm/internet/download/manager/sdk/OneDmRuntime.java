/*
 * Keeps one shared runtime per process that turns reserved calls into routed work. Callers reserve
 * an intake slot and publish a call; a single intake lane drains the queue in passes, picks an
 * installed package for each call's order array, and either submits the call to that package's
 * connection or delivers a failure. Connections, clients, pending availability checks and observer
 * subscriptions sit in maps guarded by one lock. Declared observers stay dormant until a call of
 * their client is routed, then move to that connection. All results reach callers through the
 * main-thread Handler.
 */
package idm.internet.download.manager.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide coordinator for OneDm clients, connections, observers and host lifecycle.
 *
 * <p>Published calls pass through a bounded intake of {@link #INTAKE_LIMIT} reserved
 * slots and are routed on a serial intake lane; results are delivered on the main thread.
 */
final class OneDmRuntime {
    /**
     * Cap on outstanding reservations: with 128 slots held, reserve() refuses further calls until
     * drainIntake releases a slot for a handled call.
     */
    static final int INTAKE_LIMIT = 128;
    private static final Object INSTANCE_LOCK = new Object();
    /**
     * Volatile so the unlocked first read in get() sees a fully built instance.
     */
    private static volatile OneDmRuntime instance;

    /** Serial lane for intake routing, package selection and result mapping. */
    final Executor intakeLane = lane("OneDm-intake", 1);
    /**
     * Each lane is its own pool; the command lane runs two threads, the others one, so work on
     * each single-thread lane runs in submission order.
     */
    final Executor addLane = lane("OneDm-add", 1);
    final Executor commandLane = lane("OneDm-command", 2);
    final Executor drainLane = lane("OneDm-drain", 1);
    /**
     * Every result, guide and callback is posted through this handler, so callers always receive
     * them on the main thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    final Context context;
    /** Non-null only in tests; all lane work is then handed to it. */
    static volatile Lanes testLanes;

    /**
     * Used only by jitter().
     */
    private final Random random = new Random();
    /**
     * Guards the maps, intake queue, slot count, running flag, tracking flag and the mutable
     * fields of every Subscription.
     */
    private final Object lock = new Object();
    private final HashMap<String, OneDmConnection> connections = new HashMap<>();
    private final HashMap<String, OneDmClient> clients = new HashMap<>();
    private final ArrayDeque<OneDmCall> intake = new ArrayDeque<>();
    /**
     * Incremented by reserve() and decremented by unreserve(), once per handled call in
     * drainIntake.
     */
    private int intakeSlots;
    /**
     * True from the publish that schedules a drain until a drain finds the queue empty, so at most
     * one drain is queued or running.
     */
    private boolean intakeRunning;
    /**
     * Keyed by the joined order; an entry exists only while a check for that order is in flight.
     */
    private final HashMap<String, ArrayList<OneDmClient.LongCallback>> availabilityWaiters =
            new HashMap<>();
    private boolean trackingHosts;
    private final IdentityHashMap<OneDmClient, ArrayList<Subscription>> subscriptions =
            new IdentityHashMap<>();
    // The same subscriptions, indexed by observer.
    private final IdentityHashMap<OneDmClient.Observer, ArrayList<Subscription>> byObserver =
            new IdentityHashMap<>();
    // Bumped when a subscription is removed or moved to another connection.
    private volatile int subscriptionChanges;

    /** A declared observer and the connection it is attached to. */
    private static final class Subscription {
        final OneDmClient.Observer observer;
        /** Null = dormant: declared but not attached to any connection yet. */
        OneDmConnection connection;
        /**
         * The value connection.attach returned; detach receives it back so it targets that
         * attachment.
         */
        int era;
        /** The connection being left while an attach is in flight. */
        OneDmConnection previous;
        int previousEra;
        /**
         * True from the moment attachDormant claims the subscription until the attach has landed
         * and its era is recorded.
         */
        boolean attaching;
        /** A stop during an in-flight attach; the attach undoes itself once it lands. */
        boolean removed;

        Subscription(OneDmClient.Observer observer) {
            this.observer = observer;
        }
    }

    // Activities seen stopped; cleared on start and on destroy. Weak keys do not pin them.
    private final WeakHashMap<Activity, Boolean> stoppedHosts = new WeakHashMap<>();

    /**
     * Private; instances come only from get().
     */
    private OneDmRuntime(Context context) {
        this.context = context;
    }

    /**
     * Double-checked creation keeps the application context so no activity is pinned; if
     * getApplicationContext returns null the given context is kept instead.
     */
    static OneDmRuntime get(Context context) {
        OneDmRuntime local = instance;
        if (local == null) {
            synchronized (INSTANCE_LOCK) {
                local = instance;
                if (local == null) {
                    Context app = context.getApplicationContext();
                    instance = local = new OneDmRuntime(app != null ? app : context);
                }
            }
        }
        return local;
    }

    /** Test hook: drops the shared instance so the next {@link #get} builds a new one. */
    static void resetForTesting() {
        synchronized (INSTANCE_LOCK) {
            instance = null;
        }
    }

    // --- clients ---

    OneDmClient client(String[] order) {
        // Clients are shared per joined order, so {"a","b"} in two different arrays yields one
        // client, while {"b","a"} yields another.
        String key = key(order);
        synchronized (lock) {
            OneDmClient existing = clients.get(key);
            if (existing != null) return existing;
            OneDmClient created = new OneDmClient(this, order);
            clients.put(key, created);
            return created;
        }
    }

    // --- bounded intake ---

    /** Reserves one intake slot; false means the intake is full. */
    boolean reserve() {
        synchronized (lock) {
            // Refuses once the count reaches the limit; the caller must call unreserve only for a
            // slot it actually got.
            if (intakeSlots >= INTAKE_LIMIT) return false;
            intakeSlots++;
            return true;
        }
    }

    void unreserve() {
        synchronized (lock) {
            intakeSlots--;
        }
    }

    /**
     * Publishes a reserved call without blocking the caller.
     */
    void publish(final OneDmCall call) {
        // Only the publisher that flips intakeRunning schedules a drain; later publishers just
        // enqueue and the running drain picks them up.
        synchronized (lock) {
            intake.add(call);
            if (intakeRunning) return;
            intakeRunning = true;
        }
        intakeLane.execute(new Runnable() {
            public void run() {
                drainIntake();
            }
        });
    }

    /**
     * Dispatches the calls queued at this drain's start. Calls published meanwhile
     * are handled in a later pass.
     */
    private void drainIntake() {
        final ArrayList<OneDmCall> pass;
        synchronized (lock) {
            // Snapshot under the lock so publishers are not blocked while calls are dispatched.
            pass = new ArrayList<>(intake);
            intake.clear();
        }
        // Selections and routes are cached per order array for this pass.
        IdentityHashMap<String[], Selection> selections =
                new IdentityHashMap<>(4);
        IdentityHashMap<String[], OneDmConnection> routes =
                new IdentityHashMap<>(4);
        IdentityHashMap<OneDmClient, Boolean> attachedNow = null;
        for (final OneDmCall call : pass) {
            Selection selection = selections.get(call.order);
            if (selection == null) {
                // Selection is fixed for the rest of this pass, so a package installed meanwhile
                // is seen only by a later pass.
                selection = selectOrFail(call.order);
                selections.put(call.order, selection);
                if (selection.code == 0) {
                    routes.put(call.order, connection(selection.packageName));
                }
            }
            if (selection.code == 0) {
                OneDmConnection route = routes.get(call.order);
                route.submit(call);
                // The client's declared observers are attached once per pass.
                if (call.client != null) {
                    if (attachedNow == null) {
                        attachedNow = new IdentityHashMap<>(2);
                    }
                    // put returns null only on the first call of a client in this pass, so
                    // attachDormant runs once per client per pass.
                    if (attachedNow.put(call.client, Boolean.TRUE) == null) {
                        attachDormant(call.client, route);
                    }
                }
            } else if (call.guide != null) {
                final OneDmGuide guide = call.guide;
                final OneDmCall guided = call;
                final Selection chosen = selection;
                // A guided call is not mapped to a result; its guide hears the code and package on
                // the main thread instead.
                main.post(new Runnable() {
                    public void run() {
                        guide.notReady(guided, chosen.code, chosen.packageName);
                    }
                });
            } else {
                deliverUnrouted(call, selection.code);
            }
            // Runs for every call whatever its outcome, so each reserved slot is released exactly
            // once per handled call.
            unreserve();
        }
        boolean more;
        // Checking the queue and clearing the flag under the same lock as publish closes the gap:
        // a call published after the snapshot either finds the flag still true and is drained by
        // the rescheduled pass, or finds it false and schedules its own.
        synchronized (lock) {
            more = !intake.isEmpty();
            if (!more) {
                intakeRunning = false;
            }
        }
        if (more) {
            // Rescheduling instead of looping lets other intake-lane work such as answer mapping
            // and availability checks run between passes.
            intakeLane.execute(new Runnable() {
                public void run() {
                    drainIntake();
                }
            });
        }
    }

    private void deliverUnrouted(final OneDmCall call, int code) {
        // Mapping runs on the calling lane; only delivery moves to the main thread.
        final OneDmResult unwired = call.mapped(OneDmResult.of(code));
        main.post(new Runnable() {
            public void run() {
                call.deliver(unwired);
            }
        });
    }

    // --- delivery ---

    /**
     * Delivers a connection answer on the main thread; answers that need position
     * mapping are mapped on the intake lane first.
     */
    void answer(final OneDmCall call, final OneDmResult result) {
        // Answers that need no mapping are posted straight from the caller's thread; mapped ones
        // go through the intake lane so mapping is serialized with routing.
        if (!call.mapsPositions(result)) {
            main.post(new Runnable() {
                public void run() {
                    call.deliver(result);
                }
            });
            return;
        }
        intakeLane.execute(new Runnable() {
            public void run() {
                final OneDmResult mapped = call.mapped(result);
                main.post(new Runnable() {
                    public void run() {
                        call.deliver(mapped);
                    }
                });
            }
        });
    }

    /**
     * Resubmits an unfinished returned call to the currently selected package;
     * otherwise delivers a terminal result.
     */
    void returned(final OneDmCall call, final boolean commandPacketDrained) {
        // Selection is redone on the intake lane, so a returned call follows the package selected
        // now, which may differ from the one that returned it.
        intakeLane.execute(new Runnable() {
            public void run() {
                Selection selection = selectOrFail(call.order);
                if (selection.code != 0 || commandPacketDrained) {
                    // Ready but drained gives 118, a lookup failure (116) gives 200, and any other
                    // code is kept; for example selection code 201 is delivered as 201.
                    int code = selection.code == 0 ? OneDm.ERROR_CANCELLED
                            : selection.code == OneDm.ERROR_INTERNAL ? OneDm.ERROR_NOT_INSTALLED
                            : selection.code;
                    final OneDmResult terminal = call.mapped(OneDmResult.of(code));
                    main.post(new Runnable() {
                        public void run() {
                            call.deliver(terminal);
                        }
                    });
                    return;
                }
                OneDmConnection route = connection(selection.packageName);
                route.submit(call);
                if (call.client != null) {
                    // Moves the client's observers to the new connection, detaching them from the
                    // one they left.
                    attachDormant(call.client, route);
                }
            }
        });
    }

    // --- connections ---

    OneDmConnection connection(String packageName) {
        // One connection per package name, created on first request and reused afterwards.
        synchronized (lock) {
            OneDmConnection local = connections.get(packageName);
            if (local == null) {
                connections.put(packageName, local = new OneDmConnection(this, packageName));
            }
            return local;
        }
    }

    /**
     * Unlike connection(), never creates one; returns null for an unseen package.
     */
    OneDmConnection existingConnectionForTesting(String packageName) {
        synchronized (lock) {
            return connections.get(packageName);
        }
    }

    // --- installation selection ---

    /** One selected installation and its result code. */
    static final class Selection {
        final int code;
        final String packageName;

        Selection(int code, String packageName) {
            this.code = code;
            this.packageName = packageName;
        }
    }

    /**
     * Picks the first installed package in the given order.
     *
     * <ul>
     * <li>installed with base version code &gt;= 267 -> code 0;
     * <li>installed but older -> code 201 with that same package;
     * <li>none installed -> code 200, offering the main IDM package if it is listed,
     *     otherwise the first listed package.
     * </ul>
     */
    static Selection select(PackageManager pm, String[] fallbacks) {
        // The first installed candidate wins even if it is outdated: for {"x","y"} with an old x
        // and a current y the result is 201 with "x".
        for (String candidate : fallbacks) {
            PackageInfo info;
            try {
                info = pm.getPackageInfo(candidate, 0);
            } catch (PackageManager.NameNotFoundException missing) {
                continue;
            }
            int code = OneDm.getBaseVersionCode(versionCode(info)) >= OneDm.MIN_BASE_VERSION
                    ? 0 : OneDm.ERROR_UPDATE_REQUIRED;
            return new Selection(code, candidate);
        }
        return new Selection(OneDm.ERROR_NOT_INSTALLED, offered(fallbacks));
    }

    static int versionCode(PackageInfo info) {
        // From API 28 the long version code is cast to int; older releases use the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) info.getLongVersionCode() : info.versionCode;
    }

    private static String offered(String[] fallbacks) {
        for (String name : fallbacks) {
            if (OneDm.APP_1DM.equals(name)) {
                return OneDm.APP_1DM;
            }
        }
        // Assumes a non-empty order; an empty array has no element 0.
        return fallbacks[0];
    }

    private Selection selectOrFail(String[] fallbacks) {
        try {
            return select(context.getPackageManager(), fallbacks);
        } catch (RuntimeException unavailable) {
            return new Selection(OneDm.ERROR_INTERNAL, fallbacks[0]);
        }
    }

    /**
     * Coalesces concurrent availability checks for the same order into one round on
     * the intake lane; every waiter receives the same code on the main thread.
     */
    void availability(final String[] order, final OneDmClient.LongCallback callback) {
        final String key = key(order);
        boolean first;
        synchronized (lock) {
            ArrayList<OneDmClient.LongCallback> waiters = availabilityWaiters.get(key);
            // Only the caller that creates the waiter list schedules a lookup; later callers just
            // join it.
            first = waiters == null;
            if (first) {
                availabilityWaiters.put(key, waiters = new ArrayList<>(2));
            }
            waiters.add(callback);
        }
        if (!first) return;
        intakeLane.execute(new Runnable() {
            public void run() {
                int found = availabilityCode(order);
                final ArrayList<OneDmClient.LongCallback> waiters;
                synchronized (lock) {
                    // The list is removed before results are posted, so a callback registered
                    // after this point starts a fresh round; three calls arriving before the lane
                    // runs share one lookup and get three identical onResult calls.
                    waiters = availabilityWaiters.remove(key);
                }
                final int code = found;
                main.post(new Runnable() {
                    public void run() {
                        for (OneDmClient.LongCallback waiter : waiters) {
                            waiter.onResult(code);
                        }
                    }
                });
            }
        });
    }

    /** The selection code, with a failed package lookup reported as not installed. */
    int availabilityCode(String[] order) {
        Selection selection = selectOrFail(order);
        return selection.code == OneDm.ERROR_INTERNAL ? OneDm.ERROR_NOT_INSTALLED : selection.code;
    }

    /**
     * Shows the install or update prompt when the selected package is not ready;
     * otherwise, or when the activity is gone, reports outcome 3.
     */
    void prompt(final Activity activity, final String[] order,
                final OneDmPrompt.Outcome outcome) {
        // Held weakly so the queued lookup does not keep the activity alive.
        final WeakReference<Activity> host = new WeakReference<>(activity);
        intakeLane.execute(new Runnable() {
            public void run() {
                final Selection selection = selectOrFail(order);
                main.post(new Runnable() {
                    public void run() {
                        Activity shown = host.get();
                        // Code 0, a failed lookup (116) or a collected activity all report outcome
                        // 3; outcome may be null.
                        if (selection.code == 0
                                || selection.code == OneDm.ERROR_INTERNAL
                                || shown == null) {
                            if (outcome != null) {
                                outcome.onOutcome(OneDmPrompt.DISMISSED);
                            }
                            return;
                        }
                        OneDmPrompt.show(shown, selection.code,
                                selection.packageName, outcome);
                    }
                });
            }
        });
    }

    // --- observers ---

    /**
     * Declares an observer for a client; idempotent per observer. The declaration
     * stays dormant until a call of that client is routed to a connection.
     */
    void observe(OneDmClient client, OneDmClient.Observer observer) {
        // Identity maps compare clients and observers by reference, not equals.
        synchronized (lock) {
            ArrayList<Subscription> list = subscriptions.get(client);
            if (list == null) {
                subscriptions.put(client, list = new ArrayList<>(2));
            }
            for (Subscription existing : list) {
                if (existing.observer == observer) return;
            }
            Subscription added = new Subscription(observer);
            list.add(added);
            // byObserver mirrors subscriptions so subscribedOn can search by observer without
            // scanning every client.
            ArrayList<Subscription> owned = byObserver.get(observer);
            if (owned == null) {
                byObserver.put(observer, owned = new ArrayList<>(1));
            }
            owned.add(added);
        }
    }

    void stopObserving(OneDmClient client, OneDmClient.Observer observer) {
        Subscription gone = null;
        synchronized (lock) {
            ArrayList<Subscription> list = subscriptions.get(client);
            if (list == null) return;
            for (Iterator<Subscription> it = list.iterator(); it.hasNext(); ) {
                Subscription sub = it.next();
                if (sub.observer != observer) continue;
                it.remove();
                // Marked even if an attach is in flight, so attachDormant can see the stop after
                // its attach lands.
                sub.removed = true;
                subscriptionChanges++;
                ArrayList<Subscription> owned = byObserver.get(observer);
                if (owned != null && owned.remove(sub) && owned.isEmpty()) {
                    byObserver.remove(observer);
                }
                // An in-flight attach detaches itself once it lands.
                gone = sub.attaching ? null : sub;
                break;
            }
            if (list.isEmpty()) {
                subscriptions.remove(client);
            }
        }
        // Detach runs outside the lock using the recorded era; a dormant subscription has no
        // connection and needs no detach.
        if (gone != null && gone.connection != null) {
            gone.connection.detach(observer, gone.era);
        }
    }

    /**
     * Attaches the client's declared observers to the connection that took its call,
     * detaching them from a previous connection first. A stop that arrives while the
     * attach is in flight is undone right after it.
     */
    private void attachDormant(OneDmClient client, OneDmConnection connection) {
        ArrayList<Subscription> due = null;
        // Subscriptions are claimed under the lock, but attach and detach calls run outside it.
        synchronized (lock) {
            ArrayList<Subscription> list = subscriptions.get(client);
            if (list == null) return;
            for (Subscription sub : list) {
                // Skip in-flight attaches and observers already attached to this
                // connection's current era.
                if (sub.attaching) continue;
                // A subscription already on this connection is re-attached only when the
                // connection no longer counts its era as attached.
                if (sub.connection == connection && connection.attachedIn(sub.era)) continue;
                sub.attaching = true;
                sub.previous = sub.connection;
                sub.previousEra = sub.era;
                // Counts as a change only when moving between two different connections, not on
                // first attach or re-attach to the same one.
                if (sub.connection != null && sub.connection != connection) {
                    subscriptionChanges++;
                }
                sub.connection = connection;
                if (due == null) {
                    due = new ArrayList<>(list.size());
                }
                due.add(sub);
            }
        }
        if (due == null) return;
        for (Subscription sub : due) {
            // Leaves the old connection before joining the new one, using the era recorded there.
            if (sub.previous != null && sub.previous != connection) {
                sub.previous.detach(sub.observer, sub.previousEra);
            }
            int era = connection.attach(sub.observer);
            boolean removed;
            synchronized (lock) {
                sub.era = era;
                sub.previous = null;
                sub.attaching = false;
                removed = sub.removed;
            }
            // A stopObserving that arrived during the attach is undone here with the fresh era.
            if (removed) {
                connection.detach(sub.observer, era);
            }
        }
    }

    int subscriptionChanges() {
        return subscriptionChanges;
    }

    /** Whether this observer is subscribed on the given connection. */
    boolean subscribedOn(OneDmClient.Observer observer, OneDmConnection connection) {
        // Any client's subscription counts; the connection field is set as soon as an attach is
        // claimed, so an in-flight attach already reports true.
        synchronized (lock) {
            ArrayList<Subscription> owned = byObserver.get(observer);
            if (owned == null) return false;
            for (Subscription sub : owned) {
                if (sub.connection == connection) return true;
            }
            return false;
        }
    }

    // --- host liveness ---

    /** Registers the host lifecycle tracker once, on the host's application. */
    void trackHosts(final Activity host) {
        synchronized (lock) {
            if (trackingHosts) return;
            Application application = host.getApplication();
            // Returns without setting the flag, so a later host can still register the tracker.
            if (application == null) return;
            application.registerActivityLifecycleCallbacks(new HostTracker());
            trackingHosts = true;
        }
    }

    /** A host can start work unless it is finishing, destroyed or seen stopped. */
    boolean canStartFrom(Activity host) {
        // An activity that was stopped and has not started again is refused even though it is
        // neither finishing nor destroyed.
        return !host.isFinishing() && !host.isDestroyed() && !stoppedHosts.containsKey(host);
    }

    private final class HostTracker implements Application.ActivityLifecycleCallbacks {
        public void onActivityStarted(Activity activity) {
            stoppedHosts.remove(activity);
        }

        public void onActivityStopped(Activity activity) {
            // Weak keys let a stopped activity be collected without an explicit removal.
            stoppedHosts.put(activity, Boolean.TRUE);
        }

        public void onActivityDestroyed(Activity activity) {
            stoppedHosts.remove(activity);
        }

        public void onActivityCreated(Activity activity, Bundle state) { }

        public void onActivityResumed(Activity activity) { }

        public void onActivityPaused(Activity activity) { }

        public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
    }

    // --- scheduling support ---

    /** Uniform jitter in [0, bound]. */
    long jitter(long bound) {
        // For bound 10, nextDouble in [0, 1) times 11 floors to 0 through 10; min keeps the result
        // at or below bound.
        if (bound <= 0L) return 0L;
        return Math.min(bound, (long) (random.nextDouble() * (bound + 1L)));
    }

    // --- plumbing ---

    static String key(String[] array) {
        // Joins with commas, so {"a","b"} becomes "a,b".
        return TextUtils.join(",", array);
    }

    private static Executor lane(final String name, final int threads) {
        // Core and maximum sizes are equal and the queue is unbounded, so tasks queue instead of
        // being rejected; idle threads exit after 30 seconds.
        final ThreadPoolExecutor pool = new ThreadPoolExecutor(
                threads, threads, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    public Thread newThread(Runnable runnable) {
                        return new Thread(runnable, name);
                    }
                });
        pool.allowCoreThreadTimeOut(true);
        return new Executor() {
            public void execute(Runnable task) {
                // Read per task, so setting testLanes redirects every task submitted afterwards.
                Lanes test = testLanes;
                if (test != null) {
                    test.execute(name, task);
                } else {
                    pool.execute(task);
                }
            }
        };
    }

    /** Test replacement for the executor lanes, keyed by lane name. */
    interface Lanes {
        /**
         * Receives the lane's name with each task, so a test can tell the lanes apart.
         */
        void execute(String name, Runnable task);
    }
}
