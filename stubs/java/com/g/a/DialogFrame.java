// Stand-in for the (unserved) dialog library com.g.a, written for this project from its callers.
package com.g.a;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The shared look of the com.g.a dialogs, built in code: a coloured band holding the icon, then
 * the title, the message, a body for the variant's own views, and a row of buttons.
 */
class DialogFrame {
    final Context context;
    final Dialog dialog;
    final LinearLayout body;
    private final FrameLayout band;
    private final ImageView icon;
    private final TextView title;
    private final TextView message;
    private final LinearLayout buttons;

    DialogFrame(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        band = new FrameLayout(context);
        band.setBackgroundColor(0xFF607D8B);
        icon = new ImageView(context);
        band.addView(icon, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));
        root.addView(band, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(96)));

        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(0xDE000000);
        title.setPadding(dp(24), dp(20), dp(24), 0);
        title.setVisibility(View.GONE);
        root.addView(title);

        message = new TextView(context);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        message.setTextColor(0x8A000000);
        message.setPadding(dp(24), dp(16), dp(24), 0);
        message.setVisibility(View.GONE);
        root.addView(message);

        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(8), dp(24), 0);
        root.addView(body);

        buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(dp(8), dp(8), dp(8), dp(8));
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(root);
    }

    int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    void setColor(int color) {
        band.setBackgroundColor(color);
    }

    @SuppressWarnings("deprecation")
    void setColorRes(int colorRes) {
        setColor(context.getResources().getColor(colorRes));
    }

    void setIcon(int drawableRes) {
        icon.setImageResource(drawableRes);
    }

    void setTitle(CharSequence text) {
        title.setText(text);
        title.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    void setMessage(CharSequence text) {
        message.setText(text);
        message.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** Adds a hidden button to the button row; {@link #bind} shows it. */
    Button addButton() {
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setVisibility(View.GONE);
        buttons.addView(button);
        return button;
    }

    /** Shows the button with this text; a click dismisses the dialog, then runs the listener. */
    void bind(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    void show() {
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
