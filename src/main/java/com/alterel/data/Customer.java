/*
 * Saves a customer parsed from JSON together with its zone plays, and reports which tours those
 * plays need. createOrUpdate records the id as the current user and stores each zone play with a
 * reference to this customer. It then saves and refreshes the customer, so the eager zonePlays
 * collection is loaded.
 */
package com.alterel.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable
public class Customer
{
    @DatabaseField (id = true)
    public int id;

    @DatabaseField
    public String apiKey;

    @ForeignCollectionField (eager=true)
    public ForeignCollection<ZonePlay> zonePlays;

    @DatabaseField
    public String email;

    public Customer() { }

    public Customer(int id, String email, String key)
    {
        this.id = id;
        this.email = email;
        this.apiKey = key;
    }

    public static Customer createOrUpdate(JSONObject customerJson, DatabaseHelper dbHelper) throws Exception
    {
        Customer cust = new Customer();

        cust.email = customerJson.getString("email");

        JSONArray zoneplays = customerJson.getJSONArray("zoneplays");
        int count = zoneplays.length();
        cust.id = customerJson.getInt("id");
        AlteRel.getInstance().setCurrentUserId(cust.id);
        for (int i=0; i<count; i++) {
            ZonePlay.createOrUpdate(zoneplays.getJSONObject(i), cust, dbHelper);
        }

        Dao<Customer, Integer> custDao = dbHelper.getCustomerDao();
        Dao.CreateOrUpdateStatus status = custDao.createOrUpdate(cust);

        if (status.getNumLinesChanged() == 1) {
            // The refresh reloads the row, which fills zonePlays for toursNeeded to iterate.
            dbHelper.getCustomerDao().refresh(cust);
            return cust;
        }

        throw new Exception("Customer was not updated in local database");
    }

    /**
     * Collects the tour_id of each playable zone play whose tour() is null, skipping id 0. The
     * same id appears once for every such play. Returns null, not an empty array, when no tour is
     * needed.
     */
    public int[] toursNeeded()
    {
        ArrayList<Integer> tours = new ArrayList<Integer>();

        Iterator<ZonePlay> zpIterator = zonePlays.iterator();
        while(zpIterator.hasNext()) {
            ZonePlay zoneplay = zpIterator.next();

            if (!zoneplay.isPlayable()) {
                continue;
            }

            Tour t = zoneplay.tour();
            if (t == null && zoneplay.tour_id != 0) {
                tours.add(zoneplay.tour_id);
            }
        }

        int[] returnTours=null;
        if (tours.size() == 0) {
            return returnTours;
        }

        returnTours = new int[tours.size()];
        Iterator<Integer> iditerator = tours.iterator();

        int i = 0;
        while (iditerator.hasNext()) {
            returnTours[i++] = iditerator.next().intValue();
        }

        return returnTours;
    }
}
