/*
 * Runs ExampleActivity under Robolectric, which stands in for the device: it starts the activity,
 * lets the main looper and the SDK's network threads run for some seconds so that the ads load, are
 * counted and the interstitial's close countdown passes, then finishes the activity. The SDK's log
 * and the example's callbacks go to the console. Settings: -Dserver=URL, -Dinterstitial=SLOT.
 */
package ai.syrivik.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("server", System.getProperty("server"))
                .putExtra("interstitial_slot", System.getProperty("interstitial"));
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        runFor(8000);
        Log.i("Example", "finishing the activity");
        controller.get().finish();
        controller.pause().stop().destroy();
        runFor(1000);
    }

    private static void runFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
