package com.garbelio.webcam.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.navigation.AppLog;

import com.garbelio.webcam.AppContextHolder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import options.Column;
import options.OptionTable;

/**
 * The sensor feed: hardware sensors (by type) and virtual ones (ids from 1000: motion, battery,
 * sound), each keeping its samples of the last retentionMs.
 */
public final class SensorReader {
    /**
     * Guards sensors and virtualSensors. Each Reading's samples are guarded by that deque itself.
     */
    public static final Object lock = new Object();
    /**
     * Each push drops samples older than this many ms before the new one. 24000 ms is 24 s.
     */
    public static int retentionMs = 24000;
    public static Map<Integer, Reading> sensors = new HashMap<>();
    public static final Collection<Integer> supportedTypes = Arrays.asList(Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LIGHT, Sensor.TYPE_PRESSURE,
            Sensor.TYPE_PROXIMITY, Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_RELATIVE_HUMIDITY);
    public static List<Sensor> availableSensors = new ArrayList<>();
    /** Rows: enabling setting (BoolKey), id, name, unit. */
    public static final Column[] virtualColumns = { new Column<>(PrefStore.BoolKey.class), AppLog.numberColumn(), AppLog.stringColumn(), AppLog.stringColumn() };
    /**
     * Indexed by id - 1000, so virtual ids run from 1000 to 1009.
     */
    public static VirtualSensor[] virtualSensors = new VirtualSensor[10];

    static {
        // Runs when the class loads. Without a context yet, availableSensors stays empty.
        Context c = AppContextHolder.context;
        SensorManager sm = c == null ? null : (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) availableSensors = sm.getSensorList(Sensor.TYPE_ALL);
    }

    private SensorReader() {
    }

    /** One sensor's samples: time and values, oldest first. */
    public static class Reading {
        public final String name, unit;
        public float[] values;
        public final ArrayDeque<Object[]> samples = new ArrayDeque<>();

        Reading(String name, String unit, int count) {
            this.name = name;
            this.unit = unit;
            values = new float[count];
        }

        public void push(long time, float[] v) {
            synchronized (samples) {
                // The array is copied because callers reuse theirs. update overwrites s.values on
                // every call.
                samples.addLast(new Object[] { time, v.clone() });
                while (!samples.isEmpty() && (Long) samples.peekFirst()[0] < time - retentionMs) samples.removeFirst();
            }
        }

        /**
         * Does nothing for virtual sensors. HardwareSensor unregisters its listener here.
         */
        void stop() {
        }
    }

    public static final class HardwareSensor extends Reading implements SensorEventListener {
        public final Sensor sensor;

        public HardwareSensor(Sensor sensor) {
            // Holds three values until the first event replaces the array with the event's own
            // length.
            super(sensor.getName(), "", 3);
            this.sensor = sensor;
            SensorManager sm = (SensorManager) AppContextHolder.context.getSystemService(Context.SENSOR_SERVICE);
            // Registering in the constructor starts delivery at once, and only stop ends it.
            if (sm != null) sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The system may reuse the SensorEvent, so its values are copied.
            values = event.values.clone();
            push(System.currentTimeMillis(), values);
        }

        @Override
        public void onAccuracyChanged(Sensor s, int accuracy) {
        }

        @Override
        void stop() {
            SensorManager sm = (SensorManager) AppContextHolder.context.getSystemService(Context.SENSOR_SERVICE);
            if (sm != null) sm.unregisterListener(this);
        }
    }

    public static final class VirtualSensor extends Reading {
        public final int id;

        VirtualSensor(int id, String name, String unit) {
            super(name, unit, 1);
            this.id = id;
        }
    }

    /** Adds the rows whose setting is on as virtual sensors. */
    public static void addVirtual(OptionTable table) {
        for (int row = 0; row < table.size(); row++) {
            // The BoolKey in column 0 decides whether the row becomes a sensor.
            if (!PrefStore.getBool((PrefStore.BoolKey) table.get(row, virtualColumns[0]))) continue;
            // The id must be 1000 to 1009, or the store below throws
            // ArrayIndexOutOfBoundsException. A later row with the same id replaces an earlier
            // one.
            int id = (Integer) table.get(row, virtualColumns[1]);
            virtualSensors[id - 1000] = new VirtualSensor(id, (String) table.get(row, virtualColumns[2]),
                    (String) table.get(row, virtualColumns[3]));
        }
    }

    /** A new value of virtual sensor id; ignored when it is not on. */
    public static void update(int id, float value) {
        synchronized (lock) {
            // Ids out of range and sensors never added are ignored.
            VirtualSensor s = id >= 1000 && id - 1000 < virtualSensors.length ? virtualSensors[id - 1000] : null;
            if (s == null) return;
            s.values[0] = value;
            // push copies values, so overwriting values[0] leaves earlier samples unchanged.
            s.push(System.currentTimeMillis(), s.values);
        }
    }

    /** Stops the hardware sensors and forgets every sensor. */
    public static void reset() {
        synchronized (lock) {
            // Stops the sensors first, so hardware listeners are unregistered before the map is
            // dropped.
            for (Reading r : sensors.values()) r.stop();
            sensors = new HashMap<>();
            virtualSensors = new VirtualSensor[10];
        }
    }

    /**
     * The kept samples of the sensors named in queries (every sensor when null) as JSON: name to
     * {"unit", "data": [[time, [values]], ...]}, oldest first. (Scripts' readSensors; options are
     * not used.)
     */
    public static String read(long options, List<String> queries) {
        org.json.JSONObject out = new org.json.JSONObject();
        List<Reading> readings = new ArrayList<>();
        synchronized (lock) {
            // Copied under the lock so the JSON is built without holding it. Each sample deque is
            // locked on its own while it is read.
            readings.addAll(sensors.values());
            for (VirtualSensor v : virtualSensors) if (v != null) readings.add(v);
        }
        try {
            for (Reading r : readings) {
                // Matching is by name. Sensors sharing a name write to the same key, and the later
                // one wins.
                if (queries != null && !queries.contains(r.name)) continue;
                org.json.JSONArray data = new org.json.JSONArray();
                synchronized (r.samples) {
                    for (Object[] sample : r.samples) {
                        org.json.JSONArray values = new org.json.JSONArray();
                        // Widened to double, so 0.1f shows as 0.10000000149011612.
                        for (float f : (float[]) sample[1]) values.put((double) f);
                        data.put(new org.json.JSONArray().put(sample[0]).put(values));
                    }
                }
                out.put(r.name, new org.json.JSONObject().put("unit", r.unit).put("data", data));
            }
        } catch (org.json.JSONException e) {
            // JSONArray rejects NaN and infinite values with JSONException, which is rethrown
            // unchecked here.
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}
