/*
 * Shows a pager of intro screens and lets the user leave through a skip text that opens account
 * creation and finishes this activity. When started with the HOW_IT_WORKS_SWITCH_KEY extra set to
 * true, it instead pins the pager, page indicator and skip text to the bottom, hides the tab strip
 * fragment and turns the skip text into a "DONE" control that acts like back. Each page is a
 * FragmentIntroScreen built from its index by the inner adapter. On every creation it records
 * DO_NOT_SHOW_INTRO_KEY as "true" if that setting is not yet stored.
 */
package com.alterel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.R;
import com.alterel.data.AlteRel;
import com.viewpagerindicator.CirclePageIndicator;

public class ActivityIntro extends SbActivity {
  public static final String HOW_IT_WORKS_SWITCH_KEY = "how_it_works_switch";
  public static final String DO_NOT_SHOW_INTRO_KEY = "do_not_show_intro";
  
  private AlteRel sb;
  
  /**
   * Sets the adapter's page count, so pages are indices 0, 1 and 2.
   */
  private final int INTRO_SCREEN_COUNT = 3;
  
  private TextView mSkipTextView;
  
  private ViewPager mPager;
  private PagerAdapter mPagerAdapter;
  private CirclePageIndicator mPageIndicator;
  
  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    sb = (AlteRel) getApplicationContext();
  
    setContentView(R.layout.activity_intro);
    
    Intent currentIntent = getIntent();
    boolean howItWorksSwitch = currentIntent.getBooleanExtra(HOW_IT_WORKS_SWITCH_KEY, false);
    
    mSkipTextView = (TextView) findViewById(R.id.skip_text); 
    mSkipTextView.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(ActivityIntro.this, ActivityCreateAccount.class);
        // With CLEAR_TOP, an ActivityCreateAccount already in the task has the activities above it
        // cleared, and finish() removes this intro from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
      }
    });
    
    // Must run before the how-it-works block, because it assigns mPager and mPageIndicator, which
    // that block reads.
    setupViewPager();
    
    if (howItWorksSwitch) {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPager.getLayoutParams();
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      mPager.setLayoutParams(params);
      
      params = (RelativeLayout.LayoutParams) mPageIndicator.getLayoutParams();
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      mPageIndicator.setLayoutParams(params);
      
      // The listener set here replaces the earlier one, so in this mode the text no longer opens
      // account creation.
      mSkipTextView.setText("DONE");
      mSkipTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onBackPressed();
        }
      });
      
      params = (RelativeLayout.LayoutParams) mSkipTextView.getLayoutParams();
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      mSkipTextView.setLayoutParams(params);
      
      FragmentManager fm = getSupportFragmentManager();
      Fragment tabstrip = fm.findFragmentById(R.id.intro_tabstrip);
      // The tab strip is hidden only in how-it-works mode; in normal mode it stays visible.
      fm.beginTransaction().hide(tabstrip).commit();
    }
    
    // Mark the intro as seen the first time it is shown
    if (sb.getSetting(DO_NOT_SHOW_INTRO_KEY) == null) sb.setSetting(DO_NOT_SHOW_INTRO_KEY, String.valueOf(true));
  }
  
  private void setupViewPager() {
    // The density converts dp to pixels; for example, a 3dp radius on a density of 2.0 gives a 6
    // px dot.
    float density = getResources().getDisplayMetrics().density;
    
    mPager = (ViewPager) findViewById(R.id.intro_pager);
    mPagerAdapter = new IntroScreensPagerAdapter(getSupportFragmentManager());
    try {
      mPager.setAdapter(mPagerAdapter);
    }
    catch (Exception e) {
      // Any failure here is rethrown unchecked with the original exception's text, which stops
      // creation.
      throw new RuntimeException(String.format("Problem setting intro screen runtime adapter: %s", e.toString()));
    }
    
    mPageIndicator = (CirclePageIndicator) findViewById(R.id.intro_indicator);
    mPageIndicator.setViewPager(mPager);
    mPageIndicator.setRadius(3 * density);
    mPageIndicator.setPageColor(0xffb1bac9);
    mPageIndicator.setFillColor(0xff507cac);
    mPageIndicator.setStrokeWidth(0);
    mPageIndicator.setCentered(true);
  }
  
  private class IntroScreensPagerAdapter extends FragmentStatePagerAdapter {
    public IntroScreensPagerAdapter(FragmentManager fm) {
      super(fm);
    }
 
    @Override
    public Fragment getItem(int position) {
      Bundle args = new Bundle();
      // The "position" argument tells each page fragment which of the INTRO_SCREEN_COUNT screens
      // it renders.
      args.putInt("position", position);
      
      return FragmentIntroScreen.newInstance(args); 
    }
 
    @Override
    public int getCount() {
      return INTRO_SCREEN_COUNT;
    }
  }
}
