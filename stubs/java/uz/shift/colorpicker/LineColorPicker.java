// Stand-in for the (unserved) LineColorPicker library, written for this project from its callers.
package uz.shift.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A line of colour cells, laid out horizontally or vertically, taken from the integer-array that
 * the XML attribute {@code colors} names. Tapping or dragging picks a cell; the picked cell is drawn
 * at full thickness, the others narrower.
 */
public class LineColorPicker extends View {
    private static final int HORIZONTAL = 0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean horizontal;
    private int[] colors = new int[0];
    private int selected;
    private OnColorChangedListener listener;

    public LineColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                ColorPickerIds.LineColorPickerAttrs.LineColorPicker);
        try {
            horizontal = a.getInt(ColorPickerIds.LineColorPickerAttrs.LineColorPicker_orientation,
                    HORIZONTAL) == HORIZONTAL;
            int colorsId = a.getResourceId(ColorPickerIds.LineColorPickerAttrs.LineColorPicker_colors, 0);
            if (colorsId != 0) {
                colors = getResources().getIntArray(colorsId);
            }
            selected = a.getInt(ColorPickerIds.LineColorPickerAttrs.LineColorPicker_selectedColorIndex, 0);
        } finally {
            a.recycle();
        }
        if (selected < 0 || selected >= colors.length) {
            selected = 0;
        }
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** The picked colour; the first palette entry until something else is picked. */
    public int getColor() {
        return colors.length == 0 ? 0 : colors[selected];
    }

    /** Picks this colour if the palette holds it; colours outside the palette are ignored. */
    public void setSelectedColor(int color) {
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == color) {
                select(i);
                return;
            }
        }
    }

    /** Moves the selection and tells the listener, only when the selection changes. */
    private void select(int index) {
        if (index == selected) {
            return;
        }
        selected = index;
        invalidate();
        if (listener != null) {
            listener.onColorChanged(colors[index]);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (colors.length == 0 || !isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            float position = horizontal ? event.getX() : event.getY();
            int length = horizontal ? getWidth() : getHeight();
            if (length > 0) {
                int index = (int) (position * colors.length / length);
                select(Math.max(0, Math.min(colors.length - 1, index)));
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (colors.length == 0) {
            return;
        }
        float length = horizontal ? getWidth() : getHeight();
        float thickness = horizontal ? getHeight() : getWidth();
        float cell = length / colors.length;
        float inset = thickness / 4;
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            float start = i * cell;
            float edge = i == selected ? 0 : inset;
            if (horizontal) {
                canvas.drawRect(start, edge, start + cell, thickness - edge, paint);
            } else {
                canvas.drawRect(edge, start, thickness - edge, start + cell, paint);
            }
        }
    }
}
