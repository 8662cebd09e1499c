package com.tencent.qqpimsecure.plugin.locker.bg.pedometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Seven-column line chart. Nothing is drawn until both label arrays are non-empty. A null or empty
 * data map shows emptyText instead.
 */
public class LineChartView
  extends View
{
  private int viewWidth;
  private int viewHeight;
  private float topMargin = 50.0F;
  private int lineColor = -1;
  private float mStrokeWidth = 8.0F;
  private float pointRadius = 10.0F;
  private Paint colorPaint;
  private HashMap<Integer, Integer> dataMap;
  private String emptyText = "no data";
  private String[] xLabels = new String[0];
  private String[] yLabels = new String[0];
  int maxValue = 0;
  Paint mPointPaint = new Paint();
  Paint linePaint = new Paint();
  public int mCurrNumIndex = -1;
  public int mTodayIndex = -1;
  int[] pointX;
  int[] pointY;
  Paint valuePaint = new Paint();
  private Paint whitePaint;
  
  /**
   * Only the one- and two-argument constructors create whitePaint and colorPaint, which onDraw
   * needs.
   */
  public LineChartView(Context paramContext)
  {
    this(paramContext, null);
    initPaints();
  }
  
  public LineChartView(Context paramContext, AttributeSet paramAttributeSet)
  {
    this(paramContext, paramAttributeSet, 0);
    initPaints();
  }
  
  public LineChartView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
  }
  
  /**
   * Returns one y per yLabels entry, so yLabels must have at least as many entries as there are
   * points. Indices with no data sit on the baseline paramInt2.
   */
  int[] computeYs(int paramInt1, int paramInt2)
  {
    int[] arrayOfInt = new int[this.yLabels.length];
    int i = 0;
    for (Map.Entry<Integer, Integer> localEntry : this.dataMap.entrySet()) {
      i = localEntry.getValue().intValue() > i ? localEntry.getValue().intValue() : i;
    }
    // the scale leaves room above the largest value
    this.maxValue = (i * 4 / 3);
    // For example, a peak of 300 gives a scale of 400. Over a 600 px range, 300 then lands at y
    // 150.
    if (this.maxValue < 50) {
      this.maxValue = 50;
    }
    int j = paramInt2 - paramInt1;
    for (i = 0; i < this.yLabels.length; i++)
    {
      if (this.dataMap.get(i) == null) {
        arrayOfInt[i] = paramInt2;
      } else {
        arrayOfInt[i] = (paramInt2 - this.dataMap.get(i).intValue() * j / this.maxValue);
      }
    }
    return arrayOfInt;
  }
  
  void drawPoints(Canvas paramCanvas, int[] paramArrayOfInt1, int[] paramArrayOfInt2)
  {
    this.mPointPaint.setColor(this.lineColor);
    this.linePaint.setColor(this.lineColor);
    this.linePaint.setAntiAlias(true);
    this.linePaint.setStrokeWidth(this.mStrokeWidth);
    this.mPointPaint.setStyle(Paint.Style.FILL);
    // Both arrays must hold at least xLabels.length entries.
    for (int i = 0; i < this.xLabels.length; i++)
    {
      float f1 = this.pointRadius;
      if (this.mCurrNumIndex == i) {
        // The selected point is drawn at 1.7 times the radius, 17 px by default.
        f1 = (float)(1.7D * this.pointRadius);
      }
      paramCanvas.drawCircle(paramArrayOfInt1[i], paramArrayOfInt2[i], f1, this.mPointPaint);
      if (i > 0) {
        paramCanvas.drawLine(paramArrayOfInt1[(i - 1)], paramArrayOfInt2[(i - 1)], paramArrayOfInt1[i], paramArrayOfInt2[i], this.linePaint);
      }
    }
  }
  
  void drawSelectedValue(Canvas paramCanvas)
  {
    if ((this.mCurrNumIndex != -1) && (this.mCurrNumIndex < this.pointX.length))
    {
      this.valuePaint.setColor(this.lineColor);
      this.valuePaint.setTextSize(30.0F);
      this.valuePaint.setTextAlign(Paint.Align.CENTER);
      String str = "" + (this.dataMap.get(Integer.valueOf(this.mCurrNumIndex)) == null ? 0 : this.dataMap.get(Integer.valueOf(this.mCurrNumIndex)).intValue());
      // The value is placed 50 px above its point and held at y 10 or lower, so it stays inside
      // the view.
      int j = this.pointY[this.mCurrNumIndex] - 50;
      int i = j;
      if (j < 10) {
        i = 10;
      }
      paramCanvas.drawText(str, this.pointX[this.mCurrNumIndex], i, this.valuePaint);
    }
  }
  
  void initPaints()
  {
    this.whitePaint = new Paint();
    this.whitePaint.setAntiAlias(true);
    this.whitePaint.setColor(-1);
    this.colorPaint = new Paint();
    this.colorPaint.setAntiAlias(true);
    this.colorPaint.setColor(LockerPlugin.getInstance().getColor(R.color.e));
  }
  
  @Override
  protected void onDraw(Canvas paramCanvas)
  {
    if ((!isInEditMode()) && (this.xLabels.length != 0) && (this.yLabels.length != 0))
    {
      float f3 = getWidth();
      this.whitePaint.setTextSize(this.viewWidth / 14 / 2);
      this.colorPaint.setTextSize(this.viewWidth / 14 / 2);
      if ((this.dataMap != null) && (this.dataMap.size() != 0))
      {
        this.pointX = new int[this.xLabels.length];
        // Label text size is viewWidth/28. The first label starts one and a half thirds into the
        // first seventh, shifted left by k/2. For example, width 700 gives x = 50 - 25 = 25.
        int k = this.viewWidth / 14;
        int m = (int)(this.viewHeight - this.topMargin);
        float f2 = f3 / 7.0F;
        float f1 = f2 / 3.0F;
        float x = f1 + f1 / 2.0F - k / 2;
        // one column per weekday, today's label drawn in white
        for (int i = 0; i < 7; i++)
        {
          Paint localPaint = this.colorPaint;
          if (i == this.mTodayIndex) {
            localPaint = this.whitePaint;
          }
          paramCanvas.drawText(this.xLabels[i], x, m, localPaint);
          // Each point sits 10 px right of its label's centre.
          this.pointX[i] = ((int)(this.whitePaint.measureText(this.xLabels[i]) / 2.0F + x + 10.0F));
          x += f2;
        }
        // The plot spans y 0 to viewHeight minus three margins, 150 px with the default margin.
        this.pointY = computeYs(0, (int)(m - this.topMargin * 2.0F));
        drawPoints(paramCanvas, this.pointX, this.pointY);
        drawSelectedValue(paramCanvas);
      }
      else
      {
        int i = (int)this.whitePaint.measureText(this.emptyText);
        paramCanvas.drawText(this.emptyText, this.viewWidth / 2 - i / 2, this.viewHeight / 2, this.whitePaint);
      }
    }
  }
  
  @Override
  protected void onMeasure(int paramInt1, int paramInt2)
  {
    int i = View.MeasureSpec.getMode(paramInt1);
    int j = View.MeasureSpec.getMode(paramInt2);
    paramInt1 = View.MeasureSpec.getSize(paramInt1);
    paramInt2 = View.MeasureSpec.getSize(paramInt2);
    // Only exact (EXACTLY) specs update the size. Otherwise the previous size is kept, 0 before
    // any exact measure.
    if (i == 1073741824) {
      this.viewWidth = paramInt1;
    }
    if (j == 1073741824) {
      this.viewHeight = paramInt2;
    }
    setMeasuredDimension(this.viewWidth, this.viewHeight);
  }
  
  public void setData(HashMap<Integer, Integer> paramHashMap)
  {
    this.dataMap = paramHashMap;
    invalidate();
  }
  
  /**
   * Neither label setter invalidates, so setData should come last.
   */
  public void setXItem(String[] paramArrayOfString)
  {
    this.xLabels = paramArrayOfString;
  }
  
  public void setYItem(String[] paramArrayOfString)
  {
    this.yLabels = paramArrayOfString;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent paramMotionEvent)
  {
    switch (paramMotionEvent.getAction())
    {
    // Handled on ACTION_DOWN only. A touch within 4 radii (40 px) of a point selects it, and the
    // lowest index wins.
    case 0: 
      // points are only known once they have been drawn
      if (this.pointX == null) {
        break;
      }
      int i = (int)paramMotionEvent.getX();
      int j = (int)paramMotionEvent.getY();
      int k = 0;
      while (k < this.pointX.length)
      {
        int m = Math.abs(i - this.pointX[k]);
        int n = Math.abs(j - this.pointY[k]);
        if (m * m + n * n <= 16.0F * this.pointRadius * this.pointRadius)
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
    return super.onTouchEvent(paramMotionEvent);
  }
}
