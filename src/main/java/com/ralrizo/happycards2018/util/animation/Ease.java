package com.ralrizo.happycards2018.util.animation;

/**
 * The easing curves that EasingInterpolator computes.
 */
public enum Ease {
    LINEAR,
    BOUNCE_IN_OUT
}
