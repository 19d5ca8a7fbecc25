/*
 * Runs the example: starts Robolectric (through its JUnit runner) with ExampleHost, which plays
 * the host's part. Usage: ExampleLauncher [file to serve]; without a file a few generated
 * kilobytes are served.
 */
package idm.internet.download.manager.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class ExampleLauncher {
    private ExampleLauncher() {
    }

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty(ExampleHost.FILE_PROPERTY, args[0]);
        Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
