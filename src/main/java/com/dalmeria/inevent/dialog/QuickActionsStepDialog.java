package com.dalmeria.inevent.dialog;

import android.content.Context;

import com.dalmeria.inevent.content.Lecture;

/**
 * The More tab's quick actions: a StepDialog that also keeps the chosen lecture.
 */
public class QuickActionsStepDialog extends StepDialog {

    private Lecture lecture;

    public QuickActionsStepDialog(Context context) {
        super(context);
    }

    public void setLecture(Lecture lecture) {
        this.lecture = lecture;
    }

    public Lecture getLecture() {
        return lecture;
    }
}
