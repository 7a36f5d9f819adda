/*
 * Callback for a tap on a carousel item, given the item and its zero-based position.
 */
package com.garterio.imagecarousel;

public interface OnImageClickListener {
    void onImageClick(ImageItem item, int position);
}
