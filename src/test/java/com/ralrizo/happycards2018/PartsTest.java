/*
 * Tests for the HTTP thread, the animations and the easing curve on their own. post starts
 * HttpPostThread and waits for its one handler message, formatted as "what obj". The server tests
 * check a stored location and the failure code. The animation test counts the views under the
 * content frame while the clock is moved by hand. The easing test checks values of the bounce
 * curve.
 */
package com.ralrizo.happycards2018;

import static com.ralrizo.happycards2018.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralrizo.happycards2018.util.AnimationsManager;
import com.ralrizo.happycards2018.util.animation.Ease;
import com.ralrizo.happycards2018.util.animation.EasingInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    private static String post(String url, HashMap<String, String> params) throws Exception {
        final String[] answer = new String[1];
        // The handler belongs to the test thread's looper, so handleMessage runs there and not on
        // the posting thread.
        new HttpPostThread(url, new ArrayList<Pair>(), params, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                answer[0] = msg.what + " " + msg.obj;
            }
        }).start();
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void saveToServerStoresTheLocation() throws Exception {
        StandIn.start();
        // saveToServer does not answer the caller. The check therefore keeps posting to the same
        // set_location method until an answer contains the location 45.46, 9.19 sent here.
        ServerManager.saveToServer(45.46, 9.19);
        final HashMap<String, String> params = new HashMap<>();
        params.put("id_utente", "19");
        params.put("lat", "1.0");
        params.put("lon", "2.0");
        final String url = System.getProperty("happycards.server") + "getData.php?method=set_location";
        waitFor(() -> post(url, params).contains("{\"lat\":\"45.46\",\"lon\":\"9.19\"}"));
    }

    @Test
    public void anUnreachableServerAnswers101() throws Exception {
        // Port 0 makes the system pick a free port. Closing the socket leaves nothing listening
        // there, so the connection fails and the thread answers what 0 with "101".
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        HashMap<String, String> params = new HashMap<>();
        params.put("guid", "x");
        assertEquals("0 101", post("http://127.0.0.1:" + port + "/happycards/happyService.php?method=add_user", params));
    }

    /** Moves the clock on frame by frame, so that the paused choreographer draws every frame. */
    private static void avanza(long millis) {
        // Each step is 20 ms, so 2100 ms means 105 steps and 105 chances to draw a frame.
        for (long t = 0; t < millis; t += 20) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void animationsPutParticlesOnTheScreenAndMoveViews() {
        // With the choreographer paused, animation frames run only when avanza moves the clock.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(activity);
        button.setTag("3");
        activity.setContentView(button);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);

        AnimationsManager.sparaBombadiCoriandoli(activity, button);
        AnimationsManager.sparaFuocoArtificio(activity, button);
        // 1 view is the button; 30 particles come from the confetti bomb and 40 from the
        // fireworks. After 2.1 s every particle must be gone.
        assertEquals(1 + 30 + 40, content.getChildCount());
        avanza(2100);
        assertEquals(1, content.getChildCount());

        AnimationsManager.emettiBrillantiniLeggeri(activity, button);
        // The sparkles add 10 views and also shift the button sideways. The button is back at 0
        // once the effect has ended.
        assertEquals(1 + 10, content.getChildCount());
        avanza(200);
        assertTrue(button.getTranslationX() != 0);
        avanza(2000);
        assertEquals(0, button.getTranslationX(), 0);
        assertEquals(1, content.getChildCount());

        AnimationsManager.viaggiaLaterale(button, 0, 1000);
        avanza(250);
        // Moving from 0 to 1000, the translation after 250 ms must be about 850, within 50.
        assertEquals(850, button.getTranslationX(), 50);

        AnimationsManager.sparaCoriandoli(activity, button);
        avanza(1000);
        // sparaCoriandoli keeps adding particles over time. After 1 s there must be more than 18
        // beyond the button, and after 5 s exactly 3 x 30 = 90 must remain.
        assertTrue(content.getChildCount() > 1 + 3 * 6);
        avanza(4000);
        assertEquals(1 + 3 * 30, content.getChildCount());
    }

    @Test
    public void bounceInOutBouncesIntoTheMiddleAndOut() {
        // At t = 0.25 the first half uses bounceOut(0.5). Since 0.5 lies between 1/2.75 and
        // 2/2.75, it becomes 7.5625 x (0.5 - 0.5455)^2 + 0.75 = 0.765625. Then (1 - 0.765625) / 2
        // = 0.1171875. At t = 0.5, bounceOut(0) is 0, giving 0.5, and t = 0.75 mirrors t = 0.25.
        EasingInterpolator bounce = new EasingInterpolator(Ease.BOUNCE_IN_OUT);
        assertEquals(0, bounce.getInterpolation(0), 1e-6);
        assertEquals(0.1171875, bounce.getInterpolation(0.25f), 1e-6);
        assertEquals(0.5, bounce.getInterpolation(0.5f), 1e-6);
        assertEquals(1 - 0.1171875, bounce.getInterpolation(0.75f), 1e-6);
        assertEquals(1, bounce.getInterpolation(1), 1e-6);
        assertEquals(0.3, new EasingInterpolator(Ease.LINEAR).getInterpolation(0.3f), 1e-6);
    }
}
