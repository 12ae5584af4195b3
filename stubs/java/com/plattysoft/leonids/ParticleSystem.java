/*
 * Stand-in for the Leonids particle library, which no reachable registry serves: a small working
 * replacement with only the members that AnimationsManager calls. Each particle is an ImageView of
 * the drawable, added over the activity's content at the emitter's centre and moved by its speed,
 * angle, rotation and acceleration for its time to live, then removed.
 */
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.util.Random;

public class ParticleSystem {
    private Activity activity;
    private int maxParticles;
    private int drawableRes;
    private long timeToLive;
    private float speedMin, speedMax;         // pixels per millisecond
    private int angleMin = 0, angleMax = 360; // degrees, 0 to the right, 90 down
    private float rotationSpeed;              // degrees per second
    private float acceleration;               // pixels per millisecond squared
    private int accelerationAngle;
    private int alive;
    private Random random = new Random();

    public ParticleSystem(Activity activity, int maxParticles, int drawableRes, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawableRes = drawableRes;
        this.timeToLive = timeToLive;
    }

    /**
     * Returns void in this stub, whereas the setSpeedRange of Leonids returns the ParticleSystem
     * so that calls can be chained.
     */
    public void setSpeedRange(float speedMin, float speedMax) {
        this.speedMin = speedMin;
        this.speedMax = speedMax;
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int angleMin, int angleMax) {
        setSpeedRange(speedMin, speedMax);
        this.angleMin = angleMin;
        this.angleMax = angleMax;
        return this;
    }

    public ParticleSystem setRotationSpeed(float rotationSpeed) {
        this.rotationSpeed = rotationSpeed;
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        this.acceleration = acceleration;
        this.accelerationAngle = angle;
        return this;
    }

    public void oneShot(View emitter, int numParticles) {
        for (int i = 0; i < numParticles && alive < maxParticles; i++) launch(emitter);
    }

    /** Keeps releasing particlesPerSecond particles, with at most maxParticles alive. */
    public void emit(final View emitter, final int particlesPerSecond) {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (alive < maxParticles) launch(emitter);
                // Nothing ever removes this repost, so emission goes on for as long as the
                // handler's looper runs; Leonids ends an emit through stopEmitting, which this
                // stub does not offer.
                handler.postDelayed(this, 1000 / particlesPerSecond);
            }
        });
    }

    private void launch(View emitter) {
        final ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        final ImageView particle = new ImageView(activity);
        particle.setImageResource(drawableRes);
        root.addView(particle, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        alive++;

        int[] from = new int[2], base = new int[2];
        emitter.getLocationInWindow(from);
        root.getLocationInWindow(base);
        final float x0 = from[0] - base[0] + (emitter.getWidth() - particle.getDrawable().getIntrinsicWidth()) / 2f;
        final float y0 = from[1] - base[1] + (emitter.getHeight() - particle.getDrawable().getIntrinsicHeight()) / 2f;
        double angle = Math.toRadians(angleMin + random.nextInt(angleMax - angleMin + 1));
        float speed = speedMin + random.nextFloat() * (speedMax - speedMin);
        final float vx = (float) (speed * Math.cos(angle)), vy = (float) (speed * Math.sin(angle));
        final float ax = (float) (acceleration * Math.cos(Math.toRadians(accelerationAngle)));
        final float ay = (float) (acceleration * Math.sin(Math.toRadians(accelerationAngle)));
        final float rotation0 = random.nextInt(360);

        ValueAnimator animator = ValueAnimator.ofFloat(0, timeToLive);
        animator.setDuration(timeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                particle.setX(x0 + vx * t + ax * t * t / 2);
                particle.setY(y0 + vy * t + ay * t * t / 2);
                particle.setRotation(rotation0 + rotationSpeed * t / 1000);
                // Every particle fades linearly from opaque to transparent over its whole life in
                // this stub, whereas Leonids changes alpha only when a fade-out has been set with
                // setFadeOut.
                particle.setAlpha(1 - t / timeToLive);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                root.removeView(particle);
                alive--;
            }
        });
        animator.start();
    }
}
