/*
 * Wraps a Dialog, styled with R.style.dialog, around a layout supplied by the caller, exposing one
 * message text and two buttons. bindViews must be called first: it finds the views by id and sets
 * the layout as content. The setters then write straight into those views.
 */
package com.synoza.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synoza.appdialog.R;

public class CustomDialog extends Dialog {

    private TextView messageView;
    private Button negativeButton;
    private Button positiveButton;

    public CustomDialog(Context context) {
        super(context, R.style.dialog);
    }

    /**
     * An id of 0 skips that view and leaves its field null, so the matching setter then throws
     * NullPointerException. Pass 0 only for views whose setters are never called.
     */
    public void bindViews(View view, int positiveButtonId, int negativeButtonId, int messageViewId) {
        if (messageViewId != 0) {
            this.messageView = (TextView) view.findViewById(messageViewId);
        }
        if (positiveButtonId != 0) {
            this.positiveButton = (Button) view.findViewById(positiveButtonId);
        }
        if (negativeButtonId != 0) {
            this.negativeButton = (Button) view.findViewById(negativeButtonId);
        }
        super.setContentView(view);
    }

    public void setMessage(String message) {
        this.messageView.setText(message);
    }

    public void setNegativeButtonListener(View.OnClickListener listener) {
        this.negativeButton.setOnClickListener(listener);
    }

    public void setNegativeButtonText(String text) {
        this.negativeButton.setText(text);
    }

    public void setPositiveButtonListener(View.OnClickListener listener) {
        this.positiveButton.setOnClickListener(listener);
    }

    public void setPositiveButtonText(String text) {
        this.positiveButton.setText(text);
    }
}
