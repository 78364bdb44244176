/*
 * Wraps an error panel view, looking up its title, message and retry button once so callers can
 * fill them, and showing, fading in or hiding the whole panel.
 */
package com.altero.pugpigbolt.ui.views;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpigbolt.R;

/**
 * The error panel of a timeline (view_timeline_error): a title, a message and a retry button.
 */
public class TimelineErrorViewHelper {
    public final TextView title;
    public final TextView message;
    public final Button retryButton;
    private final View view;

    public TimelineErrorViewHelper(View view) {
        this.view = view;
        title = view.findViewById(R.id.error_title);
        message = view.findViewById(R.id.error_message);
        retryButton = view.findViewById(R.id.error_retry);
    }

    public void fadeIn() {
        // Starts from transparent, so the panel fades in from nothing even if it was already
        // showing.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).start();
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        // A panel still fading in counts as visible; only GONE and INVISIBLE count as hidden.
        return view.getVisibility() == View.VISIBLE;
    }
}
