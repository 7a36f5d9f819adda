// Stand-in for the (unserved) Spark graph library, written for this project from its callers.
package com.robinhood.spark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A line graph of an adapter's points, scaled to fill the view, with an optional base line. With
 * scrubbing on, touching the graph picks the point nearest the finger's x, marks it with a
 * vertical line and reports its item to the scrub listener; lifting the finger reports null.
 */
public class SparkView extends View {

    public interface OnScrubListener {
        /** The picked point's item, or null when the scrub ends. */
        void onScrubbed(Object value);
    }

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint baseLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scrubLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private SparkAdapter adapter;
    private boolean scrubEnabled;
    private OnScrubListener scrubListener;
    private int scrubIndex = -1;
    private float minX, maxX, minY, maxY;

    /**
     * The XML attributes are passed on but never read, so colours and widths come only from the
     * setters, unlike the library's view, which takes its line colour and width from its styleable
     * attributes.
     */
    public SparkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[]{linePaint, baseLinePaint, scrubLinePaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(2 * density);
        }
        linePaint.setStrokeWidth(3 * density);
        linePaint.setColor(0xFF000000);
        baseLinePaint.setColor(0xFF888888);
        scrubLinePaint.setColor(0xFF888888);
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    public void setBaseLineColor(int color) {
        baseLinePaint.setColor(color);
        invalidate();
    }

    public void setScrubLineColor(int color) {
        scrubLinePaint.setColor(color);
        invalidate();
    }

    public void setScrubEnabled(boolean enabled) {
        scrubEnabled = enabled;
    }

    public void setScrubListener(OnScrubListener listener) {
        scrubListener = listener;
    }

    /**
     * No data-set observer is registered, so changed adapter data shows only at the next redraw or
     * touch, unlike the library, where the adapter's notifyDataSetChanged makes the view redraw.
     */
    public void setAdapter(SparkAdapter adapter) {
        this.adapter = adapter;
        scrubIndex = -1;
        invalidate();
    }

    /** Finds the range of the points (and the base line) that the view's area is scaled to. */
    private boolean measureRange() {
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0)
            return false;
        minX = maxX = adapter.getX(0);
        minY = maxY = adapter.getY(0);
        for (int i = 1; i < count; i++) {
            minX = Math.min(minX, adapter.getX(i));
            maxX = Math.max(maxX, adapter.getX(i));
            minY = Math.min(minY, adapter.getY(i));
            maxY = Math.max(maxY, adapter.getY(i));
        }
        if (adapter.hasBaseLine()) {
            minY = Math.min(minY, adapter.getBaseLine());
            maxY = Math.max(maxY, adapter.getBaseLine());
        }
        return true;
    }

    private float pixelX(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (maxX == minX)
            return getPaddingLeft() + width / 2;
        return getPaddingLeft() + (x - minX) / (maxX - minX) * width;
    }

    private float pixelY(float y) {
        float inset = linePaint.getStrokeWidth();
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - 2 * inset;
        if (maxY == minY)
            return getPaddingTop() + inset + height / 2;
        return getPaddingTop() + inset + (maxY - y) / (maxY - minY) * height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!measureRange())
            return;
        if (adapter.hasBaseLine()) {
            float y = pixelY(adapter.getBaseLine());
            canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, baseLinePaint);
        }
        path.reset();
        path.moveTo(pixelX(adapter.getX(0)), pixelY(adapter.getY(0)));
        for (int i = 1; i < adapter.getCount(); i++)
            path.lineTo(pixelX(adapter.getX(i)), pixelY(adapter.getY(i)));
        if (adapter.getCount() == 1)
            canvas.drawPoint(pixelX(adapter.getX(0)), pixelY(adapter.getY(0)), linePaint);
        else
            canvas.drawPath(path, linePaint);
        if (scrubIndex >= 0 && scrubIndex < adapter.getCount()) {
            float x = pixelX(adapter.getX(scrubIndex));
            canvas.drawLine(x, getPaddingTop(), x, getHeight() - getPaddingBottom(), scrubLinePaint);
        }
    }

    /** The index of the point whose x is nearest the pixel column. */
    private int nearest(float pixel) {
        int best = 0;
        for (int i = 1; i < adapter.getCount(); i++)
            if (Math.abs(pixelX(adapter.getX(i)) - pixel) < Math.abs(pixelX(adapter.getX(best)) - pixel))
                best = i;
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scrubEnabled || !measureRange())
            return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // the sheet around the graph must not take the drag over
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                int index = nearest(event.getX());
                if (index != scrubIndex) {
                    scrubIndex = index;
                    if (scrubListener != null)
                        scrubListener.onScrubbed(adapter.getItem(index));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scrubIndex = -1;
                if (scrubListener != null)
                    scrubListener.onScrubbed(null);
                invalidate();
                return true;
        }
        return true;
    }
}
