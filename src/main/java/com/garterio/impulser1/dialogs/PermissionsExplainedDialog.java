/*
 * Shows a titleless dialog built from a layout of title and paragraph text views, all set in the
 * activity's shared body typeface, with a back button that closes it. The fragment lifecycle
 * drives it: onCreate stores the host activity, onCreateView inflates the layout, and
 * onViewCreated styles the views and wires the button and the show listener. Callers in this
 * package open it through showExplained, which registers it under a fixed tag.
 */
package com.garterio.impulser1.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;

public class PermissionsExplainedDialog extends DialogFragment{

    WorkActivity activity;

    public static PermissionsExplainedDialog newInstance(){
        return new PermissionsExplainedDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog gets its content, so it is
        // done here, before the inflated view is returned and placed in the dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.dialog_perms_explained,container);
    }

    void showExplained(FragmentManager fm){
        // The fixed tag "PermissionsExplained" is the name under which the fragment manager holds
        // this dialog.
        super.show(fm,"PermissionsExplained");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView)view.findViewById(R.id.dp_tv_title)).setTypeface(WorkActivity.bodyTypeface);

        ((AppCompatButton)view.findViewById(R.id.dp_bt_back)).setTypeface(WorkActivity.bodyTypeface);

        ((TextView)view.findViewById(R.id.dp_tvp1_title)).setTypeface(WorkActivity.bodyTypeface);
        ((TextView)view.findViewById(R.id.dp_tvp1_content)).setTypeface(WorkActivity.bodyTypeface);

        ((TextView)view.findViewById(R.id.dp_tvp3_title)).setTypeface(WorkActivity.bodyTypeface);
        ((TextView)view.findViewById(R.id.dp_tvp3_content)).setTypeface(WorkActivity.bodyTypeface);

        ((TextView)view.findViewById(R.id.dp_tvp4_title)).setTypeface(WorkActivity.bodyTypeface);
        ((TextView)view.findViewById(R.id.dp_tvp4_content)).setTypeface(WorkActivity.bodyTypeface);

        ((TextView)view.findViewById(R.id.dp_tvp5_title)).setTypeface(WorkActivity.bodyTypeface);
        ((TextView)view.findViewById(R.id.dp_tvp5_content)).setTypeface(WorkActivity.bodyTypeface);

        ((TextView)view.findViewById(R.id.dp_tvp6_title)).setTypeface(WorkActivity.bodyTypeface);
        ((TextView)view.findViewById(R.id.dp_tvp6_content)).setTypeface(WorkActivity.bodyTypeface);

        // The back button is the only control here that closes the dialog. Its own listener
        // dismisses the fragment, which also removes it from the fragment manager.
        view.findViewById(R.id.dp_bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionsExplainedDialog.this.dismiss();
            }
        });

        // The width change waits until the dialog is shown, so the full-width, content-height
        // layout is applied after the window has its default size.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                PermissionsExplainedDialog.this.getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whatever getActivity() returns must be a WorkActivity, or this cast throws ClassCastException.
        activity=(WorkActivity) getActivity();
    }
}
