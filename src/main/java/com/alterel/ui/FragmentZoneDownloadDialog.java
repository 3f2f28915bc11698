/*
 * Modal progress dialog for a tour download. newInstance stores the zone name and a cancel
 * callback in the arguments, onCreate reads them back, and onCreateDialog builds an AlertDialog
 * around a custom layout holding a progress bar, percentage text and the zone name. The host
 * pushes progress through setProgress and learns of a cancel through the callback. setProgress
 * uses views created in onCreateDialog, so it must not run before the dialog exists.
 */
package com.alterel.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alterel.R;

import java.io.Serializable;

public class FragmentZoneDownloadDialog extends DialogFragment {
    /**
     * Maximum of the progress bar; setProgress scales the ratio to a percentage, so 1.0 fills the
     * bar.
     */
    final int PROGRESS_MAX = 100;
    TextView mZoneNameView;
    ProgressBar mDownloadProgressBar;
    TextView mDownloadPercentageString;
    CancelClickCallback mCallback = null;
    String mZoneName = "";

    static FragmentZoneDownloadDialog newInstance(String zoneName, CancelClickCallback cc) {
        FragmentZoneDownloadDialog frag = new FragmentZoneDownloadDialog();
        Bundle args = new Bundle();
        args.putString("zoneName", zoneName);
        // The callback travels in the arguments Bundle, which is why CancelClickCallback extends
        // Serializable. A null callback is allowed, and the cancel button then only closes the
        // dialog.
        args.putSerializable("cancelClickCallback", cc);
        frag.setArguments(args);
        return frag;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mZoneName = this.getArguments().getString("zoneName");
        mCallback = (CancelClickCallback) this.getArguments().getSerializable("cancelClickCallback");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Dialog);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.fragment_zone_download_dialog, null);
        mDownloadProgressBar = (ProgressBar) dialogView.findViewById(R.id.download_progress_bar);
        mDownloadProgressBar.setMax(PROGRESS_MAX);
        mDownloadPercentageString = (TextView) dialogView.findViewById(R.id.download_percentage_text);
        mZoneNameView = (TextView) dialogView.findViewById(R.id.progress_dialog_shortname);
        mZoneNameView.setText(mZoneName);
        builder.setView(dialogView).setTitle("Downloading Tour...").setNegativeButton("Cancel Download", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.d("AlteRel", "Notifying host of cancel through callback");
                if (mCallback != null)
                    mCallback.onCancelClicked();
            }
        });
        Dialog retval = builder.create();
        // A tap outside the dialog does not dismiss it; this setting does not change the back key.
        retval.setCanceledOnTouchOutside(false);
        return retval;
    }

    // progress must be a ratio (0-1)
    public void setProgress(double progress) {
        // Example: 0.456 becomes floor(45.6) = 45 and shows as "45%", while 1.0 gives 100, the
        // bar's maximum. Inputs outside 0 to 1 are not clamped here, so the text shows 1.5 as
        // "150%".
        int progress_display_int = (int) Math.floor(progress * 100);
        String progress_display_string = String.format("%s%%", Integer.toString(progress_display_int));

        mDownloadProgressBar.setProgress((int) Math.floor(progress * 100));
        mDownloadPercentageString.setText(progress_display_string);
    }

    public static interface CancelClickCallback extends Serializable {
        public void onCancelClicked();
    }

}
