package com.alterel.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one submitted answer to a zone question and renders it as the JSON object that ZonePlay
 * places in its "answers" array. Values come only through the setters, because both constructors
 * leave every field at its default: an empty answer, zero id, attempt and points, false, and no
 * location.
 */
public class ZoneQuestionAnswer implements Serializable {

	private int mZoneQuestionId;
	private String mSubmittedAnswer = "";
	private int mAttempt;
	private boolean mCorrect;
	private int mPoints ;
	private Location mLocation;

	public ZoneQuestionAnswer() {
		/* not implemented */
	}
	/**
	 * The JSON argument is not read; the result matches the no-argument constructor.
	 */
	public ZoneQuestionAnswer(JSONObject json) {
		/* not implemented */
	}

	public JSONObject getJson() throws JSONException {
		
		JSONObject json = new JSONObject();

		json.put("zonequestion_id", mZoneQuestionId);
		json.put("submitted_answer", mSubmittedAnswer);
		json.put("attempt", mAttempt);
		json.put("correct", mCorrect);  // boolean
		json.put("points", mPoints);
		// Without a location the key is omitted rather than sent as null.
		if (mLocation != null)	json.put("location", mLocation.getJson());
		
		return json;
	}

	public int getZoneQuestionId() {
		return mZoneQuestionId;
	}

	public void setZoneQuestionId(int zoneQuestionId) {
		this.mZoneQuestionId = zoneQuestionId;
	}

	public String getSubmittedAnswer() {
		return mSubmittedAnswer;
	}

	public void setSubmittedAnswer(String submittedAnswer) {
		this.mSubmittedAnswer = submittedAnswer;
	}

	public int getAttempt() {
		return mAttempt;
	}

	public void setAttempt(int attempt) {
		this.mAttempt = attempt;
	}

	public boolean isCorrect() {
		return mCorrect;
	}

	public void setCorrect(boolean correct) {
		this.mCorrect = correct;
	}

	public int getPoints() {
		return mPoints;
	}

	public void setPoints(int points) {
		this.mPoints = points;
	}
	public Location getLocation() {
		return mLocation;
	}
	public void setLocation(Location location) {
		this.mLocation = location;
	}
	
	
}
