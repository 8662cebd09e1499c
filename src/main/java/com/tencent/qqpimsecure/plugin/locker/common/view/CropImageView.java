/*
 * A crop-selection image view: it fits a bitmap into the view, draws a fixed-ratio crop rectangle
 * with a dimmed mask outside it, lets the user move or resize that rectangle by touch, and copies
 * the chosen region of the source bitmap into a new bitmap. inputImage stores the bitmap and
 * ratio, and updateBounds, run on input and on every layout, computes the fitted image area and
 * resets the crop rectangle to the largest centered rectangle of that ratio inside it. While a
 * gesture runs, edits go to dragRect and dragPath, and onDraw shows those. On up or cancel,
 * dragRect is committed to cropRect, and cropImage maps cropRect from view coordinates back to
 * bitmap pixels.
 */
package com.tencent.qqpimsecure.plugin.locker.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.tencent.qqpimsecure.plugin.locker.R;
import com.tencent.qqpimsecure.plugin.locker.common.SecurityUtil;

import tcs.DimenUtil;

public class CropImageView extends ImageView {

	/**
	 * Static, so all instances share it; initView overwrites it with 10dp in pixels each time a
	 * view is built.
	 */
	private static float touchMargin = 10f;
	private Bitmap bitmap;

	/**
	 * Width divided by height that the crop must keep, e.g. 1.5 for 3:2.
	 */
	private float aspectRatio;

	/**
	 * cropRect is the committed selection, dragRect the in-progress one during a touch, imageRect
	 * the area the bitmap occupies on screen; all are in view coordinates.
	 */
	private RectF cropRect = new RectF();
	private RectF dragRect = new RectF();
	private RectF imageRect = new RectF();

	private Path imagePath = new Path();
	private Path dragPath = new Path();
	private Path cropPath = new Path();

	private Paint mPaint = new Paint();

	/**
	 * Set by hitTest on a down near cropRect and cleared on up or cancel; moving means drag the
	 * whole rectangle, the edge flags mean resize.
	 */
	private boolean active = false;
	private boolean moving = false;
	private boolean dragTop = false;
	private boolean dragLeft = false;
	private boolean dragRight = false;
	private boolean dragBottom = false;
	private float downX;
	private float downY;

	private Drawable sideHandle;
	private Drawable endHandle;

	public CropImageView(Context context) {
		super(context);
		initView(context);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {

		SecurityUtil.useSoftwareLayer(this);

		touchMargin = DimenUtil.dip2px(context, 10f);

		// imageRect is computed to match FIT_CENTER placement; with another scale type, cropImage
		// would map to the wrong bitmap pixels.
		setScaleType(ScaleType.FIT_CENTER);

		//绘制时候的画笔边
		mPaint.setColor(Color.YELLOW);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(DimenUtil.dip2px(context, 2f));

		sideHandle = context.getResources().getDrawable(R.drawable.ar);
		endHandle = context.getResources().getDrawable(R.drawable.aq);

		// Drawables draw only inside their bounds; bounds sit at the origin and onDraw positions
		// them by translating the canvas.
		sideHandle.setBounds(0, 0, sideHandle.getIntrinsicWidth(), sideHandle.getIntrinsicHeight());
		endHandle.setBounds(0, 0, endHandle.getIntrinsicWidth(), endHandle.getIntrinsicHeight());
	}

	public void inputImage(Bitmap input, float ratio) {
		bitmap = input;
		aspectRatio = ratio;
		updateBounds();
		// If the view is not laid out yet, updateBounds returns early and the onLayout call fills
		// the rectangles later.
		setImageDrawable(new BitmapDrawable(bitmap));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Each layout resets cropRect to the centered default, discarding any user selection.
		updateBounds();
	}

	private void updateBounds() {
		int width = getWidth();
		int height = getHeight();

		// With no size or no bitmap the rectangles keep their previous values, which start empty.
		if (width == 0 || height == 0) return;
		if (bitmap == null) return;

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		float bitmapRatio = bitmapWidth * 1.0f / bitmapHeight;

		imageRect.set(0, 0, width, height);
		applyAspectRatio(imageRect, bitmapRatio);
		setRectPath(imageRect, imagePath);

		// Example: view 1080x1920, bitmap 400x300, ratio 1 gives imageRect (0,555,1080,1365) and
		// cropRect (135,555,945,1365).
		cropRect.set(imageRect);
		applyAspectRatio(cropRect, aspectRatio);
		setRectPath(cropRect, cropPath);

		invalidate();
	}

	/**
	 * The closed outline is used as a clip region in onDraw.
	 */
	private static void setRectPath(RectF rect, Path path) {
		path.reset();

		path.moveTo(rect.left, rect.top);
		path.lineTo(rect.left, rect.bottom);
		path.lineTo(rect.right, rect.bottom);
		path.lineTo(rect.right, rect.top);
		path.close();
	}

	//居中剪切
	private static void applyAspectRatio(RectF rect, float aspectRatio) {
		// Shrinks rect to the largest rectangle of aspectRatio that fits it, built at the origin
		// and then shifted back to the old center. Example: 1080x810 at ratio 1 is wider, so width
		// becomes 810 with marginX 135.
		float centerX = (rect.left + rect.right) / 2;
		float centerY = (rect.top + rect.bottom) / 2;

		float rectWidth = rect.right - rect.left;
		float rectHeight = rect.bottom - rect.top;

		//实际的宽和高 宽高比用来控制留多少的地方剪切
		float ratio = rectWidth / rectHeight;

		if (ratio > aspectRatio) {
			float newWidth = rectHeight * aspectRatio;
			float marginX = (rectWidth - newWidth) / 2;
			rect.set(marginX, 0, rectWidth - marginX, rectHeight);
		} else {
			float newHeight = rectWidth / aspectRatio;
			float marginY = (rectHeight - newHeight) / 2;
			rect.set(0, marginY, rectWidth, rectHeight - marginY);
		}

		//移回原来的中心点
		float newCenterX = (rect.left + rect.right) / 2;
		float newCenterY = (rect.top + rect.bottom) / 2;

		rect.left += centerX - newCenterX;
		rect.right += centerX - newCenterX;
		rect.top += centerY - newCenterY;
		rect.bottom += centerY - newCenterY;
	}

	/**
	 * Trims each edge independently, which can break the aspect ratio, so callers reapply it
	 * afterwards.
	 */
	private static void clampInside(RectF rect, RectF bound) {
		if (rect.left < bound.left) rect.left = bound.left;
		if (rect.right > bound.right) rect.right = bound.right;
		if (rect.top < bound.top) rect.top = bound.top;
		if (rect.bottom > bound.bottom) rect.bottom = bound.bottom;
	}

	/**
	 * Grows rect about its center so each side is at least min pixels; it may then extend past the
	 * image.
	 */
	private static void enforceMinSize(RectF rect, float min) {
		if (rect.right - rect.left < min) {
			float centerX = (rect.right + rect.left) / 2;
			rect.left = centerX - min / 2;
			rect.right = centerX + min / 2;
		}

		if (rect.bottom - rect.top < min) {
			float centerY = (rect.bottom + rect.top) / 2;
			rect.bottom = centerY + min / 2;
			rect.top = centerY - min / 2;
		}
	}

	/**
	 * Translates without resizing; if rect is wider or taller than bound, the right or bottom
	 * check runs last and wins.
	 */
	private static void shiftInside(RectF rect, RectF bound) {
		if (rect.left < bound.left) {
			rect.right += bound.left - rect.left;
			rect.left = bound.left;
		}
		if (rect.right > bound.right) {
			rect.left += bound.right - rect.right;
			rect.right = bound.right;
		}
		if (rect.top < bound.top) {
			rect.bottom += bound.top - rect.top;
			rect.top = bound.top;
		}
		if (rect.bottom > bound.bottom) {
			rect.top += bound.bottom - rect.bottom;
			rect.bottom = bound.bottom;
		}
	}

	/**
	 * Scales by bitmap size over displayed size: cropRect 810 wide over imageRect 1080 wide of a
	 * 400-pixel bitmap gives 300 pixels.
	 */
	public Bitmap cropImage() {
		float scaledWidth = imageRect.right - imageRect.left;
		float scaledHeight = imageRect.bottom - imageRect.top;

		float cropWidth = (cropRect.right - cropRect.left) / scaledWidth * bitmap.getWidth();
		float cropHeight = (cropRect.bottom - cropRect.top) / scaledHeight * bitmap.getHeight();

		Bitmap outBitmap = null;
		try {
			// A size that truncates to zero makes createBitmap throw, and the catch returns null.
			outBitmap = Bitmap.createBitmap((int) cropWidth,
					(int) cropHeight, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(outBitmap);
			// The negative offset puts the crop's top-left bitmap pixel at (0,0); in the example,
			// -(135/1080*400) = -50.
			canvas.translate(
					-(cropRect.left - imageRect.left) / scaledWidth * bitmap.getWidth(),
					-(cropRect.top - imageRect.top) / scaledHeight * bitmap.getHeight());
			canvas.drawBitmap(bitmap, 0, 0, null);
		} catch (Exception e) {
			return null;
		}

		return outBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();
		// During a gesture the mask follows the live drag rectangle instead of the committed one.
		Path cropPath = active ? dragPath : this.cropPath;
		try {
			// Clipping to the image and subtracting the crop dims only image pixels outside the
			// selection, leaving letterbox bars untouched.
			canvas.clipPath(imagePath);
			canvas.clipPath(cropPath, Region.Op.DIFFERENCE);
			canvas.drawColor(Color.parseColor("#66001d30"));
		} catch (Exception e) {
			// 遮罩绘制失败时忽略，继续绘制边框
		}
		canvas.restore();

		if (active) {
			canvas.drawRect(dragRect, mPaint);

			// Handles show only during an edge resize, not while the whole rectangle is being
			// moved.
			if (!moving) {
				float left = dragRect.left;
				float right = dragRect.right;
				float top = dragRect.top;
				float bottom = dragRect.bottom;
				float handleWidth = sideHandle.getIntrinsicWidth();
				float handleHeight = sideHandle.getIntrinsicHeight();
				float endWidth = endHandle.getIntrinsicWidth();
				float endHeight = endHandle.getIntrinsicHeight();

				canvas.save();
				// Centers a side handle on the left edge's midpoint; the next translate by the
				// width moves it onto the right edge.
				canvas.translate(left - handleWidth / 2, (top + bottom) / 2 - handleHeight / 2);
				sideHandle.draw(canvas);
				canvas.translate(right - left, 0);
				sideHandle.draw(canvas);
				canvas.restore();

				canvas.save();
				canvas.translate((left + right) / 2 - endWidth / 2, top - endHeight / 2);
				endHandle.draw(canvas);
				canvas.translate(0, bottom - top);
				endHandle.draw(canvas);
				canvas.restore();
			}
		} else {
			canvas.drawRect(cropRect, mPaint);
		}
	}

	private void hitTest(float x, float y) {
		float left = cropRect.left;
		float right = cropRect.right;
		float top = cropRect.top;
		float bottom = cropRect.bottom;
		// Touches farther than touchMargin outside the rectangle are ignored, leaving active
		// false.
		if (x < left - touchMargin || x > right + touchMargin) return;
		if (y < top - touchMargin || y > bottom + touchMargin) return;

		active = true;
		// Deeper than touchMargin inside every edge means move; otherwise the nearby edges are
		// flagged, and a corner sets both a horizontal and a vertical flag.
		if (x > left + touchMargin && x < right - touchMargin
				&& y > top + touchMargin && y < bottom - touchMargin) {
			moving = true;
		} else {
			if (x >= left - touchMargin && x <= left + touchMargin) {
				dragLeft = true;
			} else if (x >= right - touchMargin && x <= right + touchMargin) {
				dragRight = true;
			}

			if (y >= top - touchMargin && y <= top + touchMargin) {
				dragTop = true;
			} else if (y >= bottom - touchMargin && y <= bottom + touchMargin) {
				dragBottom = true;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();

		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				downX = x;
				downY = y;

				hitTest(x, y);

				dragRect.set(cropRect);
				setRectPath(dragRect, dragPath);

				invalidate();
				// Returning false declines the gesture, so this view receives no further events
				// from it.
				return active;
			}

			case MotionEvent.ACTION_MOVE: {
				// Offsets are measured from the down point against the unchanged cropRect, not
				// accumulated per move.
				float moveX = x - downX;
				float moveY = y - downY;

				if (moving) {
					dragRect.left = cropRect.left + moveX;
					dragRect.right = cropRect.right + moveX;
					dragRect.top = cropRect.top + moveY;
					dragRect.bottom = cropRect.bottom + moveY;
					shiftInside(dragRect, imageRect);
				} else {
					float centerX = (cropRect.left + cropRect.right) / 2;
					float centerY = (cropRect.top + cropRect.bottom) / 2;

					// The finger is mirrored through the crop center, so a resize grows or shrinks
					// symmetrically about it; the swaps keep op as the smaller coordinate so set
					// gets left < right.
					float opX = 2 * centerX - x;
					float opY = 2 * centerY - y;
					// 保证 opX/opY 为较小的一边
					if (!(x > opX)) {
						float temp = opX;
						opX = x;
						x = temp;
					}
					if (!(y > opY)) {
						float temp = opY;
						opY = y;
						y = temp;
					}

					// Dragging a side edge sets the width and derives height; otherwise height
					// drives width. Ratio 1, center (540,960), x=900: opX=180, width 720, opY=600,
					// y=1320.
					if (dragLeft | dragRight) {
						float newDragRectHeight = (x - opX) / aspectRatio;

						opY = centerY - newDragRectHeight / 2;
						y = centerY + newDragRectHeight / 2;
					} else {
						float newDragRectWidth = (y - opY) * aspectRatio;

						opX = centerX - newDragRectWidth / 2;
						x = centerX + newDragRectWidth / 2;
					}

					// Order matters: minimum size first, then clamp into the image, then reapply
					// the ratio about the clamped center so the result fits and keeps its shape.
					dragRect.set(opX, opY, x, y);
					enforceMinSize(dragRect, 100);
					clampInside(dragRect, imageRect);
					applyAspectRatio(dragRect, aspectRatio);
				}
				setRectPath(dragRect, dragPath);
				invalidate();
				break;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				active = false;
				moving = false;
				dragLeft = false;
				dragRight = false;
				dragTop = false;
				dragBottom = false;

				// dragRect was copied from cropRect on down, so a tap with no movement commits the
				// same rectangle.
				cropRect.set(dragRect);
				setRectPath(cropRect, cropPath);
				invalidate();
				break;
			}

			default: break;
		}

		return true;
	}
}
