/*
 * Owns the MediaPlayer for the station stream and a background thread that reads titles from the
 * same address. The play action releases any earlier player and title thread, prepares a new
 * player asynchronously and starts it once ready; pause stops the title thread and pauses the
 * player. Titles found in the stream's metadata are split into artist and song, stored in Constant
 * and handed to the screen on the main thread. The sleep action rearms a main-thread timer, and
 * system phone-state and noisy broadcasts are re-sent unchanged as local broadcasts.
 */
package com.zallevik.vozdemiqueas.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zallevik.vozdemiqueas.Constant;
import com.zallevik.vozdemiqueas.MainActivity;
import com.zallevik.vozdemiqueas.RadioSettingManager;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plays the station's stream, reads the titles the stream sends and hands them to the screen, runs the sleep
 * timer, and passes the system's phone-state and becoming-noisy broadcasts on to the screen's local receivers.
 */
public class RadiophonyService extends Service {

    /**
     * onCreate replaces whatever is here with the service the system created, which getInstance
     * then returns.
     */
    private static RadiophonyService instance;
    /**
     * Static so the address given to initialize is still there when a later play action arrives.
     */
    private static String radioUrl;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Thread titleReader;

    /**
     * Calls the screen's HandlePlayPause only when something plays and the screen exists; the
     * stored minutes are reset to 0 either way, so the setting reads as off afterwards.
     */
    private final Runnable sleepRunnable = () -> {
        if (Constant.IS_PLAYING && MainActivity.inst != null) {
            MainActivity.inst.HandlePlayPause();
        }
        RadioSettingManager.setSleepMode(this, 0);
    };

    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Local receivers never see system broadcasts, so the same intent, extras included, is
            // re-sent through LocalBroadcastManager.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    };

    /** Keeps the stream's address for the next play start. */
    public static void initialize(Context context, String url) {
        radioUrl = url;
        if (instance == null) {
            instance = new RadiophonyService();
        }
    }

    public static RadiophonyService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Registered once per service instance and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(systemReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (Constant.ACTION_PLAY_STICKING.equals(action)) {
            play();
        } else if (Constant.ACTION_UPDATE_SLEEP_MODE.equals(action)) {
            // The pending timer is cancelled first, so a new setting replaces the old countdown
            // and 0 just turns it off; 15 minutes schedules the pause 900000 ms later.
            handler.removeCallbacks(sleepRunnable);
            int minutes = RadioSettingManager.getSleepMode(this);
            if (minutes > 0) {
                handler.postDelayed(sleepRunnable, minutes * 60_000L);
            }
        }
        return START_NOT_STICKY;
    }

    private void play() {
        // Releasing the old player and title thread first makes a repeated play restart the stream
        // instead of adding a second one.
        stopPlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Starting in the prepared callback lets prepareAsync return at once without blocking the
        // main thread on the network.
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(radioUrl);
            player.prepareAsync();
        } catch (Exception e) {
            Log.e("RadiophonyService", "cannot play " + radioUrl, e);
            return;
        }
        // Copied so the thread keeps the address of this play even if initialize changes radioUrl
        // later.
        String url = radioUrl;
        titleReader = new Thread(() -> readTitles(url), "stream-titles");
        titleReader.start();
    }

    public void pause() {
        stopTitles();
        // isPlaying limits the call to a started player.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Reads the stream as internet radio sends its titles: after every icy-metaint audio bytes comes one length
     * byte, then that many times 16 bytes of text such as StreamTitle='Artist - Song';
     */
    private void readTitles(String url) {
        String last = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Without this header an Icy server sends no metadata and no icy-metaint header, so
            // parseInt fails and the reader ends at once.
            connection.setRequestProperty("Icy-MetaData", "1");
            // One buffer of metaInt bytes is reused to skip the audio between metadata blocks.
            int metaInt = Integer.parseInt(connection.getHeaderField("icy-metaint"));
            try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
                byte[] audio = new byte[metaInt];
                while (!Thread.currentThread().isInterrupted()) {
                    in.readFully(audio);
                    // The length byte counts 16-byte units, e.g. 3 means 48 bytes of text; 0 gives
                    // an empty block with no title.
                    byte[] meta = new byte[in.readUnsignedByte() * 16];
                    in.readFully(meta);
                    String text = new String(meta, StandardCharsets.UTF_8);
                    int start = text.indexOf("StreamTitle='");
                    // end is searched from start, so a '; earlier in the block is ignored; when
                    // start is -1 the start check rejects the block.
                    int end = text.indexOf("';", start);
                    if (start < 0 || end < 0) {
                        continue;
                    }
                    // 13 is the length of StreamTitle=' so the title begins right after the
                    // opening quote.
                    String title = text.substring(start + 13, end);
                    // The same title comes in block after block; only a change is passed on, and
                    // nothing after pause has interrupted the thread.
                    if (!title.equals(last) && !Thread.currentThread().isInterrupted()) {
                        last = title;
                        showTitle(title);
                    }
                }
            }
        } catch (Exception e) {
            // End of stream, read errors and a missing header all end the reader here; it is not
            // restarted until the next play.
            Log.d("RadiophonyService", "titles stopped: " + e);
        }
    }

    private void showTitle(String title) {
        // Split at the first " - ", e.g. "A - B - C" gives artist A and song "B - C"; without a
        // dash the whole text becomes the song.
        int dash = title.indexOf(" - ");
        String artist = dash < 0 ? "" : title.substring(0, dash);
        String song = dash < 0 ? title : title.substring(dash + 3);
        // Posted to the main looper because Constant and the screen's views would otherwise be
        // changed from the reader thread.
        handler.post(() -> {
            Constant.ARTIST_NAME = artist;
            Constant.ALBUM_NAME = song;
            if (MainActivity.inst != null) {
                try {
                    MainActivity.inst.AlbumArtParsing(artist, song);
                } catch (Exception e) {
                    Log.e("RadiophonyService", "title not shown", e);
                }
            }
        });
    }

    private void stopTitles() {
        if (titleReader != null) {
            // Interrupt only sets the flag: the thread notices it between blocks, so a block read
            // after this is not shown.
            titleReader.interrupt();
            titleReader = null;
        }
    }

    private void stopPlayer() {
        stopTitles();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        // The sleep timer is cancelled with the service so it cannot fire after the service is
        // gone.
        handler.removeCallbacks(sleepRunnable);
        unregisterReceiver(systemReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
