package com.altero.pugpigbolt.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.util.StringUtils;

import java.io.IOException;

/**
 * Plays a story's audio (ACTION_START with the EXTRA_URI, EXTRA_TITLE and EXTRA_STORY extras) in
 * the foreground, with a notification to pause, play and dismiss it. ACTION_STOP ends it.
 */
public class AudioPlayerService extends Service {
    private static final String PREFIX = "com.altero.pugpigbolt.services.MediaPlayerService.";
    public static final String ACTION_START = PREFIX + "ACTION_START";
    public static final String ACTION_STOP = PREFIX + "ACTION_STOP";
    public static final String ACTION_PAUSE = PREFIX + "ACTION_PAUSE";
    public static final String ACTION_PLAY = PREFIX + "ACTION_PLAY";
    public static final String ACTION_DISMISS = PREFIX + "ACTION_DISMISS";
    private static final int NOTIFICATION_ID = 102;

    /** What is playing: its URI and story, or null when nothing is. */
    public static String uri = null;
    public static Story story = null;

    private MediaPlayer player;
    private String title;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            start(intent);
        } else if (ACTION_PAUSE.equals(action) && player != null) {
            player.pause();
            App.getAnalytics().trackAudioPause(title, story);
            showNotification(false);
        } else if (ACTION_PLAY.equals(action) && player != null) {
            player.start();
            App.getAnalytics().trackAudioPlay(title, story);
            showNotification(true);
        } else if (ACTION_DISMISS.equals(action)) {
            App.getAnalytics().trackAudioDismiss(title, story);
            stop();
        } else {
            stop();
        }
        return START_NOT_STICKY;
    }

    private void start(Intent intent) {
        release();
        uri = intent.getStringExtra(PREFIX + "EXTRA_URI");
        title = intent.getStringExtra(PREFIX + "EXTRA_TITLE");
        String storyJson = intent.getStringExtra(PREFIX + "EXTRA_STORY");
        story = storyJson != null ? new Story(storyJson) : null;
        showNotification(true);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer prepared) {
                prepared.start();
            }
        });
        try {
            player.setDataSource(uri);
            player.prepareAsync();
            App.getAnalytics().trackAudioPlay(title, story);
        } catch (IOException e) {
            App.getLog().w("Audio %s failed: %s", uri, e);
            stop();
        }
    }

    private void showNotification(boolean playing) {
        NotificationCompat.Builder builder = AppUtils.notificationBuilder(this)
                .setContentTitle(title)
                .setOngoing(playing)
                .addAction(0, StringUtils.getLocalisableString(playing ? R.string.audio_pause : R.string.audio_play), action(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(0, StringUtils.getLocalisableString(R.string.audio_dismiss), action(ACTION_DISMISS));
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent action(String action) {
        return PendingIntent.getService(this, action.hashCode(), new Intent(this, AudioPlayerService.class).setAction(action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void stop() {
        release();
        uri = null;
        story = null;
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
