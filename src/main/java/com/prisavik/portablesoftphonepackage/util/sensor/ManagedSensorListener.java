package com.prisavik.portablesoftphonepackage.util.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Arrays;

/**
 * A ManagedSensorListener can be registered on a sensor and will forward changes.
 */
public abstract class ManagedSensorListener implements SensorEventListener
{
	/**
	 * Other SensorEventListener which will be called on changes.
	 */
	 private SensorEventListener mListener;
	
	private final SensorManager mSensorManager;
	/**
	 * The previous values of the sensor, saved to check if they
	 * have changed. The sensor sends often identical values on one change, because
	 * it goes up and down quickly.
	 */
	private float[] mLastSensorValues;
	/**
	 * This starts at 0, so the first interval is the full epoch time. That interval dominates the
	 * sum until it is overwritten after 10 changes, so jitter can be detected from the 11th change
	 * on.
	 */
	private long mLastChange = 0;
	
	/**
	 * The sum of the last 10 intervals is compared with this value. For example, 10 changes within
	 * 3.5 s (average under 350 ms) count as jitter.
	 */
	private static final long JITTER_DETECTION_THRESHOLD = 3500; // Milliseconds
	private static final int JITTER_DETECTION_SET_SIZE = 10;
	private final long[] mSensorChanges = new long[JITTER_DETECTION_SET_SIZE];
	private int mIndex = 0;

	/**
	 * This ensures onJitterDetected fires once per burst. It is cleared when the sum rises above
	 * the threshold again, or by reset().
	 */
	private boolean mJitterPrevented = false;
	
	/**
	 *  If set to true a check is made if the registered sensor gets spammed with
	 *  messages in a short timeframe. If so, onJitterDetected() is called and
	 *  the listener is unregistered.
	 */
	private boolean mPreventJitter;

	public ManagedSensorListener(SensorManager aSensorManager)
	{
		if(aSensorManager == null)
		{
			throw new NullPointerException("ManagedSensorListener() SensorManager parameter may not be null!");
		}
		mSensorManager = aSensorManager;
	}

	/**
	 * Checks whether the sensor values have changed. Override this method
	 * if necessary.
	 * <p>
	 * 1) The SensorEvent passed must be valid.
	 * <p>
	 * 2) The previous values of the sensor are compared with the new ones. This way
	 * noise is eliminated - the sensor sends often identical values on one change, because
	 * it goes up and down quickly.
	 * <p>
	 * @return True if this SensorManager should be triggered and send the event
	 * to the other listener.
	 */
	protected boolean hasSensorChanged(SensorEvent event) {
		// While mLastSensorValues is null, a non-null event never compares equal, so the first
		// event always counts as a change.
		return event != null &&
				!Arrays.equals(mLastSensorValues, event.values);
	}


	/**
	 * Notifies the other listener that the sensor has changed.
	 */
	protected void notifySensorChanged(SensorEvent event) {
		if (mListener != null)
		{
			// Pre-processing happens only when a listener is set, and it may modify event.values
			// in place.
			preProcessOnSensorChanged(event);
			mListener.onSensorChanged(event);
		}
	}

	@Override
	public synchronized void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		if( mListener != null )
		{
			mListener.onAccuracyChanged(sensor, accuracy);
		}
	}

	/**
	 * This method is called when the sensor spams the system. The default
	 * implementation forwards the event to the other listener.
	 */
	protected void onJitterDetected(SensorEvent event) {
		notifySensorChanged(event);
	}

	@Override
	public final synchronized void onSensorChanged(SensorEvent event)
	{
		// Only events with changed values are timed or forwarded. Repeated identical readings are
		// ignored.
		if (hasSensorChanged(event))
		{
			// The copy is taken before forwarding, so it holds the raw readings, not the values
			// as left by preProcessOnSensorChanged or onJitterDetected.
			mLastSensorValues = Arrays.copyOf(event.values, event.values.length);

			if (!mPreventJitter) {
				notifySensorChanged(event);
			} else {
				long currentTime = System.currentTimeMillis();

				mSensorChanges[mIndex] = currentTime - mLastChange;
				mLastChange = currentTime;

				mIndex += 1;
				if (mIndex == mSensorChanges.length) {
					mIndex = 0;
				}

				long trend = 0;

				for(long sensorChange : mSensorChanges) {
					trend += sensorChange;
				}

				if (trend < JITTER_DETECTION_THRESHOLD) {
					if (!mJitterPrevented) {
						mJitterPrevented = true;

						// This must run before unregisterSensorListener(), which nulls mListener.
						// Otherwise the default forwarding would be dropped.
						onJitterDetected(event);

						unregisterSensorListener();
					}
				} else {
					mJitterPrevented = false;
					notifySensorChanged(event);
				}
			}
		}
	}

	/**
	 * This method is called then when the sensor has changed and before
	 * the other listener is notified in order to pre-process the event.
	 * <p>
	 */
	protected void preProcessOnSensorChanged( SensorEvent event )
	{
		//the default implementation does nothing. To be overridden if necessary
	}

	/**
	 * Registers a new sensor listener for a given sensor.
	 * <p>
	 *
	 * @param sensorType The type of the sensor which should be used. 
	 * @param samplingPeriodUs
	 * @param aPreventJitter If set to true a check is made if the registered sensor gets spammed with
	 * messages in a short timeframe. If so, onJitterDetected() is called and
	 * the listener is unregistered.
	 *
	 */
	public synchronized boolean registerSensorListener(SensorEventListener other,
			int sensorType, int samplingPeriodUs, boolean aPreventJitter)
	{
		boolean result = false;

		// A second call while a listener is set returns false and changes nothing.
		if(other != null && mListener == null)
		{
			mListener = other;
			mPreventJitter = aPreventJitter;
			// mListener stays set even if this returns false, so further registrations fail until
			// unregisterSensorListener() or reset().
			result = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(sensorType), samplingPeriodUs);
		}

		return result;
	}
	
	/**
	 * Resets the listener by un-registering the sensor and resetting the
	 * internal variables related to the jitter detection.
	 */
	public synchronized void reset() {
		// Clearing the jitter window gives the next registration the same 11-change start as a new
		// instance.
		unregisterSensorListener();
		
		mLastSensorValues = null;
		mLastChange = 0;
		
		mIndex = 0;
		mJitterPrevented = false;
		
		Arrays.fill(mSensorChanges, 0);
	}
	
	/**
	 * Unregister the listener.
	 */
	public synchronized void unregisterSensorListener()
	{
		if (mListener != null)
		{
			mSensorManager.unregisterListener(this);
			mListener = null;
		}
	}
}
