/*
 * STAND-IN, not part of the library (see OneDmStandIn): one app's registered progress listener on
 * the stand-in app's side. It queues what the app must hear (a snapshot, changes, removals, grants
 * and streamed reads) and sends it from its own thread as deliveries of OneDmProgress units, at
 * most one delivery whose final unit the app has not acknowledged yet. Changes queued while a
 * delivery waits are merged: the app hears a download's state as it is when the next delivery is
 * built. No lock is held while a unit is sent, since the app may acknowledge on the same thread.
 */
package idm.internet.download.manager.sdk;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;

final class StandInFeed implements Runnable {
    private static final int STATE = 1;
    private static final int PROGRESS = 2;
    private static final int REMOVED = 3;
    private static final int GRANTED = 4;
    private static final int READ = 5;

    private static final class Event {
        int kind;
        final String key;
        final String id;
        final long request;
        final int mask;

        Event(int kind, String key, String id, long request, int mask) {
            this.kind = kind;
            this.key = key;
            this.id = id;
            this.request = request;
            this.mask = mask;
        }
    }

    private final OneDmStandIn app;
    private final String client;
    final long epoch;
    /** The app's listener binder; the units reach it through its Proxy, as from another process. */
    final IBinder binder;
    private final IOneDmProgressListener listener;
    private final ArrayList<Event> outbox = new ArrayList<>();
    /** Ids of downloads this listener has been sent, so later changes may travel as progress. */
    private final HashSet<String> sent = new HashSet<>();
    private boolean resync = true;
    private boolean closed;
    private long order;
    private long delivery;
    /** Order of the final unit not yet acknowledged, or -1. */
    private long awaiting = -1;

    StandInFeed(OneDmStandIn app, String client, long epoch, IBinder binder) {
        this.app = app;
        this.client = client;
        this.epoch = epoch;
        this.binder = binder;
        this.listener = IOneDmProgressListener.Stub.asInterface(OneDmStandIn.remote(binder));
    }

    void start() {
        Thread thread = new Thread(this, "StandIn-feed-" + epoch);
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    synchronized void acked(long acked) {
        if (acked == awaiting) {
            awaiting = -1;
            notifyAll();
        }
    }

    /** A download appeared or changed; state false means only its progress moved. */
    synchronized void changed(OneDmStandIn.Item item, boolean state) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            Event queued = outbox.get(i);
            if (!item.key.equals(queued.key)) continue;
            if (queued.kind == REMOVED) break;
            if (state) queued.kind = STATE;
            return;
        }
        queue(new Event(state ? STATE : PROGRESS, item.key, item.id, 0, 0));
    }

    synchronized void removed(OneDmStandIn.Item item) {
        queue(new Event(REMOVED, item.key, item.id, 0, 0));
    }

    /** The grant changed; a change in the given visibility bits calls for a fresh snapshot. */
    synchronized void granted(long visibility) {
        if (visibility != 0) resync = true;
        else outbox.add(new Event(GRANTED, "", "", 0, 0));
        notifyAll();
    }

    synchronized void read(long request, int mask) {
        queue(new Event(READ, "", "", request, mask));
    }

    private void queue(Event event) {
        outbox.add(event);
        notifyAll();
    }

    @Override
    public void run() {
        while (true) {
            ArrayList<Event> events;
            boolean snapshot;
            synchronized (this) {
                while (!closed && (awaiting >= 0 || !resync && outbox.isEmpty())) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (closed) return;
                events = new ArrayList<>(outbox);
                outbox.clear();
                snapshot = resync;
                resync = false;
            }
            long grant;
            byte[] payload;
            synchronized (app.lock) {
                grant = app.grantOf(client);
                OneDmEntries.Writer writer = new OneDmEntries.Writer();
                write(writer, events, snapshot, grant);
                if (writer.count() == 0) {
                    writer.discard();
                    continue;
                }
                payload = writer.bytes();
            }
            int units = OneDmProgress.units(payload.length);
            long first;
            long id;
            synchronized (this) {
                first = order + 1;
                order += units;
                id = ++delivery;
                awaiting = order;
            }
            try {
                for (int unit = 0; unit < units; unit++) {
                    int flags = (unit + 1 < units ? OneDmProgress.FLAG_MORE : 0)
                            | (unit == 0 && snapshot ? OneDmProgress.FLAG_RESYNC : 0);
                    listener.onProgress(new OneDmProgress(epoch, first + unit, id, unit, flags, grant,
                            OneDmProgress.slice(payload, unit)));
                }
            } catch (RemoteException | RuntimeException gone) {
                close();
            }
        }
    }

    /** Writes a delivery; a snapshot stands for every change queued before it. */
    private void write(OneDmEntries.Writer writer, ArrayList<Event> events, boolean snapshot, long grant) {
        if (snapshot) {
            sent.clear();
            writer.control(OneDmEntries.CONTROL_GRANTED, grant, "");
            long rows = 0;
            for (OneDmStandIn.Item item : app.downloads.values()) {
                if (!app.sees(client, grant, item) || !OneDmListener.active(item.status)) continue;
                writer.list(OneDmStandIn.SNAPSHOT, item.view(client));
                sent.add(item.key);
                rows++;
            }
            writer.listEnd(OneDmStandIn.SNAPSHOT, rows, OneDm.CODE_OK);
        }
        for (Event event : events) {
            if (event.kind == READ) {
                long rows = 0;
                for (OneDmStandIn.Item item : app.downloads.values()) {
                    if (!app.sees(client, grant, item) || (event.mask & (1 << item.status)) == 0) continue;
                    writer.list(event.request, item.view(client));
                    rows++;
                }
                writer.listEnd(event.request, rows, OneDm.CODE_OK);
            } else if (snapshot) {
                continue;
            } else if (event.kind == GRANTED) {
                writer.control(OneDmEntries.CONTROL_GRANTED, grant, "");
            } else if (event.kind == REMOVED) {
                if (sent.remove(event.key)) writer.removed(event.id, OneDm.STATUS_REMOVED);
            } else {
                OneDmStandIn.Item item = app.downloads.get(event.key);
                if (item == null || !app.sees(client, grant, item)) continue;
                OneDmDownload d = item.view(client);
                if (event.kind == PROGRESS && sent.contains(item.key)) {
                    writer.progress(d.getId(), d.getStatus(), d.getFailureReason(), d.getDownloadedBytes(),
                            d.getTotalBytes(), d.getProgress(), d.getSpeed(), d.getEtaSeconds());
                } else {
                    writer.state(d);
                    sent.add(item.key);
                }
            }
        }
    }
}
