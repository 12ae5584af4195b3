package com.ralrizo.happycards2018;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import standin.HappyServer;

/** The stand-in server, started once for the tests with ServerManager pointed at it, and a wait for its answers. */
class StandIn {
    static HappyServer server;
    private static int port;

    static void start() throws Exception {
        if (server != null) return;
        server = new HappyServer(port);
        port = server.port();
        System.setProperty("happycards.server", "http://127.0.0.1:" + port + "/happycards/");
    }

    static void stop() {
        server.stop();
        server = null;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
