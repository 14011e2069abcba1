/*
 * Runs a wizard inside a plain android.app.AlertDialog: steps holds each page, current is the
 * index shown, and showStep swaps the step's view into one FrameLayout. Call addStep for each step
 * and setOnStepChangedListener before create, then show the result; onShow installs the button
 * handlers and shows step 0. next and previous move current and then call the listener, so the
 * listener must be set. A selection step's view calls next() itself.
 */
package com.dalmeria.inevent.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dalmeria.inevent.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog showing its steps one at a time: Next (Send on the last) and Back (Cancel on the
 * first); next() past the last step completes it.
 */
public class StepDialog {

    public interface OnStepChangedListener {
        void onNext(Step step);

        void onPrevious(Step step);

        void onComplete();
    }

    public static class Step {
        public final String title;
        public final View view;
        /** Ended by a choice in its view (which calls next()): no Next button. */
        public final boolean selection;

        Step(String title, View view, boolean selection) {
            this.title = title;
            this.view = view;
            this.selection = selection;
        }
    }

    protected final Context context;
    private final List<Step> steps = new ArrayList<>();
    private int current = 0;
    private OnStepChangedListener listener;
    private AlertDialog dialog;
    private FrameLayout container;

    public StepDialog(Context context) {
        this.context = context;
    }

    public StepDialog addStep(String title, View view) {
        return addStep(title, view, false);
    }

    public StepDialog addStep(String title, View view, boolean selection) {
        steps.add(new Step(title, view, selection));
        return this;
    }

    public StepDialog setOnStepChangedListener(OnStepChangedListener listener) {
        this.listener = listener;
        return this;
    }

    public AlertDialog create() {
        container = new FrameLayout(context);
        // The placeholder title makes the dialog build its title area, which showStep fills later.
        // The null listeners still create both buttons, whose handlers onShow then replaces.
        dialog = new AlertDialog.Builder(context).setTitle(" ").setView(container)
                .setPositiveButton(R.string.buttonNext, null)
                .setNegativeButton(R.string.buttonCancel, null).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Own handlers, so the buttons don't close the dialog
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        next();
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        previous();
                    }
                });
                showStep();
            }
        });
        return dialog;
    }

    public void next() {
        // Example with three steps: from index 0, next shows step 1 and then calls onNext(step 1);
        // at index 2, it dismisses the dialog and calls onComplete.
        if (current < steps.size() - 1) {
            current++;
            showStep();
            listener.onNext(steps.get(current));
        } else {
            dialog.dismiss();
            listener.onComplete();
        }
    }

    public void previous() {
        if (current > 0) {
            current--;
            showStep();
            listener.onPrevious(steps.get(current));
        } else {
            // On the first step Back acts as Cancel: cancel() dismisses the dialog and runs any
            // cancel listener, and onPrevious is not called.
            dialog.cancel();
        }
    }

    private void showStep() {
        Step step = steps.get(current);
        dialog.setTitle(step.title);
        // The old view is removed first, so only one step shows, and a view shown again after Back
        // is no longer held by the container.
        container.removeAllViews();
        container.addView(step.view);
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setVisibility(step.selection ? View.GONE : View.VISIBLE);
        // With a single step, the buttons read Send and Cancel.
        positive.setText(current == steps.size() - 1 ? R.string.buttonSend : R.string.buttonNext);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(current == 0 ? R.string.buttonCancel : R.string.buttonBack);
    }
}
