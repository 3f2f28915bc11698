/*
 * Bottom tab strip for the follower screen with three tappable areas. Home asks for confirmation
 * and then returns to ActivityModeChoice, while map and share call showMap and share on the host
 * ActivityFollower. All the wiring happens in _initFragmentView, so _setupListeners and
 * _nullifyListeners are empty and the listeners stay attached for the life of the view.
 */
package com.alterel.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.alterel.R;

public class FragmentFollowerTabstrip extends ClickListeningFragment {
    private RelativeLayout mHomeLayout;
    private ActivityFollower mHostActivity;
    private RelativeLayout mMapLayout;
    private RelativeLayout mShareLayout;

    @Override
    protected void _initFragmentView(View v) {
        // The cast throws if the host is any activity other than ActivityFollower; the click
        // handlers below read this field.
        mHostActivity = (ActivityFollower) getActivity();

        mHomeLayout = (RelativeLayout) v.findViewById(R.id.tabstrip_home_layout);
        mHomeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder ad = new AlertDialog.Builder(mHostActivity);
                ad.setMessage("Are you sure you want to leave the game?").setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setClass(getActivity().getApplicationContext(), ActivityModeChoice.class);
                                // FLAG_ACTIVITY_CLEAR_TOP brings an existing ActivityModeChoice to
                                // the front and finishes every activity above it in the task, so
                                // leaving the game removes the follower screens from the back
                                // stack.
                                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {

                    // "No" does nothing beyond the dialog's default dismissal.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });
        mMapLayout = (RelativeLayout) v.findViewById(R.id.tabstrip_map_layout);
        mMapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHostActivity.showMap();
            }
        });
        mShareLayout = (RelativeLayout) v.findViewById(R.id.tabstrip_share_layout);
        mShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHostActivity.share();
            }
        });
    }

    protected void _setupListeners() {

    }

    protected void _nullifyListeners() {

    }

    protected int _getLayoutId() {
        return R.layout.fragment_follower_tabstrip;
    }
}
