/*
 * Draws a weekly line chart of step counts on a Canvas. onDraw puts seven labels along the bottom,
 * gives each point an x beside its label and a y from computeYs, then drawPoints joins the points
 * and drawSelectedValue prints the selected count above its point. Callers set the labels with
 * setXItem and setYItem and then call setData, which triggers a redraw. With no data, a centered
 * placeholder text is drawn instead. Tapping near a point selects it through mCurrNumIndex. The
 * size is taken only from EXACTLY measure specs.
 */
package com.tencent.qqpimsecure.plugin.locker.bg.pedometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

import java.util.HashMap;
import java.util.Map;

public class LineChartView
  extends View
{
  private int viewWidth;
  private int viewHeight;
  /**
   * Used twice: the label baseline sits topMargin above the bottom edge, and the plotted area ends
   * another 2 * topMargin above the labels.
   */
  private float topMargin = 50.0F;
  private int lineColor = Color.WHITE;
  private float mStrokeWidth = 8.0F;
  private float pointRadius = 10.0F;
  private Paint colorPaint;
  /**
   * Keys are column indices 0 to 6 and values are counts. A missing key is drawn on the baseline
   * and shown as 0.
   */
  private HashMap<Integer, Integer> dataMap;
  private String emptyText = "no data";
  private String[] xLabels = new String[0];
  private String[] yLabels = new String[0];
  /**
   * Top of the scale, recomputed by computeYs on every draw.
   */
  int maxValue = 0;
  Paint mPointPaint = new Paint();
  Paint linePaint = new Paint();
  /**
   * Index of the selected point, or -1 for none. It is public so the widget can preselect today.
   */
  public int mCurrNumIndex = -1;
  public int mTodayIndex = -1;
  /**
   * Screen coordinates from the last draw with data. They stay null before that, and touch
   * handling relies on them.
   */
  int[] pointX;
  int[] pointY;
  Paint valuePaint = new Paint();
  private Paint whitePaint;
  
  public LineChartView(Context context)
  {
    this(context, null);
    initPaints();
  }
  
  public LineChartView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
    initPaints();
  }
  
  /**
   * Creates no paints. Only the one- and two-argument constructors call initPaints, which onDraw
   * needs.
   */
  public LineChartView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  /**
   * Returns one y per yLabels entry, so yLabels must have at least as many entries as there are
   * points. Indices with no data sit on the baseline bottom.
   */
  int[] computeYs(int top, int bottom)
  {
    int[] ys = new int[this.yLabels.length];
    int peak = 0;
    for (Map.Entry<Integer, Integer> entry : this.dataMap.entrySet()) {
      peak = entry.getValue() > peak ? entry.getValue() : peak;
    }
    // the scale leaves room above the largest value
    this.maxValue = (peak * 4 / 3);
    // The floor also keeps the division below from dividing by zero when every count is 0. A peak
    // of 37 gives 49, so it is raised to 50.
    if (this.maxValue < 50) {
      this.maxValue = 50;
    }
    // Example: a peak of 900 gives maxValue 1200. With top 0 and bottom 600, a count of 900 maps
    // to 600 - 900*600/1200 = 150.
    int range = bottom - top;
    for (int i = 0; i < this.yLabels.length; i++)
    {
      if (this.dataMap.get(i) == null) {
        ys[i] = bottom;
      } else {
        // Integer arithmetic. Multiplying before dividing keeps small counts from rounding to the
        // baseline.
        ys[i] = (bottom - this.dataMap.get(i) * range / this.maxValue);
      }
    }
    return ys;
  }
  
  /**
   * Each point is drawn as a filled dot and joined to the one before it. The selected index gets
   * 1.7 times the radius, 17 px by default.
   */
  void drawPoints(Canvas canvas, int[] xs, int[] ys)
  {
    this.mPointPaint.setColor(this.lineColor);
    this.linePaint.setColor(this.lineColor);
    this.linePaint.setAntiAlias(true);
    this.linePaint.setStrokeWidth(this.mStrokeWidth);
    this.mPointPaint.setStyle(Paint.Style.FILL);
    for (int i = 0; i < this.xLabels.length; i++)
    {
      float radius = this.pointRadius;
      if (this.mCurrNumIndex == i) {
        radius = (float)(1.7D * this.pointRadius);
      }
      canvas.drawCircle(xs[i], ys[i], radius, this.mPointPaint);
      if (i > 0) {
        canvas.drawLine(xs[(i - 1)], ys[(i - 1)], xs[i], ys[i], this.linePaint);
      }
    }
  }
  
  void drawSelectedValue(Canvas canvas)
  {
    // The text sits 50 px above the point, but never above y = 10, so a value near the top stays
    // visible.
    if ((this.mCurrNumIndex != -1) && (this.mCurrNumIndex < this.pointX.length))
    {
      this.valuePaint.setColor(this.lineColor);
      this.valuePaint.setTextSize(30.0F);
      this.valuePaint.setTextAlign(Paint.Align.CENTER);
      String value = "" + (this.dataMap.get(this.mCurrNumIndex) == null ? 0 : this.dataMap.get(this.mCurrNumIndex));
      int y = this.pointY[this.mCurrNumIndex] - 50;
      if (y < 10) {
        y = 10;
      }
      canvas.drawText(value, this.pointX[this.mCurrNumIndex], y, this.valuePaint);
    }
  }
  
  void initPaints()
  {
    this.whitePaint = new Paint();
    this.whitePaint.setAntiAlias(true);
    this.whitePaint.setColor(Color.WHITE);
    this.colorPaint = new Paint();
    this.colorPaint.setAntiAlias(true);
    this.colorPaint.setColor(LockerPlugin.getInstance().getColor(R.color.e));
  }
  
  @Override
  protected void onDraw(Canvas canvas)
  {
    if ((!isInEditMode()) && (this.xLabels.length != 0) && (this.yLabels.length != 0))
    {
      // Label text size is viewWidth / 28, for example 25 for a width of 700.
      float width = getWidth();
      this.whitePaint.setTextSize(this.viewWidth / 14 / 2);
      this.colorPaint.setTextSize(this.viewWidth / 14 / 2);
      if ((this.dataMap != null) && (this.dataMap.size() != 0))
      {
        this.pointX = new int[this.xLabels.length];
        // Label text size is viewWidth/28. The first label starts one and a half thirds into the
        // first seventh, shifted left by one text size. For example, width 700 gives
        // x = 50 - 25 = 25.
        int doubleTextSize = this.viewWidth / 14;
        int labelY = (int)(this.viewHeight - this.topMargin);
        float column = width / 7.0F;
        float third = column / 3.0F;
        float x = third + third / 2.0F - doubleTextSize / 2;
        // one column per weekday, today's label drawn in white
        for (int i = 0; i < 7; i++)
        {
          Paint paint = this.colorPaint;
          if (i == this.mTodayIndex) {
            paint = this.whitePaint;
          }
          canvas.drawText(this.xLabels[i], x, labelY, paint);
          // A point's x is the center of its label, measured with whitePaint, plus 10 px.
          this.pointX[i] = ((int)(this.whitePaint.measureText(this.xLabels[i]) / 2.0F + x + 10.0F));
          x += column;
        }
        // The plot spans from 0 to labelY - 2 * topMargin. A height of 400 gives labelY 350 and a
        // bottom of 250.
        this.pointY = computeYs(0, (int)(labelY - this.topMargin * 2.0F));
        drawPoints(canvas, this.pointX, this.pointY);
        drawSelectedValue(canvas);
      }
      else
      {
        int textWidth = (int)this.whitePaint.measureText(this.emptyText);
        canvas.drawText(this.emptyText, this.viewWidth / 2 - textWidth / 2, this.viewHeight / 2, this.whitePaint);
      }
    }
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    int height = View.MeasureSpec.getSize(heightMeasureSpec);
    // Other modes keep the previous size, which is 0 until an EXACTLY spec arrives.
    if (widthMode == View.MeasureSpec.EXACTLY) {
      this.viewWidth = width;
    }
    if (heightMode == View.MeasureSpec.EXACTLY) {
      this.viewHeight = height;
    }
    setMeasuredDimension(this.viewWidth, this.viewHeight);
  }
  
  public void setData(HashMap<Integer, Integer> data)
  {
    this.dataMap = data;
    invalidate();
  }
  
  public void setXItem(String[] labels)
  {
    this.xLabels = labels;
  }
  
  public void setYItem(String[] labels)
  {
    this.yLabels = labels;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN: 
      // points are only known once they have been drawn
      if (this.pointX == null) {
        break;
      }
      int x = (int)event.getX();
      int y = (int)event.getY();
      int k = 0;
      while (k < this.pointX.length)
      {
        int dx = Math.abs(x - this.pointX[k]);
        int dy = Math.abs(y - this.pointY[k]);
        // Compares squared distances, so the hit radius is 4 * pointRadius, 40 px by default. The
        // first point within range wins.
        if (dx * dx + dy * dy <= 16.0F * this.pointRadius * this.pointRadius)
        {
          this.mCurrNumIndex = k;
          invalidate();
          break;
        }
        k += 1;
      }
      break;
    default: 
      break;
    }
    return super.onTouchEvent(event);
  }
}
