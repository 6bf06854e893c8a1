/*
 * Keeps the latest gyroscope, accelerometer and magnetometer readings in reusable arrays and
 * passes them to native code. The constructor adds the three sensors to the inherited sensor list.
 * Accelerometer and magnetometer events only refresh their arrays, while each gyroscope event also
 * triggers the native call, so native code gets the newest gyroscope sample with whatever readings
 * of the other two sensors arrived last.
 */
package com.albeno.vr.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.albeno.vr.NativeInterface;

public class SensorFusionInfo extends OrientationProvider
{
    private static final String TAG = "SensorFusion";

    private float[] gyro = new float[3];
    private float[] magnet = new float[3];
    private float[] accel = new float[3];
    private float[] accMagOrientation = new float[3];

    Context ctx;

    public SensorFusionInfo(Context context)
    {
        super(context);

        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
    }
    
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        switch (event.sensor.getType())
        {
            case Sensor.TYPE_ACCELEROMETER:
                // Only the first three values are copied, into the same array object each time.
                System.arraycopy(event.values, 0, accel, 0, 3);
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, magnet, 0, 3);
                break;

            case Sensor.TYPE_GYROSCOPE:
                System.arraycopy(event.values, 0, gyro, 0, 3);

                // The event timestamp is in nanoseconds, and the native call runs as often as
                // gyroscope events arrive.
                SendToNative(event.timestamp);
                break;
        }
    }

    public void SendToNative(long time)
    {
        NativeInterface.nativeSensor(gyro, magnet, accel, accMagOrientation, time);
    }
}
