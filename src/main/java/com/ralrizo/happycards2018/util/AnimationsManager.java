/*
 * Static helpers that start one-off visual effects on views, either as particle bursts from the
 * Leonids ParticleSystem library or as translationX ObjectAnimator moves with the project's
 * EasingInterpolator. Each call builds its own animator or particle systems and starts them at
 * once, so calls share no state. emettiBrillantiniLeggeri combines the two kinds. It reads a
 * category code from the view's tag, bounces the view and emits sparkles coloured for that code.
 */
package com.ralrizo.happycards2018.util;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.Button;

import com.plattysoft.leonids.ParticleSystem;
import com.ralrizo.happycards2018.R;
import com.ralrizo.happycards2018.util.animation.Ease;
import com.ralrizo.happycards2018.util.animation.EasingInterpolator;

public class AnimationsManager {
    /**
     * Runnable that starts a frame animation; setAnimation has to be called before run.
     */
    class Starter implements Runnable {
        private AnimationDrawable animation;
        public void setAnimation(AnimationDrawable animationTostart) {
            animation = animationTostart;
        }
        @Override
        public void run() {
            animation.start();
        }
    }

    public static void sparaFuocoArtificio(Activity activity, Button button) {
        int NUM_PARTICLE=40;
        int drawable_particle = R.drawable.stellinasingola;
        // 40 star particles, each living 2000 ms; oneShot releases them all at once from the
        // button.
        ParticleSystem ps = new ParticleSystem(activity, NUM_PARTICLE, drawable_particle, 2000);
        ps.setSpeedRange(0.2f, 0.5f);
        ps.oneShot(button, NUM_PARTICLE);
    }

    private static void doBounceAnimation(View targetView) {
        // Keyframes 0, 25, 0, -25, 0 shake the view 25 px right, then left, and leave it where it
        // started over 700 ms of bounce easing.
        ObjectAnimator animator = ObjectAnimator.ofFloat(targetView, "translationX", 0,
                25, 0, -25, 0);
        animator.setInterpolator(new EasingInterpolator(Ease.BOUNCE_IN_OUT));
        animator.setStartDelay(10);
        animator.setDuration(700);
        animator.start();
    }

    /**
     * time is the start delay and speed the length of one sweep, both in milliseconds.
     */
    public static void viaggiaLaterale(View targetView, int time, int speed) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(targetView, "translationX", 0,
                850, 0, -850, 0);
        animator.setInterpolator(new EasingInterpolator(Ease.LINEAR));
        animator.setStartDelay(time);
        animator.setDuration(speed);
        animator.setRepeatCount(ValueAnimator.INFINITE);  //Per repeatmode non c'è bisogno di fare nulla, default già va bene...
        animator.start();
    }

    public static void emettiBrillantiniLeggeri(Activity activity, View view) {
        // Stays 0 when the tag is outside 0..5, because no case below matches.
        int particleRes=0;
        // The tag must hold an integer; a non-numeric tag makes parseInt throw
        // NumberFormatException.
        int cat = Integer.parseInt(view.getTag().toString());
        int NUM_PARTICLE = 10;
        // The bounce is started before the particles, so both run at the same time.
        doBounceAnimation(view);
        switch (cat) {
            case 0: particleRes = R.drawable.microverde; break;
            case 1: particleRes = R.drawable.microarancio; break;
            case 2: particleRes = R.drawable.microviola; break;
            case 3: particleRes = R.drawable.microazzurro; break;
            case 4: particleRes = R.drawable.microrosa; break;
            case 5: particleRes = R.drawable.microgiallo; break;
        }
        ParticleSystem ps = new ParticleSystem(activity, NUM_PARTICLE, particleRes, 2000);
        // These speeds are far below the other bursts' 0.2 to 0.5, so the sparkles stay close to
        // the view.
        ps.setSpeedRange(0.01f, 0.1f);
        ps.oneShot(view, NUM_PARTICLE);
    }

    /**
     * Three systems of 10 particles, one per confetti drawable, fire together, so one burst mixes
     * 30 pieces.
     */
    public static void sparaBombadiCoriandoli(Activity activity, View button) {
        int NUM_PARTICLE = 10;
        int drawable_particle1 = R.drawable.coriandolo1;
        int drawable_particle2 = R.drawable.coriandolo2;
        int drawable_particle3 = R.drawable.coriandolo3;
        ParticleSystem ps1 = new ParticleSystem(activity, NUM_PARTICLE, drawable_particle1, 2000);
        ps1.setSpeedRange(0.2f, 0.5f);
        ps1.oneShot(button, NUM_PARTICLE);
        ParticleSystem ps2 = new ParticleSystem(activity, NUM_PARTICLE, drawable_particle2, 2000);
        ps2.setSpeedRange(0.2f, 0.5f);
        ps2.oneShot(button, NUM_PARTICLE);
        ParticleSystem ps3 = new ParticleSystem(activity, NUM_PARTICLE, drawable_particle3, 2000);
        ps3.setSpeedRange(0.2f, 0.5f);
        ps3.oneShot(button, NUM_PARTICLE);
    }

    public static void sparaCoriandoli(Activity activity, View emitter) {
        // Unlike the oneShot helpers, emit keeps releasing 8 particles per second from the emitter
        // until stopped, each living 10000 ms. Angle 180 sends the first colour left and angle 0
        // sends the other two right, while acceleration at 90 degrees pulls all of them downward.
        new ParticleSystem(activity, 30, R.drawable.coriandolo1, 10000)
                .setSpeedModuleAndAngleRange(0f, 0.3f, 180, 180)
                .setRotationSpeed(134)
                .setAcceleration(0.00005f, 90)
                .emit(emitter, 8);
        new ParticleSystem(activity, 30, R.drawable.coriandolo2, 10000)
                .setSpeedModuleAndAngleRange(0f, 0.3f, 0, 0)
                .setRotationSpeed(144)
                .setAcceleration(0.00005f, 90)
                .emit(emitter, 8);
        new ParticleSystem(activity, 30, R.drawable.coriandolo3, 10000)
                .setSpeedModuleAndAngleRange(0f, 0.3f, 0, 0)
                .setRotationSpeed(114)
                .setAcceleration(0.00005f, 90)
                .emit(emitter, 8);
    }


    public void addAnimations() {
    }
}
