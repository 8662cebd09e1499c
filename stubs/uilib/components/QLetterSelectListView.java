/*
 * Stand-in for the host's UI library: the vertical letter bar "#", A to Z. Touching it selects
 * the letter under the finger; the list's current letter is shown highlighted.
 */
package uilib.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class QLetterSelectListView extends View {
    public interface OnTouchingLetterChangedListener {
        void onLetterTouchStart();

        void onLetterSelected(String letter);

        void onLetterTouchEnd();
    }

    static final String LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    private char selected = '#';
    private int lastIndex = -1;

    public QLetterSelectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    public void updateSelectLetter(char letter) {
        if (selected != letter) {
            selected = letter;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getHeight() / (float) LETTERS.length();
        paint.setTextSize(step * 0.8f);
        for (int i = 0; i < LETTERS.length(); i++) {
            paint.setColor(LETTERS.charAt(i) == selected ? 0xFF1E88E5 : 0xFF666666);
            canvas.drawText(LETTERS.substring(i, i + 1), getWidth() / 2f, step * (i + 0.8f), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return false;
        }
        int index = (int) (event.getY() / getHeight() * LETTERS.length());
        index = Math.max(0, Math.min(LETTERS.length() - 1, index));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onLetterTouchStart();
                lastIndex = -1;
                // falls through: the letter under the finger is selected
            case MotionEvent.ACTION_MOVE:
                if (index != lastIndex) {
                    lastIndex = index;
                    listener.onLetterSelected(LETTERS.substring(index, index + 1));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onLetterTouchEnd();
                break;
        }
        return true;
    }
}
