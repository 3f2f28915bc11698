/*
 * Plays the bundled hiw video as soon as the screen opens, with a standard media controller for
 * pause and seek.
 */
package com.alterel.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.alterel.R;

public class ActivityHowItWorks extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        setContentView(R.layout.activity_how_it_works);

        TextView banner_title = (TextView)findViewById(R.id.banner_title);
        banner_title.setText ("HOW IT WORKS");

        final VideoView videoView = (VideoView) findViewById(R.id.videoView);
        
        MediaController mcController = new MediaController(this);
        
        // The android.resource scheme with the package name and the resource id addresses a raw
        // resource, here the hiw video.
        String vidAddress = "android.resource://" + getPackageName() + "/" + R.raw.hiw;
        
        Uri vidUri = Uri.parse(vidAddress); 
        
        mcController.setAnchorView(videoView);
        // The controller is anchored to the video view and drives it, so its buttons control this
        // playback.
        mcController.setMediaPlayer(videoView);
        videoView.setVideoURI(vidUri);
        videoView.setMediaController(mcController); 

        videoView.start();
    }
}
