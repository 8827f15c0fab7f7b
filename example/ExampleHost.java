package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import adserver.AdServer;

import com.sohu.news.ads.sdk.res.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Starts the example: the ad server stand-in on the sample responses (example/responses, or the
 * folder named by -Dexample.responses), then ExampleActivity under Robolectric for a few seconds of
 * the host's time. JUnit is only the way in: it asserts nothing. In the responses, {server} stands
 * for the stand-in's address.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer();
        File folder = new File(System.getProperty("example.responses", "example/responses"));
        for (File file : folder.listFiles()) {
            byte[] body = Files.readAllBytes(file.toPath());
            if (file.getName().endsWith(".json") || file.getName().endsWith(".xml")) {
                body = new String(body, StandardCharsets.UTF_8).replace("{server}", server.url())
                        .getBytes(StandardCharsets.UTF_8);
            }
            server.serve("/" + file.getName(), body);
        }
        Const.NEWS_TRACKING_URL = server.url() + "/track/";

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("server", server.url());
        Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("[server] requests received:");
        for (String request : server.requests()) {
            System.out.println("  " + request);
        }
        server.stop();
    }
}
