/*
 * A process-wide singleton that turns the cumulative step-counter sensor readings into a count for
 * the current day. register loads today's stored count and subscribes to the sensor. Each reading
 * goes through onSystemSteps, which first rolls the day over if needed, then adds the increase
 * since the last stored reading. It persists both the reading and the count through
 * StepDataManager and then notifies the listener. steps is the live count, and getStepHistory
 * reads the stored week counts. Sensor handling and checkDayChange synchronize on the instance.
 */
package com.tencent.qqpimsecure.plugin.locker.bg.pedometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.format.DateUtils;

import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

import java.util.TimeZone;

/**
 * Today's steps from the step-counter sensor. The sensor gives the steps since boot; the count
 * and the last sensor value are kept with StepDataManager, so counting goes on across restarts
 * and reboots and starts again from 0 each day.
 */
public class StepCounter implements SensorEventListener
{
  public interface StepListener
  {
    void onStepsSaved();
  }
  
  private static StepCounter instance;
  /** Today's steps. */
  public long steps;
  private StepListener listener;
  
  private StepCounter() {}
  
  public static synchronized StepCounter getInstance()
  {
    if (instance == null) {
      instance = new StepCounter();
    }
    return instance;
  }
  
  /** Local calendar days since 1970-01-01; consecutive days give consecutive numbers. */
  public static int getDayIndex(long millis)
  {
    // Adding the zone offset before dividing makes days end at local midnight: at UTC+8, 16:00 UTC
    // on day 0 becomes 24 h, which is day index 1.
    return (int) ((millis + TimeZone.getDefault().getOffset(millis)) / DateUtils.DAY_IN_MILLIS);
  }
  
  private SensorManager getSensorManager()
  {
    return (SensorManager) LockerPlugin.getInstance().getPluginContext().appContext.getSystemService(Context.SENSOR_SERVICE);
  }
  
  public boolean hasStepSensor()
  {
    return getSensorManager().getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
  }
  
  public void register()
  {
    StepDataManager data = StepDataManager.getInstance();
    int today = getDayIndex(System.currentTimeMillis());
    // A stored count is resumed only if it belongs to today; otherwise counting restarts at 0, and
    // the first reading's checkDayChange moves the stored day forward.
    this.steps = data.getLastDate() == today ? data.queryCount(today) : 0L;
    // hasStepSensor tells whether a default step-counter sensor exists before registering.
    getSensorManager().registerListener(this, getSensorManager().getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_NORMAL);
  }
  
  public void unregister()
  {
    getSensorManager().unregisterListener(this);
  }
  
  public void setStepListener(StepListener listener)
  {
    this.listener = listener;
  }
  
  /** On a new day the count starts from 0; the days before stay stored. */
  public synchronized void checkDayChange()
  {
    StepDataManager data = StepDataManager.getInstance();
    int today = getDayIndex(System.currentTimeMillis());
    // Only the count is reset here; the last sensor value stays, so steps between yesterday's last
    // reading and today's first reading are added to today.
    if (data.getLastDate() != today) {
      this.steps = 0L;
      data.setLastDate(today);
      data.saveRecord(today, 0L);
    }
  }
  
  public long[] getStepHistory()
  {
    return StepDataManager.getInstance().getWeekCounts();
  }
  
  @Override
  public void onSensorChanged(SensorEvent event)
  {
    onSystemSteps((long) event.values[0]);
  }
  
  /**
   * Adds the steps since the last sensor value. The first value ever is only the baseline; a
   * value below the last one means the device rebooted, and all its steps are new.
   */
  synchronized void onSystemSteps(long systemSteps)
  {
    checkDayChange();
    StepDataManager data = StepDataManager.getInstance();
    long last = data.getLastSystemStep();
    // A negative stored value means no reading has been kept yet, so this reading only becomes the
    // baseline.
    if (last >= 0) {
      // Example: a last value of 1000 and a reading of 1050 add 50; after a reboot a reading of 30
      // is below 1000, so all 30 are added.
      this.steps += systemSteps >= last ? systemSteps - last : systemSteps;
    }
    // The baseline and the count are both written before the listener runs, so onStepsSaved sees
    // the stored values.
    data.setLastSystemStep(systemSteps);
    data.saveRecord(getDayIndex(System.currentTimeMillis()), this.steps);
    if (this.listener != null) {
      this.listener.onStepsSaved();
    }
  }
  
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
