/*
 * Maps tour records from JSON responses into an ORMLite-backed Tour table and offers lookups
 * against it. The single-product CreateOrUpdate loads any existing row by tour_id, fills its
 * fields from the JSON and saves it with createOrUpdate. The batch overload runs that over an
 * "objects" array and reports only the tours that were not stored before. A tour that is inactive
 * or not available for iPhone comes back as null before its row is written. getZones joins the
 * zone table against this tour's id, and the delete and lookup helpers call the tour DAO directly.
 */
package com.alterel.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable
public class Tour {
    
    /**
     * Primary key, taken from "tour_id", so saving the same tour again updates its row in place
     * instead of adding one.
     */
    @DatabaseField(id = true) 
    public int id;
    @DatabaseField 
    public String custom_map;
    @DatabaseField
    public String custom_facebook_copy;
    @DatabaseField 
    public String price;
    @DatabaseField 
    public String zone_meta_name;
    @DatabaseField
    public String list_photo;
    @DatabaseField 
    public String summary;
    @DatabaseField 
    public String tagline;
    @DatabaseField 
    public String url;
    @DatabaseField 
    public String name;
    @DatabaseField 
    public String short_name;
    @DatabaseField 
    public String ticket_email_notes;
    @DatabaseField 
    public String time_to_complete;
    @DatabaseField 
    public String recommended_times;
    @DatabaseField 
    public int question_count;
    @DatabaseField 
    public int total_points_available;
    @DatabaseField 
    public String endgame_message;
    @DatabaseField
    public boolean is_partner_tour;
    @DatabaseField
    public int order;
    /**
     * Foreign field: only the city's id is stored in this row, and the City object is not
     * refreshed automatically when a tour is read.
     */
    @DatabaseField(foreign = true) 
    public City city;
    /**
     * Indexed copy of the response's "zone_id".
     */
    @DatabaseField(index = true)
    public int primary_zone_id;
    /**
     * Set together with md5_hash, and only when both zone_* keys are non-null, so the stored pair
     * always comes from one response.
     */
    @DatabaseField(index = false)
    public String json_calculation_date;
    @DatabaseField(index = false)
    public String md5_hash;
    @DatabaseField
    public boolean is_active;
    @DatabaseField
    public boolean available_for_iphone;
    @DatabaseField
    public boolean is_free;

    /**
     * Keeps its previous value, or 0.0 on a new tour, when "start_point" is null; a missing
     * latitude or longitude key also gives 0.0.
     */
    @DatabaseField 
    public double start_point_latitude;
    @DatabaseField 
    public double start_point_longitude;
    @DatabaseField 
    public String starting_point;

    public static Tour CreateOrUpdate(JSONObject product, City parentCity, DatabaseHelper db) throws Exception {
        Tour tour = getTourForId(product.getInt("tour_id"), db);

        if (tour == null) {
            tour = new Tour();
            // The parent city is only needed for a tour not yet stored; an existing tour keeps its
            // city unless that city is still null.
            if (parentCity == null) {
                // no parent city given: this is a new "private" tour
                parentCity = City.cityForPrivateTour(product.optJSONObject("browse"), db);
            }
        }
        if (tour.city == null)
            tour.city = parentCity;

        // Returning null here leaves any row already stored for this tour untouched, so a tour
        // that has since turned inactive stays in the table.
        tour.is_active = product.getBoolean("is_active");
        if (!tour.is_active) {
            return null;
        }
        if (!product.getBoolean("available_for_iphone")) {
            return null;
        }
        if (!product.isNull("custom_map")) {
            // Only the nested map's url is kept; optString gives an empty string when "url" is
            // absent.
            tour.custom_map = product.getJSONObject("custom_map").optString("url");
        }
        if (!product.isNull("custom_facebook_copy")) {
            tour.custom_facebook_copy = product.getString("custom_facebook_copy");
        }

        tour.price = product.getString("price");

        if (!product.isNull("order")) {
            tour.order = product.optInt("order", 0);
        }
        
        // Reset on every call so a stored true is cleared unless the response carries "is_free" as
        // true.
        tour.is_free = false;
        if ( product.has("is_free") ) { // this property may be missing entirely
            boolean isfree = product.optBoolean("is_free", false);
            if (isfree) {
                tour.is_free = true;
            }
        }
        tour.list_photo = product.optString("list_photo");
        // optString turns a JSON null into the text "null", so that text becomes a Java null here;
        // a missing key leaves an empty string.
        if (tour.list_photo != null && tour.list_photo.equalsIgnoreCase("null")) {
            tour.list_photo = null;
        }
        tour.summary = product.getString("summary");
        tour.tagline = product.getString("tagline");
        tour.url = product.getString("url");

        tour.id = product.getInt("tour_id");
        tour.name = product.getString("tour_name");
        tour.short_name = product.getString("short_name");
        tour.ticket_email_notes = product.getString("ticket_email_notes");
        tour.time_to_complete = product.getString("time_to_complete");
        tour.recommended_times = product.getString("recommended_times");

        tour.question_count = product.getInt("question_count");
        tour.endgame_message = product.getString("endgame_message");
        // optInt falls back to 0 when the key is missing or not a number.
        tour.total_points_available = product.optInt("total_points_available");

        tour.primary_zone_id = product.getInt("zone_id");
        if (!product.isNull("zone_json_calculation_date") && !product.isNull("zone_md5_hash")) {
            tour.json_calculation_date = product.getString("zone_json_calculation_date");
            tour.md5_hash = product.getString("zone_md5_hash");
        }

        // start point
        tour.starting_point = product.getString("starting_point");
        if (!product.isNull("start_point")) {
            JSONObject poiJson = product.getJSONObject("start_point");
            tour.start_point_latitude = poiJson.optDouble("latitude", 0.0);
            tour.start_point_longitude = poiJson.optDouble("longitude", 0.0);
        }

        // createOrUpdate reports one changed line for both an insert and an update; any other
        // count throws, so callers never get back a tour whose save failed.
        Dao.CreateOrUpdateStatus updated = db.getTourDao().createOrUpdate(tour);
        if (updated.getNumLinesChanged() == 1) {
            // tour updated.
        } else
            throw new Exception("City was not updated in local database");

        return tour;
    }

    /**
     * Returns the newly stored tours, or null rather than an empty array when there are none. For
     * example, with three objects where one is already stored and one new tour is inactive, the
     * result holds one tour.
     */
    public static Tour[] CreateOrUpdate(JSONObject products, DatabaseHelper db) throws Exception {
        ArrayList<Tour> tourList = new ArrayList<Tour>();

        JSONArray productsJson = products.getJSONArray("objects");
        int numTours = productsJson.length();
        for (int i = 0; i < numTours; i++) {
            JSONObject tourJson = productsJson.getJSONObject(i);
            // Must run before CreateOrUpdate, because afterwards the row exists and every tour
            // would look old.
            boolean isNew = (getTourForId(tourJson.getInt("tour_id"), db) == null);
            Tour tour = CreateOrUpdate(tourJson, null, db);
            if (tour != null && isNew) {
                tourList.add(tour);
            }
        }

        Tour[] tours = null;
        if (tourList.size() != 0) {
            tours = tourList.toArray(new Tour[tourList.size()]);
        }
        return tours;
    }

    final public List<Zone> getZones(DatabaseHelper db) {
        List<Zone> zones = null;

        try {
            // The join uses Zone's foreign tour field, so the result is every zone whose tour
            // column equals this tour's id.
            QueryBuilder<Tour, Integer> tourQb = db.getTourDao().queryBuilder();
            Where<Tour, Integer> tourWhere = tourQb.where();
            tourWhere.eq("id", id);

            QueryBuilder<Zone, Integer> zoneQb = db.getZoneDao().queryBuilder();
            zones = zoneQb.join(tourQb).query();
        } catch (Exception e) {
            // On any failure the stack trace is printed and null is returned instead of a list.
            e.printStackTrace();
        }
        return zones;
    }

    public final static void deleteTourId(int tourid, DatabaseHelper db) {
        try {
            // SQL errors are printed, not passed to the caller.
            db.getTourDao().deleteById(tourid);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public final static Tour getTourForId(int tourid, DatabaseHelper db) {

        Tour tour = null;

        try {
            // Gives null both when no row has this id and when the query throws.
            tour = db.getTourDao().queryForId(tourid);
        } catch (SQLException e) {
        }
        return tour;
    }

};
