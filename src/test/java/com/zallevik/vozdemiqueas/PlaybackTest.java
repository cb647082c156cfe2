/*
 * Drives playback through the app's controls and checks the stream player and notification 1 after
 * each host step. Covered are the screen's play/pause button, a screen rebuild, the notification's
 * play/pause and close actions, audio focus loss and gain, a ringing call, unplugged headphones,
 * and the exit popup's minimize, cancel and confirm choices. A launch alone leaves the stream
 * playing, which is why the first toggle in each test pauses it. A close counts as done when both
 * services are gone and the notification is removed.
 */
package com.zallevik.vozdemiqueas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.widget.PopupWindow;

import com.zallevik.vozdemiqueas.Services.Notification_Service;
import com.zallevik.vozdemiqueas.Services.RadiophonyService;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowProcess;

public class PlaybackTest extends AppTest {

    @Test
    public void playPauseButtonTogglesStreamAndNotification() throws Exception {
        launch();
        // The app plays on launch, so the first click pauses and the second resumes.
        screen.iv_playpause.performClick();
        host.step();
        assertFalse(player().isPlaying());
        // Action 0 is labelled for what a tap will do next, so a paused player shows Play.
        assertEquals("Play", notification().actions[0].title.toString());
        screen.iv_playpause.performClick();
        host.step();
        assertTrue(player().isPlaying());
        ShadowNotification shown = shadowOf(notification());
        assertEquals("Voz de Miqueas", shown.getContentTitle().toString());
        assertEquals("#1 Party Station", shown.getContentText().toString());
        assertEquals("Pause", notification().actions[0].title.toString());
    }

    @Test
    public void rotationRecreatesScreenAndPlaybackGoesOn() throws Exception {
        launch();
        RadioSettingManager.setSleepMode(app, 15);
        // recreate stands for a rotation: the process must survive and the stored 15 minutes must
        // stay.
        screen.recreate();
        host.step();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(15, RadioSettingManager.getSleepMode(app));
        notification().actions[0].actionIntent.send();
        host.step();
        assertFalse(player().isPlaying());
    }

    @Test
    public void notificationActionsToggleAndClose() throws Exception {
        launch();
        notification().actions[0].actionIntent.send();
        host.step();
        assertFalse(player().isPlaying());
        notification().actions[0].actionIntent.send();
        host.step();
        assertTrue(player().isPlaying());
        // The close path exits the VM; this security manager turns the exit into a
        // SecurityException so the test JVM survives, while checkPermission allows everything
        // else, including removing the manager again.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            notification().actions[1].actionIntent.send();
            assertThrows(SecurityException.class, host::step);
        } finally {
            // Removed in finally so later tests can exit normally even when the assertion fails.
            System.setSecurityManager(null);
        }
        // The second step processes the service stops that the interrupted step never reached.
        host.step();
        assertStopped();
    }

    @Test
    public void focusLossPausesAndGainResumesOnlyThatPause() throws Exception {
        launch();
        // The listener the screen gave with its last focus request; calling it directly plays the
        // system's part in focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.step();
        assertFalse(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.step();
        assertTrue(player().isPlaying());
        // After a user pause no resume is pending, so the following gain must leave the player
        // paused.
        screen.iv_playpause.performClick();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.step();
        assertFalse(player().isPlaying());
    }

    @Test
    public void ringingCallAndUnpluggedHeadphonesPause() throws Exception {
        launch();
        // Sent as a system broadcast; RadiophonyService re-sends it to the screen's local
        // receivers.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        host.step();
        assertFalse(player().isPlaying());
        screen.iv_playpause.performClick();
        host.step();
        assertTrue(player().isPlaying());
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.step();
        assertFalse(player().isPlaying());
    }

    @Test
    public void exitPopupMinimizesClosesOrTearsDown() throws Exception {
        launch();
        RadioSettingManager.setSleepMode(app, 15);
        screen.findViewById(R.id.exit).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_minimize).performClick();
        // Minimize opens the home screen and leaves the stream playing.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        host.step();
        assertTrue(player().isPlaying());
        screen.onBackPressed();
        popup = shadowOf(app).getLatestPopupWindow();
        // No only dismisses the popup.
        popup.getContentView().findViewById(R.id.tv_no).performClick();
        assertFalse(popup.isShowing());
        screen.findViewById(R.id.exit).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_yes).performClick();
        host.step();
        assertStopped();
        // Confirming must abandon the same focus listener the screen requested and reset the sleep
        // timer to 0.
        assertEquals(shadowOf(audio).getLastAudioFocusRequest().listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertEquals(0, RadioSettingManager.getSleepMode(app));
    }

    private void assertStopped() {
        // Null means the host destroyed the service after the app stopped it.
        assertNull(host.service(RadiophonyService.class));
        assertNull(host.service(Notification_Service.class));
        assertNull(notification());
    }
}
