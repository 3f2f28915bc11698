/*
 * Help tab strip with two links. "How it works" opens ActivityIntro with how_it_works_switch set
 * to true, and "help" opens ActivityHelp. _initFragmentView looks up the views, _setupListeners
 * attaches the handlers and _nullifyListeners removes them, so the view lookup must run before
 * either listener method.
 */
package com.alterel.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alterel.R;

public class FragmentHelpTabstrip extends ClickListeningFragment {
    private TextView mHelpView;
    private TextView mHowItWorksView;

    @Override
    protected void _setupListeners() {
        this.mHowItWorksView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ActivityIntro.class);
                // The extra uses a plain string key, so the receiving activity must read exactly
                // how_it_works_switch.
                intent.putExtra("how_it_works_switch", true);
                getActivity().startActivity(intent);
            }
        });
        this.mHelpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ActivityHelp.class);
                getActivity().startActivity(intent);
            }
        });
    }

    @Override
    protected void _nullifyListeners() {
        // Clearing both listeners drops the anonymous classes, each of which holds a reference to
        // this fragment.
        this.mHowItWorksView.setOnClickListener(null);
        this.mHelpView.setOnClickListener(null);
    }

    @Override
    protected void _initFragmentView(View v) {
        mHowItWorksView = (TextView) v.findViewById(R.id.how_it_works_text);
        mHelpView = (TextView) v.findViewById(R.id.help_text);
    }

    protected int _getLayoutId() {
        return R.layout.help_tabstrip;
    }
}
