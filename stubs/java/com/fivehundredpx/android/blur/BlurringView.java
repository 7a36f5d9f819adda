// Stand-in for the (unserved) 500px BlurringView library, written for this project from its callers.
package com.fivehundredpx.android.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a blurred copy of another view, the part lying under this view's bounds, topped with a
 * translucent overlay. The blur is a downscale followed by a filtered upscale.
 */
public class BlurringView extends View {
    private static final int DOWNSCALE = 8;
    private static final int OVERLAY = 0x66FFFFFF;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int[] ownLocation = new int[2];
    private final int[] blurredLocation = new int[2];
    private View blurredView;
    private Bitmap bitmap;

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The view whose blurred copy this view shows. */
    public void setBlurredView(View view) {
        blurredView = view;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (blurredView != null && getWidth() > 0 && getHeight() > 0) {
            int width = Math.max(1, getWidth() / DOWNSCALE);
            int height = Math.max(1, getHeight() / DOWNSCALE);
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            bitmap.eraseColor(0);
            getLocationInWindow(ownLocation);
            blurredView.getLocationInWindow(blurredLocation);

            Canvas small = new Canvas(bitmap);
            small.scale(1f / DOWNSCALE, 1f / DOWNSCALE);
            small.translate(blurredLocation[0] - ownLocation[0], blurredLocation[1] - ownLocation[1]);
            blurredView.draw(small);

            canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        }
        canvas.drawColor(OVERLAY);
    }
}
