/*
 * Animates a small set of fading, tilted drop images on a host view's canvas. The host calls
 * setSize with its area and water level, then calls draw on every frame with the current time in
 * milliseconds. draw loads the two drop drawables on first use, spawns a new drop when the count
 * and spacing allow, and renders each live drop with an alpha derived from its age. The drop list
 * and spawn timing are held in this object, and clearDrops empties the list.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.LockerPlugin;
import com.tencent.qqpimsecure.plugin.locker.common.SecurityUtil;

import java.util.ArrayList;
import java.util.Random;

import tcs.DimenUtil;

public class DropRenderer {

    private Paint waterPaint;

    private Drawable smallDrop;
    private Drawable largeDrop;
    private int smallDropWidth = 25;
    private int largeDropWidth = 90;
    private int dropHeight = 400;
    /**
     * Rotation in degrees applied to every drop; initResources also uses it to slant the gradient.
     */
    private int angle = 15;

    private long lastDropTime = 0;
    /**
     * Minimum gap in milliseconds between spawns; because lastDropTime starts at 0, the first draw
     * at a time past 2500 spawns at once.
     */
    private long dropInterval = 2500;

    private float areaWidth;
    private float areaHeight;
    private float waterLevel;

    private RectF dropRect = new RectF();
    private Path dropPath = new Path();

    private ArrayList<Drop> drops = new ArrayList<Drop>();
    private Random random = new Random();

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public DropRenderer(View view) {
        SecurityUtil.useSoftwareLayer(view);
        if (view != null) {
            Context context = view.getContext();
            // Each size is halved with integer division before dip2px, so 400, 25 and 90 become
            // 200, 12 and 45 dip.
            dropHeight = DimenUtil.dip2px(context, dropHeight / 2);
            smallDropWidth = DimenUtil.dip2px(context, smallDropWidth / 2);
            largeDropWidth = DimenUtil.dip2px(context, largeDropWidth / 2);
        }
    }

    /**
     * lastDropTime is kept, so the next spawn still waits out dropInterval.
     */
    public void clearDrops() {
        drops.clear();
    }

    @SuppressLint("WrongCall")
    public void draw(Canvas c, Path clipPath, long now) {
        // Only the first call does any loading; later calls return early.
        initResources();

        maybeAddDrop(now);

        c.save();
        try {
            c.clipPath(clipPath);
        } catch (Exception e) {
            // draw without clipping if clipPath fails
        }
        // WallpaperImageView passes a waterLevel equal to the height, so this becomes minus
        // dropHeight / 5, just above the top edge.
        float waterY = areaHeight - (waterLevel + dropHeight / 5);
        // Walking backwards lets remove(i) run without skipping drops not yet visited.
        for (int i = drops.size() - 1; i >= 0; i--) {
            Drop drop = drops.get(i);

            // A drop lives three durations: it fades in, holds at full opacity, then fades out,
            // and it is removed after the third.
            if (drop.startTime + drop.duration * 3 < now) {
                drops.remove(i);
                continue;
            }

            if (drop.startTime + drop.duration > now) {
                // Example: with duration 2500 and an age of 1250 ms this gives 0.5 * 255, stored
                // as 127.
                drop.alpha = (int) ((float) (now - drop.startTime) * 1f / drop.duration * 255);
            } else if (drop.startTime + drop.duration * 2 > now) {
                drop.alpha = 255;
            } else {
                drop.alpha = 255 - (int) ((float) (now - drop.startTime - drop.duration * 2) * 1f
                        / drop.duration * 255);
            }
            // Keeps alpha in the 0..255 range that setAlpha takes; the fade-out reaches exactly 0
            // at the end of the third duration.
            if (drop.alpha > 255) {
                drop.alpha = 255;
            } else if (drop.alpha < 0) {
                drop.alpha = 0;
            }

            dropRect.left = 0;
            dropRect.right = dropRect.left + drop.width;
            dropRect.top = 0;
            dropRect.bottom = dropRect.top + dropHeight;

            waterPaint.setAlpha(drop.alpha);

            c.save();
            // The drop's top-left corner sits at x on the baseline, and the drop is rotated about
            // that point.
            c.translate(drop.x, waterY);
            c.rotate(angle);
            if (drop.width == largeDropWidth) {
                largeDrop.setAlpha(drop.alpha);
                largeDrop.draw(c);
            } else {
                smallDrop.setAlpha(drop.alpha);
                smallDrop.draw(c);
            }
            c.restore();
        }
        c.restore();
    }

    /**
     * Until this is called areaWidth is 0, so every new drop gets x 0.
     */
    public void setSize(float w, float h, float waterLevel) {
        areaWidth = w;
        areaHeight = h;
        this.waterLevel = waterLevel;
    }

    private void maybeAddDrop(long now) {
        // At most 10 drops exist at once, and a new one needs strictly more than dropInterval
        // since the last spawn.
        if (drops.size() < 10) {
            if (now - lastDropTime > dropInterval) {
                Drop drop = new Drop();
                drop.x = random.nextFloat() * areaWidth;
                // A nextFloat above 0.6 makes about 40% of drops large.
                drop.width = random.nextFloat() > 0.6 ? largeDropWidth : smallDropWidth;
                drop.alpha = 1;
                // Duration falls in 2000..3000 ms, so a drop lives from 6 to just under 9 seconds
                // in total.
                drop.duration = (long) (random.nextFloat() * 1000 + 2000);
                drop.startTime = now;

                drops.add(drop);

                lastDropTime = now;
            }
        }
    }


    /**
     * waterPaint is assigned only after both drawables load, so it serves as the loaded flag.
     */
    public void initResources() {
        if (waterPaint != null) {
            return;
        }

        // One colour at three alpha levels, falling from the first to the last.
        int color1 = Color.parseColor("#99d1f9ec");
        int color2 = Color.parseColor("#33d1f9ec");
        int color3 = Color.parseColor("#00d1f9ec");

        largeDrop = LockerPlugin.getInstance().getDrawable(R.drawable.an);
        largeDrop.setBounds(0, 0, largeDrop.getIntrinsicWidth(), largeDrop.getIntrinsicHeight());
        smallDrop = LockerPlugin.getInstance().getDrawable(R.drawable.ao);
        smallDrop.setBounds(0, 0, smallDrop.getIntrinsicWidth(), smallDrop.getIntrinsicHeight());

        waterPaint = new Paint();
        waterPaint.setColor(color1);
        // The gradient runs from x = dropHeight * sin(angle) at the top to x 0 at dropHeight, so
        // it slants by an amount derived from angle.
        LinearGradient gradient = new LinearGradient((float) (dropHeight * Math.sin(Math.toRadians(angle))), 0, 0, dropHeight,
                new int[]{color1, color2, color3}, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.MIRROR);
        waterPaint.setShader(gradient);
    }


    /**
     * Per-drop state: horizontal position, pixel width that selects the drawable, current alpha,
     * length in ms of each of the three life phases, and spawn time.
     */
    class Drop {

        float x;
        float width;
        int alpha;
        long duration;
        long startTime;
    }

}
