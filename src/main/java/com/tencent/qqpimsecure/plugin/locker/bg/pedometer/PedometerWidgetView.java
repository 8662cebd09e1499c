/*
 * Binds the pedometer card. After inflation it looks up the summary, detail, step text, chart and
 * toggle views, starts with the detail hidden, and fills in today's step count and an all-zero
 * week. Tapping the frame expands or collapses the detail and swaps the toggle label. When
 * StepCounter saves steps, refreshStep reads the history on a pool thread and posts the text and
 * chart update to the main thread.
 */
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

public class PedometerWidgetView
  extends LinearLayout
{
  LineChartView chartView;
  private View detailView;
  QTextView stepText;
  private View summaryView;
  QTextView toggleText;
  
  public PedometerWidgetView(Context context)
  {
    super(context);
  }
  
  public PedometerWidgetView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    // In edit mode nothing is bound, so the layout preview needs neither the plugin nor its
    // services.
    if (!isInEditMode())
    {
      this.detailView = findViewById(R.id.c3);
      this.summaryView = findViewById(R.id.c0);
      this.stepText = ((QTextView)findViewById(R.id.c2));
      this.chartView = ((LineChartView)findViewById(R.id.c4));
      this.detailView.setVisibility(View.GONE);
      this.toggleText = ((QTextView)findViewById(R.id.bz));
      ((FrameLayout)findViewById(R.id.bx)).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          if (PedometerWidgetView.this.detailView.getVisibility() != View.VISIBLE)
          {
            FocusModeDetailView.expand(PedometerWidgetView.this.detailView, PedometerWidgetView.this.summaryView, false);
            PedometerWidgetView.this.toggleText.setText(LockerPlugin.getInstance().getString(R.string.c5));
            // Only expanding reports, with id 264729 and data "2". Collapsing sends nothing.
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
        // A zero week stands until the first refresh, though setChartView still puts today's live
        // count into today's slot.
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
  
  public void refreshStep()
  {
    ((ThreadPoolService)LockerPlugin.getInstance().getPluginContext().getService(4)).addTask(new Runnable()
    {
      @Override
      public void run()
      {
        // checkDayChange runs on the same worker before the history is read.
        StepCounter.getInstance().checkDayChange();
        final long[] history = StepCounter.getInstance().getStepHistory();
        // The views are updated only on the main looper, using the history captured on the worker.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
          @Override
          public void run()
          {
            PedometerWidgetView.this.setStepText(StepCounter.getInstance().steps);
            PedometerWidgetView.this.setChartView(history);
          }
        });
      }
    }, "");
  }
  
  /**
   * counts must have seven entries and is changed in place: today's slot is overwritten with the
   * live step count.
   */
  public void setChartView(long[] counts)
  {
    String[] xLabels = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };
    // Eleven blank labels, because computeYs returns one y per y label, so this covers all seven
    // columns.
    String[] yLabels = { "", "", "", "", "", "", "", "", "", "", "" };
    int today = StepDataManager.getInstance().getTodayIndex();
    // Today's column is relabelled, highlighted and preselected, so the chart opens showing
    // today's value.
    xLabels[today] = "今天";
    counts[today] = StepCounter.getInstance().steps;
    this.chartView.mCurrNumIndex = today;
    this.chartView.mTodayIndex = today;
    this.chartView.setXItem(xLabels);
    this.chartView.setYItem(yLabels);
    HashMap<Integer, Integer> data = new HashMap<Integer, Integer>();
    int i = 0;
    while (i < counts.length)
    {
      // Counts are cast to int for the chart map.
      data.put(i, (int)counts[i]);
      i += 1;
    }
    this.chartView.setData(data);
  }
  
  public void setStepText(long steps)
  {
    this.stepText.setText("" + steps);
  }
}
