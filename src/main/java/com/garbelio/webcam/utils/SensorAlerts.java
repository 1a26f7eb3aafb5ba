/*
 * Tracks the motion and audio alert states, plays an optional alert ringtone, and reports each
 * sensor's changes to Tasker and SensorReader. setSensorActive marks a sensor as triggered or
 * released and, on a new activation, notifies Tasker and sets the timeout sensor value to 1.
 * checkTimeout later clears the active state once the trigger has been released and the configured
 * timeout has passed since the last activation. Inside setSensorActive and checkTimeout, sensor
 * flags and times are changed under one shared lock. stopAll stops the ringtone, reloads each
 * sensor's settings and reports both sensors as off to Tasker; it also runs once when the class
 * loads.
 */
package com.garbelio.webcam.utils;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.garbelio.webcam.AppContextHolder;
import com.garbelio.webcam.TaskerReceiver;

public final class SensorAlerts {

    public static Object lock = new Object();
    public static Ringtone ringtone;
    public static SensorState motionSensor, audioSensor;

    static {
        // Tasker id, event sensor id, timeout sensor id
        motionSensor = new SensorState(
                2, 1001, 1002,
                PrefStore.BoolKey.EnableMotionTimeoutSensor, PrefStore.BoolKey.EnableMotionEventSensor, PrefStore.IntKey.MotionTaskerTimeoutSeconds
        );
        audioSensor = new SensorState(
                4, 1007, 1008,
                PrefStore.BoolKey.EnableAudioTimeoutSensor, PrefStore.BoolKey.EnableAudioEventSensor, PrefStore.IntKey.AdetTaskerTimeoutSeconds
        );
        // Runs at class load, so both sensors start with their settings read and Tasker told that
        // they are off.
        stopAll();
    }

    public static void checkTimeout(final SensorState sensor) {
        synchronized(lock) {
            // Fires only for an active sensor whose trigger was released and whose last activation
            // is older than the timeout, for example activatedAt t with a 30 s timeout clears the
            // sensor after t+30000 ms.
            if( sensor.active && !sensor.triggered && System.currentTimeMillis() > sensor.activatedAt + sensor.timeoutMillis ) {
                TaskerReceiver.notifyState(sensor.taskerId, false);
                if (sensor.motionEnabled)
                    SensorReader.update(sensor.taskerOffId, 0.0f);
                sensor.active = false;
            }
        }
    }

    public static void setSensorActive(final SensorState sensor, final boolean active) {
        // The ringtone is loaded from the preference on the first activation after stopAll and is
        // started only if it is not already playing; this part runs outside the lock.
        if(active) {
            if(ringtone ==null) {
                String uriString = PrefStore.getString(PrefStore.StringKey.MotionRingtone);
                if (uriString != null) {
                    Uri uri = Uri.parse(uriString);
                    ringtone = RingtoneManager.getRingtone(AppContextHolder.context, uri);
                }
            }
            if(ringtone !=null && !ringtone.isPlaying())
                ringtone.play();
        }
        synchronized(lock) {
            sensor.triggered = active;
            if(active) {
                // Each trigger moves activatedAt forward, so the timeout counts from the most
                // recent trigger, while Tasker and the timeout sensor hear only the change from
                // inactive to active.
                sensor.activatedAt = System.currentTimeMillis();
                if(!sensor.active) {
                    sensor.active = true;
                    TaskerReceiver.notifyState(sensor.taskerId, true);
                    if (sensor.motionEnabled)
                        SensorReader.update(sensor.taskerOffId, 1.0f);
                }
            }
            // The event sensor follows every call, 1 on trigger and 0 on release.
            if (sensor.eventEnabled)
                SensorReader.update(sensor.taskerOnId, active ? 1.0f : 0.0f);
        }
    }

    public static void stopAll() {
        if(ringtone !=null && ringtone.isPlaying())
            ringtone.stop();
        // Clearing the ringtone makes the next activation read the ringtone preference again.
        ringtone = null;
        motionSensor.reset();
        audioSensor.reset();
        TaskerReceiver.notifyState(motionSensor.taskerId, false);
        TaskerReceiver.notifyState(audioSensor.taskerId, false);
    }

    public static final class SensorState {
        /**
         * taskerId goes to TaskerReceiver, while taskerOnId and taskerOffId are the SensorReader
         * ids of the event and timeout sensors.
         */
        public int taskerId; public final int taskerOnId, taskerOffId;
        public final PrefStore.BoolKey timeoutKey, eventKey;
        public boolean active, triggered;
        public long activatedAt, timeoutMillis;
        public boolean motionEnabled, eventEnabled;
        public final PrefStore.IntKey timeoutSecondsSetting;

        public SensorState(int taskerId, int taskerOnId, int taskerOffId, final PrefStore.BoolKey timeoutKey,
            final PrefStore.BoolKey eventKey, final PrefStore.IntKey timeoutSecondsSetting)
        {
            this.taskerId = taskerId; this.taskerOnId = taskerOnId; this.taskerOffId = taskerOffId;
            this.timeoutKey = timeoutKey; this.eventKey = eventKey;
            this.timeoutSecondsSetting = timeoutSecondsSetting;
        }

        /**
         * Re-reads the enable flags and the timeout from preferences, so changed settings take
         * effect only after stopAll.
         */
        public final void reset() {
            triggered = false;
            active = false;
            activatedAt = 0;
            motionEnabled = PrefStore.getBool(timeoutKey);
            eventEnabled = PrefStore.getBool(eventKey);
            // Seconds become milliseconds, for example 60 becomes 60000.
            timeoutMillis = PrefStore.getInt(timeoutSecondsSetting)*1000;
        }
    }
}
