package com.garterio.impulser1;

import android.content.Context;

/**
 * Sends the usage report that UserExperienceSheet asks for.
 */
public class FeedbackReporter {
    Context context;
    WorkActivity activity;

    public FeedbackReporter(Context context, WorkActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    public void sendReport(boolean force) {
    }
}
