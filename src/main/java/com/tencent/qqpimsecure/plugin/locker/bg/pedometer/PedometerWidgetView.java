package com.tencent.qqpimsecure.plugin.locker.bg.pedometer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.bg.PiLockerUD;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.widget.focusmode.FocusModeDetailView;

import java.util.HashMap;

import tcs.ThreadPoolService;

import uilib.components.QTextView;

/**
 * Step widget: a today count plus a weekly chart that expands and collapses.
 */
public class PedometerWidgetView
  extends LinearLayout
{
  LineChartView chartView;
  private View detailView;
  QTextView stepText;
  private View summaryView;
  QTextView toggleText;
  
  public PedometerWidgetView(Context paramContext)
  {
    super(paramContext);
  }
  
  public PedometerWidgetView(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
  }
  
  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    if (!isInEditMode())
    {
      this.detailView = findViewById(R.id.c3);
      this.summaryView = findViewById(R.id.c0);
      this.stepText = ((QTextView)findViewById(R.id.c2));
      this.chartView = ((LineChartView)findViewById(R.id.c4));
      this.detailView.setVisibility(8);
      this.toggleText = ((QTextView)findViewById(R.id.bz));
      ((FrameLayout)findViewById(R.id.bx)).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View paramAnonymousView)
        {
          // Anything other than VISIBLE counts as collapsed. Only expanding sends a report.
          if (PedometerWidgetView.this.detailView.getVisibility() != 0)
          {
            FocusModeDetailView.expand(PedometerWidgetView.this.detailView, PedometerWidgetView.this.summaryView, false);
            PedometerWidgetView.this.toggleText.setText(LockerPlugin.getInstance().getString(R.string.c5));
            PiLockerUD.getInstance().reportWhenReady(264729, "2");
            return;
          }
          FocusModeDetailView.collapse(PedometerWidgetView.this.detailView, 0, null);
          PedometerWidgetView.this.toggleText.setText(LockerPlugin.getInstance().getString(R.string.c6));
        }
      });
      if (!isInEditMode())
      {
        setStepText(StepCounter.getInstance().steps);
        // Starts at zeros. setChartView then fills today's slot from the live counter.
        setChartView(new long[] { 0L, 0L, 0L, 0L, 0L, 0L, 0L });
        StepCounter.getInstance().setStepListener(new StepCounter.StepListener()
        {
          @Override
          public void onStepsSaved()
          {
            PedometerWidgetView.this.refreshStep();
          }
        });
      }
    }
  }
  
  /**
   * The day-change check and history read run on a pool thread. Views are updated only after
   * posting back to the main looper.
   */
  public void refreshStep()
  {
    ((ThreadPoolService)LockerPlugin.getInstance().getPluginContext().getService(4)).addTask(new Runnable()
    {
      @Override
      public void run()
      {
        StepCounter.getInstance().checkDayChange();
        final long[] arrayOfLong = StepCounter.getInstance().getStepHistory();
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
          @Override
          public void run()
          {
            PedometerWidgetView.this.setStepText(StepCounter.getInstance().steps);
            PedometerWidgetView.this.setChartView(arrayOfLong);
          }
        });
      }
    }, "");
  }
  
  public void setChartView(long[] paramArrayOfLong)
  {
    // Today's weekday label is replaced, and today is selected by default.
    String[] arrayOfString1 = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };
    // Eleven entries, which sets the length of the y array and must be at least seven.
    String[] arrayOfString2 = { "", "", "", "", "", "", "", "", "", "", "" };
    int i = StepDataManager.getInstance().getTodayIndex();
    arrayOfString1[i] = "今天";
    // Writes into the caller's array. The live count overrides any stored value for today.
    paramArrayOfLong[i] = StepCounter.getInstance().steps;
    this.chartView.mCurrNumIndex = i;
    this.chartView.mTodayIndex = i;
    this.chartView.setXItem(arrayOfString1);
    this.chartView.setYItem(arrayOfString2);
    HashMap localHashMap = new HashMap();
    i = 0;
    while (i < paramArrayOfLong.length)
    {
      // Counts are cast to int.
      localHashMap.put(Integer.valueOf(i), Integer.valueOf((int)paramArrayOfLong[i]));
      i += 1;
    }
    this.chartView.setData(localHashMap);
  }
  
  public void setStepText(long paramLong)
  {
    this.stepText.setText("" + paramLong);
  }
}
