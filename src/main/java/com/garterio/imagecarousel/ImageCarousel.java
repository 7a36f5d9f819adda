/*
 * A horizontal, scrollbar-free RecyclerView that owns an ImageAdapter and all the item styling,
 * read from XML attributes in init and handed to the adapter through package-private getters.
 * setItems passes items to the adapter and swaps an empty or null list for one placeholder item,
 * setting the isEmpty flag that switches the adapter to its placeholder layout. Optional
 * auto-scroll runs an AutoScroller that reposts itself on a Handler. It is restarted by setItems,
 * by a listener change and on attach, and stopped on detach.
 */
package com.garterio.imagecarousel;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import java.util.ArrayList;

public class ImageCarousel extends RecyclerView {

    /**
     * Defaults come from resources and hold whenever no XML attribute overrides them. Dimensions
     * are truncated to whole pixels by the cast.
     */
    private int itemWidth = (int) getResources().getDimension(R.dimen.item_def);
    private int itemHeight = (int) getResources().getDimension(R.dimen.item_def);
    private int textColor = getResources().getColor(R.color.def_text);
    private int cardBackground = getResources().getColor(R.color.def_background);
    private int textBackground = getResources().getColor(R.color.def_text_background);
    private boolean itemCardProps = true;
    private int itemRadius = (int) getResources().getDimension(R.dimen.cardview_default_radius);
    private int itemElevation = (int) getResources().getDimension(R.dimen.cardview_default_elevation);
    private ScaleType scaleType = ScaleType.CENTERCROP;
    private boolean itemNumberEnabled = false;
    private float imageItemTextSize = getResources().getDimension(R.dimen.item_def_text_size);
    private float imageItemTextPadding = getResources().getDimension(R.dimen.item_def_text_padding);
    private boolean autoScroll = false;
    private int scrollInterval = 1000; //in ms

    private boolean gradientEnabled = false;
    /**
     * Used both as the placeholder image and as Glide's fallback when an item fails to load.
     */
    private int errorRes = android.R.drawable.stat_notify_error;

    /**
     * Set only by setItems. The adapter reads it for the view type and for the branch taken in
     * each bind.
     */
    private boolean isEmpty = false;
    private String emptyText = "Carousel is empty ...";

    public enum ScaleType {
        CENTER,
        CENTERCROP,
        CENTERINSIDE,
        FITXY
    }

    private AutoScroller autoScroller;
    private ImageAdapter adapter;
    private OnImageClickListener listener;

    public ImageCarousel(Context context) {
        super(context);
        init(null);
    }

    public ImageCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ImageCarousel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * attrs is null only for the context-only constructor, which keeps every field default.
     */
    private void init(AttributeSet attrs) {

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImageCarousel, 0, 0);
            itemWidth = (int) a.getDimension(R.styleable.ImageCarousel_imageItemWidth, itemWidth);
            itemHeight = (int) a.getDimension(R.styleable.ImageCarousel_imageItemHeight, itemHeight);
            cardBackground = a.getColor(R.styleable.ImageCarousel_imageItemBackground, cardBackground);
            textBackground = a.getColor(R.styleable.ImageCarousel_imageItemTextBackground, textBackground);
            textColor = a.getColor(R.styleable.ImageCarousel_imageItemTextColor, textColor);
            itemCardProps = a.getBoolean(R.styleable.ImageCarousel_imageItemCardProperties, itemCardProps);
            gradientEnabled = a.getBoolean(R.styleable.ImageCarousel_imageItemGradientBackground, gradientEnabled);
            itemRadius = (int) a.getDimension(R.styleable.ImageCarousel_imageItemCornerRadius, itemRadius);
            itemElevation = (int) a.getDimension(R.styleable.ImageCarousel_imageItemElevation, itemElevation);
            itemNumberEnabled = a.getBoolean(R.styleable.ImageCarousel_imageItemNumberEnabled, itemNumberEnabled);
            errorRes = a.getResourceId(R.styleable.ImageCarousel_carouselEmptyRes, errorRes);

            CharSequence text = a.getText(R.styleable.ImageCarousel_carouselEmptyText);
            // Concatenation turns the CharSequence into a plain String, dropping any styling
            // spans.
            if (text != null) emptyText = "" + text;
            imageItemTextSize = a.getDimension(R.styleable.ImageCarousel_imageItemTextSize, imageItemTextSize);
            imageItemTextPadding = a.getDimension(R.styleable.ImageCarousel_imageItemTextPadding, imageItemTextPadding);
            // The XML integers differ from the enum order: 0 center, 1 center-inside, 2
            // center-crop, 3 fit-xy. The fallback 2 keeps center-crop, and any other value leaves
            // the current scale type.
            switch (a.getInteger(R.styleable.ImageCarousel_imageItemScaleType, 2)) {
                case 0:
                    scaleType = ScaleType.CENTER;
                    break;
                case 1:
                    scaleType = ScaleType.CENTERINSIDE;
                    break;
                case 2:
                    scaleType = ScaleType.CENTERCROP;
                    break;
                case 3:
                    scaleType = ScaleType.FITXY;
                    break;
            }
            // Unlike the other attributes, a missing value gives false here, not the current field
            // value.
            autoScroll = a.getBoolean(R.styleable.ImageCarousel_carouselAutoScroll, false);
            scrollInterval = a.getInteger(R.styleable.ImageCarousel_carouselScrollInterval, scrollInterval);
            a.recycle();
        }
        // The adapter starts with no items and isEmpty false, so nothing is shown until setItems
        // is called.
        adapter = new ImageAdapter(new ArrayList<>(), this);
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        setAdapter(adapter);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    /**
     * Clearing the field lets the other methods tell whether a scroller is running.
     */
    public void stopAutoScroll() {
        if (autoScroller != null) autoScroller.stop();
        autoScroller = null;
    }

    int getCardBackground() {
        return cardBackground;
    }

    String getEmptyText() {
        return emptyText;
    }

    int getErrorRes() {
        return errorRes;
    }

    boolean getGradientEnabled() {
        return gradientEnabled;
    }

    int getItemHeight() {
        return itemHeight;
    }

    float getImageItemTextPadding() {
        return imageItemTextPadding;
    }

    float getImageItemTextSize() {
        return imageItemTextSize;
    }

    boolean getIsEmpty() {
        return isEmpty;
    }

    boolean getItemCardProps() {
        return itemCardProps;
    }

    int getItemElevation() {
        return itemElevation;
    }

    boolean getItemNumberEnabled() {
        return itemNumberEnabled;
    }

    int getItemRadius() {
        return itemRadius;
    }

    OnImageClickListener getListener() {
        return listener;
    }

    ScaleType getScaleType() {
        return scaleType;
    }

    int getTextBackground() {
        return textBackground;
    }

    int getTextColor() {
        return textColor;
    }

    int getItemWidth() {
        return itemWidth;
    }

    public void setItems(ArrayList<ImageItem> items) {
        // Scrolling stops before the list is swapped so the scroller never steps through the old
        // positions.
        if (autoScroller != null) stopAutoScroll();
        isEmpty = false;
        // For example, setItems(null) leaves the adapter with one RES item built from errorRes and
        // emptyText, and isEmpty true.
        if (items == null || items.size() == 0) {
            items = new ArrayList<>();
            items.add(new ImageItem(errorRes, emptyText));
            isEmpty = true;
        }
        adapter.setItems(items);
        // A new scroller always begins again at item 0.
        if (autoScroll) startAutoScroll();
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        boolean started = false;
        // A running scroller is stopped around the change and started again afterwards, so it
        // restarts from the first item.
        if (autoScroller != null) {
            stopAutoScroll();
            started = true;
        }
        this.listener = listener;
        // Rebinds the existing rows so each gets a fresh click listener.
        adapter.refresh();
        if (started) startAutoScroll();
    }

    public void startAutoScroll() {
        // Stopping first means two scrollers never post at the same time.
        stopAutoScroll();
        autoScroller = new AutoScroller();
        autoScroller.start();
    }

    /**
     * Scrolling stops while the carousel is off the window, so its reposts do not keep a dead view,
     * and starts again, from the first item, when it is back.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll) startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops scrolling before the view leaves the window.
        stopAutoScroll();
        super.onDetachedFromWindow();
    }

    // Moves to the next item every scrollInterval ms, wrapping back to the first one.
    private class AutoScroller implements Runnable {
        /**
         * Read by run and written by stop. Once set it stays set, so a stopped scroller is not
         * reused.
         */
        private volatile boolean stopped = false;
        private Handler handler;
        private int position = 0;

        void start() {
            // The Handler is bound to the looper of the thread that calls start, and run is called
            // at once, so item 0 is scrolled to right away.
            handler = new Handler();
            run();
        }

        void stop() {
            stopped = true;
            // A callback already posted still runs once, sees stopped, and does not post again.
            handler = null;
        }

        @Override
        public void run() {
            // An empty adapter ends this scroller for good, since stopped is never cleared.
            if (adapter.getItemCount() == 0) {
                stopped = true;
                position = 0;
            }
            // With 3 items the scroll goes to 0, 1, 2, then position wraps to 0 and the cycle
            // repeats.
            if (position < adapter.getItemCount() && !stopped) {
                ImageCarousel.this.smoothScrollToPosition(position);
                position++;
                if (position == adapter.getItemCount()) position = 0;
            }
            // Posts the next step only while the scroller is running and still holds a handler.
            if (!stopped && handler != null)
                handler.postDelayed(this, scrollInterval);
        }
    }

}
