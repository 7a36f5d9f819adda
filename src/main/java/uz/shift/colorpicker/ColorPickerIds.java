/*
 * Groups a line color picker's attribute ids with each attribute's position in that id array.
 */
package uz.shift.colorpicker;

public final class ColorPickerIds {
    public static final class LineColorPickerAttrs {
        /**
         * Index 1 in LineColorPicker; orientation takes index 0.
         */
        public static final int LineColorPicker_colors = 1;
        public static final int LineColorPicker_orientation = 0;
        public static final int LineColorPicker_selectedColorIndex = 2;
        public static final int[] LineColorPicker = new int[]{2130772309, 2130772310, 2130772311};
    }
}
