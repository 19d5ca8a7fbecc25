/*
 * STAND-IN, not part of the library: the stand-in app's consent screen. It shows which
 * permissions an app asks for; Allow adds them to the app's grant and returns RESULT_OK with
 * OneDm.EXTRA_PERMISSIONS holding the full new grant, Deny returns RESULT_CANCELED.
 */
package idm.internet.download.manager;

import android.content.Intent;
import android.os.Bundle;

import idm.internet.download.manager.sdk.OneDm;
import idm.internet.download.manager.sdk.OneDmStandIn;

public class ConsentScreen extends StandInScreen {
    private static final String[] NAMES = {"read downloads", "add downloads", "control downloads",
            "delete files", "overwrite files", "open files", "use sign-ins"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long mask = getIntent().getLongExtra(OneDmStandIn.EXTRA_MASK, 0L);
        StringBuilder asked = new StringBuilder(client()).append(" asks to:");
        for (int bit = 0; bit < NAMES.length; bit++) {
            if ((mask & (1L << bit)) != 0) asked.append("\n- ").append(NAMES[bit]);
        }
        if ((mask & OneDm.ALL_DOWNLOADS) != 0) asked.append("\n- see all apps' downloads");
        build(asked.toString(), "Allow", "Deny");
    }

    @Override
    Intent accepted() {
        long mask = getIntent().getLongExtra(OneDmStandIn.EXTRA_MASK, 0L);
        return new Intent().putExtra(OneDm.EXTRA_PERMISSIONS, app().grant(client(), mask));
    }
}
