/*
 * STAND-IN, not part of the library: the frame of the stand-in app's two screens (ConsentScreen,
 * FolderScreen), built in code: a line of text and an accept and a refuse button. Each screen is
 * reached through a PendingIntent the stand-in service created, and finishes with its result.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import idm.internet.download.manager.sdk.OneDmStandIn;

abstract class StandInScreen extends Activity {
    TextView text;
    Button accept;
    Button refuse;

    /** The stand-in app this screen belongs to. */
    OneDmStandIn app() {
        return OneDmStandIn.of(getIntent().getStringExtra(OneDmStandIn.EXTRA_APP));
    }

    String client() {
        return getIntent().getStringExtra(OneDmStandIn.EXTRA_CLIENT);
    }

    void build(String message, String yes, String no) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        text = new TextView(this);
        text.setText(message);
        accept = new Button(this);
        accept.setText(yes);
        accept.setOnClickListener(view -> {
            setResult(RESULT_OK, accepted());
            finish();
        });
        refuse = new Button(this);
        refuse.setText(no);
        refuse.setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(text);
        layout.addView(accept);
        layout.addView(refuse);
        setContentView(layout);
    }

    /** Carries out the user's yes and returns the result data. */
    abstract Intent accepted();
}
