/*
 * Opens the app's SQLite file db.sqlite through ORMLite, creates its tables, and hands the rest of
 * the app cached DAOs and raw-SQL cursors over the same file. Android calls onCreate the first
 * time the database is opened. The DAO getters build each DAO on first use and keep it in a field,
 * and getBooking and getBookings work through the Booking DAO. The cursor methods bypass ORMLite
 * and run hand-written SQL on getReadableDatabase, relying on the table and column names ORMLite
 * derives from the model classes. The POI table is not made in onCreate but created or dropped on
 * demand.
 */
package com.dorleto.cabmaster.models;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "db.sqlite";
	/**
	 * Raising DATABASE_VERSION makes Android call onUpgrade instead of onCreate on devices that
	 * already hold db.sqlite; onCreate runs only when the file does not exist yet.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Each DAO field starts null and is filled once by its getter; getBooking, getBookings and
	 * fav_jnys_query reassign their field from the getter, which returns the same cached object.
	 */
	private Dao<Booking, Integer> bookingDao = null;
	private Dao<Address, Integer> addressDao = null;
	private Dao<Favourite, Integer> favouriteDao = null;
	private Dao<POI, Integer> POIDao = null;
	private Dao<Recent, Integer> RecentDao = null;
	private Dao<FavouriteJourney, Integer> favJnyDao = null;
	
	/**
	 * Set only in onCreate; the other methods ask the base class through getConnectionSource
	 * instead.
	 */
	ConnectionSource connectionSource;
	
	/**
	 * Column names and aliases pasted into the raw SQL below. KEY_NAME and KEY_LOCAL must match
	 * the Address column names, and KEY_NICKNAME, KEY_FROM_ADDRESS and KEY_TO_ADDRESS are the
	 * names callers read from fav_jnys_query's cursor.
	 */
	public static final String KEY_FAV  = "favourite._id";
	public static final String KEY_NICKNAME  = "nickName";
	public static final String KEY_FROM_ADDRESS	= "fromAddress";
	public static final String KEY_TO_ADDRESS	= "toAddress";
	public static final String KEY_LOCAL	= "addressLine2";
	public static final String KEY_NAME	= "addressLine1";

	
	
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * This is called when the database is first created. Usually you should call createTable statements here to create the tables that will store your data. 
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		this.connectionSource = connectionSource;
		try {
			// The POI table is left out here and made through createPOITable instead. A failure on
			// any table skips the rest and is rethrown unchecked, so the exception propagates out
			// of onCreate and opening the database fails.
			TableUtils.createTable(connectionSource, Booking.class);
			TableUtils.createTable(connectionSource, Address.class);
			TableUtils.createTable(connectionSource, Favourite.class);
			TableUtils.createTable(connectionSource, Recent.class);
			TableUtils.createTable(connectionSource, FavouriteJourney.class);
			
			
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * This is called when your application is upgraded and it has a higher version number. This allows you to adjust the various data to match the new version number.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			List<String> allSql = new ArrayList<String>();
			for (String sql : allSql) {
				db.execSQL(sql);
			}
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "exception during onUpgrade", e);
			throw new RuntimeException(e);
		}
	}
	
	public void dropPOITable(){
		try {
			// ignoreErrors is true, so dropping a POI table that does not exist raises no error;
			// other failures are only printed, and the method returns normally either way.
			TableUtils.dropTable(getConnectionSource(), POI.class, true);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createPOITable(){
		try {
			// If the POI table already exists this fails, with the trace printed and nothing
			// thrown; calling dropPOITable first gives a fresh, empty table.
			TableUtils.createTable(getConnectionSource(), POI.class);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the Database Access Object (DAO) for the Booking class. It will create it or just give the cached value.
	 */
	public Dao<Booking, Integer> getBookingDao() {
		// On a getDao failure the trace is printed and null is returned. The field stays null, so
		// the next call tries again; the other DAO getters below follow the same pattern.
		if (bookingDao == null) {
			try {
				bookingDao = getDao(Booking.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return bookingDao;
	}
	
	public Dao<Address, Integer> getAddressDao() {
		if (addressDao == null) {
			try {
				addressDao = getDao(Address.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return addressDao;
	}
	
	public Dao<Favourite, Integer> getFavouriteDao() {
		if (favouriteDao == null) {
			try {
				favouriteDao = getDao(Favourite.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return favouriteDao;
	}
	
	public Dao<POI, Integer> getPOIDao() {
		if (POIDao == null) {
			try {
				POIDao = getDao(POI.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return POIDao;
	}
	
	public Dao<Recent, Integer> getRecentDao() {
		if (RecentDao == null) {
			try {
				RecentDao = getDao(Recent.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return RecentDao;
	}
	
	public Dao<FavouriteJourney, Integer> getfavJnyDao() {
		if (favJnyDao == null) {
			try {
				favJnyDao = getDao(FavouriteJourney.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return favJnyDao;
	}
	
	//this function is used to provide source data for the autocomplete search of postcodes/addresses
	public Cursor autocomplete_query() throws java.sql.SQLException{		
		getAddressDao().queryBuilder();	
		// Returns every address row with its _id and addressLine1; the caller owns the returned
		// cursor and must close it.
		SQLiteDatabase db = getReadableDatabase();
		String SqlQuery = "SELECT address._id , "+KEY_NAME+" from address";
		return db.rawQuery(SqlQuery,null);
	}
	
	//this function is used for the autocomplete search with constraints - i.e. began with x
	public Cursor autocomplete_query(String s) throws java.sql.SQLException{		
		SQLiteDatabase db = getReadableDatabase();
		// s is bound as the whole LIKE pattern, so quotes in it need no escaping, but prefix
		// matching needs the caller to append %. For example "Hi%" matches "High Street", while
		// plain "Hi" matches only an address named exactly Hi (SQLite LIKE ignores ASCII case).
		String SqlQuery = "SELECT address._id , "+KEY_NAME+" from address where "+KEY_NAME+" like ?";
		return db.rawQuery(SqlQuery,new String[]{String.valueOf(s)});
	}

	public Cursor type_query(String querytype) throws java.sql.SQLException {
		SQLiteDatabase db = getReadableDatabase();
		// The left join keeps every address in the category, sorted by addressLine1. The last
		// column, favourite._id, is null for addresses without a favourite row and holds the
		// favourite's id otherwise.
		String SqlQuery = "SELECT address._id , "+KEY_NAME+","+KEY_LOCAL+", easting, northing, postcode,category,favourite._id from address left join favourite on address._id = favourite.address_id where category = ? ORDER BY "+KEY_NAME;
		return db.rawQuery(SqlQuery,new String[]{String.valueOf(querytype)});
	}
	
	public Cursor favourites_query(){
		SQLiteDatabase db = getReadableDatabase();
		// The inner join keeps only addresses that have a favourite row, and an address with
		// several favourite rows appears once per row.
		String SqlQuery = "SELECT address._id , "+KEY_NAME+","+KEY_LOCAL+", easting, northing, postcode,category,favourite._id from address inner join favourite on address._id = favourite.address_id ORDER BY "+KEY_NAME;
		return db.rawQuery(SqlQuery,null);
	}
	
	public Cursor recent_query(){
		SQLiteDatabase db = getReadableDatabase();
		// Newest recent entry comes first, and an address appears once for each recent row
		// pointing at it. The left join to favourite adds the same favourite._id column as
		// type_query.
		String SqlQuery = "SELECT address._id , "+KEY_NAME+","+KEY_LOCAL+", easting, northing, postcode,category,favourite._id from address inner join recent on address._id = recent.address_id left join favourite on address._id = favourite.address_id order by recent.dateAdded desc ";
		return db.rawQuery(SqlQuery,null);
	}
	
	public Booking getBooking(long bookingId){
		Booking b = null;
		bookingDao = getBookingDao();
		try {
			// queryForId returns null when no row has this id, and a SQLException also gives null
			// after printing. The long id is cast to int, so an id outside int range wraps to a
			// different key.
			b = bookingDao.queryForId((int) bookingId);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
		return b;
	}
	
	public List<Booking> getBookings(int type){
		bookingDao = getBookingDao();
		QueryBuilder<Booking, Integer> qb = bookingDao.queryBuilder();
		// The cutoff is now minus 1000*60*30 = 1,800,000 ms, i.e. 30 minutes, so a booking stays
		// upcoming for half an hour after its travelTime: at 12:00 the cutoff is 11:30.
		Date previous_date = new Date(new Date().getTime()-1000*60*30);
		try {
			if(type == 1){ // upcoming or ASAP, not cancelled and not finished
				// Builds (travelTime > cutoff OR (asapPickup AND travelTime IS NULL)) AND
				// bookingRef > 0 AND NOT cancelled AND jobStatus < 4. The outer and() combines the
				// four conditions already built on this Where.
				Where<Booking,Integer> where = qb.where();
				where.and(where.or(where.gt("travelTime", previous_date),
						           where.and(where.eq("asapPickup", true), where.isNull("travelTime"))),
						  where.gt("bookingRef", 0),
						  where.eq("cancelled", false),
						  where.lt("jobStatus", 4));
			}else if(type == 2){ // past, finished or cancelled
				// Any one of travelTime <= cutoff, jobStatus = 4 or cancelled is enough; at 12:00
				// an 11:30 booking lands here even if its jobStatus never reached 4.
				Where<Booking, Integer> where = qb.where();
				where.or(where.le("travelTime", previous_date), where.eq("jobStatus",4), where.eq("cancelled", true));
			}
			// A type other than 1 or 2 adds no where clause, so the query returns every booking. A
			// SQLException returns null, not an empty list.
			PreparedQuery<Booking> pq = qb.prepare();
			return bookingDao.query(pq);
			
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public Cursor fav_jnys_query(){
		favJnyDao = getfavJnyDao();
		SQLiteDatabase db = getReadableDatabase();
		// The address table is joined twice, under aliases a and b, to fetch addressLine1 for both
		// ends of a journey. The left joins keep a journey whose address row is missing, with that
		// column null. Without ORDER BY, rows come in whatever order SQLite returns them.
		String SqlQuery = "select favouritejourney._id, name as "+KEY_NICKNAME+", "
		+"a."+KEY_NAME+" as "+KEY_FROM_ADDRESS+", b."+KEY_NAME+" as "+KEY_TO_ADDRESS+" from favouritejourney "
		+"left join address as a on a._id = favouritejourney.fromAddress_id "
		+"left join address as b on b._id = favouritejourney.toAddress_id"
		
		;
		return db.rawQuery(SqlQuery,null);
	}
	
	
}
