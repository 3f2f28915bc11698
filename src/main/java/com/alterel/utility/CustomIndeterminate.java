/*
 * Non-cancellable modal dialog styled as an indeterminate progress indicator. show builds it, adds
 * the progress view and displays it, then returns it so the caller can dismiss it later.
 */
package com.alterel.utility;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alterel.R;

public class CustomIndeterminate extends Dialog {
    View progressView = null;

    public CustomIndeterminate(Context context) {
        super(context, R.style.IndeterminateProgress);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        // Inflated with no parent, so its size comes from the wrap-content parameters that show
        // passes to addContentView.
        progressView = li.inflate(R.layout.indeterminate_progress_layout, null);
        
    }

    public static CustomIndeterminate show (Context context) {
    	CustomIndeterminate dialog = new CustomIndeterminate (context);
        // The back key cannot close it, so the caller must dismiss the returned dialog.
        dialog.setCancelable(false);
        dialog.addContentView(dialog.progressView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
        return dialog;
    }
}
