package com.garbelio.webcam;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Runs the app under Robolectric, its host here: starts the launcher activity and then runs the
 * main looper in real time until the process is killed. Started by main(), not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static void main(String[] args) {
        JUnitCore.main(AppHost.class.getName());
    }

    @Test
    public void run() throws InterruptedException {
        Robolectric.buildActivity(Configuration.class).setup();
        System.out.println("IP Webcam is up: main settings screen shown");
        long last = System.nanoTime();
        while (true) {
            Thread.sleep(20);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }
}
