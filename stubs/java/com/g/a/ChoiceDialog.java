// Stand-in for the (unserved) dialog library com.g.a, written for this project from its callers.
package com.g.a;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

/** Multi-choice dialog: one check box per item and a confirm button; setters chain. */
public class ChoiceDialog {

    /** Receives the checked positions and items when the confirm button is pressed. */
    public interface OnChoiceListener<T> {
        void onChoice(List<Integer> positions, List<T> items);
    }

    private final DialogFrame frame;
    private final Button confirm;
    private final List<CheckBox> boxes = new ArrayList<>();
    private String[] items = new String[0];
    private OnChoiceListener<String> callback;

    public ChoiceDialog(Context context) {
        frame = new DialogFrame(context);
        confirm = frame.addButton();
        frame.bind(confirm, "OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliver();
            }
        });
    }

    /** Title. */
    public ChoiceDialog setTitle(String title) {
        frame.setTitle(title);
        return this;
    }

    /** Message. */
    public ChoiceDialog setMessage(CharSequence message) {
        frame.setMessage(message);
        return this;
    }

    /** Text of the confirm button. */
    public ChoiceDialog setButtonText(String text) {
        confirm.setText(text);
        return this;
    }

    /** Colour of the band. */
    public ChoiceDialog setColor(int color) {
        frame.setColor(color);
        return this;
    }

    /** Icon in the colour band. */
    public ChoiceDialog setIcon(int drawableRes) {
        frame.setIcon(drawableRes);
        return this;
    }

    /** The items to choose from, none checked, and the listener run on confirm. */
    public ChoiceDialog setItems(String[] items, OnChoiceListener<String> callback) {
        this.items = items;
        this.callback = callback;
        frame.body.removeAllViews();
        boxes.clear();
        for (String item : items) {
            CheckBox box = new CheckBox(frame.context);
            box.setText(item);
            frame.body.addView(box);
            boxes.add(box);
        }
        return this;
    }

    /** Shows the dialog. */
    public void show() {
        frame.show();
    }

    private void deliver() {
        if (callback == null) {
            return;
        }
        List<Integer> positions = new ArrayList<>();
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).isChecked()) {
                positions.add(i);
                checked.add(items[i]);
            }
        }
        callback.onChoice(positions, checked);
    }
}
