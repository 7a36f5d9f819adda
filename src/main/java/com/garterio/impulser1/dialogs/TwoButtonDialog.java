/*
 * Wraps a plain Dialog with a reject button and a request button, built from a caller-given layout
 * that must contain the perm_bt_reject, perm_bt_request, perm_tv_title and perm_tv_content ids.
 * The dialog is built once, in the constructor. It ignores outside touches and shows at full width
 * without a title. Listeners are set through chainable setters. After dismiss() the dialog
 * reference is null, so the same instance cannot be shown again.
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

public class TwoButtonDialog {
    Context context;
    int layoutId;
    AppCompatButton rejectButton;
    AppCompatButton requestButton;
    Dialog dialog;


    public TwoButtonDialog(Context context, int layoutId){
        this.context=context;
        this.layoutId=layoutId;
        build();
    }

    private TwoButtonDialog build() {
        View view = LayoutInflater.from(this.context).inflate(layoutId,null);
        this.rejectButton=view.findViewById(R.id.perm_bt_reject);
        this.requestButton=view.findViewById(R.id.perm_bt_request);
        TextView title = view.findViewById(R.id.perm_tv_title);
        TextView content = view.findViewById(R.id.perm_tv_content);
        rejectButton.setTypeface(WorkActivity.bodyTypeface);
        requestButton.setTypeface(WorkActivity.bodyTypeface);
        title.setTypeface(WorkActivity.bodyTypeface);
        content.setTypeface(WorkActivity.bodyTypeface);

        dialog = new Dialog(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return this;
    }
    public TwoButtonDialog show(){
        // Once dismiss() has set the dialog to null, show() does nothing and still returns this.
        if(dialog!=null) {
            dialog.show();
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return this;
    }
    public TwoButtonDialog setRejectListener(View.OnClickListener listener){
        rejectButton.setOnClickListener(listener);
        return this;
    }
    public TwoButtonDialog setRequestListener(View.OnClickListener listener){
        requestButton.setOnClickListener(listener);
        return this;
    }
    /**
     * Setting the field to null makes a second call to dismiss() find null and do nothing.
     */
    public void dismiss(){
        if(dialog!=null)
            dialog.dismiss();
        dialog=null;
    }


}
