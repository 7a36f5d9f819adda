// Stand-in for the (unserved) FancyButtons library, written for this project from its callers.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with a rounded border and a background colour that changes while pressed. Text and
 * text colour use the inherited setText and setTextColor.
 */
public class FancyButton extends Button {
    private int backgroundColor = Color.TRANSPARENT;
    private int focusBackgroundColor = 0x33000000;
    private int borderColor = Color.TRANSPARENT;

    public FancyButton(Context context) {
        super(context);
        updateBackground();
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateBackground();
    }

    /** Colour of the border drawn around the button. */
    public void setBorderColor(int color) {
        borderColor = color;
        updateBackground();
    }

    /** Background colour while the button is pressed. */
    public void setFocusBackgroundColor(int color) {
        focusBackgroundColor = color;
        updateBackground();
    }

    @SuppressWarnings("deprecation")
    private void updateBackground() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, shape(focusBackgroundColor));
        states.addState(new int[0], shape(backgroundColor));
        setBackgroundDrawable(states);
    }

    private GradientDrawable shape(int fill) {
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(4 * density);
        shape.setStroke(Math.round(2 * density), borderColor);
        return shape;
    }
}
