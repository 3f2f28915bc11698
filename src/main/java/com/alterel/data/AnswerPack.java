/*
 * Turns one answer-pack JSON object into a row tied to a follower screen and saves it, then reads
 * its answers back as Answer objects. CreateOrUpdate keys the row by a hash of the screen's
 * zonequestion_id and the zoneplay id, so saving the same pair again overwrites one row. The
 * answers array is stored as JSON text and is parsed again only by GetAnswerList.
 */
package com.alterel.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ID is sha1(zonequestion_id + "_" + zoneplay_id)
 */

@DatabaseTable
public class AnswerPack {

    @DatabaseField(id = true)
    public String                   id;             //sha1 of zonequestion_id and zoneplay_id

    @DatabaseField(foreign = true)
    public FollowerScreen           follower_screen;

    @DatabaseField
    public int                      points;

    @DatabaseField
    public String                   answer_photo_url;

    @DatabaseField
    public String                   correct_answer;

    @DatabaseField
    public String                   answers;        //answers collection represented as a string

    /**
     * "points" must be present, while the other three keys may be JSON null, which stores Java
     * null. A missing key throws, and so does any save that does not change exactly one row.
     */
    public static AnswerPack CreateOrUpdate(JSONObject answerPackData, FollowerScreen follow_screen, DatabaseHelper dbHelper, int zoneplay_id)
    throws Exception
    {
        AnswerPack apack = new AnswerPack();
        apack.follower_screen = follow_screen;

        // Lowercase hex SHA-1 (40 chars) of both ids written in decimal and joined by "_"; for
        // example, ids 12 and 3 hash the string "12_3", so 1 and 23 get another key.
        apack.id = new String(Hex.encodeHex(DigestUtils.sha1(String.valueOf(follow_screen.zonequestion_id) + "_" + String.valueOf(zoneplay_id))));

        apack.points = answerPackData.getInt("points");

        if (answerPackData.isNull("answer_photo_url")) {
            apack.answer_photo_url = null;
        }
        else {
            apack.answer_photo_url = answerPackData.getString("answer_photo_url");
        }

        if (answerPackData.isNull("correct_answer")) {
            apack.correct_answer = null;
        }
        else {
            apack.correct_answer = answerPackData.getString("correct_answer");
        }

        if (answerPackData.isNull("answers")) {
            apack.answers = null;
        }
        else {
            JSONArray answerArray = answerPackData.getJSONArray("answers");
            // toString gives compact JSON, the same form that new JSONArray(answers) reads back
            // later.
            apack.answers = answerArray.toString();
        }

        Dao<AnswerPack, String> apackDao = dbHelper.getAnswerPackDao();
        Dao.CreateOrUpdateStatus status = apackDao.createOrUpdate(apack);

        if (status.getNumLinesChanged() != 1) {
            throw new Exception("AnswerPack was not udpated in local db.");
        }

        return apack;
    }

    /**
     * Returns null when no answers were stored, and an empty list for a stored empty array. Each
     * element must carry answer_text and correct, otherwise a JSONException is thrown.
     */
    public ArrayList<Answer> GetAnswerList() throws JSONException {
        ArrayList <Answer> list = null;

        if (answers != null) {

            list = new ArrayList<Answer>();

            JSONArray answersArray = new JSONArray(answers);

            int count = answersArray.length();
            for (int i=0; i < count; i++) {

                JSONObject ansObj = answersArray.getJSONObject( i );

                Answer a = new Answer(ansObj.getString("answer_text"), ansObj.getBoolean("correct"));
                list.add(a);
            }
        }

        return list;
    }
}
