/*
 * Shared base for the app tests: each test launches the app through the Host, which starts the
 * services the app asks for, then inspects the screen, the player and notification 1. Before each
 * test the static play flags, the art address, the service's static instance and
 * LocalBroadcastManager's singleton are reset, so no state carries over from an earlier test in
 * the same JVM. Helpers read the service's private player by reflection and compare the centre
 * pixel of a bitmap or image view with an expected colour.
 */
package com.zallevik.vozdemiqueas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zallevik.vozdemiqueas.Services.RadiophonyService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Launches the app as the launcher does, in what stands for a new process each test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * The colour the tests expect at the centre of the bundled logo.
     */
    static final int LOGO = Color.rgb(40, 70, 160);
    final Application app = RuntimeEnvironment.getApplication();
    final AudioManager audio = app.getSystemService(AudioManager.class);
    final Host host = new Host();
    MainActivity screen;

    @Before
    public void newProcess() {
        Constant.IS_PLAYING = false;
        Constant.RESUME_RADIO_ON_PHONE_CALL = false;
        Constant.IMAGE_URL = "";
        ReflectionHelpers.setStaticField(RadiophonyService.class, "instance", null);
        // Clearing the singleton drops receivers registered by an earlier test's screen.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    MainActivity launch() throws Exception {
        return screen = host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    MediaPlayer player() {
        // Read by field name, so renaming player in the service breaks these tests.
        return ReflectionHelpers.getField(host.service(RadiophonyService.class), "player");
    }

    Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    static boolean shows(int colour, Bitmap bitmap) {
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Matches when the channel differences add up to less than 12, e.g. (45,70,160) against
        // (40,70,160) differs by 5.
        return Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour))
                + Math.abs(Color.blue(pixel) - Color.blue(colour)) < 12;
    }

    /** Waits for the three image views to show the colour of the given art. */
    void assertArt(int colour) throws Exception {
        // All three views must match at the same time within 10 seconds; the art loads
        // asynchronously, so until keeps running the looper while it waits.
        assertTrue(host.until(() -> shows(colour, screen.AlbumArt) && shows(colour, screen.AlbumArt_small)
                && shows(colour, screen.background), 10_000));
    }

    static boolean shows(int colour, ImageView view) {
        // A view without a bitmap drawable, showing nothing or something else, never matches.
        return view.getDrawable() instanceof BitmapDrawable && shows(colour, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
