/*
 * Robolectric tests that drive OneDmClient against a OneDmStandIn app installed as APP_1DM_PLUS at
 * version 30267, with a plain Activity as host and a local HTTP server serving a fixed 48 KiB
 * body. Every client call is made through call, guided or waited, which pass a callback that
 * stores the result and then poll StandInHost.await, answering each screen the call starts or
 * advancing the main looper's clock until the answer arrives. Some tests put an interposing Binder
 * in front of the app's service to watch or answer calls by number; others push progress units
 * straight into the connection's listener to test how events and reads are ordered.
 */
package idm.internet.download.manager.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.sun.net.httpserver.HttpServer;

import idm.internet.download.manager.StandInHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** One test per job of the library, from OneDmClient.get through the stand-in app. */
@RunWith(RobolectricTestRunner.class)
public class OneDmJobsTest {
    /**
     * All defined permission bits with the ALL_DOWNLOADS bits cleared by the AND with its
     * complement.
     */
    static final long EVERYTHING = OneDm.PERMISSIONS_DEFINED & ~OneDm.ALL_DOWNLOADS;

    OneDmStandIn app;
    ActivityController<Activity> host;
    Activity activity;
    OneDmClient client;
    HttpServer server;
    /**
     * Filled in start() from Random(7), so the bytes are the same on every run and can be compared
     * with the saved files.
     */
    byte[] body = new byte[48 * 1024];

    @Before
    public void start() throws Exception {
        // Runs first, ahead of the install and of OneDmClient.get, so the client below comes from
        // a freshly reset runtime.
        OneDmRuntime.resetForTesting();
        // The returned OneDmStandIn is kept for grant() and for its root folder, where the tests
        // look for downloaded files.
        app = StandInHost.install(OneDm.APP_1DM_PLUS, 30267);
        host = Robolectric.buildActivity(Activity.class).setup();
        activity = host.get();
        client = OneDmClient.get(activity);
        new Random(7).nextBytes(body);
        server = StandInHost.serve(body);
    }

    @After
    public void stop() {
        // Stopped with no delay after each test; a new server is started in start().
        server.stop(0);
    }

    /**
     * Writes the grant for this package straight into the installed app, so a test needs no
     * consent screen for these bits.
     */
    void grant(long mask) {
        app.grant(activity.getPackageName(), mask);
    }

    OneDmResult call(Consumer<OneDmClient.Callback> op) {
        // Shorthand for a guided call that accepts every screen.
        return guided(true, op);
    }

    /** Runs the call, answering every screen it starts with accept or refuse. */
    OneDmResult guided(boolean accept, Consumer<OneDmClient.Callback> op) {
        AtomicReference<OneDmResult> got = new AtomicReference<>();
        // The operation receives got::set as its callback; got stays null until the client
        // answers.
        op.accept(got::set);
        // Each poll first answers whatever screen is showing, then checks for the result, so a
        // call that starts several screens in a row (consent, then folder) gets each one answered
        // in turn.
        StandInHost.await("an answer", () -> {
            StandInHost.answerScreen(activity, accept);
            return got.get() != null;
        });
        return got.get();
    }

    OneDmRequest request(String id) {
        // The URL path ends in id plus ".bin"; later assertions find the saved file under that
        // name when no fileName is set, for example Movies/guided.bin.
        return new OneDmRequest(StandInHost.url(server, "/" + id + ".bin")).id(id);
    }

    /**
     * Polls getDownload until it answers code 0 with the wanted status and returns the last row
     * read; the && keeps a failed read from dereferencing its download.
     */
    OneDmDownload until(String id, int status) {
        AtomicReference<OneDmDownload> last = new AtomicReference<>();
        StandInHost.await(id + " in status " + status, () -> {
            OneDmResult read = call(cb -> client.getDownload(id, cb));
            last.set(read.getDownload());
            return read.getCode() == 0 && last.get().getStatus() == status;
        });
        return last.get();
    }

    @Test
    public void availabilityFollowsInstalledVersionAndOrder() {
        // A client pinned to APP_1DM, which is not installed at this point.
        OneDmClient main = OneDmClient.get(activity, OneDm.APP_1DM);
        assertEquals(OneDm.NOT_INSTALLED, main.availabilityNow());
        // An add to a missing app still answers through the callback, with ERROR_NOT_INSTALLED and
        // the request's own id "r".
        OneDmResult unrouted = call(cb -> main.add(request("r"), cb));
        assertEquals(OneDm.ERROR_NOT_INSTALLED, unrouted.getCode());
        assertEquals("r", unrouted.getId());
        StandInHost.install(OneDm.APP_1DM, 20266);
        assertEquals(OneDm.UPDATE_REQUIRED, main.availabilityNow());
        // Even for the outdated app, addAll answers with one item code per request, here a single
        // code.
        assertArrayEquals(new int[] {201}, call(cb -> main.addAll(Arrays.asList(request("s")), cb)).getItemCodes());
        // With the outdated APP_1DM listed first, the answer stays UPDATE_REQUIRED although
        // APP_1DM_PLUS is installed at 30267.
        assertEquals(OneDm.UPDATE_REQUIRED, OneDmClient.get(activity, OneDm.APP_1DM, OneDm.APP_1DM_PLUS).availabilityNow());
        AtomicLong code = new AtomicLong(-1);
        // The asynchronous form; -1 marks no answer yet, since no availability code is awaited as
        // -1.
        client.availability(code::set);
        StandInHost.await("availability", () -> code.get() != -1);
        assertEquals(OneDm.READY, code.get());
        // Naming the same app twice is rejected when the client is created.
        assertThrows(IllegalArgumentException.class, () -> OneDmClient.get(activity, OneDm.APP_1DM, OneDm.APP_1DM));
    }

    @Test
    public void promptOpensTheStorePageWithReferrer() {
        // Removing the installed app makes the prompt offer an install, as the MESSAGE_INSTALL
        // check confirms.
        shadowOf(activity.getPackageManager()).deletePackage(OneDm.APP_1DM_PLUS);
        client.promptInstallOrUpdate(activity);
        StandInHost.await("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(OneDmPrompt.MESSAGE_INSTALL, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's click run, so the store intent is recorded as
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The referrer value is URL-encoded: %3D stands for '=' and %26 for '&', and utm_source
        // carries the calling app's package name.
        assertEquals("market://details?id=idm.internet.download.manager&referrer=utm_source%3D"
                + activity.getPackageName() + "%26utm_medium%3DApp%26utm_campaign%3DDownload",
                store.getDataString());
        assertThrows(IllegalArgumentException.class, () -> client.promptInstallOrUpdate(null));
    }

    @Test
    public void requestAccessGrantsOnAllowAndRefusesOnDeny() {
        // Refusing the consent screen answers ERROR_PERMISSION_DENIED and reports the requested
        // bit as missing.
        OneDmResult denied = guided(false, cb -> client.requestAccess(activity, OneDm.PERMISSION_READ, cb));
        assertEquals(OneDm.ERROR_PERMISSION_DENIED, denied.getCode());
        assertEquals(OneDm.PERMISSION_READ, denied.getMissingPermissions());
        OneDmResult allowed = call(cb -> client.requestAccess(activity, OneDm.PERMISSIONS_BASIC, cb));
        assertEquals(OneDm.CODE_OK, allowed.getCode());
        assertEquals(OneDm.PERMISSIONS_BASIC, allowed.getGrantedPermissions());
        // A null activity is rejected by throwing, not through the callback.
        assertThrows(IllegalArgumentException.class, () -> client.requestAccess(null, 1, r -> { }));
    }

    @Test
    public void checkAccessAnswersTheGrantedPart() {
        // READ and ADD are granted, and the check asks for ADD and CONTROL; the answer is their
        // overlap, ADD alone.
        grant(OneDm.PERMISSION_READ | OneDm.PERMISSION_ADD);
        AtomicLong mask = new AtomicLong(-1);
        client.checkAccess(OneDm.PERMISSION_ADD | OneDm.PERMISSION_CONTROL, mask::set);
        StandInHost.await("check", () -> mask.get() != -1);
        assertEquals(OneDm.PERMISSION_ADD, mask.get());
        // isGranted holds only when every asked bit is in the mask, so ADD with CONTROL fails
        // against a mask of ADD.
        assertTrue(OneDmClient.isGranted(mask.get(), OneDm.PERMISSION_ADD));
        assertFalse(OneDmClient.isGranted(mask.get(), OneDm.PERMISSION_ADD | OneDm.PERMISSION_CONTROL));
        assertThrows(IllegalArgumentException.class, () -> client.checkAccess(1, null));
    }

    @Test
    public void addDownloadsTheServedFile() throws Exception {
        grant(EVERYTHING);
        // A null request is answered through the callback with ERROR_INVALID_ARGUMENT rather than
        // thrown.
        assertEquals(OneDm.ERROR_INVALID_ARGUMENT, call(cb -> client.add(null, cb)).getCode());
        OneDmResult added = call(cb -> client.add(request("one").fileName("one.bin"), cb));
        assertEquals(OneDm.CODE_ACCEPTED, added.getCode());
        assertEquals("one", added.getId());
        // Waits for completion, then checks that the total size and the saved bytes match the
        // served body.
        OneDmDownload done = until("one", OneDm.STATUS_COMPLETED);
        assertEquals(body.length, done.getTotalBytes());
        assertArrayEquals(body, Files.readAllBytes(new File(app.root, "one.bin").toPath()));
    }

    @Test
    public void guidedAddAsksConsentThenFolderThenAdds() throws Exception {
        // Only READ is granted, so the guided add has to obtain consent for adding and then access
        // to Movies; the accepting call() answers both screens.
        grant(OneDm.PERMISSION_READ);
        OneDmResult added = call(cb -> client.add(activity, request("guided").folder("Movies"), cb));
        assertEquals(OneDm.CODE_ACCEPTED, added.getCode());
        until("guided", OneDm.STATUS_COMPLETED);
        assertArrayEquals(body, Files.readAllBytes(new File(app.root, "Movies/guided.bin").toPath()));

        // With 1DM missing: the install prompt, the store, and back to an installed 1DM.
        AtomicReference<OneDmResult> later = new AtomicReference<>();
        // APP_1DM is missing, so the guided add shows the install dialog and its callback stays
        // pending.
        OneDmClient.get(activity, OneDm.APP_1DM).add(activity, request("later"), later::set);
        StandInHost.await("the install dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OneDm.APP_1DM, shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("id"));
        // The host is stopped while the app gets installed and then restarted; the pending add
        // carries on after the resume and ends with CODE_ACCEPTED.
        host.pause().stop();
        StandInHost.install(OneDm.APP_1DM, 30267);
        host.restart().resume();
        StandInHost.await("the add", () -> {
            StandInHost.answerScreen(activity, true);
            return later.get() != null;
        });
        assertEquals(OneDm.CODE_ACCEPTED, later.get().getCode());
        // The guided add throws for a null activity.
        assertThrows(IllegalArgumentException.class, () -> client.add(null, request("x"), r -> { }));
    }

    @Test
    public void addAllAnswersEachPosition() {
        // With only READ granted, each addAll below has to pass through consent screens.
        grant(OneDm.PERMISSION_READ);
        // Refused as a whole, then replayed after consent.
        assertArrayEquals(new int[] {1}, call(cb -> client.addAll(activity, Arrays.asList(request("a3")), cb)).getItemCodes());
        // Refused item by item: consent for one, a folder for the other.
        OneDmResult guided = call(cb -> client.addAll(activity,
                Arrays.asList(request("a3").id("a5").overwrite(true), request("a4").folder("Music")), cb));
        // After the screens, each position answers its own item code.
        assertArrayEquals(new int[] {1, 1}, guided.getItemCodes());
        until("a4", OneDm.STATUS_COMPLETED);
        assertTrue(new File(app.root, "Music/a4.bin").isFile());

        List<OneDmRequest> list = Arrays.asList(request("a1"), request("A1"), null, request("a2"));
        OneDmResult all = call(cb -> client.addAll(list, cb));
        // The call as a whole is CODE_OK although some items failed; those failures appear only in
        // the item codes.
        assertEquals(OneDm.CODE_OK, all.getCode());
        assertArrayEquals(new int[] {1, 104, 104, 1}, all.getItemCodes());
        // A null list is answered through the callback with ERROR_INVALID_ARGUMENT.
        assertEquals(OneDm.ERROR_INVALID_ARGUMENT, call(cb -> client.addAll(null, cb)).getCode());
    }

    @Test
    public void addTorrentKeepsANamedTorrentDownload() throws Exception {
        grant(EVERYTHING);
        File torrent = new File(activity.getCacheDir(), "t.torrent");
        // A minimal bencoded torrent whose info dictionary has length 5 and the name "movie", the
        // file name later read back.
        Files.write(torrent.toPath(), "d4:infod6:lengthi5e4:name5:movieee".getBytes(StandardCharsets.US_ASCII));
        // The request's URL is empty and only gives the id; the content comes from the torrent
        // file's Uri.
        OneDmResult added = call(cb -> client.addTorrent(Uri.fromFile(torrent), new OneDmRequest("").id("t1"), cb));
        assertEquals(OneDm.CODE_ACCEPTED, added.getCode());
        OneDmDownload kept = call(cb -> client.getDownload("t1", cb)).getDownload();
        assertEquals(OneDm.TYPE_TORRENT, kept.getType());
        assertEquals("movie", kept.getFileName());
        // The torrent download is kept as queued under its torrent name.
        assertEquals(OneDm.STATUS_QUEUED, kept.getStatus());
        // A Uri for a file that does not exist answers ERROR_FILE_NOT_FOUND.
        OneDmResult gone = call(cb -> client.addTorrent(Uri.fromFile(new File(torrent + ".no")), new OneDmRequest(""), cb));
        assertEquals(OneDm.ERROR_FILE_NOT_FOUND, gone.getCode());
    }

    @Test
    public void pauseResumeRemoveOne() {
        grant(EVERYTHING);
        // A download added paused answers CODE_SAVED_NOT_STARTED; pausing it again answers
        // ERROR_INVALID_STATE, and resuming it by "P" works despite the case.
        assertEquals(OneDm.CODE_SAVED_NOT_STARTED, call(cb -> client.add(request("p").startPaused(true), cb)).getCode());
        assertEquals(OneDm.ERROR_INVALID_STATE, call(cb -> client.pause("p", cb)).getCode());
        assertEquals(OneDm.CODE_OK, call(cb -> client.resume("P", cb)).getCode());
        until("p", OneDm.STATUS_COMPLETED);
        File file = new File(app.root, "p.bin");
        assertTrue(file.isFile());
        // Removal with true leaves no file behind, and a later read answers ERROR_NOT_FOUND.
        assertEquals(OneDm.CODE_OK, call(cb -> client.remove("p", true, cb)).getCode());
        assertFalse(file.exists());
        assertEquals(OneDm.ERROR_NOT_FOUND, call(cb -> client.getDownload("p", cb)).getCode());
        assertEquals(OneDm.ERROR_NOT_FOUND, call(cb -> client.pause("nothing", cb)).getCode());
    }

    @Test
    public void pauseResumeRemoveManyInUnitsOfAHundred() {
        grant(EVERYTHING);
        call(cb -> client.add(request("m1").startPaused(true), cb));
        call(cb -> client.add(request("m2").startPaused(true), cb));
        List<String> ids = new ArrayList<>();
        // Builds 121 ids: x0 to x117, with m1 inserted at position 110, then m2 at 119 and M1 at
        // 120, so the known ids lie past the first hundred.
        for (int i = 0; i < 118; i++) ids.add("x" + i);
        ids.add(110, "m1");
        ids.add("m2");
        ids.add("M1");
        OneDmResult resumed = call(cb -> client.resumeAll(ids, cb));
        assertEquals(121, resumed.getItemCodes().length);
        assertEquals(OneDm.ERROR_NOT_FOUND, resumed.getItemCodes()[0]);
        assertEquals(OneDm.CODE_OK, resumed.getItemCodes()[110]);
        assertEquals(OneDm.CODE_OK, resumed.getItemCodes()[119]);
        // M1 repeats m1 apart from case and is answered ERROR_INVALID_ARGUMENT, still reported
        // under its own spelling.
        assertEquals(OneDm.ERROR_INVALID_ARGUMENT, resumed.getItemCodes()[120]);
        assertEquals("M1", resumed.getItemIds()[120]);
        until("m1", OneDm.STATUS_COMPLETED);
        until("m2", OneDm.STATUS_COMPLETED);
        OneDmResult paused = call(cb -> client.pauseAll(Arrays.asList("m1", "m2"), cb));
        // Pausing completed downloads answers the same item code for each.
        assertArrayEquals(new int[] {105, 105}, paused.getItemCodes());
        // Removing by the same list with false still clears m2, as its failed read confirms.
        OneDmResult removed = call(cb -> client.removeAll(ids, false, cb));
        assertEquals(OneDm.CODE_OK, removed.getItemCodes()[119]);
        assertEquals(OneDm.ERROR_NOT_FOUND, call(cb -> client.getDownload("m2", cb)).getCode());
        assertEquals(OneDm.ERROR_INVALID_ARGUMENT, call(cb -> client.pauseAll(null, cb)).getCode());
    }

    @Test
    public void refreshLinkRestartsAFailedDownload() {
        grant(EVERYTHING);
        // The /gone path answers 404 with no body (length -1), so the download fails.
        server.createContext("/gone", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        call(cb -> client.add(new OneDmRequest(StandInHost.url(server, "/gone")).id("r").fileName("r.bin"), cb));
        assertEquals(OneDm.FAILURE_NOT_FOUND, until("r", OneDm.STATUS_FAILED).getFailureReason());
        assertEquals(OneDm.CODE_OK, call(cb -> client.refreshLink("r", StandInHost.url(server, "/r"), cb)).getCode());
        assertEquals(OneDm.STATUS_FAILED, call(cb -> client.getDownload("r", cb)).getDownload().getStatus());
        assertEquals(OneDm.CODE_OK, call(cb -> client.refreshLink("r", new OneDmRequest(StandInHost.url(server, "/r")), true, cb)).getCode());
        assertEquals(StandInHost.url(server, "/r"), until("r", OneDm.STATUS_COMPLETED).getUrl());
        // An unknown id answers ERROR_NOT_FOUND.
        assertEquals(OneDm.ERROR_NOT_FOUND, call(cb -> client.refreshLink("nope", "http://127.0.0.1/", "", cb)).getCode());
    }

    @Test
    public void getFileGivesAViewableFile() {
        grant(EVERYTHING);
        call(cb -> client.add(request("f").startPaused(true), cb));
        // A download that is paused and not complete has no file yet: ERROR_INVALID_STATE.
        assertEquals(OneDm.ERROR_INVALID_STATE, call(cb -> client.getFile("f", cb)).getCode());
        call(cb -> client.resume("f", cb));
        until("f", OneDm.STATUS_COMPLETED);
        OneDmFile file = call(cb -> client.getFile("f", cb)).getFile();
        assertEquals(new File(app.root, "f.bin").getPath(), file.getPath());
        assertEquals(body.length, file.getSize());
        Intent view = file.getViewIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(file.getPath())), view.getData());
        // The view intent carries the read-URI grant flag alongside the file Uri.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void folderAccessIsCheckedAndGranted() {
        // Without a grant the check answers ERROR_FOLDER_ACCESS_REQUIRED and echoes the folder
        // asked for.
        OneDmResult check = call(cb -> client.checkFolderAccess("Books", cb));
        assertEquals(OneDm.ERROR_FOLDER_ACCESS_REQUIRED, check.getCode());
        assertEquals("Books", check.getFolder());
        // Refusing the folder screen keeps the same error; accepting it grants access, which the
        // next check confirms.
        assertEquals(OneDm.ERROR_FOLDER_ACCESS_REQUIRED,
                guided(false, cb -> client.requestFolderAccess(activity, "Books", cb)).getCode());
        OneDmResult granted = call(cb -> client.requestFolderAccess(activity, "Books", cb));
        assertEquals(OneDm.CODE_OK, granted.getCode());
        assertEquals("Books", granted.getFolder());
        assertEquals(OneDm.CODE_OK, call(cb -> client.checkFolderAccess("Books", cb)).getCode());
    }

    @Test
    public void observeSeesSnapshotThenChangesThenRemoval() {
        // Everything except SIGN_INS is granted, so the later request for SIGN_INS changes the
        // mask and a new onAccess event is heard.
        grant(EVERYTHING & ~OneDm.PERMISSION_SIGN_INS);
        call(cb -> client.add(request("seen").startPaused(true), cb));
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        OneDmClient.Observer observer = new OneDmClient.Observer() {
            @Override public void onSnapshot(List<OneDmDownload> downloads) { heard.add("snapshot " + downloads.size()); }
            @Override public void onDownloads(List<OneDmDownload> downloads) {
                for (OneDmDownload d : downloads) heard.add(d.getId() + " " + d.getStatus());
            }
            @Override public void onRemoved(String id, int reason) { heard.add("removed " + id); }
            @Override public void onAccess(long grantedMask, boolean approvalPending) { heard.add("access " + grantedMask); }
        };
        client.observe(observer);
        // Issued only for its side effect, with its answer ignored; the test then waits for the
        // snapshot and the grant event.
        client.checkAccess(0, mask -> { });
        StandInHost.await("the snapshot", () -> heard.contains("access 63"));
        call(cb -> client.resume("seen", cb));
        StandInHost.await("completion", () -> heard.contains("seen 5"));
        call(cb -> client.remove("seen", false, cb));
        StandInHost.await("removal", () -> heard.contains("removed seen"));
        call(cb -> client.requestAccess(activity, OneDm.PERMISSION_SIGN_INS, cb));
        StandInHost.await("the new grant", () -> heard.contains("access 127"));
        // The first two events are the snapshot and then the grant, before any download change.
        assertEquals(Arrays.asList("snapshot 0", "access 63"), heard.subList(0, 2));
        // The status change after resume is heard after the download's earlier status, and its
        // removal comes last.
        assertTrue(heard.indexOf("seen 5") > heard.indexOf("seen 1"));
        assertTrue(heard.indexOf("removed seen") > heard.indexOf("seen 5"));
        client.stopObserving(observer);
        // After stopObserving, a full add-to-completion cycle must add nothing to heard.
        int before = heard.size();
        call(cb -> client.add(request("unseen"), cb));
        until("unseen", OneDm.STATUS_COMPLETED);
        assertEquals(before, heard.size());
        // A null observer is rejected by throwing.
        assertThrows(IllegalArgumentException.class, () -> client.observe(null));
    }

    @Test
    public void readsListAndFindDownloads() {
        grant(EVERYTHING);
        call(cb -> client.add(request("q1").startPaused(true), cb));
        call(cb -> client.add(request("q2"), cb));
        until("q2", OneDm.STATUS_COMPLETED);
        // q1 is paused and q2 completed, so FILTER_PAUSED finds q1 alone, the active list is empty
        // and FILTER_ALL counts two.
        OneDmResult paused = call(cb -> client.getDownloads(OneDm.FILTER_PAUSED, cb));
        assertEquals(1, paused.getDownloads().size());
        assertEquals("q1", paused.getDownloads().get(0).getId());
        assertEquals(0, call(cb -> client.getActive(cb)).getDownloads().size());
        assertEquals(2, call(cb -> client.getDownloads(OneDm.FILTER_ALL, cb)).getDownloads().size());
        // The lookup by "Q2" finds q2, which reports it was added by this caller.
        assertTrue(call(cb -> client.getDownload("Q2", cb)).getDownload().isOwnedByCaller());
        assertEquals(OneDm.ERROR_NOT_FOUND, call(cb -> client.getDownload("no such id", cb)).getCode());
    }

    @Test
    public void requestsOver60KiBTravelAsABatchUpTo272KiB() {
        grant(EVERYTHING);
        List<Integer> codes = Collections.synchronizedList(new ArrayList<>());
        // The interposer only records call numbers and returns false, so every call still reaches
        // the app.
        interpose((code, data, reply) -> {
            codes.add(code);
            return false;
        });
        // A header of 30 Ki characters; one such header is added through call 15 and never call 7,
        // while five of them answer ERROR_TOO_LARGE, still with the request's id.
        char[] header = new char[30 * 1024];
        Arrays.fill(header, 'h');
        OneDmResult big = call(cb -> client.add(request("big").header("X", new String(header)), cb));
        assertEquals(OneDm.CODE_ACCEPTED, big.getCode());
        assertEquals("big", big.getId());
        assertTrue(codes.contains(15));
        assertFalse(codes.contains(7));
        OneDmResult huge = call(cb -> client.add(request("huge").header("X", new String(header)).header("Y", new String(header))
                .header("Z", new String(header)).header("W", new String(header)).header("V", new String(header)), cb));
        assertEquals(OneDm.ERROR_TOO_LARGE, huge.getCode());
        assertEquals("huge", huge.getId());
    }

    /** Sees each call to the stand-in first; true when it answered in the stand-in's place. */
    interface Interposer {
        /**
         * The call number is the transaction code minus FIRST_CALL_TRANSACTION.
         */
        boolean answer(int call, Parcel data, Parcel reply) throws RemoteException;
    }

    void interpose(Interposer interposer) {
        // Keeps the app's real binder so the wrapper below can forward to it.
        IBinder service = app.remoteBinder();
        Intent bind = new Intent(OneDm.APP_1DM_PLUS + OneDm.ACTION_BIND_SUFFIX)
                .setComponent(new ComponentName(OneDm.APP_1DM_PLUS, OneDm.SERVICE_CLASS));
        // Robolectric hands the wrapper Binder to any bindService for this intent; the wrapper
        // asks the interposer first and forwards the untouched parcels, code and flags only when
        // it returns false.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                        return interposer.answer(code - IBinder.FIRST_CALL_TRANSACTION, data, reply)
                                || service.transact(code, data, reply, flags);
                    }
                });
    }

    /**
     * Writes a reply in the usual AIDL layout for a non-null parcelable: no exception, presence
     * flag 1, then the result; returning true keeps the call from being forwarded.
     */
    static boolean reply(Parcel reply, OneDmResult result) {
        reply.writeNoException();
        reply.writeInt(1);
        result.writeToParcel(reply, 1);
        return true;
    }

    @Test
    public void busyRateAndLostAnswersAreRetriedWithinTheirBudgets() {
        grant(EVERYTHING);
        // One counter each for calls 9, 8 and 11.
        int[] refusals = new int[3];
        interpose((code, data, reply) -> {
            if (code == 9 && refusals[0]++ == 0) return reply(reply, new OneDmResult.Builder(112).retryAfterMs(100).build());
            if (code == 8) {
                refusals[1]++;
                // Call 8 is refused every time with code 113 and a 60 s retry; stepping the clock
                // 60 s per round lets the retries run until ERROR_RATE_LIMITED comes back, after
                // more than two refusals.
                return reply(reply, new OneDmResult.Builder(113).retryAfterMs(60_000).build());
            }
            if (code == 11 && refusals[2]++ == 0) throw new DeadObjectException();
            return false;
        });
        call(cb -> client.add(request("b").startPaused(true), cb));
        // Moves the clock 100 ms per round, matching the requested retry delay.
        assertEquals(OneDm.CODE_OK, waited(Duration.ofMillis(100), cb -> client.resume("b", cb)).getCode());
        assertEquals(2, refusals[0]);
        until("b", OneDm.STATUS_COMPLETED);
        // Rate limited until the ten minutes' budget is spent.
        assertEquals(OneDm.ERROR_RATE_LIMITED, waited(Duration.ofSeconds(60), cb -> client.pause("b", cb)).getCode());
        assertTrue(refusals[1] > 2);
        // A dead binder is bound again and the call replayed once.
        assertEquals(OneDm.CODE_OK, call(cb -> client.getFile("b", cb)).getCode());
        assertEquals(2, refusals[2]);
    }

    /** Like call, moving the clock on by step each round so parked calls wake. */
    OneDmResult waited(Duration step, Consumer<OneDmClient.Callback> op) {
        AtomicReference<OneDmResult> got = new AtomicReference<>();
        op.accept(got::set);
        StandInHost.await("an answer", () -> {
            // idleFor advances Robolectric's main-looper clock and runs the messages that fall
            // due, which wakes delayed retries.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            return got.get() != null;
        });
        return got.get();
    }

    /** Sends the listener one delivery of a single unit, as the service would. */
    static void deliver(OneDmListener listener, long order, boolean resync, Consumer<OneDmEntries.Writer> entries) {
        // Entries are written into a fresh Writer, and its bytes become one OneDmProgress passed
        // straight to the listener, with no binder involved.
        OneDmEntries.Writer writer = new OneDmEntries.Writer();
        entries.accept(writer);
        // The same order value fills both order arguments; FLAG_RESYNC is set only when resync is
        // true.
        listener.onProgress(new OneDmProgress(100, order, order, 0, resync ? OneDmProgress.FLAG_RESYNC : 0,
                EVERYTHING, writer.bytes()));
    }

    static OneDmDownload row(String id, int status) {
        // A bare row with only an id and a status; the other two status arguments are zero.
        return new OneDmDownload.Builder(id).status(status, 0, 0).build();
    }

    @Test
    public void listenerOrdersEventsAroundSnapshotsAndBeforeReads() {
        grant(EVERYTHING);
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        client.observe(new OneDmClient.Observer() {
            @Override public void onSnapshot(List<OneDmDownload> downloads) { heard.add("snapshot " + downloads.size()); }
            @Override public void onDownloads(List<OneDmDownload> downloads) {
                for (OneDmDownload d : downloads) heard.add(d.getId() + " " + d.getStatus());
            }
            @Override public void onRemoved(String id, int reason) { heard.add("removed " + id); }
            @Override public void onAccess(long grantedMask, boolean approvalPending) { heard.add("access"); }
        });
        client.checkAccess(0, mask -> { });
        StandInHost.await("the first snapshot", () -> heard.contains("snapshot 0"));
        // The existing connection for APP_1DM_PLUS; units go to its listener field directly.
        OneDmConnection connection = OneDmRuntime.get(activity).existingConnectionForTesting(OneDm.APP_1DM_PLUS);
        // A newer epoch takes over from the stand-in's own deliveries.
        deliver(connection.listener, 1, true, w -> w.control(OneDmEntries.CONTROL_GRANTED, EVERYTHING, "")
                .listEnd(OneDmStandIn.SNAPSHOT, 0, 0));
        StandInHost.await("the second snapshot", () -> heard.lastIndexOf("snapshot 0") > heard.indexOf("snapshot 0"));
        heard.clear();

        // Changes before the rows commit come first, the snapshot next, later changes after it.
        deliver(connection.listener, 2, true, w -> w.control(OneDmEntries.CONTROL_GRANTED, EVERYTHING, "")
                .state(row("early", 2)).list(OneDmStandIn.SNAPSHOT, row("staged", 1))
                .listEnd(OneDmStandIn.SNAPSHOT, 1, 0).state(row("late", 2)));
        StandInHost.await("the snapshot", () -> heard.contains("access"));
        assertEquals(Arrays.asList("early 2", "snapshot 1", "late 2", "access"), heard);
        heard.clear();

        // A read sees changes newer than its claim, filtered by its mask, after the observers heard them.
        AtomicReference<OneDmResult> active = new AtomicReference<>();
        // A read for active downloads whose answer is recorded in heard, so its place among the
        // observer events can be checked.
        client.getDownloads(OneDm.FILTER_ACTIVE, result -> {
            heard.add("read");
            active.set(result);
        });
        // Waits until the read is queued and no read is outstanding, before delivering the unit
        // the read waits for.
        StandInHost.await("the claim", () -> connection.queuedForTesting() == 1 && connection.readsOutstanding() == 0);
        // Order 3 without resync lists two rows, changes them to statuses 3 and 4, and closes the
        // list; the observers hear both changes before the read answers.
        deliver(connection.listener, 3, false, w -> w.list(1, row("staged", 1)).list(1, row("paused", 1))
                .state(row("staged", 3)).state(row("paused", 4)).listEnd(1, 2, 0));
        StandInHost.await("the read", () -> active.get() != null);
        assertEquals(Arrays.asList("staged 3", "paused 4", "read"), heard);
        assertEquals(1, active.get().getDownloads().size());
        // The active filter keeps only the row with status 3, and the read shows its changed
        // status.
        assertEquals(3, active.get().getDownload().getStatus());
    }

    @Test
    public void describeNamesCodes() {
        // A known code gets its text; an unknown one falls back to "Unknown code" followed by the
        // number.
        assertEquals("Permission not granted", OneDmClient.describe(101));
        assertEquals("Unknown code 150", OneDmClient.describe(150));
    }
}
