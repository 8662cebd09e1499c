/*
 * Draws a seven-day bar chart of daily hours with a dashed goal line and an hour label. setData
 * and setGoal recompute the shared scale maxValue and request a redraw, while onSizeChanged
 * derives text sizes, label width and chartHeight from the view size. onDraw lays out seven equal
 * columns, each with its label under its bar, and shows the today text in place of the label at
 * todayIndex. Bars at or under the goal use the white paint and taller ones the red paint.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

import tcs.DimenUtil;

public class HourUsageForm extends View {
    /**
     * Rotates the labels: column i shows dayLabels[(i + dayOffset) % 7], so with offset 3 the
     * first column shows entry 3.
     */
    private int dayOffset = 0;
    private Paint todayPaint;
    private Paint labelPaint;
    private Paint barPaint, overGoalPaint, goalLinePaint;
    private float goalTextWidth;
    private float goalTextSize;
    /**
     * Bar width and twice the bar corner radius: 20 px in edit mode, 7 dp otherwise.
     */
    private int barGap = 20;
    private float dayTextWidth;
    /**
     * Top of the scale in hours; bar and goal heights are fractions of it.
     */
    private float maxValue;
    /**
     * Read at indexes 0 to 6, so any array passed to setData needs at least seven entries; a
     * negative entry leaves its column empty.
     */
    private float[] dailyHours = new float[7];
    /**
     * Drawing height above the label band, set in onSizeChanged.
     */
    private float chartHeight;
    private String[] dayLabels;
    private float goalHours;
    /**
     * -1 means no column gets the today label.
     */
    private int todayIndex = -1;
    private Path goalPath;
    private String todayLabel;

    public HourUsageForm(Context context) {
        super(context);
        init(context);
    }

    public HourUsageForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        todayPaint = new Paint();
        todayPaint.setAntiAlias(true);
        todayPaint.setColor(Color.WHITE);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);

        barPaint = new Paint();
        barPaint.setColor(Color.WHITE);
        barPaint.setAntiAlias(true);

        overGoalPaint = new Paint();
        overGoalPaint.setColor(Color.parseColor("#fe8686"));
        overGoalPaint.setAntiAlias(true);

        goalLinePaint = new Paint();
        goalLinePaint.setColor(Color.WHITE);

        goalLinePaint.setStyle(Paint.Style.STROKE);
        // 5 px on, 5 px off, starting 1 px into the pattern.
        PathEffect effect = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
        goalLinePaint.setPathEffect(effect);

        goalPath = new Path();

        // Edit mode uses fixed labels and skips the plugin resources.
        if (isInEditMode()) {
            dayLabels = new String[]{"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
        } else {
            labelPaint.setColor(LockerPlugin.getInstance().getColor(R.color.e));
            dayLabels = LockerPlugin.getInstance().getResources().getStringArray(R.array.h);
            todayLabel = LockerPlugin.getInstance().getString(R.string.c7);
            barGap = DimenUtil.dip2px(context, 7.0F);
        }
    }

    /**
     * Keeps the given array itself, so later writes to it appear on the next draw; getData returns
     * that same array.
     */
    public void setData(float[] newData) {
        dailyHours = newData;
        updateMaxValue();
        postInvalidate();
    }

    /**
     * Takes the larger of the top value and 1.3 times the goal, at least 3, then adds 20% headroom
     * and caps at 24. Values up to 5 with a goal of 4 give max(5, 5.2) = 5.2, then 6.24.
     */
    private void updateMaxValue() {
        maxValue = 0;
        for (float hourValue : dailyHours) {
            maxValue = Math.max(maxValue, hourValue);
        }
        maxValue = (float) Math.max(goalHours * 1.3, maxValue);
        maxValue = Math.max(3, maxValue);
        maxValue = (float) Math.min(24, maxValue * 1.2); // Cap at 24 hours
    }

    public float[] getData() {
        return dailyHours;
    }

    /**
     * The label truncates the goal to whole hours, so 7.5 reads 7h; its width sets where the
     * dashed line stops.
     */
    public void setGoal(float newGoal) {
        goalHours = newGoal;
        goalTextWidth = labelPaint.measureText((int) newGoal + "h");
        updateMaxValue();
        postInvalidate();
    }

    public void setDayTextOffset(int newOffset) {
        dayOffset = newOffset;
        postInvalidate();
    }

    /**
     * No redraw is requested; the change shows at the next draw.
     */
    public void setTodayIndex(int newIndex) {
        todayIndex = newIndex;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width == 0 || height == 0) {
            return; // Not laid out yet
        }

        // Each day gets a seventh of the width, split into thirds; the bar sits in the middle
        // third, inset by barLeft so it is barGap wide with fully rounded ends.
        float dayWidth = width / 7;
        float dayBarWidth = dayWidth / 3;
        float barRadius = barGap / 2;
        float barLeft = (dayBarWidth - barGap) / 2;
        // Centers each label under its bar, using the first label's width for every label.
        float baseX = dayBarWidth + dayBarWidth / 2 - dayTextWidth / 2;
        float baseY = height - 2;
        for (int i = 0; i < 7; i++) {
            if (todayIndex == i) {
                canvas.drawText(todayLabel, baseX, baseY, todayPaint);
            } else {
                canvas.drawText(dayLabels[(i + dayOffset) % 7], baseX, baseY, labelPaint);
            }
            baseX += dayWidth;
        }

        canvas.save();

        // After setData or setGoal has run, maxValue is at least 3.6, so this only skips drawing
        // before either call.
        if (maxValue != 0) {
            RectF currentBar = new RectF();
            float rectX = dayBarWidth;
            for (int i = 0; i < 7; i++) {
                // Negative values are not drawn; their column stays empty
                if (!(dailyHours[i] < 0)) {
                    float rectHeight = this.chartHeight * dailyHours[i] / maxValue;
                    // Zero and small values still get a bar one cap tall, a round dot barGap
                    // across.
                    if (rectHeight < barRadius * 2) {
                        rectHeight = barRadius * 2;
                    }
                    currentBar.set(rectX + barLeft, this.chartHeight - rectHeight, rectX + dayBarWidth - barLeft, this.chartHeight);
                    canvas.drawRoundRect(currentBar, barRadius, barRadius, dailyHours[i] <= goalHours ? barPaint : overGoalPaint);
                }
                rectX += dayWidth;
            }

            // The goal height uses the same scale as the bars; the line stops 1.2 label widths
            // from the right edge, where the label begins.
            float goalY = this.chartHeight - this.chartHeight * goalHours / maxValue;
            goalPath.reset();
            goalPath.moveTo(0, goalY);
            goalPath.lineTo(width - goalTextWidth * 1.2f, goalY);

            canvas.drawPath(goalPath, goalLinePaint);

            // Lowering the baseline by about half the text size roughly centers the label on the
            // line.
            canvas.drawText((int) goalHours + "h", width - goalTextWidth * 1.2f, goalY + goalTextSize / 2.2f, labelPaint);
        }
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        float width = newWidth;
        // Text size is width / 28, so a 700 px view gets 25 px text.
        todayPaint.setTextSize(width / 14 / 2);
        labelPaint.setTextSize(width / 14 / 2);
        goalTextWidth = labelPaint.measureText((int) goalHours + "h");
        goalTextSize = width / 14 / 2;
        dayTextWidth = todayPaint.measureText(dayLabels[0]);

        Rect bounds = new Rect();
        // The height of the first character of the first label sets the label band: chartHeight
        // leaves 1.5 times it free at the bottom.
        todayPaint.getTextBounds(dayLabels[0], 0, 1, bounds);
        chartHeight = newHeight - (float) ((bounds.height()) * 1.5);
    }
}
