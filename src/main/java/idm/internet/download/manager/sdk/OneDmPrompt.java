/*
 * Shows a one-button dialog, worded for update when the code is 201 and for install otherwise, and
 * reports one outcome when it goes away. The button tries each store address in turn and records
 * whether one opened. The dismiss listener then reports that choice, or DISMISSED. A finishing or
 * destroyed activity, or a failed show, reports DISMISSED at once.
 */
package idm.internet.download.manager.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Asks the user to install or update 1DM and opens a store page with a
 * referrer naming this app.
 */
final class OneDmPrompt {
    static final String MESSAGE_INSTALL = "To download content install 1DM";
    static final String MESSAGE_UPDATE = "To download content update 1DM";
    private static final String[] STORES = {
            "market://details?id=",
            "appmarket://details?id=",
            "https://play.google.com/store/apps/details?id=",
    };

    /** What the user did with the prompt. */
    interface Outcome {
        void onOutcome(int outcome);
    }

    static final int STORE_OPENED = 1;
    static final int NO_STORE = 2;
    static final int DISMISSED = 3;

    private OneDmPrompt() {
    }

    static void show(final Activity context, int errorCode, final String packageName,
                     final Outcome outcome) {
        if (context.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context.isDestroyed())) {
            if (outcome != null) outcome.onOutcome(DISMISSED);
            return;
        }
        final boolean update = errorCode == OneDm.ERROR_UPDATE_REQUIRED;
        // A one-element array lets the click listener record a choice that the dismiss listener
        // reads later; 0 means no button was pressed.
        final int[] decided = {0};
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(update ? MESSAGE_UPDATE : MESSAGE_INSTALL)
                .setPositiveButton(update ? "Update" : "Install", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        decided[0] = openStore(context, packageName) ? STORE_OPENED : NO_STORE;
                    }
                })
                .create();
        // Pressing the button also dismisses the dialog, so the outcome is reported from here.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (outcome != null) outcome.onOutcome(decided[0] != 0 ? decided[0] : DISMISSED);
            }
        });
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            // The host window is gone; report a dismissal so the call still ends.
            if (outcome != null) outcome.onOutcome(DISMISSED);
        }
    }

    static boolean openStore(Activity context, String packageName) {
        // The referrer query is already percent-encoded and names this app's package as the
        // source.
        String referral = "&referrer="
                + "utm_source%3D" + context.getPackageName()
                + "%26utm_medium%3DApp"
                + "%26utm_campaign%3DDownload";
        try {
            ActivityNotFoundException last = null;
            // Prefixes are tried in array order; the first one that starts an activity wins.
            for (String prefix : STORES) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(prefix + packageName + referral));
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    last = e;
                }
            }
            // Reached only after every prefix failed, so last holds the final failure, which is
            // shown to the user.
            Toast.makeText(context, last.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        } catch (RuntimeException e) {
            // Any other runtime failure while starting also shows a toast and reports no store.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
