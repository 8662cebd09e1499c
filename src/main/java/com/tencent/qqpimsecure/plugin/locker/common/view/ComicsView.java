/*
 * An ImageView that plays frame animations between numbered groups of drawable resources, with all
 * drawing clipped to a centred circle. addGroupResource hands out indices in the order groups are
 * added. transformGroups builds a one-shot AnimationDrawable that steps forward or backward from
 * the current group to the target, and switchGroupsEnd shows the target's last frame without any
 * animation. onSizeChanged rebuilds the circle whenever the view is resized.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;

import java.util.ArrayList;

public class ComicsView extends ImageView {

    private int duration = 200;
    private ArrayList<int[]> frameGroups = new ArrayList<int[]>();
    private int currentGroup = 0;
    private Path clipPath = new Path();

    public ComicsView(Context context) {
        super(context);
    }

    public ComicsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComicsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the new group's index, which is the value transformGroups and switchGroupsEnd
     * expect; each group needs at least one frame for switchGroupsEnd and the backward path.
     */
    public int addGroupResource(int[] imgResources) {
        frameGroups.add(imgResources);
        return frameGroups.size() - 1;
    }

    private void enableAntiAlias(Drawable d) {
        if (d instanceof BitmapDrawable) {
            Paint paint = ((BitmapDrawable) d).getPaint();
            paint.setAntiAlias(true);
        }
    }

    /**
     * Going forward from group 0 to group 2 plays every frame of groups 1 and 2 in order; going
     * back from 2 to 0 plays groups 2 and 1 in reverse, then only the last frame of group 0.
     */
    public void transformGroups(int index) {
        if (currentGroup == index) {
            switchGroupsEnd(index);
        } else {
            AnimationDrawable animation = new AnimationDrawable();
            animation.setOneShot(true);
            if (currentGroup < index) {
                for (int i = currentGroup + 1; i <= index; i++) {
                    for (int r : frameGroups.get(i)) {
                        Drawable d = LockerPlugin.getInstance().getDrawable(r);
                        enableAntiAlias(d);
                        animation.addFrame(d, duration);
                    }
                }
            } else {
                for (int i = currentGroup; i >= index; i--) {
                    int[] drawables = frameGroups.get(i);

                    if (i > index) {
                        for (int j = drawables.length - 1; j >= 0; j--) {

                            int r = drawables[j];
                            Drawable d = LockerPlugin.getInstance().getDrawable(r);
                            enableAntiAlias(d);
                            animation.addFrame(d, duration);
                        }
                    } else {
                        int r = drawables[drawables.length - 1];
                        Drawable d = LockerPlugin.getInstance().getDrawable(r);
                        enableAntiAlias(d);
                        animation.addFrame(d, duration);
                    }
                }
            }
            // The group is recorded as reached before the animation runs, so a call made
            // mid-animation starts its steps from the target.
            currentGroup = index;
            setImageDrawable(animation);
            animation.start();
        }
    }

    public void switchGroupsEnd(int index) {
        int[] drawables = frameGroups.get(index);
        setImageDrawable(LockerPlugin.getInstance().getDrawable(
                drawables[drawables.length - 1]));
    }

    /**
     * Each frame keeps the duration it was given when it was added, so a change affects only
     * animations built afterwards.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The radius is half the shorter side: a 200x150 view gets a circle of radius 75 centred
        // at (100, 75).
        float radius = w;
        if (w > h) {
            radius = h;
        }
        radius /= 2;
        clipPath.reset();
        clipPath.addCircle(w / 2f, h / 2f, radius, Path.Direction.CW);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
