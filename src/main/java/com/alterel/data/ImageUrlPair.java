package com.alterel.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Pairs a remote image URL with a local one for a zone; the only key is the generated id.
 */
@DatabaseTable
public class ImageUrlPair {
    //Generated id
    @DatabaseField(
        generatedId = true
    )
    public int id;

    //Zone id
    @DatabaseField
    public int zone_id;
    
    //image URL
    @DatabaseField
    public String remote_url;
    
  //image URI
    @DatabaseField
    public String local_url;
    
    /**
     * An existing pair for the same zone and remote URL is found first and updated through its id.
     * The write must change exactly one row or it throws.
     */
    public static ImageUrlPair CreateOrUpdate(int zone_id, String remote_url, String local_url, DatabaseHelper db) 
            throws Exception
    {
        ImageUrlPair item = new ImageUrlPair();
        
        item.zone_id = zone_id;
        item.remote_url = remote_url;
        item.local_url = local_url;
        
        //Store item in database
        Dao<ImageUrlPair, Integer> dao = db.getImageUrlPairDao();
        ImageUrlPair existing = dao.queryBuilder().where().eq("zone_id", zone_id).and().eq("remote_url", new SelectArg(remote_url)).queryForFirst();
        if (existing != null)
            item.id = existing.id;
        Dao.CreateOrUpdateStatus status = dao.createOrUpdate(item);
        
        if( status.getNumLinesChanged() != 1 )
            throw new Exception("ImageUrlPair was not updated in local db");
        
        return item;
    }
}
