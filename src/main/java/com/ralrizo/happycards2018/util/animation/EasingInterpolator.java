package com.ralrizo.happycards2018.util.animation;

import android.view.animation.Interpolator;

/**
 * Interpolator for the given Ease: LINEAR keeps the time as it is; BOUNCE_IN_OUT bounces into the
 * middle over the first half and out of it over the second.
 */
public class EasingInterpolator implements Interpolator {
    private Ease ease;

    public EasingInterpolator(Ease ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float t) {
        switch (ease) {
            case BOUNCE_IN_OUT:
                if (t < 0.5f) return (1 - bounceOut(1 - 2 * t)) / 2;
                return (1 + bounceOut(2 * t - 1)) / 2;
            default:
                return t;
        }
    }

    private static float bounceOut(float t) {
        if (t < 1 / 2.75f) return 7.5625f * t * t;
        if (t < 2 / 2.75f) {
            t -= 1.5f / 2.75f;
            return 7.5625f * t * t + 0.75f;
        }
        if (t < 2.5f / 2.75f) {
            t -= 2.25f / 2.75f;
            return 7.5625f * t * t + 0.9375f;
        }
        t -= 2.625f / 2.75f;
        return 7.5625f * t * t + 0.984375f;
    }
}
