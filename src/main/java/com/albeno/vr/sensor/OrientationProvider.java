package com.albeno.vr.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the sensor readers: a subclass lists the sensors it wants in sensorList and handles
 * their events; start and stop register and unregister it for them.
 */
public abstract class OrientationProvider implements SensorEventListener
{
    protected List<Sensor> sensorList = new ArrayList<Sensor>();
    protected SensorManager sensorManager;

    public OrientationProvider(Context context)
    {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start()
    {
        // A sensor the device lacks is null, and the manager refuses it.
        for (Sensor sensor : sensorList)
        {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    public void stop()
    {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
}
