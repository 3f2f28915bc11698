package com.alterel.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/**
 * Local copy of one illustration of a point of interest, keyed by the server's id.
 */
@DatabaseTable
public class Illustration {
	//the id for this illustration
	@DatabaseField(id = true)
	public int id;
	//the order in which this shows in a list of illustrations
	@DatabaseField
	public int order;
	//the image for this illustration
	@DatabaseField
	public String image;
	//the credits for the image
	@DatabaseField
	public String credits;
	//the license of the image
	@DatabaseField
	public String license;
	//the caption for the image
	@DatabaseField
	public String caption;
	//the poi this illustration belongs to
	@DatabaseField(
			foreign = true)
	public PointOfInterest poi;
	
	/**
	 * Stores one illustration from server JSON. All six keys are required; a missing key makes the
	 * org.json getters throw. The row is created or updated by id.
	 */
	public static Illustration CreateOrUpdate(JSONObject json, PointOfInterest poi, DatabaseHelper db) 
			throws Exception
	{
		Illustration item = new Illustration();
		
		item.poi = poi;
		item.id = json.getInt("id");
		item.order = json.getInt("order");
		item.image = json.getString("image");
		item.credits = json.getString("credits");
		item.license = json.getString("license");
		item.caption = json.getString("caption");
		
		//Store item in database
		Dao<Illustration, Integer> dao = db.getIllustrationDao();
	 	Dao.CreateOrUpdateStatus status = dao.createOrUpdate(item);
		
		// Any changed-row count other than one is treated as a failed write.
		if( status.getNumLinesChanged() != 1 )
			throw new Exception("Illustration was not updated in local database");
		
		return item;
	}
}
