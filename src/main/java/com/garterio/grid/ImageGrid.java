/*
 * Shows a list of image items as a grid of equal cells in a RecyclerView, loading each cell
 * through Glide or a set bitmap. updateLayout divides the view size among rows and columns, and
 * the adapter reads those sizes, the scale type, the error drawable and the scroll flag from the
 * outer view whenever it creates or binds a cell. Three Handler-driven tasks share the adapter's
 * list: one scrolls a step at a time, and the other two overwrite or swap cells at an interval.
 * setGridItems fills the list and starts the tasks that its flags ask for, detaching or refresh
 * stops them, and attaching starts them again.
 */
package com.garterio.grid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Random;

public class ImageGrid
        extends RecyclerView
{

    /**
     * setRandomMode stores RANDOM as 0 and SWAP as 1, the values the random tasks switch on to
     * copy one cell over another or to swap two.
     */
    public enum RandomMode { RANDOM, SWAP }

    /**
     * setGridOrientation turns these into GridLayoutManager constants, which are what the
     * orientation field holds.
     */
    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    /**
     * createHolder maps each value to the ImageView.ScaleType of the same name, and the layout
     * attribute picks them by index 0 to 3 in this order.
     */
    public enum ItemScaleType {
        CENTER,
        CENTERCROP,
        CENTERINSIDE,
        FITXY
    }

    /**
     * Holds GridLayoutManager.HORIZONTAL or VERTICAL, not the enum, and decides whether gridRows
     * or gridColumns becomes the span count.
     */
    private int orientation;
    private int gridRows;
    private int gridColumns;
    /**
     * Set by onSizeChanged and 0 until the first size change, so an updateLayout call before then
     * gives cells of size 0.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Cell size in pixels, written by updateLayout and read by the adapter each time it creates or
     * binds a cell.
     */
    private float itemWidth;
    private float itemHeight;
    private int errorRes;
    private int randomMode;
    private int randomInterval;
    /**
     * How many move or swap steps each random tick performs.
     */
    private int randomCount;
    private int autoScrollInterval;
    /**
     * autoScroll starts the scroll task and also decides which random task startRandomize creates;
     * scrollEnabled decides whether the scroll task may run at all and whether the adapter shows
     * the full list.
     */
    private boolean autoScroll;
    private boolean randomize;
    private boolean scrollEnabled;
    private ItemScaleType scaleType;
    /**
     * At most one of randomizeTask and shuffleTask is non-null, because startRandomize stops both
     * before it creates one.
     */
    private RandomizeTask randomizeTask;
    private ShuffleTask shuffleTask;
    private AutoScrollTask autoScrollTask;
    /**
     * Created once in initFromAttributes; its list is the grid's only item storage.
     */
    private ImageAdapter adapter;
    private Activity activity;

    /**
     * These defaults differ from the attribute fallbacks in initFromAttributes: here the scroll
     * interval is 2500 ms, the random interval 100 ms and the scale type CENTERCROP; there they
     * are 1000, 1000 and FITXY.
     */
    public ImageGrid(Context context)
    {
        super(context);

        this.gridRows = 1;
        this.gridColumns = 1;
        // The dimension is cut to whole pixels before it is stored in the float field.
        this.itemWidth = (int) getResources().getDimension(R.dimen.def_item_size);
        this.itemHeight = (int) getResources().getDimension(R.dimen.def_item_size);
        this.orientation = GridLayoutManager.HORIZONTAL;
        this.errorRes = R.drawable.ic_error_outline_white_48dp;
        this.scrollEnabled = false;
        this.autoScroll = false;
        this.autoScrollInterval = 2500;
        this.randomInterval = 100;
        this.randomCount = 1;
        this.randomize = false;
        this.randomMode = 0;
        this.scaleType = ItemScaleType.CENTERCROP;

        // With a null AttributeSet the styled-attribute block is skipped, so the defaults above
        // stand and only the shared setup runs.
        initFromAttributes(null);
    }

    private void initFromAttributes(AttributeSet attrs) {

        // The context must be an Activity or this cast throws ClassCastException; the random tasks
        // use it to run their cell changes through runOnUiThread.
        this.activity = (Activity) getContext();

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        if(attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                                                               R.styleable.ImageGrid,
                                                               0 /* Default style */, 0);

            this.gridRows         = a.getInteger(R.styleable.ImageGrid_gridRows                   , 1);
            this.gridColumns      = a.getInteger(R.styleable.ImageGrid_gridColumns                , 1);
            this.orientation      = a.getInteger(R.styleable.ImageGrid_gridOrientation            , GridLayoutManager.HORIZONTAL);
            this.errorRes         = a.getResourceId(R.styleable.ImageGrid_errorRes
                                                            , R.drawable.ic_error_outline_white_48dp);
            this.scrollEnabled    = a.getBoolean(R.styleable.ImageGrid_gridScrollable             , false);
            this.autoScroll       = a.getBoolean(R.styleable.ImageGrid_gridAutoScroll             , false);
            this.autoScrollInterval = a.getInteger(R.styleable.ImageGrid_gridAutoScrollInterval   , 1000);
            this.randomize        = a.getBoolean(R.styleable.ImageGrid_gridRandomize              , false);
            this.randomInterval     = a.getInteger(R.styleable.ImageGrid_gridRandomizeInterval    , 1000);
            this.randomCount      = a.getInteger(R.styleable.ImageGrid_gridRandomizeCount         , 1);
            this.randomMode       = a.getInteger(R.styleable.ImageGrid_gridRandomizeMode          , 0);

            // An index outside 0 to 3 matches no case and leaves scaleType at its prior value.
            switch(a.getInteger(R.styleable.ImageGrid_gridItemScaleType                    , 3)) {
                case 0:
                    this.scaleType = ItemScaleType.CENTER;
                    break;
                case 1:
                    this.scaleType = ItemScaleType.CENTERCROP;
                    break;
                case 2:
                    this.scaleType = ItemScaleType.CENTERINSIDE;
                    break;
                case 3:
                    this.scaleType = ItemScaleType.FITXY;
                    break;
            }

            // The TypedArray is recycled only after every value has been read from it.
            a.recycle();
        }

        // With spacing 0 the cells have no gap around them.
        addItemDecoration(new SpacingDecoration(0));

        // The adapter must exist before setGridOrientation below, which copies its items and sets
        // them again.
        this.adapter = new ImageAdapter(new ArrayList<GridItem>());
        setAdapter(adapter);

        // The int read from the attribute is turned back into the enum, so the layout manager is
        // built the same way as for a later public call.
        setGridOrientation(this.orientation == GridLayoutManager.HORIZONTAL
                                   ? Orientation.HORIZONTAL : Orientation.VERTICAL);
    }

    /**
     * Returns ORIENTATION_PORTRAIT when the display is narrower than it is tall, otherwise
     * ORIENTATION_LANDSCAPE, so a square display counts as landscape. Example: 1080x1920 gives
     * ORIENTATION_PORTRAIT.
     */
    private int getScreenOrientation()
    {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.x < size.y ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Tasks are not restarted here; they come back with the next setGridItems or attach.
     */
    public void refresh() {

        stopAutoScroll();
        stopRandomize();

        if (adapter != null)
            adapter.clearItems();
    }

    /**
     * Stopping first keeps a single scroll task posting at a time; with scrolling disabled no task
     * is created even when autoScroll is set.
     */
    public void startAutoScroll() {
        stopAutoScroll();
        if(scrollEnabled) {
            autoScrollTask = new AutoScrollTask();
            autoScrollTask.start();
        }
    }

    /**
     * Without auto-scroll the ShuffleTask runs, which can copy items from beyond the visible cells
     * into the grid; with auto-scroll the RandomizeTask runs and draws only indices below the
     * adapter's item count.
     */
    public void startRandomize() {
        stopRandomize();
        if (!autoScroll) {
            shuffleTask = new ShuffleTask();
            shuffleTask.begin();
        } else {
            randomizeTask = new RandomizeTask();
            randomizeTask.begin();
        }
    }

    public void stopRandomize()
    {
        if (randomizeTask != null)
            randomizeTask.cancel();
        if (shuffleTask != null)
            shuffleTask.cancel();

        // Both fields are cleared so that the next startRandomize starts from no task.
        shuffleTask = null;
        randomizeTask = null;
    }

    /**
     * The tasks stop while the grid is off the window, so their reposts do not keep a dead view,
     * and start again when it is back.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll)
            startAutoScroll();
        if (randomize)
            startRandomize();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAutoScroll();
        stopRandomize();
        super.onDetachedFromWindow();
    }

    // Stops the auto-scroll task.
    public void stopAutoScroll()
    {
        // Clearing the field lets a later startAutoScroll create a fresh task whose position
        // starts again at 0.
        if (autoScrollTask != null)
            autoScrollTask.stop();

        autoScrollTask = null;
    }

    public boolean getAutoScroll() {
        return this.autoScroll;
    }

    public int getAutoScrollInterval() {
        return this.autoScrollInterval;
    }

    public int getErrorRes() {
        return this.errorRes;
    }

    public int getGridColumns() {
        return this.gridColumns;
    }

    public int getGridRows() {
        return this.gridRows;
    }

    /**
     * Returns the GridLayoutManager constant, not the Orientation enum.
     */
    public int getOrientation() {
        return this.orientation;
    }

    public int getRandomCount() {
        return this.randomCount;
    }

    public int getRandomInterval() {
        return this.randomInterval;
    }

    public int getRandomMode() { return this.randomMode; }

    public boolean getRandomize() {
        return this.randomize;
    }

    public ItemScaleType getScaleType() { return this.scaleType; }

    /**
     * Only the layout is rebuilt; the item list is padded for the cell count only in setGridItems.
     */
    public void setGridSize(int rows, int cols) {
        this.gridRows = rows;
        this.gridColumns = cols;
        updateLayout();
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {

        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Stored so updateLayout can divide the new size among the cells; every size change
        // rebuilds the layout.
        this.viewWidth = width;
        this.viewHeight = height;

        updateLayout();
    }

    /**
     * The flag takes effect on the next setGridItems or attach, and it also switches
     * startRandomize between its two tasks.
     */
    public void setAutoScroll(boolean enable) {
        this.autoScroll = enable;
    }

    /**
     * Read on every repost, so a change applies from the next tick of a running task.
     */
    public void setAutoScrollInterval(int ms) {
        this.autoScrollInterval = ms;
    }

    /**
     * Used by Glide loads made after this call.
     */
    public void setErrorRes(int res) {
        this.errorRes = res;
    }

    /**
     * When padded, the caller's list is changed in place. Example: a 2x3 grid has 6 cells, so with
     * 4 items 2 randomly chosen repeats are appended, giving 6. A list with 6 or more items is
     * left as it is, and the count > 0 check keeps an empty list away from nextInt(0), which would
     * throw.
     */
    public void setGridItems(ArrayList<GridItem> items) {

        int count = items.size();
        int cells = this.gridRows * this.gridColumns;
        // Pad the list with random repeats until the grid is filled
        if(count > 0 && count < cells) {
            Random random = new Random(System.currentTimeMillis());

            for(int k = 0; k < cells - count; ++k)
                items.add(items.get(random.nextInt(count)));
        }

        // The adapter copies the list, so later changes to the caller's list do not reach the
        // grid.
        this.adapter.setItems(items);

        // Tasks start after the items are set, because their start methods post nothing when the
        // adapter reports no items.
        if(this.autoScroll)
            startAutoScroll();


        if(this.randomize)
            startRandomize();
    }

    /**
     * The span count is the number of cells across the scroll direction: rows when scrolling
     * horizontally, columns when scrolling vertically.
     */
    public void setGridOrientation(Orientation orientation)
    {
        switch(orientation) {
            case HORIZONTAL:
                this.orientation = GridLayoutManager.HORIZONTAL;
                break;
            case VERTICAL:
                this.orientation = GridLayoutManager.VERTICAL;
                break;
        }

        setLayoutManager(new GridLayoutManager(getContext(), this.orientation == GridLayoutManager.HORIZONTAL
                                                                     ? this.gridRows : this.gridColumns,
                                               this.orientation == GridLayoutManager.HORIZONTAL
                                                       ? GridLayoutManager.HORIZONTAL
                                                       : GridLayoutManager.VERTICAL, false));

        if(this.adapter != null) {
            // Items are copied out first because clearItems empties the very list that
            // adapter.items refers to; setting them again makes every cell bind under the new
            // layout manager.
            ArrayList<GridItem> items = new ArrayList<>();
            items.addAll(this.adapter.items);

            this.adapter.clearItems();
            this.adapter.setItems(items);
        }
    }

    /**
     * Applies only to cells created after this call, because createHolder reads the type once for
     * each holder.
     */
    public void setItemScaleType(ItemScaleType type)
    {
        this.scaleType = type;
    }

    public void setRandomCount(int count) {
        this.randomCount = count;
    }

    /**
     * Read on each repost, so it applies from the next tick.
     */
    public void setRandomInterval(int ms) {
        this.randomInterval = ms;
    }

    /**
     * Running tasks read randomMode on each tick, so a new mode applies from the next one.
     */
    public void setRandomMode(RandomMode mode) {
        switch(mode)
        {
            case RANDOM:
                this.randomMode = 0;
                break;
            case SWAP:
                this.randomMode = 1;
                break;
        }
    }

    public void setRandomize(boolean enable) {
        this.randomize = enable;
    }

    /**
     * getItemCount and startAutoScroll read this flag each time they run.
     */
    public void setScrollEnabled(boolean enable) {
        this.scrollEnabled = enable;
    }

    public void updateLayout() {

        // Copied before clearItems for the same reason as in setGridOrientation.
        ArrayList<GridItem> items = new ArrayList<>();
        items.addAll(this.adapter.items);

        GridLayoutManager gridLayoutManager = null;
        // In portrait the width is shared among columns and the height among rows; in landscape
        // the two counts swap roles. Example, 2 rows by 3 columns: a 1080x1500 portrait view gives
        // 360x750 cells, and a 1920x1000 landscape view gives 960x333, because integer division
        // drops the remainder of 1000/3.
        switch(getScreenOrientation())
        {
            case Configuration.ORIENTATION_PORTRAIT:
                this.itemWidth = this.viewWidth / this.gridColumns;
                this.itemHeight = this.viewHeight / this.gridRows;
                gridLayoutManager = new GridLayoutManager(getContext(),
                                                          this.orientation == GridLayoutManager.HORIZONTAL ?
                                                                  this.gridRows : this.gridColumns,
                                                          this.orientation == GridLayoutManager.HORIZONTAL ?
                                                                  GridLayoutManager.HORIZONTAL
                                                                  : GridLayoutManager.VERTICAL, false);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                this.itemWidth = this.viewWidth / this.gridRows;
                this.itemHeight = this.viewHeight / this.gridColumns;
                // In landscape a horizontal grid spans gridColumns instead of gridRows, matching
                // the swapped division above.
                gridLayoutManager = new GridLayoutManager(getContext(),
                                                          this.orientation == GridLayoutManager.HORIZONTAL ?
                                                                  this.gridColumns : this.gridRows,
                                                          this.orientation == GridLayoutManager.HORIZONTAL ?
                                                                  GridLayoutManager.HORIZONTAL
                                                                  : GridLayoutManager.VERTICAL, false);
                break;
        }

        // Each call replaces the layout manager with a new one.
        setLayoutManager(gridLayoutManager);

        // Clearing and setting the items again reports a full data change, so the cells are bound
        // again and their Glide loads use the new itemWidth and itemHeight.
        if ( this.adapter != null)
        {
            this.adapter.clearItems();
            this.adapter.setItems(items);
        }
    }

    /**
     * Scrolls the grid forward by a fixed step every autoScrollInterval milliseconds and wraps to
     * the start; it runs on the Handler of the thread that called start.
     */
    private class AutoScrollTask
            implements Runnable {

        private int position = 0;
        private Handler handler;

        /**
         * volatile, so a stop made on another thread is seen by run before it reposts.
         */
        private volatile boolean cancelled = false;

        /**
         * With no items no handler is created and nothing is posted; otherwise the first step
         * happens at once, not after a delay.
         */
        void start()
        {
            if(getAdapter().getItemCount() > 0)
            {
                this.handler = new Handler();
                run();
            }
            else
                this.handler = null;
        }

        void stop()
        {
            cancelled = true;
            if (this.handler != null)
                this.handler.removeCallbacks(this);
            this.handler = null;
        }

        public void run() {

            // Example: horizontal, 2 rows by 3 columns, 10 items: the targets are 3, 6 and 9, then
            // 12 wraps to 0 and the next target is 3 again.
            this.position += (orientation == GridLayoutManager.HORIZONTAL
                                      ? gridColumns : gridRows);

            if (this.position >= getAdapter().getItemCount())
                this.position = 0;

            smoothScrollToPosition(this.position);

            // stop also clears the handler, so this check keeps a stopped task from posting again.
            if(!cancelled)
                this.handler.postDelayed(this, autoScrollInterval);
        }
    }

    /**
     * It is never started as a separate thread: begin calls run directly and later runs come from
     * the Handler, so all its work happens on the thread that called begin.
     */
    private class RandomizeTask
            extends Thread {

        private Handler handler;
        private ArrayList<Integer> history = new ArrayList<>();
        private Random random;
        private int pickedIndex;
        private int secondIndex;

        private volatile boolean cancelled = false;

        /**
         * Works like AutoScrollTask.start: no items means nothing is posted, and otherwise the
         * first tick runs at once; the Random is seeded from the clock.
         */
        void begin()
        {
            if(getAdapter().getItemCount() > 0)
            {
                handler = new Handler();
                random = new Random(System.currentTimeMillis());
                run();
            }
            else
                handler = null;
        }

        void cancel()
        {
            cancelled = true;
            if (this.handler != null)
                this.handler.removeCallbacks(this);
            this.handler = null;
        }

        public void run() {

            switch (randomMode)
            {
                case 0:
                    for (int i = 0; i < randomCount; i++) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {

                                // Both indices are drawn below getItemCount, so only visible cells
                                // take part, and drawing the same index twice copies an item onto
                                // itself.
                                pickedIndex = random.nextInt(adapter.getItemCount());
                                secondIndex = random.nextInt(adapter.getItemCount());

                                adapter.moveItem(pickedIndex, secondIndex);
                            }
                        });
                    }
                    break;
                case 1:

                    for (int i = 0; i < randomCount; i++) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {

                                // Unlike mode 0, the two cells trade items, so this step loses no
                                // item and duplicates none.
                                pickedIndex = random.nextInt(adapter.getItemCount());
                                secondIndex = random.nextInt(adapter.getItemCount());

                                adapter.swapItems(pickedIndex, secondIndex);
                            }
                        });
                    }
                    break;
            }

            history.clear();
            history.add(pickedIndex);

            if(!cancelled)
                this.handler.postDelayed(this, randomInterval);
        }
    }

    /**
     * Works like RandomizeTask, but its cell changes can draw from the whole item list, including
     * items beyond the visible cells when scrolling is off.
     */
    private class ShuffleTask
            extends Thread {

        private Handler handler;
        private ArrayList<Integer> history = new ArrayList<>();
        private Random random;
        private int pickedIndex;
        private int secondIndex;

        private volatile boolean cancelled = false;

        void begin()
        {
            if(getAdapter().getItemCount() > 0)
            {
                handler = new Handler();
                random = new Random(System.currentTimeMillis());
                run();
            }
            else
                handler = null;
        }

        void cancel()
        {
            cancelled = true;
            if (this.handler != null)
                this.handler.removeCallbacks(this);
            this.handler = null;
        }

        public void run() {

            switch (randomMode) {
                case 0:
                    for (int i = 0; i < randomCount; i++) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {

                                pickedIndex = random.nextInt(adapter.getItemCount());
                                // The source ranges over the full list, so with scrolling off an
                                // item kept beyond the grid's cells can be copied into a visible
                                // one. Example: a 2x2 grid with 7 items draws pickedIndex from 0
                                // to 3 and secondIndex from 0 to 6.
                                secondIndex = random.nextInt(adapter.size());

                                adapter.moveItem(pickedIndex, secondIndex);
                            }
                        });
                    }
                    break;
                case 1:

                    for (int i = 0; i < randomCount; i++) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {

                                pickedIndex = random.nextInt(adapter.getItemCount());
                                secondIndex = random.nextInt(adapter.getItemCount());

                                // firstSource and secondSource pick the items from the whole list,
                                // while pickedIndex and secondIndex pick the target cells.
                                int firstSource = random.nextInt(adapter.size());
                                int secondSource = random.nextInt(adapter.size());

                                // Both sources are read before either cell is written, and the
                                // source positions are left as they were unless they coincide with
                                // a target, so two cells can end up holding the same item.
                                adapter.swapItemsAt(pickedIndex, firstSource, secondIndex, secondSource);
                            }
                        });
                    }
                    break;
            }

            history.clear();
            history.add(pickedIndex);

            if(!cancelled)
                this.handler.postDelayed(this, randomInterval);
        }
    }

    /**
     * Holds the grid's item list; the outer view reads it directly through the items field and
     * replaces its contents through setItems.
     */
    private class ImageAdapter
            extends RecyclerView.Adapter {

        private ArrayList<GridItem> items = new ArrayList<>();

        /**
         * Copies the given list, so the adapter keeps its own storage.
         */
        private ImageAdapter(ArrayList<GridItem> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        /**
         * A new cell takes its size from itemWidth and itemHeight as they are when the cell is
         * created, rounded up. Example: 360.0 by 333.0 gives 360 by 333 pixels.
         */
        public ImageHolder createHolder(ViewGroup parent, int viewType) {

            ImageHolder holder = new ImageHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.card_item, parent, false));

            holder.image.setLayoutParams(new ViewGroup.LayoutParams((int) Math.ceil(itemWidth),
                                                                    (int) Math.ceil(itemHeight)));

            switch(scaleType)
            {
                case CENTER:
                    holder.image.setScaleType(ImageView.ScaleType.CENTER);
                    break;
                case CENTERINSIDE:
                    holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    break;
                case CENTERCROP:
                    holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
                case FITXY:
                    holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                    break;
            }

            return holder;
        }

        public void bindImage(ImageHolder holder, int position) {

            // The item is looked up by the holder's own adapter position, not by the position
            // argument.
            int adapterPos = holder.getAdapterPosition();

            // Each Glide branch loads at the cell size without a fade and shows errorRes if the
            // load fails; the bitmap branch sets its image directly, with no resizing and no error
            // image.
            switch (this.items.get(adapterPos).getType()) {
                case RES:

                    Glide
                            .with(getContext())
                            .load(this.items.get(adapterPos).getRes())
                            .dontAnimate()
                            .error(errorRes)
                            .override((int) Math.ceil(itemWidth), (int) Math.ceil(itemHeight))
                            .into(holder.image);
                    break;
                case BMP:

                    // Glide 3 has no model loader for a Bitmap: set it directly.
                    holder.image.setImageBitmap(this.items.get(adapterPos).getBitmap());
                    break;
                case URI:

                    Glide
                            .with(getContext())
                            .load(this.items.get(adapterPos).getUri())
                            .dontAnimate()
                            .error(errorRes)
                            .override((int) Math.ceil(itemWidth), (int) Math.ceil(itemHeight))
                            .into(holder.image);
                    break;
                case URL:

                    Glide
                            .with(getContext())
                            .load(this.items.get(adapterPos).getUrl())
                            .dontAnimate()
                            .error(errorRes)
                            .override((int) Math.ceil(itemWidth), (int) Math.ceil(itemHeight))
                            .into(holder.image);
                    break;
                case FILE:

                    Glide
                            .with(getContext())
                            .load(this.items.get(adapterPos).getFile())
                            .dontAnimate()
                            .error(errorRes)
                            .override((int) Math.ceil(itemWidth), (int) Math.ceil(itemHeight))
                            .into(holder.image);
                    break;
            }
        }

        /**
         * pos1 and pos2 are target cells and item1 and item2 are source indices; cell pos1 gets
         * item2 and cell pos2 gets item1. Example: swapItemsAt(1, 1, 4, 4) swaps cells 1 and 4,
         * while swapItemsAt(0, 7, 2, 5) puts item 5 in cell 0 and item 7 in cell 2 and leaves
         * positions 5 and 7 as they were.
         */
        void swapItemsAt(int pos1, int item1, int pos2, int item2) {
            // Only the two targets are checked against the visible count.
            if ((pos1 < getItemCount()) && (pos2 < getItemCount())) {

                GridItem temp1 = this.items.get(item1);
                GridItem temp2 = this.items.get(item2);

                this.items.set(pos1, temp2);
                this.items.set(pos2, temp1);

                notifyItemChanged(pos1);
                notifyItemChanged(pos2);
            }
        }

        // Overwrites the item at 'from' with a copy of the item at 'to'
        void moveItem(int from, int to) {
            // The target must be a visible cell, while the source may be anywhere in the full
            // list; if either check fails, nothing changes.
            if ((from < getItemCount()) && (to < size())) {

                this.items.set(from, this.items.get(to));
                notifyItemChanged(from);
            }
        }

        /**
         * The full list length, unlike getItemCount, which is capped to the cell count when
         * scrolling is off.
         */
        int size() {
            return this.items.size();
        }

        /**
         * Because this clears first, passing the adapter's own list would empty it, so callers
         * pass a copy.
         */
        void setItems(ArrayList<GridItem> items) {
            this.items.clear();
            this.items.addAll(items);

            notifyDataSetChanged();
        }

        /**
         * Both items are read before either is written, so equal positions leave the list as it
         * was.
         */
        void swapItems(int pos1, int pos2) {
            if ((pos1 < getItemCount()) && (pos2 < getItemCount())) {

                GridItem temp1 = this.items.get(pos1);
                GridItem temp2 = this.items.get(pos2);

                this.items.set(pos1, temp2);
                this.items.set(pos2, temp1);

                notifyItemChanged(pos1);
                notifyItemChanged(pos2);
            }
        }

        void clearItems() {
            this.items.clear();
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates ImageHolder instances.
            bindImage((ImageHolder) holder, position);
        }

        // Without scrolling, only as many items as the grid has cells are shown
        @Override
        public int getItemCount() {
            // Example: a 2x3 grid without scrolling reports 6 even when the list holds 10 items,
            // but never more than the list holds; an empty list reports 0 in either case.
            return !scrollEnabled && this.items.size() > 0
                           ? Math.min(gridRows * gridColumns, this.items.size()) : this.items.size();
        }
    }

    /**
     * Holds the ImageView with id imageView from the card_item layout, which is the one view in
     * each cell that the adapter touches.
     */
    private class ImageHolder
            extends ViewHolder {

        ImageView image;

        ImageHolder(View itemView) {
            super(itemView);

            this.image = itemView.findViewById(R.id.imageView);
        }
    }

    /**
     * Puts the same gap on all four sides of every cell, so neighbouring cells end up twice the
     * spacing apart; the grid passes 0.
     */
    private class SpacingDecoration
            extends ItemDecoration {

        private final int spacing;

        SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect,
                               View view,
                               RecyclerView parent,
                               State state) {
            outRect.bottom = this.spacing;
            outRect.top = this.spacing;
            outRect.left = this.spacing;
            outRect.right = this.spacing;
        }
    }
}
