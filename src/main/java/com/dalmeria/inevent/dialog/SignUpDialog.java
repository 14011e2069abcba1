/*
 * A sign-up AlertDialog whose buttons don't dismiss it on their own. Call setLayout before
 * inflate, and call both inflate and setButton before the first show. onCreate runs at that first
 * show and rewires every button that setButton recorded, so a click only calls its listener.
 */
package com.dalmeria.inevent.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalmeria.inevent.R;

/**
 * Sign-up dialog: name, username (e-mail) and password fields from the layout given to setLayout.
 * Its buttons call their listener without closing the dialog, so a failed check keeps it open
 * with its errors; the listeners dismiss it themselves.
 */
public class SignUpDialog extends AlertDialog {

    private int layout;
    private EditText editName, editUsername, editPassword;
    private final SparseArray<DialogInterface.OnClickListener> listeners = new SparseArray<>();

    public SignUpDialog(Context context) {
        super(context);
    }

    public SignUpDialog setLayout(int layout) {
        this.layout = layout;
        return this;
    }

    public SignUpDialog inflate(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false, so container only supplies layout parameters; the view reaches
        // the dialog through setView.
        View view = inflater.inflate(layout, container, false);
        // The fields come from R.id.editName, R.id.editUsername and R.id.editPassword, which the
        // given layout must contain.
        editName = (EditText) view.findViewById(R.id.editName);
        editUsername = (EditText) view.findViewById(R.id.editUsername);
        editPassword = (EditText) view.findViewById(R.id.editPassword);
        setView(view);
        return this;
    }

    @Override
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        super.setButton(whichButton, text, listener);
        // Stored by button constant so onCreate can rewire the button; a second call for the same
        // button replaces the first listener.
        listeners.put(whichButton, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, because the buttons exist only once the dialog has built its
        // views.
        for (int i = 0; i < listeners.size(); i++) {
            final int which = listeners.keyAt(i);
            getButton(which).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the dialog and the button constant, the same arguments the default
                    // click handling would pass.
                    listeners.get(which).onClick(SignUpDialog.this, which);
                }
            });
        }
    }

    public EditText getEditName() {
        return editName;
    }

    public EditText getEditUsername() {
        return editUsername;
    }

    public EditText getEditPassword() {
        return editPassword;
    }

    public Button getButtonPositive() {
        return getButton(BUTTON_POSITIVE);
    }
}
