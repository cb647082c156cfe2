package com.zallevik.vozdemiqueas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;


import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the device's part under Robolectric: starts the app's activities and services that the app asks for and
 * stops the services it stops, gives the media player any stream, runs the main looper and lets real time pass.
 */
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication device = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
    }

    public <T extends Activity> T launch(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        step();
        return (T) controller.get();
    }

    /** Carries out what the app asked for until nothing is left. */
    public void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = device.getNextStoppedService()) != null; ) {
            ServiceController<?> controller = services.remove(Class.forName(intent.getComponent().getClassName()));
            if (controller != null) {
                controller.destroy();
            }
        }
        for (Intent started; (started = device.getNextStartedService()) != null; ) {
            Intent intent = started;
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            services.computeIfAbsent(cls, c -> Robolectric.buildService(cls, intent).create())
                    .withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public <T extends Service> T service(Class<T> cls) {
        ServiceController<?> controller = services.get(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Runs the device until the condition holds or the time is up; the looper's clock follows real time. */
    public boolean until(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (true) {
            step();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return condition.getAsBoolean();
            }
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }
}
