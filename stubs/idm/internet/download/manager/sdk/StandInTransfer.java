/*
 * STAND-IN, not part of the library (see OneDmStandIn): one download's transfer on the stand-in
 * app's side. It fetches the link with HttpURLConnection and the request's headers into the
 * download's file, continuing a partial file with a Range request, reports progress as it goes
 * and ends COMPLETED, or FAILED with a reason taken from what happened.
 */
package idm.internet.download.manager.sdk;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class StandInTransfer extends Thread {
    private final OneDmStandIn app;
    private final OneDmStandIn.Item item;
    private final OneDmRequest link;
    private volatile boolean halted;
    private volatile HttpURLConnection http;

    StandInTransfer(OneDmStandIn app, OneDmStandIn.Item item) {
        super("StandIn-transfer-" + item.id);
        setDaemon(true);
        this.app = app;
        this.item = item;
        this.link = item.link;
    }

    /** Stops the transfer; whatever it reports afterwards is ignored. */
    void halt() {
        halted = true;
        HttpURLConnection open = http;
        if (open != null) open.disconnect();
    }

    @Override
    public void run() {
        try {
            http = (HttpURLConnection) new URL(link.getUrl()).openConnection();
            for (int i = 0; i < link.getHeaderCount(); i++) {
                http.setRequestProperty(link.getHeaderName(i), link.getHeaderValue(i));
            }
            long have = item.file.length();
            if (have > 0) http.setRequestProperty("Range", "bytes=" + have + "-");
            int status = http.getResponseCode();
            if (status >= 400) {
                app.transferEnded(item, this, status == 404 || status == 410 ? OneDm.FAILURE_NOT_FOUND
                        : status == 403 ? OneDm.FAILURE_FORBIDDEN
                        : status == 401 || status == 407 ? OneDm.FAILURE_AUTH : OneDm.FAILURE_OTHER);
                return;
            }
            // A server that ignores the range sends the whole file again.
            boolean append = status == 206;
            long from = append ? have : 0;
            long length = http.getContentLengthLong();
            String type = http.getContentType();
            app.transferStarted(item, this, from, length < 0 ? -1 : from + length,
                    type != null ? type.split(";")[0].trim() : null);
            long started = System.nanoTime();
            long done = 0;
            try (InputStream in = http.getInputStream();
                 OutputStream out = new FileOutputStream(item.file, append)) {
                byte[] buffer = new byte[16 * 1024];
                for (int n; (n = in.read(buffer)) > 0 && !halted; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long elapsed = System.nanoTime() - started;
                    app.transferred(item, this, n, elapsed > 0 ? done * 1_000_000_000L / elapsed : 0);
                }
            }
            boolean whole = length < 0 || done == length;
            app.transferEnded(item, this, whole ? OneDm.FAILURE_NONE : OneDm.FAILURE_NETWORK);
        } catch (IOException | RuntimeException e) {
            app.transferEnded(item, this, OneDm.FAILURE_NETWORK);
        } finally {
            HttpURLConnection open = http;
            if (open != null) open.disconnect();
        }
    }
}
