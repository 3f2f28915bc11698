/*
 * Shows a map image that can be zoomed and panned, titled with the zone's name. The image URL
 * comes from the map_url extra and the zone from the zone_id extra, looked up through the
 * application object.
 */
package com.alterel.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alterel.R;
import com.alterel.data.AlteRel;
import com.alterel.data.Zone;

import java.sql.SQLException;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ActivityImageMap extends SbActivity
{
    PhotoViewAttacher mAttacher;
    ImageView         mImageView;
    
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // app-wide data
        sb = (AlteRel) getApplicationContext ();

        setContentView (R.layout.activity_image_map);

        String map_url = getIntent ().getStringExtra ("map_url");

        Zone zone = null;

        // A missing zone_id extra reads as 0 and is passed to getZone unchanged.
        int zone_id = getIntent ().getIntExtra ("zone_id", 0);
        try
        {
            zone = sb.getZone (zone_id);
        } catch (SQLException e)
        {
            // After a database failure, zone stays null and the title keeps its layout text.
            Toast.makeText (this, "Error getting zone " + e.getLocalizedMessage (), Toast.LENGTH_LONG).show ();
        }

        TextView tour_title = (TextView) findViewById (R.id.banner_title);
        // Clears the banner background.
        tour_title.setBackgroundDrawable (null);
        if (zone != null)
        {
            tour_title.setText (zone.name);
        }

        mImageView = (ImageView)findViewById (R.id.image_map);
        ImageLoader.getInstance ().displayImage (map_url, mImageView);
        // Attached to the same view the loader fills, giving it pinch zoom and panning.
        mAttacher = new PhotoViewAttacher (mImageView);
    }
}
