/*
 * Drives a mask view through one flag: startAnimating shows it fully opaque, stopAnimating fades
 * it out and then hides it, and pause and resume hide and show it only while it is up. The flag
 * also stops a finished fade from hiding a mask that was shown again meanwhile.
 */
package com.altero.pugpigbolt.ui.util;

import android.view.View;

/**
 * A mask in the timeline's background colour, with a spinner, that covers the timeline until it
 * is ready and then fades out. The spinner is paused while the screen is.
 */
public class TimelineLoadingMaskHelper {
    private final View mask;
    private boolean animating = false;

    public TimelineLoadingMaskHelper(View mask, int backgroundColour) {
        this.mask = mask;
        mask.setBackgroundColor(backgroundColour);
    }

    public void startAnimating() {
        animating = true;
        // Cancels a running fade, which reaches onAnimationFinish while animating is already true,
        // so the mask is not hidden.
        mask.animate().cancel();
        mask.setAlpha(1f);
        mask.setVisibility(View.VISIBLE);
    }

    public void stopAnimating() {
        animating = false;
        mask.animate().alpha(0f).setListener(new AnimatorListener() {
            @Override
            public void onAnimationFinish() {
                // If startAnimating ran during the fade, the mask stays visible.
                if (!animating) {
                    mask.setVisibility(View.GONE);
                }
            }
        }).start();
    }

    public void pause() {
        if (animating) {
            // INVISIBLE keeps the mask's space in the layout while it is hidden.
            mask.setVisibility(View.INVISIBLE);
        }
    }

    public void resume() {
        if (animating) {
            mask.setVisibility(View.VISIBLE);
        }
    }
}
