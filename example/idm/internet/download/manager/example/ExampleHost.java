/*
 * The host's part for the example, and no more: installs the stand-in download-manager app from
 * stubs/, serves the file on 127.0.0.1, starts ExampleActivity, starts the screens Robolectric
 * only records (tapping Allow on the stand-in's consent screen) and idles the main looper until
 * the activity opens its completed download, then prints the screen and where the file landed.
 */
package idm.internet.download.manager.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import idm.internet.download.manager.StandInHost;
import idm.internet.download.manager.sdk.OneDm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    static final String FILE_PROPERTY = "example.file";

    @Test
    public void run() throws Exception {
        String path = System.getProperty(FILE_PROPERTY);
        byte[] body;
        String name;
        if (path != null) {
            body = Files.readAllBytes(new File(path).toPath());
            name = new File(path).getName();
        } else {
            body = new byte[8 * 1024];
            new Random().nextBytes(body);
            name = "example.bin";
        }
        HttpServer server = StandInHost.serve(body);
        try {
            StandInHost.install(OneDm.APP_1DM_PLUS, 30267);
            Intent start = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .putExtra(ExampleActivity.EXTRA_URL, StandInHost.url(server, "/" + name));
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, start).setup().get();
            StandInHost.await("the example to open its download", () -> {
                StandInHost.answerScreen(activity, true);
                return shadowOf(activity).peekNextStartedActivity() != null;
            });
            Intent view = shadowOf(activity).getNextStartedActivity();
            File landed = new File(view.getData().getPath());
            System.out.println("The example's screen shows:");
            System.out.print(activity.shown());
            System.out.println("It opened " + view.getData() + " (" + view.getType() + ")");
            System.out.println("The file landed at " + landed);
            System.out.println("Same bytes as served: " + Arrays.equals(body, Files.readAllBytes(landed.toPath())));
        } finally {
            server.stop(0);
        }
    }
}
