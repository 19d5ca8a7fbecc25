/*
 * The library's example: one app screen that hands a URL to 1DM and follows it. It checks that
 * 1DM is there (prompting an install or update when not), asks for the access it needs, watches
 * its download's progress, adds the URL through the guided add, and once the download completes
 * fetches the file and opens it. Every answer is shown with OneDmClient.describe.
 */
package idm.internet.download.manager.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import idm.internet.download.manager.sdk.OneDm;
import idm.internet.download.manager.sdk.OneDmClient;
import idm.internet.download.manager.sdk.OneDmDownload;
import idm.internet.download.manager.sdk.OneDmRequest;
import idm.internet.download.manager.sdk.OneDmResult;

import java.util.List;

/**
 * Only one download is followed: downloadId stays null until the add answers, and
 * String.equals(null) is false, so every event before that is skipped in onDownloads.
 */
public class ExampleActivity extends Activity implements OneDmClient.Observer {
    public static final String EXTRA_URL = "url";
    /**
     * The three access bits are joined with OR so that requestAccess asks for all of them on one
     * consent screen.
     */
    private static final long NEEDED = OneDm.PERMISSION_READ | OneDm.PERMISSION_ADD | OneDm.PERMISSION_FILES;
    /**
     * Indexed directly by a download's status value in onDownloads, so the names must stay in
     * numeric order of those values, nine entries for values 0 to 8.
     */
    private static final String[] STATUS = {"unknown", "queued", "downloading", "processing", "paused",
            "completed", "seeding", "failed", "removed"};

    private OneDmClient client;
    private TextView screen;
    private String downloadId;
    /**
     * Starts at -1, which is no status value, so the first event for the tracked download always
     * differs and is shown.
     */
    private int shownStatus = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new TextView(this);
        setContentView(screen);
        client = OneDmClient.get(this);
        // The availability callback hands over a long, which is cast back to int for describe.
        client.availability(code -> {
            show("1DM: " + OneDmClient.describe((int) code));
            // Only READY goes on to the access request; any other answer shows the install or
            // update prompt and the flow ends here.
            if (code == OneDm.READY) askAccess();
            else client.promptInstallOrUpdate(this);
        });
    }

    private void askAccess() {
        client.requestAccess(this, NEEDED, result -> {
            show("Access: " + OneDmClient.describe(result.getCode()));
            // A refusal ends the flow: nothing is observed and nothing is added.
            if (!result.isSuccess()) return;
            // Observing starts before the add, but events only count once added() has stored the
            // returned id.
            client.observe(this);
            // The guided add is given the activity so it can start its consent or folder screens;
            // the URL comes from the EXTRA_URL extra of the starting intent.
            client.add(this, new OneDmRequest(getIntent().getStringExtra(EXTRA_URL)), this::added);
        });
    }

    private void added(OneDmResult result) {
        show("Add: " + OneDmClient.describe(result.getCode()));
        // On failure downloadId stays null, so no later event matches and open() never runs.
        if (result.isSuccess()) downloadId = result.getId();
    }

    /** The text the screen shows. */
    public CharSequence shown() {
        return screen.getText();
    }

    private void show(String line) {
        screen.append(line + "\n");
    }

    @Override
    public void onSnapshot(List<OneDmDownload> downloads) {
        // A snapshot is handled as an ordinary list of changes.
        onDownloads(downloads);
    }

    @Override
    public void onDownloads(List<OneDmDownload> downloads) {
        for (OneDmDownload download : downloads) {
            // Skips other downloads and repeats of the last shown status, so only status changes
            // print a line; byte progress within one status is not shown.
            if (!download.getId().equals(downloadId) || download.getStatus() == shownStatus) continue;
            shownStatus = download.getStatus();
            show(download.getFileName() + ": " + STATUS[shownStatus] + ", " + download.getDownloadedBytes()
                    + " of " + download.getTotalBytes() + " bytes");
            // Because the status must change first, open() runs once per move into completed.
            if (shownStatus == OneDm.STATUS_COMPLETED) open();
        }
    }

    private void open() {
        client.getFile(downloadId, result -> {
            show("File: " + OneDmClient.describe(result.getCode()));
            // The view intent is started only when getFile succeeds; otherwise only the describe
            // line shows.
            if (result.isSuccess()) startActivity(result.getFile().getViewIntent());
        });
    }

    @Override
    public void onRemoved(String id, int reason) {
        if (id.equals(downloadId)) show("Removed");
    }

    @Override
    public void onAccess(long grantedMask, boolean approvalPending) {
    }

    @Override
    protected void onDestroy() {
        // Stops observing before the activity is torn down, so no further callbacks append to its
        // screen.
        client.stopObserving(this);
        super.onDestroy();
    }
}
