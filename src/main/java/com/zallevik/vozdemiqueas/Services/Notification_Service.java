/*
 * Builds the player notification each time it is started with the play action, using the names,
 * art address and playing flag held in Constant at that moment. With no art address the bundled
 * square logo is decoded; otherwise Glide loads the address as a bitmap, and the loaded image or,
 * on failure, the logo goes into the notification. Every post uses id 1, so it replaces the
 * earlier notification with the current title, text, ongoing state and play or pause button.
 */
package com.zallevik.vozdemiqueas.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zallevik.vozdemiqueas.Constant;
import com.zallevik.vozdemiqueas.MainActivity;
import com.zallevik.vozdemiqueas.R;

/**
 * Posts the player's notification (id 1): the names and the art of what plays, a play/pause action and a close
 * action that the screen's receivers act on.
 */
public class Notification_Service extends Service {

    private static final String CHANNEL = "radio";

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from API 26 on; low importance posts the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, or a null intent, posts nothing.
        if (intent != null && Constant.ACTION_PLAY_STICKING.equals(intent.getAction())) {
            if (Constant.IMAGE_URL.isEmpty()) {
                post(BitmapFactory.decodeResource(getResources(), R.drawable.logo_square));
            } else {
                // Glide calls back on the main thread after the load, so the notification can
                // appear after onStartCommand has returned; the application context ties the
                // request to the app rather than to this service.
                Glide.with(getApplicationContext()).asBitmap().load(Constant.IMAGE_URL).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap art, Transition<? super Bitmap> transition) {
                        post(art);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        post(BitmapFactory.decodeResource(getResources(), R.drawable.logo_square));
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
            }
        }
        // Not sticky: the system does not restart the service with a null intent after the process
        // is killed.
        return START_NOT_STICKY;
    }

    private void post(Bitmap art) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request codes 0, 1 and 2 keep the three pending intents apart; FLAG_UPDATE_CURRENT
        // refreshes an existing one.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), flags);
        PendingIntent playPause = PendingIntent.getBroadcast(this, 1,
                new Intent(Constant.RECEIVER_NOTI_PLAYPAUSE).setPackage(getPackageName()), flags);
        PendingIntent close = PendingIntent.getBroadcast(this, 2,
                new Intent(Constant.RECEIVER_NOTI_CROSS).setPackage(getPackageName()), flags);
        // Ongoing only while playing, so a paused notification can be swiped away; action 0 is
        // labelled for what a tap will do next, and action 1 closes.
        manager.notify(1, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.logo_square)
                .setLargeIcon(art)
                .setContentTitle(Constant.ALBUM_NAME)
                .setContentText(Constant.ARTIST_NAME)
                .setContentIntent(open)
                .setOngoing(Constant.IS_PLAYING)
                .addAction(Constant.IS_PLAYING ? R.drawable.pause_icon : R.drawable.play_icon,
                        getString(Constant.IS_PLAYING ? R.string.pause : R.string.play), playPause)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.close), close)
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
