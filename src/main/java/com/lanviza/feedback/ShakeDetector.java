/*
 * Decides from accelerometer readings when the device is being shaken. Each reading is marked as
 * over or under a force threshold and added to a half-second sliding window. When the window spans
 * at least 250 ms with about three quarters of its samples over the threshold, the window is
 * cleared and the callback fires. Window samples form a linked list whose nodes are recycled
 * through a small pool.
 */
package com.lanviza.feedback;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;
import java.util.List;

/*
 * Listens the accelerometer, and notifies the Manager when a shake event occurs.
 */
public class ShakeDetector implements SensorEventListener {

    private final ShakeWindow window = new ShakeWindow();

    // Minimum acceleration for a sample to count as shaking.
    public static final int MIN_THRESHOLD = 11;
    public static final int DEFAULT_THRESHOLD = 13;
    public static final int MAX_THRESHOLD = 15;
    /**
     * Compared in m/s² against total acceleration, gravity included, so a phone lying still (about
     * 9.8) stays under the default of 13.
     */
    private int threshold = DEFAULT_THRESHOLD;

    /**
     * Notified when a shake is detected.
     */
    public interface ShakeCallback {
        void onShake();
    }

    private ShakeCallback callback;

    static class ShakeSample {

        long timestamp;
        boolean shaking;
        ShakeSample next;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        window.add(event.timestamp, isOverThreshold(event));
        if (window.isShaking()) {
            // Clearing first means the same burst of readings cannot fire again; the next shake
            // needs a fresh 250 ms of samples.
            window.clear();
            if (callback != null) {
                callback.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private boolean isOverThreshold(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The squared magnitude is compared with the squared threshold, so no square root is
        // needed: with the default 13, a reading of (10, 8, 5) gives 189 > 169 and counts as
        // shaking.
        double total = x * x + y * y + z * z;
        return total > threshold * threshold;
    }

    public void setCallback(ShakeCallback callback) {
        this.callback = callback;
    }

    static class ShakeWindow {

        private static final long WINDOW_NANOS = 500_000_000; // 500 ms
        private static final long MIN_SHAKE_SPAN_NANOS = 250_000_000; // 250 ms
        private static final int MIN_SHAKE_SAMPLES = 4;

        private final SamplePool pool = new SamplePool();
        private ShakeSample head;
        private ShakeSample tail;
        private int size;
        private int shakeCount;

        void add(long timestamp, boolean shaking) {
            // Trimming happens before adding and only while at least four samples remain, so once
            // the window has held four samples it never has fewer than four after an add, even
            // after a long pause in readings.
            trimOld(timestamp - WINDOW_NANOS);
            ShakeSample sample = pool.obtain();
            sample.timestamp = timestamp;
            sample.shaking = shaking;
            sample.next = null;
            if (tail != null) {
                tail.next = sample;
            }
            tail = sample;
            if (head == null) {
                head = sample;
            }
            size++;
            if (shaking) {
                shakeCount++;
            }
        }

        void clear() {
            while (head != null) {
                ShakeSample sample = head;
                head = sample.next;
                pool.recycle(sample);
            }
            tail = null;
            size = 0;
            shakeCount = 0;
        }

        void trimOld(long cutoffTimestamp) {
            // A head sample is old when it is more than WINDOW_NANOS older than the new reading,
            // and shakeCount is lowered for each shaking sample dropped.
            while (size >= MIN_SHAKE_SAMPLES && head != null && (cutoffTimestamp - head.timestamp) > 0) {
                ShakeSample sample = head;
                if (sample.shaking) {
                    shakeCount--;
                }
                size--;
                head = sample.next;
                if (head == null) {
                    tail = null;
                }
                pool.recycle(sample);
            }
        }

        /**
         * Returns the samples oldest first in a new list and leaves the window unchanged.
         */
        List<ShakeSample> samples() {
            List<ShakeSample> result = new ArrayList<>();
            ShakeSample sample = head;
            while (sample != null) {
                result.add(sample);
                sample = sample.next;
            }
            return result;
        }

        boolean isShaking() {
            // A single sample, or a window spanning less than 250 ms, never counts as shaking.
            if (tail == null || head == null
                    || tail.timestamp - head.timestamp < MIN_SHAKE_SPAN_NANOS) {
                return false;
            }
            // The shifts give floor(size/2) + floor(size/4): 10 samples need 7 shaking ones, and 4
            // samples need 3.
            int threshold = (size >> 1) + (size >> 2); // 75%
            return shakeCount >= threshold;
        }
    }

    static class SamplePool {

        private ShakeSample head;

        /**
         * Takes a recycled sample when there is one and allocates only when the pool is empty, so
         * after warm-up new readings reuse old nodes.
         */
        ShakeSample obtain() {
            ShakeSample sample = head;
            if (sample == null) {
                sample = new ShakeSample();
            } else {
                head = sample.next;
            }
            return sample;
        }

        void recycle(ShakeSample sample) {
            // The caller must no longer use the sample, since its next link is overwritten here.
            sample.next = head;
            head = sample;
        }
    }
}
