// Stand-in for the (unserved) RecyclerFastScroller library, written for this project from its callers.
package com.pluscubed.recyclerfastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A scroll thumb along the right edge of a RecyclerView: it follows the list's scroll position and
 * scrolls the list when dragged.
 */
public class RecyclerFastScroller extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbWidth;
    private final float minThumbHeight;
    private RecyclerView recyclerView;

    /**
     * XML attributes reach only FrameLayout here, and the thumb's colour and size are fixed,
     * unlike the library's scroller, which reads its bar and handle colours from its own
     * attributes.
     */
    public RecyclerFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbWidth = 6 * density;
        minThumbHeight = 48 * density;
        paint.setColor(0x99888888);
        setWillNotDraw(false);
    }

    /** Follows this list from now on. */
    public void attachRecyclerView(RecyclerView list) {
        recyclerView = list;
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                invalidate();
            }
        });
        invalidate();
    }

    private float thumbHeight() {
        int range = recyclerView.computeVerticalScrollRange();
        int extent = recyclerView.computeVerticalScrollExtent();
        return range <= 0 ? getHeight() : Math.max(minThumbHeight, getHeight() * (float) extent / range);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (recyclerView == null)
            return;
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        if (range <= 0)
            return;
        float thumb = thumbHeight();
        float top = (getHeight() - thumb) * recyclerView.computeVerticalScrollOffset() / range;
        // The thumb stays drawn whenever the list can scroll, whereas the library's scroller hides
        // its bar after a delay when hiding is on.
        canvas.drawRect(getWidth() - thumbWidth, top, getWidth(), top + thumb, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || event.getX() < getWidth() - 4 * thumbWidth)
            return false;
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        if (range <= 0)
            return false;
        float track = getHeight() - thumbHeight();
        float fraction = track <= 0 ? 0 : Math.max(0, Math.min(1, (event.getY() - thumbHeight() / 2) / track));
        recyclerView.scrollBy(0, (int) (fraction * range) - recyclerView.computeVerticalScrollOffset());
        return true;
    }
}
