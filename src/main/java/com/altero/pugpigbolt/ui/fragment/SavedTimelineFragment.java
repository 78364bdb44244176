/*
 * Reuses TimelineFragment with the app's saved timeline and a receiver action that refreshes it on
 * SavedTimelineUpdated.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.util.IRunnableWith;

/**
 * The saved stories as a timeline, newest first. The page is told whenever a story is saved or
 * unsaved.
 */
public class SavedTimelineFragment extends TimelineFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both the timeline and the action are set before super.onCreate runs, so they are in
        // place for the base class's creation.
        timeline = App.getSavedTimeline();
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.SavedTimelineUpdated, new IRunnableWith<Bundle>() {
            @Override
            public void run(Bundle bundle) {
                updateTimeline();
            }
        });
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getType() {
        // The type name this timeline gives its base class.
        return "SavedTimeline";
    }
}
