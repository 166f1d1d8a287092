/*
 * Counts footsteps from raw accelerometer samples and reports each new total to a callback. One
 * shared instance holds the sensor, the callback and the filter state. getInstance must run before
 * registerStepSensor, which feeds samples through onSensorChanged into updateSteps. That method
 * uses the mean of the last 50 samples as the gravity direction and projects each sample onto it.
 * It sums the last 10 projections as a velocity estimate and counts a step when that sum rises
 * through a threshold at least 250 ms after the previous step.
 */
package ly.warp.sdk.utils.managers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import ly.warp.sdk.io.callbacks.WarplyHealthCallback;

public class WarplyHealthManager implements SensorEventListener {
    private static WarplyHealthCallback mHealthCallback;
    /**
     * Total steps since the instance was created; it is never reset, so it keeps growing across
     * unregister and register.
     */
    private long mSteps = 0;
    private static WarplyHealthManager mWarplyHealthManagerInstance;
    private static SensorManager mSensorManager;
    private static Sensor mSensor;
    /**
     * Fifty samples are averaged to estimate gravity, and ten vertical accelerations are summed to
     * estimate velocity.
     */
    private static final int ACCEL_RING_SIZE = 50;
    private static final int VEL_RING_SIZE = 10;
    /**
     * A step needs the velocity sum to cross 20 upward; 250,000,000 ns is the 250 ms minimum gap,
     * compared against SensorEvent timestamps, which are in nanoseconds.
     */
    private static final float STEP_THRESHOLD = 20f;
    private static final int STEP_DELAY_NS = 250000000;
    private int accelRingCounter = 0;
    private float[] accelRingX = new float[ACCEL_RING_SIZE];
    private float[] accelRingY = new float[ACCEL_RING_SIZE];
    private float[] accelRingZ = new float[ACCEL_RING_SIZE];
    private int velRingCounter = 0;
    private float[] velRing = new float[VEL_RING_SIZE];
    private long lastStepTimeNs = 0;
    /**
     * The previous velocity sum is kept so a step counts only on the upward crossing, not for
     * every sample that stays above the threshold.
     */
    private float oldVelocityEstimate = 0;

    /**
     * Only the first call sets up the instance. Later calls ignore their context, and this
     * overload never sets the callback; steps counted before a callback is set are told to no one.
     */
    public static WarplyHealthManager getInstance(Context context) {
        if (mWarplyHealthManagerInstance == null) {
            mWarplyHealthManagerInstance = new WarplyHealthManager();
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        return mWarplyHealthManagerInstance;
    }
    /**
     * The instance is set up only on the first call; every call stores healthCallback, which
     * replaces the one before.
     */
    public static WarplyHealthManager getInstance(Context context, WarplyHealthCallback healthCallback) {
        if (mWarplyHealthManagerInstance == null) {
            mWarplyHealthManagerInstance = new WarplyHealthManager();
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        mHealthCallback = healthCallback;
        return mWarplyHealthManagerInstance;
    }

    private void updateSteps(long timestamp, float x, float y, float z) {
        float[] currAccel = new float[3];
        // Store the new sample in the ring buffers
        currAccel[0] = x;
        currAccel[1] = y;
        currAccel[2] = z;
        // The counter is incremented before the write, so the first sample lands in slot 1 and
        // slot 0 is first filled by sample 50. Unfilled slots hold zero, so dividing by
        // min(counter, 50) gives the true mean; after 3 samples it is the sum of slots 1 to 3
        // divided by 3.
        accelRingCounter++;
        accelRingX[accelRingCounter % ACCEL_RING_SIZE] = currAccel[0];
        accelRingY[accelRingCounter % ACCEL_RING_SIZE] = currAccel[1];
        accelRingZ[accelRingCounter % ACCEL_RING_SIZE] = currAccel[2];
        float[] currAcceleration = new float[3];
        currAcceleration[0] = sum(accelRingX) / Math.min(accelRingCounter, ACCEL_RING_SIZE);
        currAcceleration[1] = sum(accelRingY) / Math.min(accelRingCounter, ACCEL_RING_SIZE);
        currAcceleration[2] = sum(accelRingZ) / Math.min(accelRingCounter, ACCEL_RING_SIZE);
        float[] direction = normalize(currAcceleration);
        // Projects the sample onto the unit gravity direction and subtracts the gravity magnitude,
        // leaving the acceleration along gravity with gravity removed; a phone held still gives
        // about zero.
        float verticalAcceleration = dot(direction, currAccel) - norm(currAcceleration);
        velRingCounter++;
        velRing[velRingCounter % VEL_RING_SIZE] = verticalAcceleration;
        // Summing the last ten vertical accelerations acts as a rough integral; the sum is not
        // scaled by the sample interval.
        float velocityEstimate = sum(velRing);
        // Example: sums of 18 then 22 count a step if more than 250 ms have passed since
        // lastStepTimeNs; a following 25 does not count, because the old sum is already above 20.
        if  ((velocityEstimate > STEP_THRESHOLD) &&(oldVelocityEstimate <= STEP_THRESHOLD)&& (timestamp - lastStepTimeNs > STEP_DELAY_NS)) {
            mSteps++;
            if (mHealthCallback != null)
                mHealthCallback.onStepCount(mSteps);
            lastStepTimeNs = timestamp;
        }
        oldVelocityEstimate = velocityEstimate;
    }

    private float sum(float[] arr) {
        float sum = 0;
        for (int i = 0; i < arr.length; i++) {
            sum += arr[i];
        }
        return sum;
    }

    private float[] cross(float[] arrA, float[] arrB) {
        float[] retArr = new float[3];
        retArr[0] = arrA[1] * arrB[2] - arrA[2] * arrB[1];
        retArr[1] = arrA[2] * arrB[0] - arrA[0] * arrB[2];
        retArr[2] = arrA[0] * arrB[1] - arrA[1] * arrB[0];
        return retArr;
    }

    private float norm(float[] arr) {
        float mag = 0;
        for (int i = 0; i < arr.length; i++) {
            mag += arr[i] * arr[i];
        }
        mag = (float) Math.sqrt(mag);
        return mag;
    }

    private float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private float[] normalize(float[] arr) {
        float[] retArr = new float[arr.length];
        for (int i = 0; i < arr.length; i++) {
            // Each element is divided by the full vector length; an all-zero mean gives NaN, and
            // since comparisons with NaN are false, no step is counted while NaN stays in the
            // velocity ring.
            retArr[i] = arr[i] / norm(arr);
        }
        return retArr;
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Only accelerometer events reach the step filter; values 0 to 2 are the x, y and z axes.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            updateSteps(sensorEvent.timestamp, sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    // register the listener to the accelerometer
    public void registerStepSensor() {
        // Uses the static manager and sensor set by getInstance; the window lengths are counted in
        // samples delivered at the SENSOR_DELAY_GAME rate.
        mSensorManager.registerListener(mWarplyHealthManagerInstance, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    //unregister the Listener
    public void  unregisterStepSensor() {
        // Stops the samples; the counts and ring buffers are kept, so a later register resumes
        // from the same state.
        mSensorManager.unregisterListener(mWarplyHealthManagerInstance);
    }
}
