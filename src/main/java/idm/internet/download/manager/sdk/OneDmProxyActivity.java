/*
 * Runs as a short-lived activity. launch starts it with a PendingIntent and a ResultReceiver;
 * onCreate starts the PendingIntent for a result once; onActivityResult packs the result code,
 * plus any permissions and folder, into a Bundle for the receiver. send reports at most once per
 * instance, so whichever comes first of a launch failure, a result or a finishing destroy decides
 * what the receiver hears. A saved launched flag keeps a recreated instance from starting the
 * PendingIntent twice.
 */
package idm.internet.download.manager.sdk;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

/// Trampoline that starts 1DM's PendingIntent for a result and relays the
/// result to the caller's ResultReceiver.
public final class OneDmProxyActivity extends Activity {

    static final String EXTRA_SENDER = "idm.internet.download.manager.sdk.proxy.SENDER";
    static final String EXTRA_RECEIVER = "idm.internet.download.manager.sdk.proxy.RECEIVER";

    /**
     * The launched activity returned. The data carries the forwarded
     * [#KEY_RESULT_CODE] and, when present, the permissions and folder.
     */
    static final int RESULT_FORWARDED = 1;
    /** The PendingIntent was missing or could not be started. */
    static final int RESULT_NO_SCREEN = 2;
    /** The PendingIntent could not be sent; the caller may ask again. */
    static final int RESULT_REQUEST_AGAIN = 3;

    /** Forwarded alongside [#RESULT_FORWARDED] data. */
    static final String KEY_RESULT_CODE = "resultCode";
    /** Permissions reported in the result. */
    static final String KEY_PERMISSIONS = "permissions";
    /** Download folder reported in the result. */
    static final String KEY_FOLDER = "folder";

    private static final String STATE_LAUNCHED = "launched";
    /**
     * onActivityResult ignores results for any other request code.
     */
    private static final int REQUEST = 1;

    private boolean launched;
    /**
     * Guards send so the receiver gets at most one result from this instance.
     */
    private boolean sent;

    static void launch(Activity context, PendingIntent sender, ResultReceiver receiver) {
        Intent proxy = new Intent(context, OneDmProxyActivity.class)
                .putExtra(EXTRA_SENDER, sender)
                .putExtra(EXTRA_RECEIVER, receiver);
        // The proxy is started normally; it starts the PendingIntent for a result itself.
        context.startActivity(proxy);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launched = savedInstanceState != null && savedInstanceState.getBoolean(STATE_LAUNCHED);
        if (launched) {
            // Already launched before recreation; wait for its result instead of launching again.
            return;
        }
        // A missing sender reports NO_SCREEN and finishes without launching.
        PendingIntent sender = getIntent().getParcelableExtra(EXTRA_SENDER);
        if (sender == null) {
            send(RESULT_NO_SCREEN, null);
            finish();
            return;
        }
        try {
            startIntentSenderForResult(sender.getIntentSender(), REQUEST,
                    null, 0, 0, 0, options());
            // Set only after the start call returns, so a start that throws leaves launched false.
            launched = true;
        } catch (IntentSender.SendIntentException e) {
            // A failed send reports REQUEST_AGAIN, while other runtime failures report NO_SCREEN.
            send(RESULT_REQUEST_AGAIN, null);
            finish();
        } catch (RuntimeException e) {
            send(RESULT_NO_SCREEN, null);
            finish();
        }
    }

    private static Bundle options() {
        // From Android 14 the PendingIntent's background activity start must be opted into.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return null;
        }
        ActivityOptions options = ActivityOptions.makeBasic();
        // The mode depends on the SDK level: 4 from 36 upward, and 1 on 34 and 35.
        int mode = Build.VERSION.SDK_INT >= 36
                ? 4
                : ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED;
        options.setPendingIntentBackgroundActivityStartMode(mode);
        return options.toBundle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved flag is what onCreate checks to skip a second launch.
        outState.putBoolean(STATE_LAUNCHED, launched);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST) return;
        Bundle result = new Bundle();
        // The result code is always forwarded, even when data is null.
        result.putInt(KEY_RESULT_CODE, resultCode);
        if (data != null) {
            // Unreadable extras drop the forwarded values but keep the result code.
            try {
                if (data.hasExtra(OneDm.EXTRA_PERMISSIONS)) {
                    // Permissions are added only when the extra is present, so an absent value
                    // stays distinct from 0.
                    result.putLong(KEY_PERMISSIONS,
                            data.getLongExtra(OneDm.EXTRA_PERMISSIONS, 0L));
                }
                String folder = data.getStringExtra(OneDm.EXTRA_FOLDER);
                if (folder != null) {
                    result.putString(KEY_FOLDER, folder);
                }
            } catch (RuntimeException ignored) {
                result.remove(KEY_PERMISSIONS);
                result.remove(KEY_FOLDER);
            }
        }
        // Sending before finish sets sent, so onDestroy adds no cancellation.
        send(RESULT_FORWARDED, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Finishing without a result: report a cancellation so the caller is not left waiting.
        if (isFinishing() && !sent) {
            // Only a finishing destroy sends this; a configuration-change destroy sends nothing,
            // and the recreated instance waits for the result.
            Bundle result = new Bundle();
            result.putInt(KEY_RESULT_CODE, Activity.RESULT_CANCELED);
            send(RESULT_FORWARDED, result);
        }
        super.onDestroy();
    }

    private void send(int resultCode, Bundle data) {
        if (sent) return;
        sent = true;
        // If the receiver is missing, the result is dropped, but sent stays set.
        ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RECEIVER);
        if (receiver != null) {
            receiver.send(resultCode, data);
        }
    }
}
