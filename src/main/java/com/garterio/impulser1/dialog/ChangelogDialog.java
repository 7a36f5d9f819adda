/*
 * Shows a change log list, a title and an OK button as a dialog fragment that is resized to fill
 * the screen once shown. It is built through newInstance and displayed with show, which adds it
 * under a fixed tag. The host activity is cast when the fragment is created, the window title is
 * dropped before the layout is inflated, and once the view exists the title and button take
 * WorkActivity's shared body typeface and the button dismisses the dialog.
 */
package com.garterio.impulser1.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garterio.impulser1.R;
import com.garterio.impulser1.WorkActivity;

import it.gmariotti.changelibs.library.view.ChangeLogRecyclerView;

public class ChangelogDialog extends DialogFragment {

    WorkActivity workActivity;
    ChangeLogRecyclerView changeLogView;
    AppCompatButton okButton;

    /**
     * The argument bundle is empty; it is attached so the fragment carries arguments like any
     * fragment recreated by the framework.
     */
    public static ChangelogDialog newInstance() {
        final Bundle arguments = new Bundle();
        final ChangelogDialog fragment = new ChangelogDialog();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature must be requested before any content is set, so it is requested here
        // before the layout is inflated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.dialog_changelog, container);
    }

    /**
     * Adds the fragment under the tag Changelog, so it can be found by that tag in the fragment
     * manager.
     */
    public void show(final FragmentManager fm) {
        super.show(fm, "Changelog");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // fit my window to screen.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Setting match-parent layout once the dialog is shown makes its window span the
                // full screen width and height.
                getDialog().getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            }
        });
        // get references to elements of the layout.
        changeLogView = view.findViewById(R.id.changelog);
        okButton = view.findViewById(R.id.cl_bt_ok);
        TextView titleTextView = view.findViewById(R.id.cl_tv_title);
        // bodyTypeface is a static field of WorkActivity, read here without going through the
        // workActivity reference.
        titleTextView.setTypeface(WorkActivity.bodyTypeface);
        okButton.setTypeface(WorkActivity.bodyTypeface);
        // customize elements of layout.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the dialog through the fragment also removes it from the fragment
                // manager.
                dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException unless getActivity() returns a WorkActivity.
        workActivity = ((WorkActivity) getActivity());
    }
}
