package com.zallevik.vozdemiqueas;

/**
 * Play state, the names and art shown for what plays, and the actions the screen, the services and the
 * notification send each other.
 */
public class Constant {
    public static boolean auto_play = true;
    public static boolean IS_PLAYING = false;
    /** Set when audio focus loss paused playback, so that a later gain resumes it. */
    public static boolean RESUME_RADIO_ON_PHONE_CALL = false;
    public static String ALBUM_NAME = "";
    public static String ARTIST_NAME = "";
    public static String IMAGE_URL = "";

    public static final String ACTION_PLAY_STICKING = "com.zallevik.vozdemiqueas.action.PLAY";
    public static final String ACTION_PAUSE_STICKING = "com.zallevik.vozdemiqueas.action.PAUSE";
    public static final String ACTION_UPDATE_SLEEP_MODE = "com.zallevik.vozdemiqueas.action.UPDATE_SLEEP_MODE";
    public static final String RECEIVER_NOTI_PLAYPAUSE = "com.zallevik.vozdemiqueas.NOTI_PLAYPAUSE";
    public static final String RECEIVER_NOTI_CROSS = "com.zallevik.vozdemiqueas.NOTI_CROSS";
}
