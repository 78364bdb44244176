package com.altero.pugpigbolt.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.altero.pugpigbolt.domain.Story;

/**
 * Plays a story's audio in the foreground.
 */
public class AudioPlayerService extends Service {
    /** What is playing: its URI and story, or null when nothing is. */
    public static String uri = null;
    public static Story story = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
