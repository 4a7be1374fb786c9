/*
 * Keeps the latest accelerometer reading in a static array. start registers a listener once, at
 * game rate, that copies each event into xyz under a lock on xyz. getAcc copies the reading out,
 * or gives zeros before the first start. stop unregisters the listener and clears senMan so that a
 * later start registers again.
 */
package com.callelin.roboremofree;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

//accelerometer manager

public class VBAcc {

    private static SensorManager senMan;
    private static SensorEventListener accListener;
    /**
     * Also serves as the lock shared by the listener and getAcc.
     */
    private static float[] xyz;

    /**
     * fills r with the last accelerometer values, or zeros if not started
     */
    public static void getAcc(float[] r)
    {
        if(xyz == null)
        {
            r[0] = 0.0f;
            r[1] = 0.0f;
            r[2] = 0.0f;
            return;
        }

        // The lock keeps a reader from seeing a triple that is only partly updated.
        synchronized(xyz)
        {
            r[0] = xyz[0];
            r[1] = xyz[1];
            r[2] = xyz[2];
        }
    }


    public static void start()
    {
        //already started
        if(senMan != null) return;

        xyz = new float[3];
        xyz[0] = 0.0f;
        xyz[1] = 0.0f;
        xyz[2] = 0.0f;

        accListener = new SensorEventListener()
        {
            public void onSensorChanged(SensorEvent ev)
            {
                synchronized(xyz)
                {
                    xyz[0] = ev.values[0];
                    xyz[1] = ev.values[1];
                    xyz[2] = ev.values[2];
                }
            }

            public void onAccuracyChanged(Sensor sensor, int accuracy)
            {
            }
        };

        senMan = (SensorManager)VBWin.mainActivity.getSystemService(Context.SENSOR_SERVICE);
        // Without a sensor service, getAcc keeps returning zeros and a later start tries again.
        if(senMan == null) return;

        Sensor acc = senMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        senMan.registerListener(accListener, acc, SensorManager.SENSOR_DELAY_GAME);
    }


    public static void stop()
    {
        if(senMan == null) return;

        senMan.unregisterListener(accListener);

        // Cleared so that start can register again; xyz keeps the last values.
        senMan = null;
        accListener = null;
    }

}
