// Stand-in for the (unserved) LineColorPicker library, written for this project from its callers.
package uz.shift.colorpicker;

/** Told when the user or code picks another colour in a {@link LineColorPicker}. */
public interface OnColorChangedListener {
    void onColorChanged(int color);
}
