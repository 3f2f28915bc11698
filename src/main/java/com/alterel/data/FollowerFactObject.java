/*
 * Stores one fact, its text plus an optional image URL, shown on a follower screen and keyed by a
 * hash of that content. CreateOrUpdate computes the id, saves the row, and throws unless exactly
 * one row changed.
 */
package com.alterel.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

/**
 * The ID to this is actually sha1(fact_text + fact_image_url)
 */

@DatabaseTable
public class FollowerFactObject {

    @DatabaseField(id = true)
    public String         id;

    @DatabaseField(foreign = true)
    public FollowerScreen follower_screen;

    @DatabaseField
    public int            index;

    @DatabaseField
    public String         fact_text;

    @DatabaseField
    public String         fact_image_url;

    /**
     * Column names for queries on this table; "index" is the column behind the index field.
     */
    public static final String ID_COL = "id";
    public static final String INDEX_COL = "index";

    public static FollowerFactObject CreateOrUpdate(JSONObject factObjData, int index, FollowerScreen follow_screen, DatabaseHelper dbHelper)
    throws Exception
    {

        FollowerFactObject factObj = new FollowerFactObject();

        factObj.follower_screen  = follow_screen;
        factObj.index            = index;
        factObj.fact_text        = factObjData.getString("fact_text");

        // Stays empty when there is no image, so the id then hashes fact_text alone.
        String strForID = "";

        if (factObjData.isNull("fact_image_url")) {
            factObj.fact_image_url = null;
        }
        else {
            factObj.fact_image_url = factObjData.getString("fact_image_url");
            strForID               = factObj.fact_image_url;
        }

        // Lowercase 40-character hex SHA-1. The same text and URL always give the same id, so
        // saving the same fact for another screen or index overwrites that one row.
        factObj.id = new String(Hex.encodeHex(DigestUtils.sha1(factObj.fact_text + strForID)));


        Dao<FollowerFactObject, String> factDao     = dbHelper.getFollowerFactObjectDao();
        Dao.CreateOrUpdateStatus        status      = factDao.createOrUpdate(factObj);

        if (status.getNumLinesChanged() != 1) {
            throw new Exception("FollowerFactobject was not updated in local db");
        }

        return factObj;
    }

}
