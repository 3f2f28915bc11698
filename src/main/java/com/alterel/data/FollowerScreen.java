package com.alterel.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class FollowerScreen {
	
	public static final String INDEX_COL = "index"; 
	public static final String FOLLOWER_ROOT_COL = "follower_root_id";
	
	// this is really zonequestion_id + "_" + zoneplay_id combined then SHA1ed.
	@DatabaseField(id = true)
	public String id;
	
	@DatabaseField(foreign = true) 
	public FollowerRoot follower_root;
	
	@DatabaseField
	public int zonequestion_id;
	@DatabaseField
	public int index;
	@DatabaseField
	public int challenge_type;
	@DatabaseField
	public String question_text;
	@DatabaseField
	public String question_image_url;
	@DatabaseField
	public String custom_map;
	@DatabaseField
	public int score_before_question;
	@DatabaseField(foreign = true)
	public AnswerPack answer_pack;
	@DatabaseField
	public boolean answer_seen;
	
    // json serialized version of a latlng
	@DatabaseField
	private String _location;
	/**
	 * This fails when sync_location was absent or null, because _location is then never set.
	 */
	public Location GetLocation() throws JSONException {
		org.json.JSONObject jo = new org.json.JSONObject(_location);
		return new Location(jo.getDouble("latitude"), jo.getDouble("longitude"));
	}

	@ForeignCollectionField
	ForeignCollection<FollowerFactObject> facts;

	public static FollowerScreen CreateOrUpdate(JSONObject json, int index, FollowerRoot follower_root, 
                                                DatabaseHelper dbHelper, int zoneplay_id) throws Exception {
		
		FollowerScreen fs = new FollowerScreen();
		
		fs.follower_root = follower_root;
		fs.zonequestion_id = json.getInt("zonequestion_id");
		// The position in the screens array, not a JSON field.
		fs.index = index;
		// This is the SHA-1 hex of the two decimal ids joined by "_", a stable 40-character key,
		// so a resync updates the same row. Ids 12 and 3 hash "12_3", and 1 and 23 hash "1_23".
		fs.id = new String(Hex.encodeHex(DigestUtils.sha1(
                        String.valueOf(fs.zonequestion_id)
                        + "_" + String.valueOf(zoneplay_id))));
		
		fs.challenge_type = json.getInt("challenge_type");
		fs.question_text = json.getString("question_text");
		fs.score_before_question = json.getInt("score_before_question");
		
		// isNull is also true for a missing key, so absent optional fields leave these values
		// null.
		if(!json.isNull("custom_map")) { 
			fs.custom_map = json.getJSONObject("custom_map").getString("url");
		}
		
		if (!json.isNull("question_image_url")) { 
			fs.question_image_url = json.getString("question_image_url");
		}
		
		if(!json.isNull("sync_location")) 
			fs._location = json.getJSONObject("sync_location").toString();

		// The answer pack is stored before this screen row exists, and fs.id is already set for
		// its reference.
		if (!json.isNull("answer")) 
			fs.answer_pack = AnswerPack.CreateOrUpdate(json.getJSONObject("answer"), fs, dbHelper, zoneplay_id);
		
		Dao<FollowerScreen, String> screenDao = dbHelper.getFollowerScreenDao();
        // If this is a new screen, we haven't seen the answer yet.
        // If this screen already exists, carry over the screen's answer_seen
        // flag rather than resetting the screen to seen=false.
		if (! screenDao.idExists(fs.id)) {
            fs.answer_seen = false;
        } else {
            fs.answer_seen = screenDao.queryForId(fs.id).answer_seen;
        }
		
		if(!json.isNull("facts")) { 
			JSONArray facts = json.getJSONArray("facts"); 
			
			if(facts.length() != 0) {
				screenDao.assignEmptyForeignCollection(fs, "facts");
	
				int numFacts = facts.length();
				for (int j = 0; j < numFacts; j++) {
					JSONObject factJson = facts.getJSONObject(j);
					FollowerFactObject.CreateOrUpdate(factJson, j, fs, dbHelper);
				}
			}
			
			// the collection is only assigned when there are facts
			if (fs.facts != null)
				fs.facts.refreshCollection();			
		}
		
		Dao.CreateOrUpdateStatus status = screenDao.createOrUpdate(fs);
		// A failure here throws after the answer pack and facts are already written.
		if(status.getNumLinesChanged() != 1) 
			throw new Exception("FollowerScreen was not updated in local db."); 
		
		return fs; 
	}
	
}
