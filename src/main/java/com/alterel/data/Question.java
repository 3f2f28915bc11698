/*
 * Stores one quiz question of a zone, built from JSON by CreateOrUpdate and upserted by id.
 * Answers are kept as a raw JSON string and parsed on demand. The per-question game state is
 * fetched through the application singleton, and the question's position comes from its zone.
 */
package com.alterel.data;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable
public class Question {
	@DatabaseField(id = true)
	public int id;

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	Zone zone;

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	public PointOfInterest poi;

	@DatabaseField
	public String description;

	@DatabaseField
	public String correct_long;

	@DatabaseField
	public String incorrect_long;

	@DatabaseField
	public String hint_long;

	@DatabaseField
	public String question;

	@DatabaseField
	public String custom_map;

	@DatabaseField
	public String hint;

	@DatabaseField
	public String response_if_skipped;

	@DatabaseField
	public int value;

	@DatabaseField
	public String response_if_correct;

	@DatabaseField
	public String response_if_incorrect;

	@DatabaseField
	public String skipped_long;

	@DatabaseField
	public int order;

	@DatabaseField
	String answer_string;

	@DatabaseField
	public int type;
	
	@DatabaseField
	public boolean is_playable;

	public Question() {
	}

	/**
	 * Parses answer_string as a JSON array of objects and collects each "answer" value in order.
	 * Entries without that key are logged and skipped.
	 */
	public List<String> getAnswers() {
		List<String> results = new ArrayList<String>();
		try {
			JSONArray answers = new JSONArray(answer_string);
			for (int k = 0; k < answers.length(); k++) {
				JSONObject answer = answers.getJSONObject(k);
				if (answer != null && answer.has("answer")) {
					results.add(answer.getString("answer"));
				} else {
					Log.e("Questions","Answers have iterated beyond the range" + k);
				}
			}
		} catch (Exception e) {
			Log.d("AlteRel", e.getMessage());
		}

		return results;
	}
	
	public int getQuestion_num() {
		// Depends on the zone being loaded, which foreignAutoRefresh provides when the question is
		// read from the database.
		return zone.getQuestionIndex(id);
	}

	/**
	 * Database errors are swallowed, so null means the lookup failed. A question with no saved
	 * state still gets a fresh, unsaved state object.
	 */
	public QuestionGameState getGameState() {
		QuestionGameState state = null;
		try {
			state = AlteRel.getInstance().getQuestionGameState(this);
		} catch (SQLException e) {
		}

		return state;
	}

	/**
	 * Reads id, order, description, custom_map and points_of_interest from the wrapper, and
	 * everything else from its nested "question" object.
	 */
	public static Question CreateOrUpdate(JSONObject jsonWrapper, Zone zone, DatabaseHelper db) throws Exception {
		Question question = new Question();
		JSONObject json = jsonWrapper.getJSONObject("question");

		question.zone = zone;
		question.description = jsonWrapper.getString("description");
		question.order = jsonWrapper.getInt("order");
		question.id = jsonWrapper.getInt("id");
		// custom_map is set only when the key holds a non-null value, and only its url is kept.
		if(!jsonWrapper.isNull("custom_map")) {
			question.custom_map = jsonWrapper.getJSONObject("custom_map").getString("url");
		}

		
		question.type = json.getJSONObject("type").getInt("id");
		question.is_playable = json.getJSONObject("type").getBoolean("is_playable");
		question.response_if_correct = json.getString("response_if_correct");
		question.correct_long = json.getString("correct_long");
		question.incorrect_long = json.getString("incorrect_long");
		question.hint_long = json.getString("hint_long");
		question.question = json.getString("question");				
		question.hint = json.getString("hint");
		question.response_if_skipped = json.getString("response_if_skipped");
		question.value = json.getInt("value");
		question.response_if_incorrect = json.getString("response_if_incorrect");
		question.skipped_long = json.getString("skipped_long");
		
		// Each non-blank long text replaces its short form. For example, hint "Look up" with
		// hint_long "Look up at the clock tower" stores the long text in hint, while a blank or
		// whitespace-only hint_long keeps "Look up". The raw long fields are still stored
		// separately.
		if (!json.getString("question_long").trim().isEmpty()) {
			question.question = json.getString("question_long");
		}
		
		if (!json.getString("hint_long").trim().isEmpty()) {
			question.hint = json.getString("hint_long");
		}
		
		if (!json.getString("correct_long").trim().isEmpty()) {
			question.response_if_correct = json.getString("correct_long");
		}
		
		if (!json.getString("incorrect_long").trim().isEmpty()) {
			question.response_if_incorrect = json.getString("incorrect_long");
		}
		
		if (!json.getString("skipped_long").trim().isEmpty()) {
			question.response_if_skipped = json.getString("skipped_long");
		}
		
		// Not all questions have jsonPois..
		if(jsonWrapper.has("points_of_interest")) {
			JSONArray jsonPois = jsonWrapper.getJSONArray("points_of_interest");
			// Only the first point of interest is saved and linked to the question; any others in
			// the array are ignored.
			if (jsonPois != null && jsonPois.length() > 0) {
				JSONObject thisPOI = jsonPois.getJSONObject(0);
				question.poi = PointOfInterest.createOrUpdate(thisPOI, zone, db);
			}
		}
		
		JSONArray jsonAnswers = json.getJSONArray("answers");
		// Answers are stored as the array's JSON text for getAnswers to parse later.
		question.answer_string = jsonAnswers.toString();

		Dao<Question, Integer> dao = db.getQuestionDao();
		Dao.CreateOrUpdateStatus updated = dao.createOrUpdate(question);
		// Anything other than exactly one changed row from the upsert is treated as a failure.
		if (updated.getNumLinesChanged() != 1) {
			throw new Exception("question was not updated in local database");
		}
		return question;
	}
}
