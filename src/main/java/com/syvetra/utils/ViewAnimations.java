package com.syvetra.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * Small view animations shared by the screens: fades, the progress spinner, colour changes,
 * blinking, pulses, slides and vertical bounces.
 */
public class ViewAnimations {

    private static final long ROTATION_PERIOD_MS = 1000;
    private static final long COLOR_CHANGE_MS = 500;
    private static final long BLINK_PERIOD_MS = 600;
    private static final long PULSE_MS = 400;
    private static final float PULSE_SCALE = 1.2f;
    private static final long SLIDE_MS = 400;

    // Sets the visibility, then animates the alpha from one value to the other
    public static ObjectAnimator fadeView(View view, int visibility, long durationMs, float fromAlpha, float toAlpha,
                                          Animator.AnimatorListener listener) {
        view.setVisibility(visibility);
        view.setAlpha(fromAlpha);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, fromAlpha, toAlpha);
        animator.setDuration(durationMs);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
        return animator;
    }

    // Spins the view around its centre until stopAnimation is called
    public static void startProgressRotation(View view) {
        RotateAnimation rotation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(ROTATION_PERIOD_MS);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setRepeatMode(Animation.RESTART);
        view.startAnimation(rotation);
    }

    public static void stopAnimation(View view) {
        view.clearAnimation();
    }

    // Changes the background colour gradually
    public static ValueAnimator animateBackgroundColor(final View view, int fromColor, int toColor) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(COLOR_CHANGE_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
        return animator;
    }

    // Blinks the view (alpha 1 to 0 and back) without end, after the given delay
    public static AnimatorSet blinkAlpha(View view, long startDelayMs) {
        ObjectAnimator blink = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
        blink.setDuration(BLINK_PERIOD_MS);
        blink.setRepeatCount(ValueAnimator.INFINITE);
        blink.setRepeatMode(ValueAnimator.REVERSE);
        AnimatorSet set = new AnimatorSet();
        set.play(blink);
        set.setStartDelay(startDelayMs);
        set.start();
        return set;
    }

    // Grows the view a little and back once, after the given delay
    public static AnimatorSet pulseScale(View view, long startDelayMs) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, PULSE_SCALE, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, PULSE_SCALE, 1f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        set.setDuration(PULSE_MS);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setStartDelay(startDelayMs);
        set.start();
        return set;
    }

    // Makes the view visible and slides it into place after the given delay: vertically from
    // below, or with horizontal from the side (the left one with fromStart, else the right one)
    public static AnimatorSet slideInView(View view, long startDelayMs, boolean horizontal, boolean fromStart) {
        view.setVisibility(View.VISIBLE);
        float distance;
        ObjectAnimator slide;
        if (horizontal) {
            distance = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
            slide = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, fromStart ? -distance : distance, 0f);
        } else {
            distance = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().density * 48;
            slide = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, distance, 0f);
        }
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(slide, fade);
        set.setDuration(SLIDE_MS);
        set.setInterpolator(new DecelerateInterpolator());
        set.setStartDelay(startDelayMs);
        set.start();
        return set;
    }

    // Moves the view vertically between two offsets (repeatCount -1 repeats without end)
    public static ObjectAnimator translateYAnimate(View view, long durationMs, long startDelayMs, float fromY, float toY,
                                                   int repeatCount, int repeatMode) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, fromY, toY);
        animator.setDuration(durationMs);
        animator.setStartDelay(startDelayMs);
        animator.setRepeatCount(repeatCount);
        animator.setRepeatMode(repeatMode);
        animator.start();
        return animator;
    }
}
