/*
 * Holds a customer's progress through one zone, filled from server JSON and turned back into JSON
 * for sending. createOrUpdate builds a fresh object from the response, treating JSON nulls as
 * zero, false or no date, finds the tour through the zone when the response lacks a tour id, and
 * saves it through the DAO. The zone and tour are looked up through the application singleton by
 * stored ids, not through foreign fields. Serialization works out completion and the next question
 * id from the zone's ordered questions and can append a list of answers.
 */
package com.alterel.data;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable()
public class ZonePlay {
    
    @DatabaseField(id = true)
    public int id;
    
    @DatabaseField
    public int score;
    
    @DatabaseField
    public int num_correctly_answered;
    
    @DatabaseField
    public int num_hints_requested;
    
    @DatabaseField
    public int num_incorrectly_answered;
    
    @DatabaseField
    public int num_incorrectly_attempted;
    
    @DatabaseField
    public int total_available_points;
    
    @DatabaseField
    public int current_zone_question_id;

    @DatabaseField
    public boolean already_completed;

    /**
     * getZonePlayJson reads customer.id, so this must be set before any JSON is built.
     */
    @DatabaseField(foreign = true)
    public Customer customer;
    
    @DatabaseField
    public Date date_completed;

    @DatabaseField
    public Date date_begun;

    @DatabaseField
    public Date last_used_date;
    
    /**
     * Plain indexed id; zone() and the JSON builder resolve it through the application singleton.
     */
    @DatabaseField(index = true)
    public int zone_id;

    /**
     * Stays 0 when neither the response nor the zone lookup gives a tour.
     */
    @DatabaseField(index = true)
    public int tour_id;

    @DatabaseField
    public boolean expired;
    
    @DatabaseField
    public boolean playable;
    
    @DatabaseField
    public String referralStrings;

    @DatabaseField
    public int num_challenges;
    
    public boolean isPlayable() {
        // Playable here means neither expired nor already completed.
        return !expired && !already_completed;
    }
    
    public Zone zone() {
        Zone zone;
        try {
            zone = AlteRel.getInstance().getZone(zone_id);
        } catch (SQLException e) {
            // Returns null when the lookup throws.
            zone = null;
        }
        return zone;
    }
    
    public Tour tour() {
        Tour tour;
        try {
            tour = AlteRel.getInstance().getTour(tour_id);
        } catch (SQLException e) {
            // Returns null when the lookup throws.
            tour = null;
        }
        return tour;
    }
    
    public boolean isLastQuestion() {
        Zone zone;
        try {
            zone = AlteRel.getInstance().getZone(zone_id);
        } catch (SQLException e) {
            Log.e("AlteRel", "Problem refreshing zone from DB:", e);
            // A database error or missing zone reports false rather than failing.
            return false;
        }
        return zone != null && zone.isLastQuestion(current_zone_question_id);
    }

    public static ZonePlay createOrUpdate(JSONObject json, Customer customer, DatabaseHelper db) throws Exception {
        // Always a new object; since the id matches any stored row, saving it overwrites every
        // column of that row.
        ZonePlay zp = new ZonePlay();
        zp.id = json.getInt("id");
        zp.score = json.getInt("score");
        zp.customer = customer;
        // org.json's get throws when a key is absent, so each key read this way must be present in
        // the response, even if its value is null.
        zp.already_completed = json.get("already_completed") == JSONObject.NULL ? false: json.getBoolean("already_completed");
        zp.num_incorrectly_attempted = json.get("num_incorrectly_attempted") == JSONObject.NULL ? 0: json.getInt("num_incorrectly_attempted");
        zp.num_correctly_answered =  json.get("num_correctly_answered") == JSONObject.NULL ? 0: json.getInt("num_correctly_answered");
        zp.expired = json.get("expired") == JSONObject.NULL ? false : json.getBoolean("expired");
        zp.num_incorrectly_answered = json.get("num_incorrectly_answered") == JSONObject.NULL ? 0: json.getInt("num_incorrectly_answered") ;
        
        final int zoneId = json.getInt("zone_id");
        Zone z = AlteRel.getInstance().getZone(zoneId);
        if (z == null) {
            z = new Zone();
            z.id = zoneId;
        }
        zp.zone_id = zoneId;
        int tourId = json.optInt("tour_id", 0);
        // "tour_id" is optional; 0 triggers a lookup by zone, and the id stays 0 if none is found.
        if (tourId == 0) {
            // do our best to lookup the tourId based on the zoneId
            Tour t = AlteRel.getInstance().getTourByZoneId(zoneId);
            if (t != null) {
                tourId = t.id;
            }
        }
        zp.tour_id = tourId;
        zp.playable = json.get("playable") == JSONObject.NULL ? false: json.getBoolean("playable");
        zp.total_available_points = json.optInt("total_available_points", 0);
        zp.num_hints_requested = json.get("num_hints_requested") ==JSONObject.NULL ? 0: json.getInt("num_hints_requested");
        zp.current_zone_question_id = json.get("current_zone_question_id") == JSONObject.NULL ? 0: json.getInt("current_zone_question_id");
        // The pattern has no zone offset, so times are parsed in the device's default time zone;
        // text in any other shape makes parse throw.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); //2012-03-08T21:30:16

        zp.date_completed = json.get("date_completed") == JSONObject.NULL ? null : formatter.parse(json.getString("date_completed"));
        zp.date_begun = json.get("date_begun") == JSONObject.NULL ? null : formatter.parse(json.getString("date_begun")) ;
        zp.last_used_date =  json.get("last_used_date") == JSONObject.NULL ? null : formatter.parse(json.getString("last_used_date"));
        zp.already_completed = json.get("already_completed") == JSONObject.NULL ? false: json.getBoolean("already_completed");
        zp.expired = json.get("expired") == JSONObject.NULL ? false : json.getBoolean("expired");
        zp.num_challenges = json.optInt("num_challenges", 0);
        
        // Saved by primary key; the returned status is not checked.
        db.getZonePlayDao().createOrUpdate(zp);
        return zp;
    }
    
    public String getJson() throws JSONException {
        return getZonePlayJson().toString();
    }

    /**
     * answers must not be null here, since its iterator is taken directly.
     */
    public String getJson(ArrayList<ZoneQuestionAnswer> answers) throws JSONException {

        JSONObject json = getZonePlayJson();
        JSONArray jsonAnswerArray = new JSONArray();
        Iterator<ZoneQuestionAnswer> iAnswer = answers.iterator();

        while (iAnswer.hasNext()) {
            ZoneQuestionAnswer a = iAnswer.next();
            jsonAnswerArray.put(a.getJson());
        }
        json.put("answers", jsonAnswerArray);
        return json.toString();
    }
    
    public JSONObject getZonePlayJson(ArrayList<ZoneQuestionAnswer> answers) throws JSONException {

        JSONObject json = getZonePlayJson();
        
        // Null answers leave out the "answers" key entirely.
        if (answers != null) {
            JSONArray jsonAnswerArray = new JSONArray();
            Iterator<ZoneQuestionAnswer> iAnswer = answers.iterator();
            while (iAnswer.hasNext()) {
                ZoneQuestionAnswer a = iAnswer.next();
                jsonAnswerArray.put(a.getJson());
            }
            json.put("answers", jsonAnswerArray);
        }
        return json;
    }
    
    private JSONObject getZonePlayJson() throws JSONException {
        JSONObject json = new JSONObject();
        
        Zone zone;
        try {
            zone = AlteRel.getInstance().getZone(zone_id);
        } catch (SQLException e) {
            Log.e("AlteRel", "Problem refreshing zone from DB:", e);
            // Database errors become unchecked exceptions here.
            throw new RuntimeException(e);
        }
        
        json.put("customer_id", customer.id);

    	// -1 marks that no later playable question was found.
    	int nextQuestionId = -1;
        List<Question> qs = zone.getQuestions();
        int currentQuestionIndex = 0;
        // Ends at the current question's index, or at the list size when the id is absent, which
        // skips the forward scan below and marks the play completed.
        for (; currentQuestionIndex < qs.size(); currentQuestionIndex++) {
            Question q = qs.get(currentQuestionIndex);
            if (q.id == current_zone_question_id) {
                break;
            }
        }
        // Finds the first playable question after the current one. With ids 5, 6, 7 where 6 is not
        // playable, current 5 yields next 7 and completed false; current 7 yields completed true
        // with 7 kept.
        for (int offset = 1; currentQuestionIndex+offset < qs.size(); offset++) {
            Question q = qs.get(currentQuestionIndex + offset);
            if (q.is_playable) {
                nextQuestionId = q.id;
                break;
            }
        }
        if (nextQuestionId == -1) {
        	// no more questions left to play
        	json.put("completed", true);
        	json.put("current_zone_question_id", current_zone_question_id);
        } else {
        	json.put("completed", false);
        	json.put("current_zone_question_id", nextQuestionId);
        }

        json.put("score", score);
        json.put("num_correctly_answered", num_correctly_answered);
        json.put("num_hints_requested", num_hints_requested);
        json.put("num_incorrectly_attempted", num_incorrectly_attempted);
        json.put("num_incorrectly_answered", num_incorrectly_answered);

        return json;
    }
}
