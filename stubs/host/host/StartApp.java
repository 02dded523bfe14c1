// The start command's host (README, "Start the app"): Robolectric runs the app as a phone would.
// It starts the backend stand-in, points the app at it, launches the launcher activity and prints
// the screen that the user lands on once the splash has loaded and routed.
package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host.pointAppAtBackend();
        Host.launch();
        Host.runUntil(activity -> !(activity instanceof com.veldavik.mobile.activity.SplashActivity), 60000);
        Activity screen = Host.settle(1500, 30000);
        System.out.println("\n" + Host.describe(screen) + "\n");
    }
}
