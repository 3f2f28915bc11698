/*
 * Builds a FollowerRoot from a JSON string and saves it under a caller-supplied id. Each element
 * of its "screens" array is first saved through FollowerScreen.CreateOrUpdate, and only then is
 * the root row written. The screens collection must be assigned before that loop.
 */
package com.alterel.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

@DatabaseTable
public class FollowerRoot {
	
	@DatabaseField(id = true) 
	public int id; 
	@DatabaseField 
	public int captain_index; 
	@DatabaseField 
	public int captain_score;
	@DatabaseField 
	public int captain_zonequestion_id;
	@DatabaseField
	public int zoneplay_max_index; 

	@ForeignCollectionField(eager = true)
	ForeignCollection<FollowerScreen> screens;
	@DatabaseField
	boolean viewed_end_game;
	
	public static FollowerRoot CreateOrUpdate(String json, DatabaseHelper dbHelper, int id) throws Exception {
		JSONObject root = (JSONObject) new JSONTokener(json).nextValue();
		FollowerRoot followerRoot = new FollowerRoot(); 
		followerRoot.id = id; 
		followerRoot.captain_index = root.getInt("captain_index"); 
		followerRoot.captain_score = root.getInt("captain_score");  
		followerRoot.captain_zonequestion_id = root.getInt("captain_zonequestion_id");
		followerRoot.viewed_end_game = root.getBoolean("viewed_end_game");  
		followerRoot.zoneplay_max_index = root.getInt("zoneplay_max_index");

		Dao<FollowerRoot, Integer> rootDao = dbHelper.getFollowerRootDao(); 
		
		// The screens are linked to this collection, so it has to exist before the loop.
		rootDao.assignEmptyForeignCollection(followerRoot, "screens");
		
		JSONArray screensJson = root.getJSONArray("screens");
		int numScreens = screensJson.length();
		for(int i = 0; i < numScreens; i++) {
			JSONObject screenJson = screensJson.getJSONObject(i);
			// The root id goes in as zoneplay_id, so screen keys hash zonequestion_id + "_" + id.
			// Resyncing the same root therefore updates the same screen rows.
			FollowerScreen.CreateOrUpdate(screenJson, i, followerRoot, dbHelper, id);  
		}
		
		Dao.CreateOrUpdateStatus status = rootDao.createOrUpdate(followerRoot);
		
		// Any count other than one throws, but the screens saved above stay written.
		if(status.getNumLinesChanged() != 1) 
			throw new Exception("FollowerRoot was not updated in local db."); 
		else 
			return followerRoot; 
	}
}
