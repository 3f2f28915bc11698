/*
 * Stores a fact entry, fed from a JSON object and upserted by id into its own ORMLite table.
 */
package com.alterel.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

@DatabaseTable
public class Infact {

	public Infact() {
	}

	@DatabaseField(id = true)
	public int id;
	
	@DatabaseField
	public String title;

	@DatabaseField
	public String fact_text;

	@DatabaseField
	public String photo_url;
	
	@DatabaseField
	public String learn_more_url;
	
	@DatabaseField
	public String slug;

	/**
	 * Copies the JSON fields into the entity, mapping display_title→title, description→fact_text,
	 * image→photo_url and image_src_url→learn_more_url. A missing key throws JSONException. The
	 * row is then upserted by id, and anything other than exactly one changed row is an error.
	 */
	public static Infact CreateOrUpdate(JSONObject infactObject, DatabaseHelper db) throws Exception {
		Infact infact = new Infact();

		infact.id = infactObject.getInt("id");
		infact.title = infactObject.getString("display_title");
		infact.fact_text = infactObject.getString("description");
		infact.photo_url = infactObject.getString("image");
		infact.learn_more_url = infactObject.getString("image_src_url");
		infact.slug = infactObject.getString("slug");
		
		Dao<Infact, Integer> dao = db.getInfactDao();
		Dao.CreateOrUpdateStatus updated = dao.createOrUpdate(infact);
		if (updated.getNumLinesChanged() != 1) {
			throw new Exception("Infact was not updated in local db");
		}
		
		return infact;
	}
}
