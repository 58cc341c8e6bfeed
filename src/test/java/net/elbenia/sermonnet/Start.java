package net.elbenia.sermonnet;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app here: `mvn -q test -Dtest=Start`. It runs the launcher against the stub API
 * server, waits until the studio screen has loaded, prints the texts that show and writes
 * target/screen.png. The test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
public class Start {

    @Test
    public void start() throws Exception {
        final MainActivity activity = AppHost.launch();
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.server().log().toString().contains("getPlaylists");
            }
        }, 30000);
        AppHost.idleFor(3000);
        System.out.println("Studio screen of " + BuildConfig.CUSTOM_STUDIO_ID + ":");
        for (String text : AppHost.texts(activity)) {
            System.out.println("  " + text);
        }
        File screen = new File("target/screen.png");
        AppHost.screenshot(activity, screen);
        System.out.println("Screenshot: " + screen.getAbsolutePath());
    }
}
