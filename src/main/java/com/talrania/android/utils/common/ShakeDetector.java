package com.talrania.android.utils.common;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.talrania.android.utils.logging.Log2;

/**
 * Detection of how many shakes were detected
 * 
 */
public class ShakeDetector implements SensorEventListener 
{

    /**
     * A shake counts when the computed force is at least 1.90 g. Counted shakes need 250 ms
     * between them, and a gap longer than 3 s starts a new count at 1.
     */
    private static final Log2 log = Log2.getLogger(ShakeDetector.class);

    private final boolean reserved;

    private boolean useMagnitude = true;

    private ActivityCallback listener;

    private long lastShakeTime;

    private int shakeCount;

    public ShakeDetector()
        {
        this.reserved = false;
        }

    private double magnitude(float x, float y, float z)
        {
        // At rest this is about 1 g from gravity alone. A reading of 15, 10 and 5 m/s² gives about
        // 1.53, 1.02 and 0.51 g and a magnitude near 1.91, which is enough.
        return Math.sqrt(x*x + y*y + z*z) ;
        }

    private double shakeForce(float x, float y, float z)
        {
        double result = 0;
        float x1 = Math.abs(x);
        float y1 = Math.abs(y);
        final float minForce = 1.6f;
        // The alternative measure is all or nothing: exactly the 1.90 threshold when both x and y
        // exceed 1.6 g in absolute value, otherwise 0.
        if (x1 > minForce && y1 > minForce)
            {
            // we have a shake
            result = 1.90f;
            }
        return result;
        }

    private ActivityCallback getListener()
        {
        return this.listener;
        }

    private double computeForce(float x, float y, float z)
        {
        return this.useMagnitude ?  magnitude(x, y, z) : shakeForce(x, y, z);
        }

    public void reset()
        {
        // Only the count is cleared; lastShakeTime is kept, so the 250 ms spacing still applies to
        // the next shake.
        this.shakeCount = 0;
        }

    public void setListener(ActivityCallback listener)
        {
        this.listener = listener;
        }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

    @Override
    public void onSensorChanged(SensorEvent event) 
        {
        final ActivityCallback c = getListener();

        if (c != null)
            {
            final float x = event.values[0]/SensorManager.GRAVITY_EARTH;
            final float y = event.values[1]/SensorManager.GRAVITY_EARTH;
            final float z = event.values[2]/SensorManager.GRAVITY_EARTH;
            if (this.computeForce(x, y, z) >= 1.90f)
                {
                final long now = System.currentTimeMillis();
                // lastShakeTime starts at 0, so the first strong reading always counts and, being
                // far older than 3 s, resets the count.
                if (this.lastShakeTime + 250 <= now)
                    {
                    if (this.lastShakeTime + 3000 < now)
                        {
                        this.shakeCount = 0; // reset
                        }
                    this.lastShakeTime = now;
                    this.shakeCount += 1;
                    c.onShake(this.shakeCount);
                    }
                }
            }
        }
}
