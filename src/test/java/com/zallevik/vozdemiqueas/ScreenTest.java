/*
 * Robolectric tests that drive the main screen of the app through the AppTest base class. Each
 * test calls launch() first, then clicks a view on screen or dispatches key events to it. It then
 * checks the audio manager's music stream, the player, the popup the app shadow saw last, or the
 * intent the app shadow queued as started next. The Facebook test also registers fake handlers
 * with the package manager shadow, so the URI the screen opens depends on which handlers exist.
 */
package com.zallevik.vozdemiqueas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.util.DataSource;

public class ScreenTest extends AppTest {

    @Test
    public void launchShowsLogoAtStreamVolumeAndPlaysStream() throws Exception {
        launch();
        assertArt(LOGO);
        // The volume bar mirrors the music stream: its maximum is the stream's maximum and its
        // position is the stream's current volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), screen.volume_seek.getMax());
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), screen.volume_seek.getProgress());
        assertTrue(player().isPlaying());
        // The player must be playing the local /stream address on port 8000, which is the default
        // port of the station server that main() starts.
        assertEquals(DataSource.toDataSource("http://localhost:8000/stream"), shadowOf(player()).getDataSource());
    }

    @Test
    public void volumeKeysMoveBarAndStreamAndStopAtEnds() throws Exception {
        launch();
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int start = screen.volume_seek.getProgress();
        press(KeyEvent.KEYCODE_VOLUME_UP);
        // One press raises both the bar and the stream by exactly one, which holds only while the
        // starting volume is below the maximum.
        assertVolume(start + 1);
        // From start + 1, max + 1 further presses always overshoot the top. With max 15 and start
        // 5, the volume is 6 after the first press, and 16 more presses would reach 22, yet both
        // the bar and the stream must stop at 15.
        for (int i = 0; i <= max; i++) {
            press(KeyEvent.KEYCODE_VOLUME_UP);
        }
        assertVolume(max);
        // From the maximum, max + 1 presses down always pass zero, so this checks the lower clamp
        // the same way.
        for (int i = 0; i <= max; i++) {
            press(KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        assertVolume(0);
    }

    /**
     * Only ACTION_DOWN is sent to the activity's dispatchKeyEvent, so the volume must change on
     * key down alone, with no matching key up.
     */
    private void press(int key) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    /**
     * Both checks are needed because the bar and the stream can drift apart if only one of them is
     * updated.
     */
    private void assertVolume(int volume) {
        assertEquals(volume, screen.volume_seek.getProgress());
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void infoPopupShowsParagraphsAndCancelCloses() throws Exception {
        launch();
        screen.findViewById(R.id.info).performClick();
        // The popup is fetched from the app shadow's record of the latest popup window rather than
        // from the screen.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The heading is read from the view with id send and the body from the view with id visit.
        assertEquals("About the station", ((TextView) popup.getContentView().findViewById(R.id.send)).getText().toString());
        // The two paragraphs are separated by exactly three newlines, so any change in that
        // spacing fails this test.
        assertEquals("Music and talk around the clock, live from our studio.\n\n\n"
                        + "Write to us on WhatsApp or Facebook to ask for a song.",
                ((TextView) popup.getContentView().findViewById(R.id.visit)).getText().toString());
        popup.getContentView().findViewById(R.id.cancel).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void privacyOpensWebViewOnPrivacyAddress() throws Exception {
        launch();
        screen.findViewById(R.id.privacy).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // intent can be read once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the captured intent, so the page loads whatever address that
        // intent carries; setup() runs the activity through create, start and resume before the
        // WebView shadow is read.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("https://example.com/privacy", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void shareOffersTextWithStoreLink() throws Exception {
        launch();
        screen.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The share text sits in the EXTRA_TEXT of the inner intent that the chooser carries as
        // EXTRA_INTENT, not in the chooser intent itself.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Listen to Voz de Miqueas, the radio for you: "
                        + "https://play.google.com/store/apps/details?id=com.zallevik.vozdemiqueas",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void whatsappOpensItsAddress() throws Exception {
        launch();
        screen.whatsapp.performClick();
        assertEquals(Uri.parse("https://wa.me/10000000000"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void facebookOpensPageInAppElseLink() throws Exception {
        launch();
        // With activity checking on, starting an intent that no activity resolves throws, so only
        // the URIs registered through handle can be opened.
        shadowOf(app).checkActivities(true);
        Uri link = Uri.parse("https://www.facebook.com/example");
        Uri page = Uri.parse("fb://page/100000000000000");
        // With only the web link handled, the click must fall back to the link.
        handle(link);
        screen.facebook.performClick();
        assertEquals(link, shadowOf(app).getNextStartedActivity().getData());
        // Registrations add up, so both URIs are now handled, and the click must prefer the fb
        // page URI.
        handle(page);
        screen.facebook.performClick();
        assertEquals(page, shadowOf(app).getNextStartedActivity().getData());
    }

    /**
     * Registers a fake activity for an ACTION_VIEW intent on the URI; the screen's intent must
     * match this one for the handler to count.
     */
    private void handle(Uri uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.View";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), info);
    }
}
