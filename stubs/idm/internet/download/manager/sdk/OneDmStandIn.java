/*
 * STAND-IN, not part of the library: the download-manager app's side of the SDK protocol, the
 * IOneDmService that its bound service (idm.internet.download.manager.DownloadServiceExternal)
 * serves. The real app is a whole host program these machines do not have; this is built only for
 * the tests and the example, and written from what the SDK's own code expects of the service
 * (../shared/PROJECT.md). It keeps per-app grants and folders and downloads with their owner app,
 * fetches them for real over HTTP (StandInTransfer) and streams snapshots, changes and reads to
 * each app's registered listener (StandInFeed). It sits in the SDK's package because the protocol
 * types it builds (OneDmProgress, OneDmEntries.Writer, OneDmBatch.parse, OneDmResult.Builder.epoch
 * and acceptedThrough) are package-private. It never answers busy (112) or rate limited (113).
 */
package idm.internet.download.manager.sdk;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public final class OneDmStandIn extends IOneDmService.Stub {
    /** Extras of the two screens' intents. */
    public static final String EXTRA_APP = "standin.APP";
    public static final String EXTRA_CLIENT = "standin.CLIENT";
    public static final String EXTRA_MASK = "standin.MASK";
    public static final String EXTRA_FOLDER = "standin.FOLDER";
    public static final String CONSENT_SCREEN = "idm.internet.download.manager.ConsentScreen";
    public static final String FOLDER_SCREEN = "idm.internet.download.manager.FolderScreen";

    /** Request number of every snapshot; reads are numbered from 1. */
    static final long SNAPSHOT = 0;

    /** One running stand-in app per package, as each app has its own process. */
    private static final HashMap<String, OneDmStandIn> APPS = new HashMap<>();

    final Context context;
    public final String packageName;
    /** Where downloads land: folder and subfolder are paths below it. */
    public final File root;
    final Object lock = new Object();
    /** The client package each calling uid connected as. */
    private final HashMap<Integer, String> callers = new HashMap<>();
    private final HashMap<String, Long> grants = new HashMap<>();
    private final HashMap<String, HashSet<String>> folders = new HashMap<>();
    /** Downloads by canonical id, in the order they were added. */
    final LinkedHashMap<String, Item> downloads = new LinkedHashMap<>();
    private final HashMap<String, StandInFeed> feeds = new HashMap<>();
    private final HashMap<String, Stream> streams = new HashMap<>();
    private long epochs;
    private long requests;
    private int screens;

    /** One download and its owner app. */
    static final class Item {
        final String key;
        final String id;
        final String owner;
        final int type;
        final long addedAt = System.currentTimeMillis();
        final File file;
        final boolean secure;
        /** The url, audio url and headers; refreshLink replaces it. */
        OneDmRequest link;
        String mime = "";
        int status;
        int failure;
        long total = -1;
        long downloaded;
        long speed;
        long completedAt;
        StandInTransfer transfer;

        Item(String key, String id, String owner, int type, File file, OneDmRequest link) {
            this.key = key;
            this.id = id;
            this.owner = owner;
            this.type = type;
            this.file = file;
            this.secure = link.isSecure();
            this.link = link;
        }

        OneDmDownload view(String viewer) {
            int progress = total > 0 ? (int) (downloaded * 100 / total) : status == OneDm.STATUS_COMPLETED ? 100 : -1;
            long eta = speed > 0 && total > 0 ? (total - downloaded) / speed : -1;
            return new OneDmDownload.Builder(id).fileName(file.getName())
                    .status(status, failure, status)
                    .progress(total, downloaded, progress)
                    .speed(speed, eta)
                    .times(addedAt, completedAt)
                    .type(type, mime, false)
                    .ownedByCaller(owner.equals(viewer))
                    .links(link.getUrl(), link.getAudioUrl(), "", secure)
                    .build();
        }
    }

    /** The joined units of one addAll stream. */
    private static final class Stream {
        int next;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    private OneDmStandIn(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
        this.root = new File(context.getFilesDir(), packageName + "/Download");
    }

    /** Starts the app afresh: no grants, no downloads, nothing registered. */
    public static OneDmStandIn start(Context context, String packageName) {
        OneDmStandIn fresh = new OneDmStandIn(context, packageName);
        OneDmStandIn old;
        synchronized (APPS) {
            old = APPS.put(packageName, fresh);
        }
        if (old != null) old.stop();
        return fresh;
    }

    /** The running app of that package, or null. */
    public static OneDmStandIn of(String packageName) {
        synchronized (APPS) {
            return APPS.get(packageName);
        }
    }

    private void stop() {
        synchronized (lock) {
            for (Item item : downloads.values()) halt(item);
            for (StandInFeed feed : feeds.values()) feed.close();
            feeds.clear();
        }
    }

    /**
     * The binder the service hands out: no local lookup finds the stub behind it, so every call
     * crosses IOneDmService.Stub.Proxy and onTransact, as from another process.
     */
    public IBinder remoteBinder() {
        return remote(this);
    }

    static IBinder remote(final IBinder target) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return target.transact(code, data, reply, flags);
            }
        };
    }

    // --- grants and folders, also changed by the consent and folder screens ---

    long grantOf(String client) {
        Long grant = grants.get(client);
        return grant != null ? grant : 0L;
    }

    /** The consent screen's Allow: adds the mask to the app's grant and returns the full grant. */
    public long grant(String client, long mask) {
        long was;
        long now;
        StandInFeed feed;
        synchronized (lock) {
            was = grantOf(client);
            now = OneDm.normalize(was | mask);
            grants.put(client, now);
            feed = feeds.get(client);
        }
        if (feed != null && now != was) {
            // A change in what the app may see calls for a new snapshot, which carries the grant.
            feed.granted((was ^ now) & (OneDm.PERMISSION_READ | OneDm.ALL_DOWNLOADS));
        }
        return now;
    }

    /** The folder screen's accept: the app may use that folder from now on. */
    public void allowFolder(String client, String folder) {
        synchronized (lock) {
            HashSet<String> allowed = folders.get(client);
            if (allowed == null) folders.put(client, allowed = new HashSet<>());
            allowed.add(clean(folder));
        }
    }

    private boolean mayUse(String client, String folder) {
        HashSet<String> allowed = folders.get(client);
        return folder.isEmpty() || allowed != null && allowed.contains(folder);
    }

    /** A folder as a relative path with no empty or parent segments; null when it has too many or "..". */
    private static String clean(String folder) {
        StringBuilder out = new StringBuilder();
        int depth = 0;
        for (String part : (folder != null ? folder : "").split("[/\\\\]")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) return null;
            if (++depth > OneDm.MAX_SUBFOLDER_DEPTH + 1) return null;
            if (out.length() > 0) out.append('/');
            out.append(part);
        }
        return out.toString();
    }

    private PendingIntent screen(String activity, String client, long mask, String folder) {
        Intent intent = new Intent().setComponent(new ComponentName(packageName, activity))
                .putExtra(EXTRA_APP, packageName).putExtra(EXTRA_CLIENT, client)
                .putExtra(EXTRA_MASK, mask).putExtra(EXTRA_FOLDER, folder);
        PendingIntent screen = PendingIntent.getActivity(context, ++screens, intent, PendingIntent.FLAG_IMMUTABLE);
        // Robolectric runs every app in one process: it is told which app created the intent, as
        // the system records it.
        Shadows.shadowOf(screen).setCreatorPackage(packageName);
        return screen;
    }

    // --- session ---

    private String caller() {
        synchronized (lock) {
            return callers.get(Binder.getCallingUid());
        }
    }

    private OneDmResult refusal(String client, long needed) {
        long grant = grantOf(client);
        long missing = needed & ~grant;
        return missing == 0 ? null
                : new OneDmResult.Builder(OneDm.ERROR_PERMISSION_DENIED)
                        .missingPermissions(missing).grantedPermissions(grant).build();
    }

    /** A download the app may see: its own, or any with ALL_DOWNLOADS. */
    boolean sees(String client, long grant, Item item) {
        return (grant & OneDm.PERMISSION_READ) != 0
                && (item.owner.equals(client) || (grant & OneDm.ALL_DOWNLOADS) != 0);
    }

    private Item find(String client, String id) {
        String key = OneDmClient.canonical(id);
        Item item = key != null ? downloads.get(key) : null;
        return item != null && (item.owner.equals(client)
                || (grantOf(client) & OneDm.ALL_DOWNLOADS) != 0) ? item : null;
    }

    @Override
    public int getApiLevel() {
        return OneDm.API_LEVEL;
    }

    @Override
    public OneDmResult connect(IBinder clientToken, String clientPackage, int sdkLevel) {
        if (clientPackage == null || clientPackage.isEmpty()) return OneDmResult.of(OneDm.ERROR_INVALID_ARGUMENT);
        synchronized (lock) {
            callers.put(Binder.getCallingUid(), clientPackage);
            return new OneDmResult.Builder(OneDm.CODE_OK).apiLevel(OneDm.API_LEVEL, 8)
                    .grantedPermissions(grantOf(clientPackage)).build();
        }
    }

    @Override
    public OneDmResult requestAccess(long permissions) {
        String client = caller();
        if (client == null) return OneDmResult.of(OneDm.ERROR_NOT_CONNECTED);
        synchronized (lock) {
            long grant = grantOf(client);
            // A prerequisite the app already holds counts: OVERWRITE asked beside a granted ADD.
            long missing = OneDm.normalize(grant | permissions) & ~grant;
            if (missing == 0) return new OneDmResult.Builder(OneDm.CODE_OK).grantedPermissions(grant).build();
            return new OneDmResult.Builder(OneDm.ERROR_PERMISSION_DENIED).missingPermissions(missing)
                    .grantedPermissions(grant).intent(screen(CONSENT_SCREEN, client, missing, "")).build();
        }
    }

    @Override
    public long checkAccess(long permissions) {
        String client = caller();
        synchronized (lock) {
            return client != null ? grantOf(client) & permissions : 0L;
        }
    }

    @Override
    public OneDmResult checkFolderAccess(String path) {
        return folderAccess(path, false);
    }

    @Override
    public OneDmResult requestFolderAccess(String path) {
        return folderAccess(path, true);
    }

    private OneDmResult folderAccess(String path, boolean ask) {
        String client = caller();
        if (client == null) return OneDmResult.of(OneDm.ERROR_NOT_CONNECTED);
        String folder = clean(path);
        if (folder == null) return OneDmResult.of(OneDm.ERROR_INVALID_FOLDER);
        synchronized (lock) {
            if (mayUse(client, folder)) return new OneDmResult.Builder(OneDm.CODE_OK).folder(path).build();
            OneDmResult.Builder refused = new OneDmResult.Builder(OneDm.ERROR_FOLDER_ACCESS_REQUIRED).folder(path);
            return (ask ? refused.intent(screen(FOLDER_SCREEN, client, 0, path)) : refused).build();
        }
    }

    // --- adding ---

    @Override
    public OneDmResult add(OneDmRequest request, OneDmDescriptor torrentFile) {
        String client = caller();
        if (client == null) return OneDmResult.of(OneDm.ERROR_NOT_CONNECTED);
        if (request == null) return OneDmResult.of(OneDm.ERROR_INVALID_ARGUMENT);
        String torrent = null;
        if (torrentFile != null) {
            byte[] bytes;
            try {
                bytes = readAll(torrentFile);
            } catch (IOException e) {
                return OneDmResult.of(OneDm.ERROR_FILE_NOT_FOUND);
            }
            if (bytes == null) return OneDmResult.of(OneDm.ERROR_TOO_LARGE);
            torrent = torrentName(bytes);
            if (torrent == null) return OneDmResult.of(OneDm.ERROR_INVALID_ARGUMENT);
        }
        return add(client, request, torrent);
    }

    /** The descriptor's bytes, or null past OneDm.MAX_TORRENT_BYTES. */
    private static byte[] readAll(OneDmDescriptor torrent) throws IOException {
        if (torrent.getDescriptor() == null) throw new IOException("No file");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(torrent.getDescriptor().getFileDescriptor())) {
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                if (out.size() > OneDm.MAX_TORRENT_BYTES) return null;
            }
        }
        return out.toByteArray();
    }

    /** The name in a bencoded dictionary's info dictionary; null when it is not a torrent. */
    static String torrentName(byte[] data) {
        try {
            int[] at = {0};
            Object top = Bencode.value(data, at);
            if (at[0] != data.length || !(top instanceof HashMap)) return null;
            Object info = ((HashMap<?, ?>) top).get("info");
            if (!(info instanceof HashMap)) return null;
            Object name = ((HashMap<?, ?>) info).get("name");
            return name instanceof byte[] ? new String((byte[]) name, StandardCharsets.UTF_8) : "torrent";
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /** Just enough bencoding to read a torrent's dictionaries. */
    private static final class Bencode {
        static Object value(byte[] data, int[] at) {
            byte kind = data[at[0]];
            if (kind == 'i') {
                int end = indexOf(data, 'e', ++at[0]);
                long number = Long.parseLong(new String(data, at[0], end - at[0], StandardCharsets.US_ASCII));
                at[0] = end + 1;
                return number;
            }
            if (kind == 'l' || kind == 'd') {
                at[0]++;
                ArrayList<Object> items = new ArrayList<>();
                while (data[at[0]] != 'e') items.add(value(data, at));
                at[0]++;
                if (kind == 'l') return items;
                HashMap<String, Object> dictionary = new HashMap<>();
                for (int i = 0; i < items.size(); i += 2) {
                    dictionary.put(new String((byte[]) items.get(i), StandardCharsets.UTF_8), items.get(i + 1));
                }
                return dictionary;
            }
            int colon = indexOf(data, ':', at[0]);
            int length = Integer.parseInt(new String(data, at[0], colon - at[0], StandardCharsets.US_ASCII));
            if (length < 0 || length > data.length - colon - 1) throw new IllegalArgumentException("Short string");
            at[0] = colon + 1 + length;
            return java.util.Arrays.copyOfRange(data, colon + 1, at[0]);
        }

        private static int indexOf(byte[] data, char c, int from) {
            for (int i = from; i < data.length; i++) if (data[i] == c) return i;
            throw new IllegalArgumentException("Unterminated");
        }
    }

    /** Adds one request for the app; torrent is the torrent's name, or null for a link. */
    private OneDmResult add(String client, OneDmRequest request, String torrent) {
        long needed = OneDm.PERMISSION_ADD | (request.isOverwrite() ? OneDm.PERMISSION_OVERWRITE_FILES : 0);
        String key = OneDmClient.canonical(request.getId());
        String folder = clean(request.getFolder());
        String subfolder = clean(request.getSubfolder());
        Item item;
        synchronized (lock) {
            OneDmResult refused = refusal(client, needed);
            if (refused != null) return refused;
            if (key == null || torrent == null && !fetchable(request)) {
                return OneDmResult.of(OneDm.ERROR_INVALID_ARGUMENT);
            }
            if (request.getParcelSize() > OneDm.MAX_REQUEST_BYTES) return OneDmResult.of(OneDm.ERROR_TOO_LARGE);
            if (folder == null || subfolder == null) return OneDmResult.of(OneDm.ERROR_INVALID_FOLDER);
            if (!mayUse(client, folder)) {
                return new OneDmResult.Builder(OneDm.ERROR_FOLDER_ACCESS_REQUIRED).folder(request.getFolder()).build();
            }
            if (downloads.containsKey(key)) {
                return new OneDmResult.Builder(OneDm.ERROR_ALREADY_EXISTS).id(request.getId()).build();
            }
            File file = place(new File(new File(root, folder), subfolder), name(request, torrent), request.isOverwrite());
            if (file == null) return OneDmResult.of(OneDm.ERROR_FILE_ACCESS_DENIED);
            item = new Item(key, request.getId(), client, torrent != null ? OneDm.TYPE_TORRENT : OneDm.TYPE_HTTP, file, request);
            item.mime = mimeOf(file.getName());
            // A torrent has no peers to fetch from here: it stays queued.
            item.status = request.isStartPaused() ? OneDm.STATUS_PAUSED : OneDm.STATUS_QUEUED;
            downloads.put(key, item);
            if (item.status == OneDm.STATUS_QUEUED && torrent == null) begin(item);
            changed(item, true);
        }
        return new OneDmResult.Builder(request.isStartPaused() ? OneDm.CODE_SAVED_NOT_STARTED : OneDm.CODE_ACCEPTED)
                .id(request.getId()).grantedPermissions(grantOf(client)).build();
    }

    /** A link the transfers can fetch: http or https. */
    private static boolean fetchable(OneDmRequest request) {
        String scheme = Uri.parse(request.getUrl()).getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    private static String name(OneDmRequest request, String torrent) {
        String name = !request.getFileName().isEmpty() ? request.getFileName()
                : torrent != null ? torrent : Uri.parse(request.getUrl()).getLastPathSegment();
        name = name != null ? name.replaceAll("[/\\\\]", "_").trim() : "";
        return name.isEmpty() || name.equals(".") || name.equals("..") ? "download" : name;
    }

    /** Reserves the file: the name itself when overwriting, else the first free "name (n)". */
    private static File place(File dir, String name, boolean overwrite) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(dir, name);
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            if (overwrite) {
                if (file.exists() && !file.delete()) return null;
                return file.createNewFile() ? file : null;
            }
            for (int n = 1; !file.createNewFile(); n++) file = new File(dir, base + " (" + n + ")" + extension);
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    private static String mimeOf(String name) {
        String mime = URLConnection.guessContentTypeFromName(name);
        return mime != null ? mime : "";
    }

    @Override
    public OneDmResult addAll(OneDmBatch unit) {
        String client = caller();
        if (client == null) return OneDmResult.of(OneDm.ERROR_NOT_CONNECTED);
        if (unit == null) return OneDmResult.of(OneDm.ERROR_INVALID_ARGUMENT);
        String key = client + "/" + unit.stream;
        byte[] joined;
        synchronized (lock) {
            Stream stream = unit.ordinal == 0 ? new Stream() : streams.get(key);
            streams.remove(key);
            // Adding at all is the call's permission; overwriting is each item's.
            OneDmResult refused = refusal(client, OneDm.PERMISSION_ADD);
            if (refused != null) return refused;
            if (stream == null || stream.next != unit.ordinal) return OneDmResult.of(OneDm.ERROR_INVALID_ARGUMENT);
            stream.bytes.write(unit.bytes, 0, unit.bytes.length);
            if (stream.bytes.size() > OneDmBatch.MAX_JOIN_BYTES) return OneDmResult.of(OneDm.ERROR_TOO_LARGE);
            if (!unit.isFinal()) {
                stream.next++;
                streams.put(key, stream);
                return new OneDmResult.Builder(OneDm.CODE_OK).acceptedThrough(unit.ordinal).build();
            }
            joined = stream.bytes.toByteArray();
        }
        if (joined.length != unit.total) return OneDmResult.of(OneDm.ERROR_INVALID_ARGUMENT);
        List<OneDmRequest> batch;
        try {
            batch = OneDmBatch.parse(joined);
        } catch (BadParcelableException e) {
            return OneDmResult.of(OneDm.ERROR_INVALID_ARGUMENT);
        }
        int[] codes = new int[batch.size()];
        String[] ids = new String[batch.size()];
        long missing = 0;
        String folder = "";
        for (int i = 0; i < codes.length; i++) {
            OneDmResult item = add(client, batch.get(i), null);
            codes[i] = item.getCode();
            ids[i] = item.getId();
            missing |= item.getMissingPermissions();
            if (folder.isEmpty() && item.getCode() == OneDm.ERROR_FOLDER_ACCESS_REQUIRED) folder = item.getFolder();
        }
        return new OneDmResult.Builder(OneDm.CODE_OK).items(codes, ids).missingPermissions(missing)
                .grantedPermissions(grantOf(client)).folder(folder).acceptedThrough(unit.ordinal).build();
    }

    // --- control ---

    @Override
    public OneDmResult pause(String id) {
        return control(id, Control.PAUSE);
    }

    @Override
    public OneDmResult resume(String id) {
        return control(id, Control.RESUME);
    }

    @Override
    public OneDmResult remove(String id, boolean deleteFiles) {
        return control(id, deleteFiles ? Control.DELETE : Control.REMOVE);
    }

    @Override
    public OneDmResult pauseAll(OneDmIds ids) {
        return controlAll(ids, Control.PAUSE);
    }

    @Override
    public OneDmResult resumeAll(OneDmIds ids) {
        return controlAll(ids, Control.RESUME);
    }

    @Override
    public OneDmResult removeAll(OneDmIds ids, boolean deleteFiles) {
        return controlAll(ids, deleteFiles ? Control.DELETE : Control.REMOVE);
    }

    private enum Control { PAUSE, RESUME, REMOVE, DELETE }

    /** Runs a call on one download the app may see, once it is connected and holds what the call needs. */
    private OneDmResult onItem(String id, long needed, ItemCall call) {
        String client = caller();
        if (client == null) return OneDmResult.of(OneDm.ERROR_NOT_CONNECTED);
        synchronized (lock) {
            OneDmResult refused = refusal(client, needed);
            if (refused != null) return refused;
            Item item = find(client, id);
            return item != null ? call.run(client, item) : OneDmResult.of(OneDm.ERROR_NOT_FOUND);
        }
    }

    private interface ItemCall {
        OneDmResult run(String client, Item item);
    }

    private OneDmResult control(String id, Control what) {
        return onItem(id, needs(what), (client, item) -> OneDmResult.of(controlLocked(item, what)));
    }

    private OneDmResult controlAll(OneDmIds ids, Control what) {
        String client = caller();
        if (client == null) return OneDmResult.of(OneDm.ERROR_NOT_CONNECTED);
        if (ids == null) return OneDmResult.of(OneDm.ERROR_INVALID_ARGUMENT);
        List<String> list = ids.getIds();
        int[] codes = new int[list.size()];
        synchronized (lock) {
            OneDmResult refused = refusal(client, needs(what));
            if (refused != null) return refused;
            for (int i = 0; i < codes.length; i++) {
                Item item = find(client, list.get(i));
                codes[i] = list.get(i).isEmpty() ? OneDm.ERROR_INVALID_ARGUMENT
                        : item == null ? OneDm.ERROR_NOT_FOUND : controlLocked(item, what);
            }
        }
        return new OneDmResult.Builder(OneDm.CODE_OK).items(codes, list.toArray(new String[0])).build();
    }

    private static long needs(Control what) {
        return OneDm.PERMISSION_CONTROL | (what == Control.DELETE ? OneDm.PERMISSION_DELETE_FILES : 0);
    }

    private int controlLocked(Item item, Control what) {
        switch (what) {
            case PAUSE:
                if (item.status != OneDm.STATUS_QUEUED && item.status != OneDm.STATUS_DOWNLOADING) {
                    return OneDm.ERROR_INVALID_STATE;
                }
                halt(item);
                item.status = OneDm.STATUS_PAUSED;
                break;
            case RESUME:
                if (item.status != OneDm.STATUS_PAUSED && item.status != OneDm.STATUS_FAILED) {
                    return OneDm.ERROR_INVALID_STATE;
                }
                item.status = OneDm.STATUS_QUEUED;
                item.failure = OneDm.FAILURE_NONE;
                if (item.type != OneDm.TYPE_TORRENT) begin(item);
                break;
            default:
                halt(item);
                downloads.remove(item.key);
                if (what == Control.DELETE) item.file.delete();
                for (StandInFeed feed : feeds.values()) feed.removed(item);
                return OneDm.CODE_OK;
        }
        changed(item, true);
        return OneDm.CODE_OK;
    }

    @Override
    public OneDmResult refreshLink(String id, OneDmRequest request, boolean start) {
        return onItem(id, OneDm.PERMISSION_CONTROL, (client, item) -> {
            if (request == null || !fetchable(request)) return OneDmResult.of(OneDm.ERROR_INVALID_ARGUMENT);
            if (item.status == OneDm.STATUS_COMPLETED || item.type == OneDm.TYPE_TORRENT) {
                return OneDmResult.of(OneDm.ERROR_INVALID_STATE);
            }
            boolean running = item.transfer != null;
            halt(item);
            item.link = request;
            if (start || running) {
                item.status = OneDm.STATUS_QUEUED;
                item.failure = OneDm.FAILURE_NONE;
                begin(item);
            }
            changed(item, true);
            return new OneDmResult.Builder(OneDm.CODE_OK).id(item.id).build();
        });
    }

    @Override
    public OneDmResult getFile(String id) {
        return onItem(id, OneDm.PERMISSION_FILES, (client, item) -> {
            if (item.status != OneDm.STATUS_COMPLETED) return OneDmResult.of(OneDm.ERROR_INVALID_STATE);
            if (!item.file.isFile()) return OneDmResult.of(OneDm.ERROR_FILE_NOT_FOUND);
            return new OneDmResult.Builder(OneDm.CODE_OK).id(item.id)
                    .file(new OneDmFile(item.file.getPath(), Uri.fromFile(item.file), item.mime, item.file.length(), false))
                    .build();
        });
    }

    // --- transfers ---

    private void begin(Item item) {
        item.transfer = new StandInTransfer(this, item);
        item.transfer.start();
    }

    private static void halt(Item item) {
        if (item.transfer != null) item.transfer.halt();
        item.transfer = null;
        item.speed = 0;
    }

    /** The transfer got its answer; appending or from the start. */
    void transferStarted(Item item, StandInTransfer transfer, long from, long total, String mime) {
        synchronized (lock) {
            if (item.transfer != transfer) return;
            item.status = OneDm.STATUS_DOWNLOADING;
            item.downloaded = from;
            item.total = total;
            if (mime != null && !mime.isEmpty()) item.mime = mime;
            changed(item, true);
        }
    }

    void transferred(Item item, StandInTransfer transfer, long bytes, long speed) {
        synchronized (lock) {
            if (item.transfer != transfer) return;
            item.downloaded += bytes;
            item.speed = speed;
            changed(item, false);
        }
    }

    void transferEnded(Item item, StandInTransfer transfer, int failure) {
        synchronized (lock) {
            if (item.transfer != transfer) return;
            item.transfer = null;
            item.speed = 0;
            item.failure = failure;
            item.status = failure == OneDm.FAILURE_NONE ? OneDm.STATUS_COMPLETED : OneDm.STATUS_FAILED;
            if (failure == OneDm.FAILURE_NONE) {
                item.total = item.downloaded;
                item.completedAt = System.currentTimeMillis();
            }
            changed(item, true);
        }
    }

    /** Tells every listener that may see it; state is false for progress alone. */
    private void changed(Item item, boolean state) {
        for (StandInFeed feed : feeds.values()) feed.changed(item, state);
    }

    // --- reads and the listener ---

    @Override
    public OneDmResult getDownload(String id) {
        return onItem(id, OneDm.PERMISSION_READ, (client, item) ->
                new OneDmResult.Builder(OneDm.CODE_OK).downloads(Collections.singletonList(item.view(client))).build());
    }

    @Override
    public OneDmResult getActive() {
        return read(OneDm.FILTER_ACTIVE);
    }

    @Override
    public OneDmResult getDownloads(int statusMask) {
        return read(statusMask);
    }

    /** Lists always stream through the app's listener. */
    private OneDmResult read(int mask) {
        String client = caller();
        if (client == null) return OneDmResult.of(OneDm.ERROR_NOT_CONNECTED);
        synchronized (lock) {
            OneDmResult refused = refusal(client, OneDm.PERMISSION_READ);
            if (refused != null) return refused;
            StandInFeed feed = feeds.get(client);
            if (feed == null) return OneDmResult.of(OneDm.ERROR_INVALID_STATE);
            long request = ++requests;
            feed.read(request, mask);
            return new OneDmResult.Builder(OneDm.CODE_STREAMED).id(String.valueOf(request)).epoch(feed.epoch).build();
        }
    }

    @Override
    public OneDmResult registerProgressListener(IOneDmProgressListener listener) {
        String client = caller();
        if (client == null) return OneDmResult.of(OneDm.ERROR_NOT_CONNECTED);
        if (listener == null) return OneDmResult.of(OneDm.ERROR_INVALID_ARGUMENT);
        synchronized (lock) {
            StandInFeed old = feeds.remove(client);
            if (old != null) old.close();
            StandInFeed feed = new StandInFeed(this, client, ++epochs, listener.asBinder());
            feeds.put(client, feed);
            feed.start();
            return new OneDmResult.Builder(OneDm.CODE_OK).epoch(feed.epoch).grantedPermissions(grantOf(client)).build();
        }
    }

    @Override
    public OneDmResult unregisterProgressListener(IOneDmProgressListener listener) {
        String client = caller();
        if (client == null) return OneDmResult.of(OneDm.ERROR_NOT_CONNECTED);
        synchronized (lock) {
            StandInFeed feed = feeds.get(client);
            if (feed == null || listener == null || feed.binder != listener.asBinder()) {
                return OneDmResult.of(OneDm.ERROR_NOT_FOUND);
            }
            feeds.remove(client);
            feed.close();
            return OneDmResult.of(OneDm.CODE_OK);
        }
    }

    @Override
    public OneDmResult ackProgress(long epoch, long order) {
        String client = caller();
        StandInFeed feed;
        synchronized (lock) {
            feed = client != null ? feeds.get(client) : null;
        }
        if (feed == null || feed.epoch != epoch) return OneDmResult.of(OneDm.ERROR_NOT_FOUND);
        feed.acked(order);
        return OneDmResult.of(OneDm.CODE_OK);
    }
}
