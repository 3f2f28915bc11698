/*
 * Opens the SQLite database through OrmLite, creates every entity table on first open, and hands
 * out one lazily created Dao per entity. A change of DATABASE_VERSION makes onUpgrade drop every
 * table and recreate it, so all cached data is lost rather than migrated. The reset methods offer
 * the same drop, a clear of one table, and a clear of only customer data. getInstance keeps one
 * shared helper for the process.
 */
package com.alterel.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens AlteRel.db through OrmLite, creates every entity table, and caches one Dao per entity.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME    = "AlteRel.db";
    /**
     * Raising this number triggers onUpgrade on the next open, which wipes all tables.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * Each Dao field starts null and is filled by its getter on first use; later calls reuse it.
     */
    private Dao<Customer, Integer> customer = null;
    private Dao<City, Integer>     city = null;
    private Dao<Zone, Integer>     zone = null;
    private Dao<Tour, Integer>     tour = null;
    private Dao<ZonePlay, Integer> zonePlay = null;
    private Dao<Question, Integer> question = null;
    private Dao<PointOfInterest, Integer> poi = null;
    private Dao<Illustration, Integer> illustration = null;
    private Dao<QuestionGameState, Integer> questionGameState = null;
    private Dao<FollowerScreen, String> followerScreen = null;
    private Dao<FollowerFactObject, String> followerFactObject = null;
    private Dao<AnswerPack, String> answerPack = null;
    private Dao<FollowerRoot, Integer> followerRoot = null;
    private Dao<Infact, Integer> infact = null;
    private Dao<SbSetting, String> setting = null;
    private Dao<ImageUrlPair, Integer> imageUrlPair = null;

    /**
     * Shared instance created by getInstance; volatile makes the write visible to other threads.
     */
    private static volatile DatabaseHelper databaseHelper = null;

    public DatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads cannot create two helpers. Only the first caller's context is
     * used, and later contexts are ignored.
     */
    public synchronized static DatabaseHelper getInstance(Context context) {
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(context);
        }
        return databaseHelper;
    }

    /**
     * Uses createTableIfNotExists, so running it again on an existing database only adds missing
     * tables. Any SQLException is rethrown unchecked, which aborts the open.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

        try {
            Log.i(DatabaseHelper.class.getName(), "onCreate");
            TableUtils.createTableIfNotExists(connectionSource, Customer.class);
            TableUtils.createTableIfNotExists(connectionSource, ZonePlay.class);
            TableUtils.createTableIfNotExists(connectionSource, Zone.class);
            TableUtils.createTableIfNotExists(connectionSource, Tour.class);
            TableUtils.createTableIfNotExists(connectionSource, City.class);
            TableUtils.createTableIfNotExists(connectionSource, PointOfInterest.class);
            TableUtils.createTableIfNotExists(connectionSource, Question.class);
            TableUtils.createTableIfNotExists(connectionSource, Illustration.class);
            TableUtils.createTableIfNotExists(connectionSource, QuestionGameState.class);
            TableUtils.createTableIfNotExists(connectionSource, FollowerScreen.class);
            TableUtils.createTableIfNotExists(connectionSource, FollowerFactObject.class);
            TableUtils.createTableIfNotExists(connectionSource, AnswerPack.class);
            TableUtils.createTableIfNotExists(connectionSource, FollowerRoot.class);
            TableUtils.createTableIfNotExists(connectionSource, Infact.class);
            TableUtils.createTableIfNotExists(connectionSource, SbSetting.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageUrlPair.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Ignores both version numbers: every upgrade drops all sixteen tables and recreates them
     * empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        try {

            Log.i(DatabaseHelper.class.getName(), "onUpgrade");
            // reset only drops the tables; without the following onCreate the database would be
            // left with no tables.
            reset(connectionSource);
            onCreate(db, connectionSource);

        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops every table. The true argument tells OrmLite to ignore errors, so a table that does
     * not exist does not stop the rest. The tables stay dropped until onCreate runs.
     */
    public void reset(ConnectionSource connection) throws SQLException
    {
        TableUtils.dropTable(connection, Illustration.class, true);
        TableUtils.dropTable(connection, PointOfInterest.class, true);
        TableUtils.dropTable(connection, Question.class, true);
        TableUtils.dropTable(connection, ZonePlay.class, true);
        TableUtils.dropTable(connection, Zone.class, true);
        TableUtils.dropTable(connection, Customer.class, true);
        TableUtils.dropTable(connection, Tour.class, true);
        TableUtils.dropTable(connection, City.class, true);
        TableUtils.dropTable(connection, QuestionGameState.class, true);
        TableUtils.dropTable(connection, FollowerScreen.class, true);
        TableUtils.dropTable(connection, FollowerFactObject.class, true);
        TableUtils.dropTable(connection, AnswerPack.class, true);
        TableUtils.dropTable(connection, FollowerRoot.class, true);
        TableUtils.dropTable(connection, Infact.class, true);
        TableUtils.dropTable(connection, SbSetting.class, true);
        TableUtils.dropTable(connection, ImageUrlPair.class, true);
    }

    /**
     * Removes only per-user data: the private-tour city with its tours and zones, then all zone
     * plays, customers and question game states. The other tables keep their rows.
     */
    public void resetCustomerData() throws SQLException
    {
        City.clearPrivateTours(this);
        TableUtils.clearTable(connectionSource, ZonePlay.class);
        TableUtils.clearTable(connectionSource, Customer.class);
        TableUtils.clearTable(connectionSource, QuestionGameState.class);
    }

    /**
     * Full wipe for use outside the upgrade path: drops all tables, then recreates them on the
     * writable database.
     */
    public void reset() throws SQLException
    {
        reset(connectionSource);
        // getWritableDatabase opens the database if needed, so onCreate receives a live
        // connection.
        onCreate(getWritableDatabase(), connectionSource);
    }

    /**
     * Deletes every row of one table but keeps the table itself.
     */
    public <T> void reset(Class<T> classType) throws SQLException
    {
        TableUtils.clearTable(connectionSource, classType);
    }

    /**
     * Applies the same rule as the entity createOrUpdate methods: it throws unless exactly one row
     * was created or updated.
     */
    public void saveCustomer(Customer data) throws Exception
    {
        Dao<Customer, Integer> customerDao = getCustomerDao();
        Dao.CreateOrUpdateStatus status = customerDao.createOrUpdate(data);
        if (status.getNumLinesChanged() != 1) {
            throw new Exception("Failure adding customer to our cache");
        }
    }

    /**
     * All the getters below follow this pattern: build the Dao on the first call and return the
     * cached one afterwards.
     */
    public Dao<Customer, Integer> getCustomerDao() throws SQLException {
        if (null == this.customer) {
            this.customer = getDao(Customer.class);
        }
        return this.customer;
    }

    public Dao<City, Integer> getCityDao() throws SQLException {
        if (null == this.city) {
            this.city = getDao(City.class);
        }

        return this.city;
    }

    public Dao<Tour, Integer> getTourDao() throws SQLException {
        if (null == this.tour) {
            this.tour = getDao(Tour.class);
        }

        return this.tour;
    }

    public Dao<Zone, Integer> getZoneDao() throws SQLException
    {
        if (null == this.zone) {
            this.zone = getDao(Zone.class);
        }

        return this.zone;
    }

    public Dao<ZonePlay, Integer> getZonePlayDao() throws SQLException {
        if (null == this.zonePlay) {
            this.zonePlay = getDao(ZonePlay.class);
        }

        return this.zonePlay;
    }

    public Dao<Question, Integer> getQuestionDao() throws SQLException {
        if (null == this.question) {
            this.question = getDao(Question.class);
        }

        return this.question;
    }

    public Dao<PointOfInterest, Integer> getPOIDao() throws SQLException {
        if (null == this.poi) {
            this.poi = getDao(PointOfInterest.class);
        }

        return this.poi;
    }

    public Dao<Illustration, Integer> getIllustrationDao() throws SQLException {
        if (null == this.illustration) {
            this.illustration = getDao(Illustration.class);
        }

        return this.illustration;
    }

    public Dao<FollowerScreen, String> getFollowerScreenDao() throws SQLException {
        if (null == this.followerScreen) {
            this.followerScreen = getDao(FollowerScreen.class);
        }

        return this.followerScreen;
    }

    public Dao<FollowerFactObject, String> getFollowerFactObjectDao() throws SQLException {
        if (null == this.followerFactObject) {
            this.followerFactObject = getDao(FollowerFactObject.class);
        }

        return this.followerFactObject;
    }

    public Dao<FollowerRoot, Integer> getFollowerRootDao() throws SQLException {
        if (null == this.followerRoot) {
            this.followerRoot = getDao(FollowerRoot.class);
        }

        return this.followerRoot;
    }

    public Dao<AnswerPack, String> getAnswerPackDao() throws SQLException {
        if (null == this.answerPack) {
            this.answerPack = getDao(AnswerPack.class);
        }

        return this.answerPack;
    }

    public Dao<Infact, Integer> getInfactDao() throws SQLException {
        if (null == this.infact) {
            this.infact = getDao(Infact.class);
        }

        return this.infact;
    }

    public Dao<SbSetting, String> getSettingDao() throws SQLException {
        if (null == this.setting) {
            this.setting = getDao(SbSetting.class);
        }

        return this.setting;
    }

    public Dao<ImageUrlPair, Integer> getImageUrlPairDao() throws SQLException {
        if (null == this.imageUrlPair) {
            this.imageUrlPair = getDao(ImageUrlPair.class);
        }

        return this.imageUrlPair;
    }


    public Dao<QuestionGameState, Integer> getQuestionGameStateDao() throws SQLException {
        if (null == this.questionGameState) {
            this.questionGameState = getDao(QuestionGameState.class);
        }

        return this.questionGameState;
    }

    /**
     * Builds the Dao directly through DaoManager with this helper's connection source. The cast is
     * unchecked, so D must match the Dao type the caller declares.
     */
    @Override
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        Dao<T, ?> dao = DaoManager.createDao(this.getConnectionSource(), clazz);
        return (D) dao;
    }

    /**
     * Wraps the checked Dao so that its SQLExceptions surface as RuntimeException. A failure to
     * build the Dao is rethrown the same way.
     */
    @Override
    public <D extends RuntimeExceptionDao<T, ?>, T> D getRuntimeExceptionDao(Class<T> clazz) {
        try {
            Dao<T, ?> dao = getDao( clazz );
            return (D) new RuntimeExceptionDao<>(dao);
        } catch( SQLException e ) {
            throw new RuntimeException("Could not create RuntimeExcepitionDao for class " + clazz, e);
        }
    }

    /**
     * After closing the connection, clears the cached customer Dao, so the next getCustomerDao
     * call builds a new one.
     */
    @Override
    public void close() {
        super.close();

        customer = null;
    }

}
