package com.brinetia.brinetia.utils

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.receivers.AlarmReceiver

/**
 * Motion sensor samples for fraud checks (feature "data_collection"): the first four moments of
 * the accelerometer over a short window, logged as one analytics event. New users are sampled
 * again later through the SENSOR_COLLECTION alarm.
 */
object DataCollectionManager {
    private const val FEATURE = "data_collection"
    private const val SIGNUP_TIME_KEY = "data_collection_signup_time"
    private const val MOMENT_ORDER = 4
    private const val AXES = 3
    private const val WINDOW_MS = 10_000L
    private const val RAW_DELAY_MS = 60 * 60 * 1000L

    fun setSignupTime(time: Long) {
        PrefUtils.saveToPrefs(SIGNUP_TIME_KEY, time.toString())
    }

    /**
     * For new users: samples again in an hour.
     */
    fun startSensorRawSampling() {
        val context = AppManager.getAppContext() ?: return
        if (!FeatureManager.checkEnabled(FEATURE)) return
        AlarmReceiver().setAlarm(context, AlarmReceiver.SENSOR_COLLECTION, RAW_DELAY_MS)
    }

    fun startSensorMomentSampling() {
        if (FeatureManager.checkEnabled(FEATURE)) registerSensorsForSampling("moment_sensor_event_listener")
    }

    /**
     * Listens to the accelerometer for a few seconds, then logs the moments under the tag.
     */
    fun registerSensorsForSampling(tag: String) {
        val context = AppManager.getAppContext() ?: return
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        val statistic = SensorSampleStatistic(MOMENT_ORDER, AXES)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) = statistic.updateValues(event.values.copyOf(AXES))
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        Handler(Looper.getMainLooper()).postDelayed({
            sensorManager.unregisterListener(listener)
            val params = Bundle()
            params.putString("TAG", tag)
            params.putInt("SAMPLES", statistic.getSampleSize())
            params.putLong("SIGNUP_TIME", PrefUtils.getLong(SIGNUP_TIME_KEY))
            statistic.getValues().forEachIndexed { moment, values ->
                values.forEachIndexed { axis, value -> params.putFloat("M${moment + 1}_$axis", value) }
            }
            Analytics.logEvent("SENSOR_SAMPLE", params, context)
        }, WINDOW_MS)
    }
}
