/*
 * Runs the radio player screen. Station settings are read once from the "skin" preferences, and
 * playback starts and pauses through RadiophonyService and Notification_Service. The play state
 * lives in the shared Constant.IS_PLAYING flag, which the play button, audio focus changes, local
 * phone and noisy broadcasts and the notification's play/pause receiver all flip through
 * HandlePlayPause. AlbumArtParsing shows titles from its caller and fetches cover art through a
 * one-shot Volley queue, falling back to the bundled logo. onCreate must run first, because it
 * binds the views and loads the streamurl and searchurl that the other methods use.
 */
package com.zallevik.vozdemiqueas;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallevik.vozdemiqueas.Services.Notification_Service;
import com.zallevik.vozdemiqueas.Services.RadiophonyService;

import java.io.UnsupportedEncodingException;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private TextView Tv_Song_Name, Tv_Artist_Name;
    /**
     * Set in onStart to the instance most recently started; nothing in this class clears it.
     */
    public static MainActivity inst;
    /**
     * Two references to the same audio service: mAudioManager holds the focus request and its
     * abandonment in onDestroy, while audioManager drives the volume seek bar.
     */
    AudioManager mAudioManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    AudioManager audioManager;
    /**
     * Public, so code outside the class can reach these views, for instance through inst.
     */
    public ImageView background, iv_playpause, AlbumArt_small, AlbumArt, Menu, facebook, whatsapp, timer;
    PopupWindow popupWindow;
    SeekBar volume_seek;
    /**
     * Station settings, each read once in onCreate from the "skin" preferences; a missing key
     * leaves an empty string, except searchurl, which has its own default.
     */
    String name, slogan, radio_logo, streamurl, paragraphbold1, paragraphinfo1, paragraphinfo2, privacy, whatsapplink,
            facebook_id, facebook_link, searchurl;
    /**
     * Static so that onDestroy and Cross_Receiver can unregister the receivers that onCreate
     * registered; each onCreate replaces both with new objects.
     */
    public static PlayPause_Receiver receiver_playpause;
    public static Cross_Receiver receiver_cross;

    /**
     * Sleep timer bounds in minutes. The arc has (120 - 5) / 5 + 1 = 24 steps, and step p maps to
     * p * 5 minutes, so 0 is off, 1 is 5 minutes and 24 is 120 minutes; MIN_SLEEP_MODE only enters
     * the step count.
     */
    int MAX_SLEEP_MODE = 120;
    int MIN_SLEEP_MODE = 5;
    int STEP_SLEEP_MODE = 5;

    /**
     * Publishes this instance through inst each time the screen becomes visible, so a recreated
     * screen takes over the static reference.
     */
    @Override
    public void onStart() {
        super.onStart();
        inst = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With readAgain false, the defaults from R.xml.skin are written into the "skin" file only
        // the first time, so values already stored there are kept; the reads below rely on this
        // having run.
        PreferenceManager.setDefaultValues(this, "skin", MODE_PRIVATE, R.xml.skin, false);
        setContentView(R.layout.activity_main);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Tv_Song_Name = findViewById(R.id.song_name);
        Tv_Artist_Name = findViewById(R.id.artist_name);

        // Selected state is what lets a TextView with marquee ellipsizing scroll, so long titles
        // can move instead of staying cut.
        Tv_Artist_Name.setSelected(true);
        Tv_Song_Name.setSelected(true);

        AlbumArt = findViewById(R.id.albumart);
        AlbumArt_small = findViewById(R.id.albumart_small);
        iv_playpause = findViewById(R.id.iv_playpause);
        facebook = findViewById(R.id.facebook);
        timer = findViewById(R.id.timer);
        background = findViewById(R.id.background);
        volume_seek = findViewById(R.id.seekBar);
        whatsapp = findViewById(R.id.whatsapp);


        LinearLayout Share = findViewById(R.id.share);
        LinearLayout Privacy = findViewById(R.id.privacy);
        LinearLayout Info = findViewById(R.id.info);
        LinearLayout Exit = findViewById(R.id.exit);

        // Each read uses the same "skin" preferences file that setDefaultValues filled above.
        name = getSharedPreferences("skin", MODE_PRIVATE).getString("name", "");
        slogan = getSharedPreferences("skin", MODE_PRIVATE).getString("slogan", "");
        radio_logo = getSharedPreferences("skin", MODE_PRIVATE).getString("radio_logo", "");
        streamurl = getSharedPreferences("skin", MODE_PRIVATE).getString("streamurl", "");
        paragraphbold1 = getSharedPreferences("skin", MODE_PRIVATE).getString("paragraphbold1", "");
        paragraphinfo1 = getSharedPreferences("skin", MODE_PRIVATE).getString("paragraph1", "");
        paragraphinfo2 = getSharedPreferences("skin", MODE_PRIVATE).getString("paragraph2", "");
        privacy = getSharedPreferences("skin", MODE_PRIVATE).getString("privacy", "");
        whatsapplink = getSharedPreferences("skin", MODE_PRIVATE).getString("whatsapplink", "");
        facebook_link = getSharedPreferences("skin", MODE_PRIVATE).getString("facebook_link", "");
        facebook_id = getSharedPreferences("skin", MODE_PRIVATE).getString("facebook_id", "");
        searchurl = getSharedPreferences("skin", MODE_PRIVATE).getString("searchurl", "https://itunes.apple.com/search");


        // Logs one SELECT_CONTENT analytics event carrying the station name each time onCreate
        // runs, which includes recreation after a configuration change.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // Play/pause goes through the toggle, so the icon and Constant.IS_PLAYING stay in step
        // with the service calls.
        iv_playpause.setOnClickListener(view -> HandlePlayPause());

        timer.setOnClickListener(view -> showDialogSleepMode());

        Exit.setOnClickListener(view -> showExitDialog());

        Share.setOnClickListener(view -> share());

        Info.setOnClickListener(view -> showInfoPopup());

        // Opens the privacy url inside WebViewActivity, passed as the "url" extra.
        Privacy.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            intent.putExtra("url", privacy);
            startActivity(intent);
        });

        // Hands whatsapplink to whichever app handles ACTION_VIEW for it.
        whatsapp.setOnClickListener(view -> {
            Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
            whatsappIntent.setData(Uri.parse(whatsapplink));
            startActivity(whatsappIntent);
        });

        // Tries the app-scheme page URI built from facebook_id first; when starting it throws, for
        // instance because no app handles that scheme, the same tap opens facebook_link instead.
        facebook.setOnClickListener(v -> {
            String facebookUrl = "fb://page/" + facebook_id;
            try {
                this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)));
            } catch (final Exception e) {
                this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebook_link)));
            }
        });

        // Without auto play, the screen starts paused, so the first tap on the button goes to
        // startStream.
        if (Constant.auto_play) {
            startStream();
        } else {
            iv_playpause.setImageResource(R.drawable.play_icon);
            Constant.IS_PLAYING = false;
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The bar runs from 0 to the device's maximum music volume and starts at the current
        // level, so progress maps one to one onto volume steps.
        volume_seek.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume_seek.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Flags 0 sets the volume without showing the system volume panel; fromUser is
                // ignored, so the setProgress calls from onKeyDown change the volume too.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            // Focus is requested at creation even when auto play is off; the listener below then
            // uses IS_PLAYING and RESUME_RADIO_ON_PHONE_CALL to decide whether a change matters.
            mAudioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        // LocalBroadcastManager delivers only intents sent through it within this process, so
        // these receivers fire only for such local broadcasts of the two actions.
        LocalBroadcastManager.getInstance(this).registerReceiver(onCallIncome,
                new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        LocalBroadcastManager.getInstance(this).registerReceiver(onHeadPhoneDetect,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));


        // The play/pause and close actions arrive as ordinary context broadcasts; the static
        // fields keep the instances so they can be unregistered later.
        registerReceiver(receiver_playpause = new PlayPause_Receiver(), new IntentFilter(Constant.RECEIVER_NOTI_PLAYPAUSE));
        registerReceiver(receiver_cross = new Cross_Receiver(), new IntentFilter(Constant.RECEIVER_NOTI_CROSS));

        // Until AlbumArtParsing finds cover art, all three image views show the bundled logo, with
        // the background blurred at radius 5 and sampling 10.
        Glide.with(getApplicationContext())
                .load(R.drawable.logo_square)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(5, 10)))
                .into(background);

        Glide.with(MainActivity.this)

                .load(R.drawable.logo_square)
                .into(AlbumArt);

        Glide.with(MainActivity.this)

                .load(R.drawable.logo_square)
                .into(AlbumArt_small);
    }


    public void clearNotification() {
        // Cancels this app's notification with id 1; here it is called only on the two teardown
        // paths, after both services are stopped.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    /**
     * Toggles on Constant.IS_PLAYING, which is the only play state the screen keeps. Callers that
     * must only pause check IS_PLAYING first. Play goes through startStream, so it restarts the
     * stream rather than resuming.
     */
    public void HandlePlayPause() {

        if (Constant.IS_PLAYING) {
            iv_playpause.setImageResource(R.drawable.play_icon);
            Constant.IS_PLAYING = false;

            // IS_PLAYING is already false when RadiophonyService is paused and
            // Notification_Service is sent ACTION_PLAY_STICKING, so neither call runs while the
            // flag still says playing.
            RadiophonyService.getInstance().pause();
            Intent stickyService = new Intent(getApplicationContext(), Notification_Service.class);
            stickyService.setAction(Constant.ACTION_PLAY_STICKING);
            startService(stickyService);

        } else {
            iv_playpause.setImageResource(R.drawable.pause_icon);
            Constant.IS_PLAYING = true;

            startStream();
        }
    }


    /**
     * Restarts playback from scratch. It hands streamurl to RadiophonyService.initialize, marks
     * the state as playing, resets the title fields in Constant and puts the logo back in all
     * three image views. It then starts RadiophonyService and Notification_Service with
     * ACTION_PLAY_STICKING. It needs the views and streamurl from onCreate.
     */
    public void startStream() {

        Log.e("dddd", streamurl);
        RadiophonyService.initialize(getApplicationContext(), streamurl);
        Constant.IS_PLAYING = true;
        iv_playpause.setImageResource(R.drawable.pause_icon);

        // Reset on every start to the app name and a fixed string resource, replacing any title
        // left from the previous track until AlbumArtParsing sets new ones.
        Constant.ALBUM_NAME = this.getResources().getString(R.string.app_name);
        Constant.ARTIST_NAME = this.getResources().getString(R.string._1_party_station);

        Glide.with(getApplicationContext())
                .load(R.drawable.logo_square)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(5, 10)))
                .into(background);

        Glide.with(MainActivity.this)

                .load(R.drawable.logo_square)
                .into(AlbumArt);

        Glide.with(MainActivity.this)

                .load(R.drawable.logo_square)
                .into(AlbumArt_small);


        // RadiophonyService is started before Notification_Service, and both get the same
        // ACTION_PLAY_STICKING action.
        Intent intentplay = new Intent(getApplicationContext(), RadiophonyService.class);
        intentplay.setAction(Constant.ACTION_PLAY_STICKING);
        startService(intentplay);

        Intent stickyService = new Intent(getApplicationContext(), Notification_Service.class);
        stickyService.setAction(Constant.ACTION_PLAY_STICKING);
        startService(stickyService);

        // Each start repeats the focus request and the two local registrations made in onCreate.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            mAudioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(onCallIncome,
                new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        LocalBroadcastManager.getInstance(this).registerReceiver(onHeadPhoneDetect,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed here and routed onto the seek bar, whose listener sets the
        // music volume. setProgress clamps to the bar's range, so at a maximum of 15, pressing up
        // asks for 16 and stays at 15.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volume_seek.setProgress(volume_seek.getProgress() + 1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volume_seek.setProgress(volume_seek.getProgress() - 1);
            return true;
        }
        // Other keys keep their default handling; back then reaches onBackPressed.
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Message is listenTo, then radioForYou, then storeLink, with no separator added between them.
     */
    private void share() {
        // The store link is built from the running package name, so it follows whatever id the app
        // is installed under.
        String storeLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
        String listenTo = getString(R.string.listin) + " " + getResources().getString(R.string.app_name);
        String radioForYou = getString(R.string.you_to);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listenTo + radioForYou + storeLink);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Share via"));
    }

    /**
     * Shows the given titles and looks up cover art for them; both arguments must be non-null,
     * since each is trimmed. The query is searchurl plus media=music, limit=1 and a term made of
     * the encoded artist, a hyphen and the encoded song. For artist "A B" and song "C", the term
     * is A+B-C, because URLEncoder writes spaces as plus signs.
     */
    public void AlbumArtParsing(String artist_name, String song_name) throws UnsupportedEncodingException {
        Tv_Song_Name.setText(song_name.trim());
        Tv_Artist_Name.setText(artist_name.trim());

        // Notification_Service is poked now and once more when a response is handled; a request
        // error skips the second poke.
        Intent stickyService = new Intent(MainActivity.this, Notification_Service.class);
        stickyService.setAction(Constant.ACTION_PLAY_STICKING);
        startService(stickyService);


        String artistSearch = artist_name.trim();
        String songSearch = song_name.trim();
        String url = searchurl + "?media=music&limit=1&term=" +
                java.net.URLEncoder.encode(artistSearch, "UTF-8") + "-" + java.net.URLEncoder.encode(songSearch, "UTF-8");


        System.out.println("---apiUrl----" + url);
        Log.d("apiUrl", url);

        // Instantiate the cache
        Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB cap
        // Set up the network to use HttpURLConnection as the HTTP client.
        Network network = new BasicNetwork(new HurlStack());
        // Instantiate the RequestQueue with the cache and network.
        RequestQueue mRequestQueue = new RequestQueue(cache, network);
        // Start the queue; the answer or the error stops it
        mRequestQueue.start();

        // Volley posts both callbacks to the main thread, which is why views and Glide are used
        // directly inside them.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mRequestQueue.stop();
                        System.out.println("----response album art 111----" + response);
                        try {

                            JSONObject job = new JSONObject(response);
                            // getString turns the numeric resultCount into text, so only the exact
                            // string "1" counts as a hit; with limit=1 the other value is 0, which
                            // takes the logo branch below.
                            String count = job.getString("resultCount");
                            if (count.equalsIgnoreCase("1")) {
                                JSONArray jarray = job.getJSONArray("results");
                                JSONObject jobj1 = jarray.getJSONObject(0);
                                // A result without artworkUrl30 throws JSONException and ends in
                                // the catch branch's logo fallback.
                                String artworkUrl30 = jobj1.getString("artworkUrl30");
                                Log.e("RESULT artworkUrl30", artworkUrl30);

                                // Asks for a larger image by rewriting the size segment of the
                                // small artwork url, so ".../30x30.jpg" becomes ".../350x350.jpg";
                                // a url without "30x30" is used unchanged.
                                String largeArt = artworkUrl30.replace("30x30", "350x350");
                                Log.e("RESULT artworkUrl30", largeArt);

                                // An empty artwork url clears Constant.IMAGE_URL and restores the
                                // logo, the same outcome as no result or bad JSON.
                                if (largeArt.equalsIgnoreCase("")) {
                                    Constant.IMAGE_URL = "";

                                    Glide.with(getApplicationContext())
                                            .load(R.drawable.logo_square)
                                            .apply(RequestOptions.bitmapTransform(new BlurTransformation(5, 10)))
                                            .into(background);

                                    Glide.with(MainActivity.this)
                                            .load(R.drawable.logo_square)
                                            .into(AlbumArt);

                                    Glide.with(MainActivity.this)
                                            .load(R.drawable.logo_square)
                                            .into(AlbumArt_small);
                                } else {
                                    System.out.println("----arr_images inside---" + largeArt);

                                    if (largeArt.isEmpty()) {
                                        try {
                                            Constant.IMAGE_URL = "";

                                            Glide.with(getApplicationContext())
                                                    .load(R.drawable.logo_square)
                                                    .apply(RequestOptions.bitmapTransform(new BlurTransformation(5, 10)))
                                                    .into(background);

                                            Glide.with(MainActivity.this)
                                                    .load(R.drawable.logo_square)
                                                    .into(AlbumArt);

                                            Glide.with(MainActivity.this)
                                                    .load(R.drawable.logo_square)
                                                    .into(AlbumArt_small);

                                        } catch (OutOfMemoryError e) {
                                            System.out.println(e);
                                        }

                                    } else {
                                        // The found url is published in Constant.IMAGE_URL before
                                        // the views load it; the same url feeds the blurred
                                        // background and both album views.
                                        Constant.IMAGE_URL = largeArt;
                                        System.out.println("---album_image----" + largeArt);
                                        try {

                                            Glide.with(getApplicationContext())
                                                    .load(largeArt)
                                                    .apply(RequestOptions.bitmapTransform(new BlurTransformation(5, 10)))
                                                    .into(background);

                                            Glide.with(MainActivity.this)
                                                    .load(largeArt)
                                                    .into(AlbumArt);

                                            Glide.with(MainActivity.this)
                                                    .load(largeArt)
                                                    .into(AlbumArt_small);

                                        } catch (OutOfMemoryError e) {
                                            System.out.println(e);
                                        }
                                    }
                                }

                                // Each handled hit ends by sending ACTION_PLAY_STICKING to
                                // Notification_Service again, after IMAGE_URL has been set.
                                Intent stickyService1 = new Intent(MainActivity.this, Notification_Service.class);
                                stickyService1.setAction(Constant.ACTION_PLAY_STICKING);
                                startService(stickyService1);

                            } else {
                                Constant.IMAGE_URL = "";

                                Glide.with(getApplicationContext())
                                        .load(R.drawable.logo_square)
                                        .apply(RequestOptions.bitmapTransform(new BlurTransformation(5, 10)))
                                        .into(background);

                                Glide.with(MainActivity.this)
                                        .load(R.drawable.logo_square)
                                        .into(AlbumArt);

                                Glide.with(MainActivity.this)
                                        .load(R.drawable.logo_square)
                                        .into(AlbumArt_small);

                                Intent stickyService1 = new Intent(MainActivity.this, Notification_Service.class);
                                stickyService1.setAction(Constant.ACTION_PLAY_STICKING);
                                startService(stickyService1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Malformed JSON or a missing field is treated like no result:
                            // IMAGE_URL is cleared, the logo returns and the notification service
                            // is poked.
                            Constant.IMAGE_URL = "";

                            Glide.with(getApplicationContext())
                                    .load(R.drawable.logo_square)
                                    .apply(RequestOptions.bitmapTransform(new BlurTransformation(5, 10)))
                                    .into(background);

                            Glide.with(MainActivity.this)
                                    .load(R.drawable.logo_square)
                                    .into(AlbumArt);

                            Glide.with(MainActivity.this)
                                    .load(R.drawable.logo_square)
                                    .into(AlbumArt_small);

                            Intent stickyService1 = new Intent(MainActivity.this, Notification_Service.class);
                            stickyService1.setAction(Constant.ACTION_PLAY_STICKING);
                            startService(stickyService1);
                        }


                    }
                }, error -> {
            // Request errors leave the art as it is
            mRequestQueue.stop();
        });
        // Add the request to the RequestQueue.
        mRequestQueue.add(stringRequest);
    }


    /**
     * Constant.RESUME_RADIO_ON_PHONE_CALL marks a pause caused by losing focus. Trace: while
     * playing, LOSS_TRANSIENT sets the flag and toggles to paused. A later GAIN sees the flag,
     * clears it and toggles again, which goes through startStream. If playback was already stopped
     * at the loss, the flag stays false and GAIN does nothing.
     */
    AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = focusChange -> {
        switch (focusChange) {
            // Ducking is handled like a regained focus: it toggles only when the flag is set, and
            // after a focus pause that means resuming.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (Constant.RESUME_RADIO_ON_PHONE_CALL) {
                    Constant.RESUME_RADIO_ON_PHONE_CALL = false;
                    HandlePlayPause();
                    Log.d("AudioFocusManager", "toggle IS_PLAYING pause");
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (Constant.RESUME_RADIO_ON_PHONE_CALL) {
                    Constant.RESUME_RADIO_ON_PHONE_CALL = false;
                    HandlePlayPause();
                    Log.d("AudioFocusManager", "toggle IS_PLAYING pause");
                }
                break;
            // Permanent and transient losses are handled alike, so a later GAIN restarts playback
            // in either case.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (Constant.IS_PLAYING) {
                    Constant.RESUME_RADIO_ON_PHONE_CALL = true;
                    HandlePlayPause();
                    Log.d("AudioFocusManager", "toggle play pause");
                }
                break;
        }
    };

    /**
     * Pauses on ringing or an active call while playing; an idle or missing state is ignored. It
     * never sets RESUME_RADIO_ON_PHONE_CALL, so a pause from here lasts until the user plays
     * again.
     */
    BroadcastReceiver onCallIncome = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Checking IS_PLAYING first makes the toggle below a pause only, never a resume.
            if (!Constant.IS_PLAYING) return;

            if (phoneState != null && (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) ||
                    phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))) {
                Log.d("AudioFocusManager", "toggle EXTRA_STATE_RINGING pause");
                HandlePlayPause();
            }

        }
    };

    /**
     * On the noisy-audio action it pauses if playing; like the call receiver, it never resumes.
     */
    BroadcastReceiver onHeadPhoneDetect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("AudioFocusManager", "toggle IS_PLAYING pause");
            if (Constant.IS_PLAYING) {
                HandlePlayPause();
            }
        }
    };

    /**
     * Full-screen focusable popup. It shares popupWindow with showExitDialog, so dismiss always acts
     * on the window opened last.
     */
    private void showInfoPopup() {
        try {

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popup_,
                    this.findViewById(R.id.popup1));
            TextView send = layout.findViewById(R.id.send);
            TextView visit = layout.findViewById(R.id.visit);
            ImageView cancel = layout.findViewById(R.id.cancel);

            // paragraphbold1 goes into the send view, and paragraphinfo1 and paragraphinfo2 share
            // the visit view, three line breaks apart.
            send.setText(paragraphbold1);
            visit.setText(paragraphinfo1 + "\n\n\n" + paragraphinfo2);

            // The lambda reads popupWindow when clicked, by which point it holds the popup created
            // below.
            cancel.setOnClickListener(v -> popupWindow.dismiss());

            // Match-parent size with focusable true makes the popup cover the screen and take key
            // input; the transparent drawable keeps the layout's own background visible.
            popupWindow = new PopupWindow(layout, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the sleep timer as an arc inside a MaterialDialog. The arc starts at the stored
     * minutes divided by 5, so 30 minutes gives step 6. Every move saves step * 5 minutes at once
     * and tells RadiophonyService through ACTION_UPDATE_SLEEP_MODE. Any exception while building
     * it is printed, and no dialog appears.
     */
    public void showDialogSleepMode() {
        try {
            View dialogView = LayoutInflater.from(this)
                    .inflate(R.layout.dialog_sleep_time, null);
            final TextView mTvInfo = dialogView.findViewById(R.id.tv_info);
            // A stored value of 0 or less shows the off label instead of a minute count.
            if (RadioSettingManager.getSleepMode(MainActivity.this) > 0) {
                mTvInfo.setText(String.format(getString(R.string.format_minutes), String.valueOf(RadioSettingManager.getSleepMode(MainActivity.this))));
            } else {
                mTvInfo.setText(R.string.title_off);
            }
            SeekArc seekSleep = dialogView.findViewById(R.id.seek_sleep);
            seekSleep.setProgressColor(getResources().getColor(R.color.black));
            seekSleep.setArcColor(getResources().getColor(R.color.progress_gray));
            seekSleep.setMax((MAX_SLEEP_MODE - MIN_SLEEP_MODE) / STEP_SLEEP_MODE + 1);
            seekSleep.setProgressWidth(5);
            // setProgress runs before the listener is attached, so opening the dialog neither
            // saves nor sends anything.
            seekSleep.setProgress(RadioSettingManager.getSleepMode(MainActivity.this) / STEP_SLEEP_MODE);
            seekSleep.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
                @Override
                public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                    try {
                        // Example: step 6 gives 30 minutes; step 0 stores 0, which the label shows
                        // as off.
                        int time = progress * STEP_SLEEP_MODE;
                        RadioSettingManager.setSleepMode(MainActivity.this, time);
                        if (progress == 0) {
                            mTvInfo.setText(R.string.title_off);
                        } else {
                            mTvInfo.setText(String.format(getString(R.string.format_minutes), String.valueOf(RadioSettingManager.getSleepMode(MainActivity.this))));
                        }
                        Intent intent = new Intent(MainActivity.this, RadiophonyService.class);
                        intent.setAction(Constant.ACTION_UPDATE_SLEEP_MODE);
                        // The service is told on every change, not only when the finger lifts, so
                        // dragging sends one intent per step passed.
                        startService(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekArc seekArc) {
                }

                @Override
                public void onStopTrackingTouch(SeekArc seekArc) {
                }
            });


            MaterialDialog.Builder builder = createBasicDialogBuilder(
                    R.string.title_sleep_mode, R.string.title_done, 0);
            builder.customView(dialogView, false);
            // The positive button has no work of its own; autoDismiss from the builder closes the
            // dialog.
            builder.onPositive((dialog, which) -> {

            });

            MaterialDialog dialog = builder.build();
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a white dialog with black title, content and buttons. A resource id of 0 leaves that
     * button out, so showDialogSleepMode gets only a positive Done button; autoDismiss makes any
     * button press close the dialog.
     */
    public MaterialDialog.Builder createBasicDialogBuilder(int title, int positiveBtnResId, int negativeBtnResId) {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.backgroundColor(getResources().getColor(R.color.white));
        builder.title(title);
        builder.titleColor(getResources().getColor(R.color.black));
        builder.contentColor(getResources().getColor(R.color.black));
        builder.positiveColor(getResources().getColor(R.color.black));
        if (positiveBtnResId != 0) {
            builder.positiveText(positiveBtnResId);
        }
        if (negativeBtnResId != 0) {
            builder.negativeText(negativeBtnResId);
        }
        builder.negativeColor(getResources().getColor(R.color.black));
        builder.autoDismiss(true);
        return builder;
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the screen directly; it opens the exit popup instead.
        showExitDialog();
    }

    /**
     * Full-screen popup with three choices. Minimize sends the user to the home screen without
     * stopping either service, no only closes the popup, and yes runs the full teardown.
     */
    public void showExitDialog() {
        try {

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog,
                    this.findViewById(R.id.popup1));

            TextView yes = layout.findViewById(R.id.tv_yes);
            TextView no = layout.findViewById(R.id.tv_no);
            TextView home = layout.findViewById(R.id.tv_minimize);


            popupWindow = new PopupWindow(layout, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);


            home.setOnClickListener(v -> {
                popupWindow.dismiss();

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                MainActivity.this.startActivity(intent);
            });

            yes.setOnClickListener(v -> {
                // Calling onDestroy directly runs the teardown below, which ends by killing the
                // process.
                MainActivity.this.onDestroy();
                popupWindow.dismiss();
            });
            no.setOnClickListener(v -> popupWindow.dismiss());



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Teardown stops both services, gives up audio focus, unregisters the local receivers, sets
     * the sleep timer to 0 (off) and clears the notification before the process is killed. When
     * a configuration change recreates the screen, only this instance's focus and receivers go.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // During a configuration change, onCreate on the new instance registers everything again.
        // So this path only drops focus and the four receivers, leaving the services, sleep timer
        // and notification running.
        if (isChangingConfigurations()) {
            mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(onCallIncome);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(onHeadPhoneDetect);
            unregisterReceiver(receiver_playpause);
            unregisterReceiver(receiver_cross);
            return;
        }
        // stopService finds the service by its component; the action set on these intents is not
        // delivered to the services.
        Intent stickyService = new Intent(getApplicationContext(), RadiophonyService.class);
        stickyService.setAction(Constant.ACTION_PAUSE_STICKING);
        stopService(stickyService);

        Intent stickyService1 = new Intent(getApplicationContext(), Notification_Service.class);
        stickyService1.setAction(Constant.ACTION_PAUSE_STICKING);
        stopService(stickyService1);

        mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);

        // Matches the LocalBroadcastManager registrations made in onCreate and startStream.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onCallIncome);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onHeadPhoneDetect);

        try {
            // The sleep reset is wrapped, so a failure there still lets the notification be
            // cleared and the process end.
            RadioSettingManager.setSleepMode(MainActivity.this, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearNotification();

        // Nothing after this call runs; this process ends here.
        android.os.Process.killProcess(android.os.Process.myPid());


    }

        /**
         * Receives the Constant.RECEIVER_NOTI_PLAYPAUSE broadcast and toggles exactly like the
         * on-screen button.
         */
        private class PlayPause_Receiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent arg1) {

                HandlePlayPause();

            }
        }
    /**
     * Receives the Constant.RECEIVER_NOTI_CROSS broadcast. It stops both services, unregisters
     * both context receivers, clears the notification and ends the process. Unlike onDestroy, it
     * leaves audio focus and the local receivers registered.
     */
    public class Cross_Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent arg1) {

            System.out.println("----cross Event-----");

            Intent stickyService = new Intent(getApplicationContext(), RadiophonyService.class);
            stickyService.setAction(Constant.ACTION_PAUSE_STICKING);
            stopService(stickyService);

            Intent stickyService1 = new Intent(getApplicationContext(), Notification_Service.class);
            stickyService1.setAction(Constant.ACTION_PAUSE_STICKING);
            stopService(stickyService1);

            // The static fields still hold the objects that the current onCreate registered, so
            // these calls remove the right receivers.
            unregisterReceiver(receiver_playpause);
            unregisterReceiver(receiver_cross);

            clearNotification();

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);



        }
    }
}
