/*
 * Stores cities parsed from a catalog JSON response together with their tours, and manages one
 * special city row that holds private tours. createOrUpdate saves each city marked
 * available_on_iphone and hands each of its products to Tour.CreateOrUpdate. cityForPrivateTour
 * finds or creates the private-tour city, and clearPrivateTours deletes it along with its tours
 * and their zones. The tours collection is eager, so it is filled whenever a city is read from the
 * database.
 */
package com.alterel.data;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class City {
    /**
     * Id of the default private-tour city. isPrivateTourCity compares against it, and
     * getPrivateTourCity and clearPrivateTours look it up.
     */
    private static final int privateTourCityId = 777777777;
    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public String name;

    @DatabaseField
    public String slug;

    @DatabaseField(index = true)
    public int order;

    @DatabaseField
    public String status;

    @DatabaseField
    public int num_tours_available;

    @DatabaseField
    public boolean available_on_iphone;

    @DatabaseField
    public String top_image;

    @ForeignCollectionField(eager = true)
    public ForeignCollection<Tour> tours;

    public City() { }

    public String getSlug() { return slug; }

    public void setSlug(String slug) { this.slug = slug; }

    public int getTotalTours()
    {
        return tours.size();
    }

    /**
     * Prefers the server count. When that count is 0, the stored tours are reloaded and counted,
     * so a city with num_tours_available 0 and three saved tours gives 3. Returns 0 when the
     * collection is null or the reload fails.
     */
    public int getAvailableTours()
    {
        if (num_tours_available > 0) {
            return num_tours_available;
        }
        else if (tours != null) {
            try {
                tours.refreshCollection();
            }
            catch (SQLException e) {
                e.printStackTrace();
                return 0;
            }
            return tours.size();
        }


        return 0;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getTop_image() { return top_image; }
    public void setTop_image(String top_image) { this.top_image = top_image; }

    public ForeignCollection<Tour> getTours()
    {
        return tours;
    }

    public void setTours(ForeignCollection<Tour> tours)
    {
        this.tours = tours;
    }

    /**
     * Expects {"objects":[{"city":{...}}, ...]}. Cities with available_on_iphone false are skipped
     * without touching the database. Any other missing city key throws and stops the loop, leaving
     * the cities saved before it in place.
     */
    public static City createOrUpdate(String cityData, DatabaseHelper dbHelper) throws Exception
    {
        JSONObject hash = new JSONObject(cityData);

        JSONArray cityList = hash.getJSONArray("objects");
        int count = cityList.length();
        for (int i=0; i<count; i++) {
            JSONObject jsonCity = cityList.getJSONObject(i);
            jsonCity = jsonCity.getJSONObject("city");

            City city = new City();
            city.available_on_iphone = jsonCity.getBoolean("available_on_iphone");
            if (city.available_on_iphone) {
                city.id = jsonCity.getInt("id");
                city.name = jsonCity.getString("name");
                city.slug = jsonCity.getString("slug");
                city.order = jsonCity.getInt("order");
                city.status = jsonCity.getString("status");
                city.num_tours_available = jsonCity.getInt("num_tours_available");
                city.top_image = jsonCity.getString("box_image");

                Dao<City, Integer> cityDao = dbHelper.getCityDao();
                // Gives city.tours a value before the tour loop, so the refreshCollection call
                // after the loop has a collection to reload.
                cityDao.assignEmptyForeignCollection(city, "tours");

                JSONArray tours = jsonCity.getJSONArray("products");
                for (int j=0; j<tours.length(); j++) {
                    try {
                        Tour.CreateOrUpdate(tours.getJSONObject(j), city, dbHelper);
                    }
                    catch (JSONException e) {
                        Log.e("AlteRel", "ERROR WITH TOUR JSON:", e);
                    }
                }

                city.tours.refreshCollection();
                Dao.CreateOrUpdateStatus status = cityDao.createOrUpdate(city);

                if (status.getNumLinesChanged()!=1) {
                    throw new Exception("City was not updated in local database");
                }
            }

        }

        return null;
    }

    /**
     * A city_id of 0 keeps the default id, and a null name keeps "Private Tours". If a row with
     * that id already exists it is returned as stored, without taking the new name. Any failure,
     * including a browseJson without city_id, returns null.
     */
    public static City cityForPrivateTour(JSONObject browseJson, DatabaseHelper dbHelper) {
        try {
            int cityId = City.privateTourCityId;
            String cityName = "Private Tours";
            if (browseJson != null) {
                int city_id = browseJson.getInt("city_id");
                if (city_id != 0) {
                    cityId = city_id;
                }
                String city_name = browseJson.isNull("name") ? null : browseJson.getString("name");
                if (city_name != null) {
                    cityName = city_name;
                }
            }


            City city = dbHelper.getCityDao().queryForId(cityId);
            if (city != null)
            {
                return city;
            }


            city = new City();

            city.available_on_iphone = true;
            city.id = cityId;
            city.name = cityName;
            city.slug = "";
            city.order = 0;
            city.status = "active";
            city.num_tours_available = 0;
            city.top_image = null;
            dbHelper.getCityDao().assignEmptyForeignCollection(city, "tours");
            // Uses create rather than createOrUpdate because the lookup above found no row with
            // this id.
            dbHelper.getCityDao().create(city);
            return city;
        } catch( Exception ex ) {

        }
        return null;
    }

    public static boolean isPrivateTourCity(int cityid) {
        return cityid == City.privateTourCityId;
    }

    public static City getPrivateTourCity(DatabaseHelper dbHelper) {
        City city = null;
        try {
            city = dbHelper.getCityDao().queryForId(City.privateTourCityId);
        } catch( Exception ex ) {}
        return city;
    }

    /**
     * Deletes each tour's zones before the tour, then deletes the city row itself. Returns quietly
     * when there is no private-tour city.
     */
    public static final void clearPrivateTours(DatabaseHelper dbHelper) {
        City pc = City.getPrivateTourCity(dbHelper);
        if (pc != null) {
            for (Tour t : pc.tours) {
                List<Zone> zones = t.getZones(dbHelper);
                for (Zone z : zones) {
                    Zone.deleteZoneId(z.id, dbHelper);
                }
                Tour.deleteTourId(t.id, dbHelper);
            }
            try {
                dbHelper.getCityDao().deleteById(pc.id);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

}
