/*
 * Tests the now-playing path against a local station server on a free port; the stream and art
 * search addresses are written to the skin preferences before launch. The first test waits for the
 * stream's title to reach the song and artist views, the cover art, Constant.IMAGE_URL and the
 * notification, then checks that Volley's dispatcher threads drop back to their earlier count. The
 * second test checks that an unknown title, or a search answer that is not JSON, clears the art
 * address and shows the logo.
 */
package com.zallevik.vozdemiqueas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import station.StationServer;

public class NowPlayingTest extends AppTest {
    StationServer station;
    String address;

    @Before
    public void startStation() throws Exception {
        // Port 0 lets the system choose a free port, which port() then reports.
        station = new StationServer(0, 600);
        address = "http://localhost:" + station.port();
    }

    @After
    public void stopStation() {
        station.stop();
    }

    private void launchWith(String stream, String search) throws Exception {
        app.getSharedPreferences("skin", Context.MODE_PRIVATE).edit()
                .putString("streamurl", address + stream).putString("searchurl", address + search).commit();
        launch();
    }

    @Test
    public void streamTitleShowsNamesAndCoverArt() throws Exception {
        // Counted before launch so dispatcher threads left from earlier tests are not held against
        // this one.
        long queues = volleyThreads();
        launchWith("/stream", "/search");
        int aurora = Color.rgb(220, 40, 40);
        assertArt(aurora);
        assertEquals("Aurora", ((TextView) screen.findViewById(R.id.song_name)).getText().toString());
        assertEquals("Los Cantores del Alba", ((TextView) screen.findViewById(R.id.artist_name)).getText().toString());
        assertEquals(address + "/art/350x350/aurora.png", Constant.IMAGE_URL);
        assertTrue(host.until(() -> "Aurora".equals(shadowOf(notification()).getContentTitle().toString())
                && shows(aurora, notification().getLargeIcon().getBitmap()), 10_000));
        // Fails if the requests made for this title leave extra dispatcher threads running after
        // five seconds.
        assertTrue(host.until(() -> volleyThreads() <= queues, 5_000));
    }

    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void noResultOrAnswerNotJsonFallsBackToLogo() throws Exception {
        // The second search address answers with an image rather than JSON.
        for (String search : new String[] {"/search", "/art/30x30/aurora.png"}) {
            launchWith("/none", search);
            // Set to an address first so that waiting for it to become empty shows the fallback
            // ran.
            Constant.IMAGE_URL = address + "/art/350x350/aurora.png";
            screen.AlbumArtParsing("Banda del Puerto", "Sin Portada");
            assertTrue(host.until(() -> Constant.IMAGE_URL.isEmpty(), 10_000));
            assertArt(LOGO);
        }
    }
}
