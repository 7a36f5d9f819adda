// Stand-in for the (unserved) Spark graph library, written for this project from its callers.
package com.robinhood.spark;

/** The points a SparkView draws: item i sits at (getX(i), getY(i)). */
public abstract class SparkAdapter {

    public abstract int getCount();

    /** The item handed to the scrub listener when point index is picked. */
    public abstract Object getItem(int index);

    public abstract float getY(int index);

    /** The point's x; by default its index, so points are evenly spaced. */
    public float getX(int index) {
        return index;
    }

    /** The y of the base line drawn across the graph when hasBaseLine() is true. */
    public float getBaseLine() {
        return 0;
    }

    public boolean hasBaseLine() {
        return false;
    }
}
