/*
 * Stores a point of interest for a zone. createOrUpdate builds it from JSON, saves its
 * illustrations through Illustration.CreateOrUpdate, and then upserts its own row by id.
 * Illustrations are loaded eagerly as a foreign collection and exposed as a list copy.
 */
package com.alterel.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable
public class PointOfInterest {
	@DatabaseField(id = true)
	public int id;

	@DatabaseField
	public String street_address;

	@DatabaseField
	public String description;

	@DatabaseField
	public String subtitle;

	@DatabaseField
	public String phone_number;

	@DatabaseField
	public double latitude;

	@DatabaseField
	public double longitude;

	@DatabaseField
	public String hours;

	@DatabaseField
	public String display_name;
	
	@DatabaseField
	public String internal_name;

	@DatabaseField(foreign = true)
	public Zone zone;

	@ForeignCollectionField(eager = true)
	private ForeignCollection<Illustration> illustrations;
	
	@DatabaseField
	public String type;

	public PointOfInterest() {
	}
	
	/**
	 * Returns a new list each call, so callers can modify it without affecting the collection.
	 * Without a loaded collection it returns an empty list.
	 */
	public List<Illustration> getIllustrations() {
		return illustrations != null ? new ArrayList<Illustration>(illustrations) : new ArrayList<Illustration>();
	}

	/**
	 * Links the point to the given zone and copies its fields from JSON. It fails with
	 * JSONException on any missing key and with an Exception when the upsert does not change
	 * exactly one row.
	 */
	public static PointOfInterest createOrUpdate(JSONObject json, Zone zone, DatabaseHelper db) throws Exception {
		PointOfInterest poi = new PointOfInterest();

		poi.zone = zone;
		poi.id = json.getInt("id");
		poi.description = json.getString("description");
		poi.subtitle = json.getString("subtitle");
		String latStr = json.getString("latitude");
		String lngStr = json.getString("longitude");
		// getString on a JSON null yields the text "null", which is mapped to 0 here; any other
		// text must parse as a double, so "51.5" gives 51.5.
		poi.latitude = latStr.equals("null") ? 0 : Double.valueOf(latStr);
		poi.longitude = lngStr.equals("null") ? 0 : Double.valueOf(lngStr);
		poi.hours = json.getString("hours");
		poi.phone_number = json.getString("phone_number");
		poi.display_name = json.getString("display_name");
		poi.internal_name = json.getString("internal_name");
		poi.street_address = json.getString("street_address");
		// Only the slug of the nested type object is kept.
		poi.type = json.getJSONObject("type").getString("slug");

		JSONArray jsonIllustrations = json.getJSONArray("illustrations");
		
		for (int i = 0; i < jsonIllustrations.length(); i++) {
			// Illustrations are saved before the point's own row, each given this in-memory point.
			Illustration.CreateOrUpdate(jsonIllustrations.getJSONObject(i), poi, db);
		}

		Dao<PointOfInterest, Integer> dao = db.getPOIDao();
		Dao.CreateOrUpdateStatus updated = dao.createOrUpdate(poi);
		if (updated.getNumLinesChanged() != 1) {
			throw new Exception("POI was not updated in local database");
		}

		return poi;
	}
}
