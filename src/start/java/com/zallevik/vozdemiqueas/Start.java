package com.zallevik.vozdemiqueas;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;


import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import station.StationServer;

/**
 * The start: the station stand-in on port 8000, then the app launched as the launcher does, run for -Dseconds
 * (8 unless told) with the host's part done, and the screen saved to target/screen.png.
 * mvn test -Dtest=Start -Dseconds=8
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StationServer station = new StationServer(8000, 10);
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        Activity screen = host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        host.until(() -> false, Long.getLong("seconds", 8) * 1000);
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        station.stop();
    }
}
