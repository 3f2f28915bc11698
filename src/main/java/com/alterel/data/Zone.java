/*
 * Stores the zones of a tour built from a server response and answers questions about their
 * ordered question list. createOrUpdate reads the zone together with its start point and
 * questions, links it to its tour the first time a nonzero tour id arrives, then saves the row.
 * Questions are saved through Question.CreateOrUpdate against this zone and read back lazily from
 * the foreign collection, ordered by the "order" column. The question-position helpers and isValid
 * all build on getQuestions, and setReadFact writes a single column through the application's
 * shared database.
 */
package com.alterel.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable
public class Zone {

    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public String starting_point;
    @DatabaseField
    public String endgame_message;
    @DatabaseField
    public String end_point;
    @DatabaseField
    public String name;
    @DatabaseField
    public String slug;
    @DatabaseField
    public int total_points_available;
    @DatabaseField
    public int question_count;

    /**
     * Auto-refresh loads the full point of interest whenever a zone is read from the table.
     */
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public PointOfInterest start_point;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Tour tour;

    /**
     * Lazy collection that is filled only on zones read from the database; on a freshly
     * constructed Zone it stays null.
     */
    @ForeignCollectionField(eager = false, orderColumnName = "order")
    private ForeignCollection<Question> questions;

    @DatabaseField(index = false)
    public String json_calculation_date;
    @DatabaseField(index = false)
    public String md5_hash;
    /**
     * createOrUpdate never sets this, so reusing the stored row keeps the flag across refreshes
     * from the server.
     */
    @DatabaseField(index = false)
    public boolean first_fact_read = false;

    public boolean getReadFact() {

        return first_fact_read;
    }

    public void setReadFact(boolean value) throws SQLException {

        // Updating only this column keeps other, possibly stale, in-memory fields from overwriting
        // the stored row; nothing is written if no row has this id.
        first_fact_read = value;
        // performs a partial update
        UpdateBuilder<Zone, Integer> updateBuilder = AlteRel.getInstance()
                .getDb().getZoneDao().updateBuilder();
        updateBuilder.where().eq("id", id);
        updateBuilder.updateColumnValue("first_fact_read", value);
        updateBuilder.update();
    }

    /*
     * Returns an arraylist of the questions
     */
    public List<Question> getQuestions() {
        if (questions != null) {
            // Copying gives a list snapshot, so callers do not iterate the lazy collection against
            // the database.
            return new ArrayList<Question>(questions);
        } else {
            return new ArrayList<Question>();
        }
    }
    
    public ZonePlay getZonePlay() {
        ZonePlay zonePlay;
        try {
            zonePlay = AlteRel.getInstance().getZonePlay(this);
        } catch (SQLException e) {
            e.printStackTrace();
            // Returns null when the lookup throws.
            zonePlay = null;
        }
        return zonePlay;
    }

    public static Zone createOrUpdate(JSONObject raw_response, int tour_id,
            DatabaseHelper db) throws Exception {
        JSONObject json = raw_response.getJSONObject("zone");
        Zone zone = db.getZoneDao().queryForId(json.getInt("id"));
        if (zone == null) {
            zone = new Zone();
        }

        // These two values come from the outer response, not the "zone" object, and change only
        // when both are present.
        if (!raw_response.isNull("json_calculation_date") && !raw_response.isNull("md5_hash")) {
            zone.json_calculation_date = raw_response.getString("json_calculation_date");
            zone.md5_hash = raw_response.getString("md5_hash");
        }

        // The tour link is set once; a tour_id of 0 means no tour is attached.
        if (zone.tour == null && tour_id != 0) {
            Tour tour = db.getTourDao().queryForId(tour_id);
            zone.tour = tour;
        }

        zone.id = json.getInt("id");
        zone.starting_point = json.getString("starting_point");
        zone.endgame_message = json.getString("endgame_message");
        // A JSON null end point is stored as an empty string.
        zone.end_point = json.get("end_point") == JSONObject.NULL ? "" : json.getString("end_point");
        zone.name = json.getString("name");
        zone.slug = json.getString("slug");
        zone.total_points_available = json.getInt("total_points_available");
        zone.question_count = json.getInt("question_count");

        JSONObject startPointJson = json.getJSONObject("start_point");

        // The start point is saved against this zone before the zone row itself is written.
        zone.start_point = PointOfInterest.createOrUpdate(startPointJson, zone, db);

        // if we have questions, we build them
        if (json.has("questions")) {

            JSONArray questions = json.getJSONArray("questions");

            if (questions != null) {
                for (int i = 0; i < questions.length(); i++) {
                    int type = questions.getJSONObject(i).getJSONObject("question").getJSONObject("type").getInt("id");
                    // Questions of these types are not saved by this call; any stored earlier
                    // remain in the table.
                    if (type == 2 || type == 7) { // question types 2 and 7 are skipped
                        continue;
                    }

                    Question.CreateOrUpdate(questions.getJSONObject(i), zone, db);
                }
            }
        }

        // Throws unless exactly one row was inserted or updated.
        Dao.CreateOrUpdateStatus updated = db.getZoneDao().createOrUpdate(zone);
        if (updated.getNumLinesChanged() == 1) {
            // POI updated.
        } else
            throw new SQLException("POI was not updated in local database , records updated:"
                    + updated.getNumLinesChanged());

        return zone;
    }

    public int getLastQuestionId() {
        List<Question> questions = getQuestions();
        // Uses the last question in "order"; an empty list gives index -1 and get throws
        // IndexOutOfBoundsException.
        return questions.get(questions.size() - 1).id;
    }

    public boolean isLastQuestion(int qid) {
        return (qid == getLastQuestionId());
    }

    /**
     * Returns the 1-based position among questions whose type is not 2 or 7, or 0 for those types
     * or an unknown id. With ids 10, 11, 12 of types 1, 2, 3, asking for 12 counts 10, skips 11
     * and returns 2, while asking for 11 returns 0.
     */
    public int getQuestionIndex(int qid) {
        int i = 1;
        for (Question q: getQuestions()) {
            if (q.id == qid) {
                if (q.type == 2 || q.type == 7) {
                    i = 0;
                }
                return i;
            }
            if (q.type != 2 && q.type != 7) {
                i += 1;
            }
        }
        return 0;
    }


    public boolean isValid(Context context) {
        // The application context must be an AlteRel instance; a zone is valid only while the app
        // is not expired and it has at least one question.
        return !((AlteRel) context.getApplicationContext()).isExpired() && getQuestions().size() != 0;
    }

    public static void deleteZoneId(int zoneid, DatabaseHelper db) {
        try {
            // A failed delete is silently ignored.
            db.getZoneDao().deleteById(zoneid);
        } catch (SQLException e) {
        }
    }
}
