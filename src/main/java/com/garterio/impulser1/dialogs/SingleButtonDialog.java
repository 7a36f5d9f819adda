/*
 * Wraps a plain Dialog built from a layout id chosen by the caller. That layout must contain views
 * with the ids perm_bt_exit, perm_tv_title and perm_tv_content. The dialog is built in the
 * constructor, ignores touches outside it, and shows without a title at full width. show and
 * setExitListener return this, so calls can be chained.
 */
package com.garterio.impulser1.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;

public class SingleButtonDialog{
    Context context;
    int layoutId;
    AppCompatButton exitButton;
    Dialog dialog;


    public SingleButtonDialog(Context context, int layoutId){
        this.context=context;
        this.layoutId=layoutId;

        build();
    }

    private SingleButtonDialog build() {
        View view = LayoutInflater.from(this.context).inflate(layoutId,null);
        this.exitButton=view.findViewById(R.id.perm_bt_exit);
        TextView title = view.findViewById(R.id.perm_tv_title);
        TextView content = view.findViewById(R.id.perm_tv_content);
        exitButton.setTypeface(WorkActivity.bodyTypeface);
        title.setTypeface(WorkActivity.bodyTypeface);
        content.setTypeface(WorkActivity.bodyTypeface);

        dialog = new Dialog(context);
        dialog.setCanceledOnTouchOutside(false);
        // The no-title feature has to be requested before setContentView, which is why it comes
        // first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return this;
    }
    public SingleButtonDialog show(){
        if(dialog!=null) {
            dialog.show();
            // The full-width layout is set after show(), once the window has its default size.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return this;
    }
    /**
     * The class itself never dismisses the dialog, so the listener given here decides what the
     * exit button does.
     */
    public SingleButtonDialog setExitListener(View.OnClickListener listener){
        exitButton.setOnClickListener(listener);
        return this;
    }
}
