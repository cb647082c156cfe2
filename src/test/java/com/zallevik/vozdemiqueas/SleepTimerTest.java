/*
 * Robolectric tests of the sleep timer dialog. Each test opens the dialog from the screen's timer
 * button, then taps the dialog's SeekArc at a point computed from a step number. It checks the
 * stored sleep mode in RadioSettingManager and the dialog's label. It then advances the main
 * looper's clock to see whether playback stops on time. host.step() is called after the click and
 * after every tap, before any result is read.
 */
package com.zallevik.vozdemiqueas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SleepTimerTest extends AppTest {

    @Test
    public void arcStepStartsTimerThatPausesPlayback() throws Exception {
        Dialog dialog = openDialog();
        // Step 3, at 45 degrees, sets a 15-minute timer.
        touch(dialog, 3);
        assertEquals(15, RadioSettingManager.getSleepMode(app));
        assertEquals("15 minutes", ((TextView) dialog.findViewById(R.id.tv_info)).getText().toString());
        // After 14 minutes the timer has not fired; the further minute reaches 15, and playback,
        // the IS_PLAYING flag and the stored mode must all reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertTrue(player().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(player().isPlaying());
        assertFalse(Constant.IS_PLAYING);
        assertEquals(0, RadioSettingManager.getSleepMode(app));
    }

    @Test
    public void stepZeroTurnsTimerOff() throws Exception {
        Dialog dialog = openDialog();
        touch(dialog, 3);
        // Step 0, at the top, must cancel the 15-minute timer started just before, so 30 idle
        // minutes leave playback running.
        touch(dialog, 0);
        assertEquals(0, RadioSettingManager.getSleepMode(app));
        assertEquals("Off", ((TextView) dialog.findViewById(R.id.tv_info)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertTrue(player().isPlaying());
    }

    private Dialog openDialog() throws Exception {
        launch();
        screen.timer.performClick();
        host.step();
        // Returns the most recently shown dialog, which is assumed to be the one the timer click
        // opened.
        return ShadowDialog.getLatestDialog();
    }

    /** Touches the arc at the given step of its 24, clockwise from the top. */
    private void touch(Dialog dialog, int step) throws Exception {
        SeekArc arc = dialog.findViewById(R.id.seek_sleep);
        // Each step is 15 degrees, so 24 steps make a full turn.
        double angle = Math.toRadians(step * 15);
        // The point lies on an ellipse a third of the arc's size around its centre. y subtracts
        // the cosine because screen y grows downward, so step 0 is at the top and angles run
        // clockwise. For a 300 by 300 arc at step 3, x = 150 + 100 × 0.707 ≈ 220.7 and y = 150 −
        // 70.7 ≈ 79.3.
        float x = (float) (arc.getWidth() / 2f + arc.getWidth() / 3f * Math.sin(angle));
        float y = (float) (arc.getHeight() / 2f - arc.getHeight() / 3f * Math.cos(angle));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and the same time make one complete tap.
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        host.step();
    }
}
