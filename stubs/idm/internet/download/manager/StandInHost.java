/*
 * STAND-IN, not part of the library: the host's part around the stand-in app under Robolectric,
 * used by the example's launcher and by the tests. It installs the stand-in app (its package and
 * version in the package manager, its bound service for bindService), serves bytes on 127.0.0.1,
 * starts the screens Robolectric only records (the SDK's proxy activity and the stand-in screen it
 * starts) and carries their results back, and idles the main looper while the SDK's lanes work.
 */
package idm.internet.download.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import idm.internet.download.manager.sdk.OneDm;
import idm.internet.download.manager.sdk.OneDmProxyActivity;
import idm.internet.download.manager.sdk.OneDmStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

public final class StandInHost {
    private StandInHost() {
    }

    /**
     * Installs a fresh stand-in app under that package with that version code (its last four
     * digits at least OneDm.MIN_BASE_VERSION for ready) and maps its service for bindService.
     */
    public static OneDmStandIn install(String packageName, long versionCode) {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(application.getPackageManager()).installPackage(info);
        OneDmStandIn app = OneDmStandIn.start(application, packageName);
        ComponentName service = new ComponentName(packageName, OneDm.SERVICE_CLASS);
        Intent bind = new Intent(packageName + OneDm.ACTION_BIND_SUFFIX).setComponent(service);
        DownloadServiceExternal running = Robolectric.buildService(DownloadServiceExternal.class, bind).create().get();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, service, running.onBind(bind));
        return app;
    }

    /** Idles the main looper until done holds; fails after about 20 seconds. */
    public static void await(String what, BooleanSupplier done) {
        for (int round = 0; round < 4000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Serves body at every path of a server on 127.0.0.1, honouring "bytes=N-" ranges. */
    public static HttpServer serve(byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            from = Math.min(from, body.length);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        });
        server.start();
        return server;
    }

    /** The address of a path on a server from serve. */
    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Plays the screens an SDK call asked the host activity to start: the proxy activity, then
     * the stand-in screen it starts, where it taps accept or refuse, then hands the screen's
     * result back to the proxy. Returns false when no proxy activity is waiting to start.
     */
    public static boolean answerScreen(Activity host, boolean accept) {
        Intent proxyIntent = shadowOf(host).peekNextStartedActivity();
        if (proxyIntent == null || proxyIntent.getComponent() == null
                || !proxyIntent.getComponent().getClassName().equals(OneDmProxyActivity.class.getName())) {
            return false;
        }
        shadowOf(host).getNextStartedActivity();
        OneDmProxyActivity proxy = Robolectric.buildActivity(OneDmProxyActivity.class, proxyIntent).setup().get();
        ShadowActivity.IntentSenderRequest asked = shadowOf(proxy).getLastIntentSenderRequest();
        Intent screenIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (asked == null || screenIntent == null) return true;
        StandInScreen screen = screenIntent.getComponent().getClassName().equals(OneDmStandIn.CONSENT_SCREEN)
                ? Robolectric.buildActivity(ConsentScreen.class, screenIntent).setup().get()
                : Robolectric.buildActivity(FolderScreen.class, screenIntent).setup().get();
        (accept ? screen.accept : screen.refuse).performClick();
        shadowOf(proxy).callOnActivityResult(asked.requestCode,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return true;
    }
}
