/*
 * Routes both onAnimationEnd and onAnimationCancel to one abstract onAnimationFinish and ignores
 * start and repeat, so subclasses implement a single method.
 */
package com.altero.pugpigbolt.ui.util;

import android.animation.Animator;

/**
 * An animator listener for code that only cares that an animation is over, whether it ended or
 * was cancelled.
 */
public abstract class AnimatorListener implements Animator.AnimatorListener {
    /**
     * Android reports a cancel as cancel then end, so this can run twice for one animation.
     */
    public abstract void onAnimationFinish();

    @Override
    public void onAnimationStart(Animator animation) {}

    @Override
    public void onAnimationEnd(Animator animation) { onAnimationFinish(); }

    @Override
    public void onAnimationCancel(Animator animation) { onAnimationFinish(); }

    @Override
    public void onAnimationRepeat(Animator animation) {}
}
