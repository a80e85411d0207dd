package com.prisavik.portablesoftphonepackage.util.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * This class registers a proximity sensor listener and pre-processes the values retrieved by
 * the sensor, so that near is reported as 0 and far as 1.
 */
public class ProximitySensorListener extends  ManagedSensorListener {

    /**
     * -1 marks a raw extreme that has not been seen yet.
     */
    private float mValueMin = -1;
    private float mValueMax = -1;

    public ProximitySensorListener(SensorManager sensorManager) {
        super(sensorManager);
    }


    @Override
    protected void onJitterDetected(SensorEvent event) {
        // send the far value: the learned maximum, or 1 while none is known
        event.values[0] = mValueMax != -1 ? mValueMax : 1;

        // The value still passes through preProcessOnSensorChanged and is matched against the
        // raw extremes. With none learned yet, 1 becomes the maximum and is reported as 1.
        notifySensorChanged(event);
    }

    @Override
    protected void preProcessOnSensorChanged( SensorEvent event )
    {
        // perform pre-processing on the event
        if(event != null)
        {
            // A reading equal to a known extreme maps directly to 0 or 1.
            if ( event.values[0] == mValueMin )
            {
                // it is near
                event.values[0] = 0;
            }
            else if (event.values[0] == mValueMax)
            {
                // it is far
                event.values[0] = 1;
            }
            else
            {
                // For the first new reading, only exactly 0 is taken as near. For example, a first
                // reading of 5 sets max 5 and is reported as far.
                if (mValueMin == -1 && mValueMax == -1)
                {
                    // we haven't received min & max value yet
                    if (event.values[0] == 0)
                    {
                        // assume it is near
                        mValueMin = event.values[0];
                        event.values[0] = 0;
                    }
                    else
                    {
                        // assume it is far
                        mValueMax = event.values[0];
                        event.values[0] = 1;
                    }
                }
                else if (mValueMin == -1)
                {
                    // we have not discovered the minimum yet
                    if (event.values[0] > mValueMax)
                    {
                        // it was the maximum
                        mValueMin = mValueMax;
                        // A reading above the lone maximum means the old maximum was really the
                        // minimum. For example, max 3 and then 8 give min 3, max 8, reported far.
                        mValueMax = event.values[0];

                        event.values[0] = 1;
                    }
                    else
                    {
                        // A reading at or below the lone maximum becomes the minimum and is
                        // reported near.
                        mValueMin = event.values[0];
                        event.values[0] = 0;
                    }
                }
                else if (mValueMax == -1)
                {
                    // we have not discovered the maximum yet
                    if (event.values[0] < mValueMin)
                    {
                        // it was the minimum
                        mValueMax = mValueMin;
                        // This mirrors the case above. For example, min 5 and then 2 give max 5,
                        // min 2, reported near.
                        mValueMin = event.values[0];

                        event.values[0] = 0;
                    }
                    else
                    {
                        mValueMax = event.values[0];
                        event.values[0] = 1;
                    }
                }
                else
                {
                    // got min & max value already - assume near/far based on it
                    if (event.values[0] < (mValueMin + mValueMax) / 2)
                    {
                        // Readings below the midpoint of min and max count as near. For example,
                        // with min 0 and max 5, a reading of 3 is reported as 1.
                        event.values[0] = 0;
                    }
                    else
                    {
                        event.values[0] = 1;
                    }
                }
            }
        }
    }

    /**
     * Registers the listener on the proximity sensor with the normal sampling rate.
     */
    synchronized public boolean registerSensorListener(SensorEventListener other, boolean aPreventJitter)
    {
        // SENSOR_DELAY_NORMAL is one of the rate constants registerListener accepts in place of a
        // period in microseconds.
        return super.registerSensorListener(other, Sensor.TYPE_PROXIMITY, SensorManager.SENSOR_DELAY_NORMAL, aPreventJitter);
    }
}
