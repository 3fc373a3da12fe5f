/*
 * Application subclass that, when the process starts, loads settings from an XML properties
 * resource into static fields. It also parses three bundled JSON resources (locations/menus,
 * vehicles and email options) and keeps a local ORMLite table of points of interest (Address rows)
 * in step with a stored version number. Other code reads these values through static getters, so
 * they hold data only after onCreate has run. The POI table is refreshed in one of two ways: from
 * a bundled comma-separated resource when the bundled version beats the stored one, or, when
 * sync_poi_online is "1", by a background poiThread. That thread asks a server for the current
 * version, downloads addresses and reports progress to a Handler that shows and dismisses dialogs.
 * The POI version and a poi_timeCheck value live in the "preferences" SharedPreferences file.
 */
package com.dorleto.cabmaster;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dorleto.cabmaster.models.Address;
import com.dorleto.cabmaster.models.DatabaseHelper;
import com.devstream.http.HttpClient;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApp extends Application {


    /**
     * Count of addresses inserted by the latest DownloadandAddPOIs run; it is reset to zero at the
     * start of each run and decides whether that download counts as a success.
     */
    static int poiCounter = 0;
    /**
     * Selectors for getJSONMap: MENU_JSON picks locationJSON, EMAIL_JSON picks emailJSON, and
     * VEHICLES_JSON, like any other value, falls through to vehiclesJSON.
     */
    static final int MENU_JSON = 1;
    static final int VEHICLES_JSON = 2;
    static final int EMAIL_JSON = 3;
    static final int POSTCODER_ADDRESS = 1;
    static final int OTHER_ADDRESS = 2;
    /**
     * Same value as Activity.RESULT_OK; RESULT_REFRESH is a separate code just below it.
     */
    static final int RESULT_OK = -1;
    static final int RESULT_REFRESH = -2;
    /**
     * Shared by the background poiThread and the thread that built it: serverConnectPOI and
     * HttpClient post messages here, and each loadPOI call with sync on replaces it, so the latest
     * caller's context is the one dialogs use.
     */
    static Handler mHandler;
    /**
     * Response codes from the POI version check: 44 means the server has a newer POI set to
     * download, and 66 means the server reported a database error.
     */
    private final int POIDATABASEUPDATEREQUIRED = 44;
    private final int POIDATABASEERROR = 66;
    /**
     * The running or most recent POI sync thread; startThread inspects it so that only one sync
     * runs at a time.
     */
    poiThread t;
    /**
     * Set in the constructor and returned by getContext, giving static code an application
     * Context.
     */
    private static MyApp instance;
    /**
     * Access to the Address table, taken from db in onCreate; every POI delete and insert in this
     * class goes through it.
     */
    Dao<Address, Integer> dao;
    public DatabaseHelper db;

    //messaging from POI saving thread
    static final int FINISHED = 98;
    static final int ERROR = 99;
    static final int START = 97;

    /**
     * Built from vehiclesJSON by createVehicles, one element per JSON entry in the same order.
     */
    private static Vehicle[] vehicles;
    private static JSONArray locationJSON;
    private static JSONArray vehiclesJSON;
    private static JSONArray emailJSON;
    /**
     * Settings read from the appsettings properties resource in onCreate; each stays null when its
     * key is absent, and only DATACARS_QUOTE and the three getters with fallbacks replace a null.
     */
    private static String APP_VERSION;
    private static String POI_VERSION;
    private static String ADDRESS_SEARCH_URL;
    private static String BOOKING_URL;
    private static String JSON_STRING;
    private static String GPS_OP_RANGE;
    private static String BASE_URL_POSTCODES;
    private static String BASE_URL_GOOGLE;
    private static String RETURN_POSTCODES;
    private static String ACCOUNT_ONLY_POSTCODES;
    private static String ONE_BUTTON_BOOKING;
    private static String DATACARS_QUOTE;
    private static String APP_KEY;
    private static String EXCEPTION_URL;
    private static String POI_TIMECHECK;
    private static String SHOW_CONFIRM_BOOKING;
    private static String POI_DATABASE_CHECK;
    private static String SYNC_POI_ONLINE;
    private static String POI_DATABASE_DOWNLOAD_CHECK;
    private static String NO_BOOKING_REFERENCE;
    private static String DISABLE_ASDIRECTED;
    private static String DISABLE_QUOTE;
    /**
     * Holds only until onCreate, which overwrites it with the website property, and that value is
     * null when the key is absent.
     */
    private static String WEBSITE = "http://www.cabco.example/prices/";
    /**
     * Set to true only when the server's check reply carries a responseCode, and to false when no
     * reply came or the code was 66.
     */
    static boolean POIDBtestSuccessful = false;
    static boolean POIDBtestCompleted = false;

    static String ADDRESS_ID_PARAMETER = "addressId";
    static String BOOKING_ID_PARAMETER = "bookingId";
    static String FAV_JNY_ID_PARAMETER = "favJourneyID";
    static String REBOOKING_PARAMETER = "rebookingType";
    private static String PREPAID;
    private static String USE_ACCOUNT_USERNAME;
    public static String PACKAGE_NAME;
    /**
     * Created by the handler on START and dismissed on every other message, so START must be
     * handled before any other message arrives.
     */
    private ProgressDialog myProgressDialog;
    /**
     * Name of the preferences file that every read and write in this class uses, always opened in
     * private mode.
     */
    public static final String SHARED_PREFS = "preferences";


    @Override
    public void onCreate() {
        super.onCreate();
        //do not delete this code or the application will throw a nullPointerException while trying to access db
        db = new DatabaseHelper(getApplicationContext());
        // The dao has to exist before loadPOI runs further down, because the offline load deletes
        // and inserts through it.
        dao = db.getAddressDao();


        //load the key info from the properties file
        Properties p = new Properties();
        InputStream is;
        is = getResources().openRawResource(R.raw.appsettings);
        // If the XML can't be read, the error is only printed and p stays empty, so every property
        // below comes back null.
        try {
            p.loadFromXML(is);
        } catch (InvalidPropertiesFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        PACKAGE_NAME = getApplicationContext().getPackageName();
        APP_VERSION = p.getProperty("app_version");
        POI_VERSION = p.getProperty("poi_db_version");
        ADDRESS_SEARCH_URL = p.getProperty("address_search_url");
        BOOKING_URL = p.getProperty("booking_url");
        JSON_STRING = p.getProperty("json_string");
        BASE_URL_POSTCODES = p.getProperty("base_url_postcodes");
        BASE_URL_GOOGLE = p.getProperty("base_url_google");
        APP_KEY = p.getProperty("app_key");
        EXCEPTION_URL = p.getProperty("exception_handler_url");
        PREPAID = p.getProperty("prePaid");
        USE_ACCOUNT_USERNAME = p.getProperty("use_account_username");
        DISABLE_ASDIRECTED = p.getProperty("disable_asdirected");
        DISABLE_QUOTE = p.getProperty("disable_quote");
        RETURN_POSTCODES = p.getProperty("return_postcodes");
        ACCOUNT_ONLY_POSTCODES = p.getProperty("account_bookings_only");
        ONE_BUTTON_BOOKING = p.getProperty("one_button_booking");
        DATACARS_QUOTE = p.getProperty("datacars_quote");
        POI_DATABASE_CHECK = p.getProperty("poi_database_string");
        SYNC_POI_ONLINE = p.getProperty("sync_poi_online");
        POI_DATABASE_DOWNLOAD_CHECK = p.getProperty("poi_database_download_string");
        NO_BOOKING_REFERENCE = p.getProperty("no_booking_reference");
        POI_TIMECHECK = p.getProperty("poi_timeCheck");
        GPS_OP_RANGE = p.getProperty("gps_op_range");
        SHOW_CONFIRM_BOOKING = p.getProperty("show_return_booking_screen");
        setWEBSITE(p.getProperty("website"));
        // Only this setting gets a default here: a missing datacars_quote becomes "0".
        if (DATACARS_QUOTE == null) DATACARS_QUOTE = "0";

        // In offline mode ("0") the bundled POI file is copied now on this thread, with no context
        // passed. With any other value nothing is loaded here, because the online branch needs a
        // context for its dialogs. The sync_poi_online key must be present, since equals is called
        // on its value.
        if (getSyncPoiOnline().equals("0")) loadPOI(null);
        //read in the location/menu names JSON file
        is = getResources().openRawResource(R.raw.location_menus);
        byte[] buffer = null;

        try {
            // The buffer is sized from available(), and the loop below keeps reading until read
            // reports end of stream. The same size, read and parse steps repeat for the vehicles
            // and email resources.
            buffer = new byte[is.available()];
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            while (is.read(buffer) != -1) ;
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Decodes the bytes with the platform default charset.
        String jsontext = new String(buffer);
        //create the location/menu JSONArray
        try {
            // Each object in this array becomes one row of the list that getJSONMap(MENU_JSON,
            // ...) returns.
            locationJSON = new JSONArray(jsontext);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // read in vehicles JSON file
        is = getResources().openRawResource(R.raw.vehicles);

        buffer = null;

        try {
            buffer = new byte[is.available()];
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            while (is.read(buffer) != -1) ;
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        jsontext = new String(buffer);
        //create the vehicles JSONArray
        try {
            vehiclesJSON = new JSONArray(jsontext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //create the Vehicles[] from the JSONArray
        try {
            // This must follow the vehiclesJSON parse, because createVehicles reads that static
            // field. A missing required key leaves vehicles unset.
            vehicles = createVehicles();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // read in email options JSON file
        is = getResources().openRawResource(R.raw.email_options);

        buffer = null;

        try {
            buffer = new byte[is.available()];
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            while (is.read(buffer) != -1) ;
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        jsontext = new String(buffer);
        //create the email options JSONArray
        try {
            // Read later by getJSONMap when it is called with EMAIL_JSON.
            emailJSON = new JSONArray(jsontext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTerminate() {
        // Closes the database helper that onCreate opened.
        db.close();
        super.onTerminate();
    }

    public MyApp() {
        // Records this instance when it is constructed, so the static getContext can hand the
        // application context to code that has none of its own.
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    public static String getAppVersion() {
        return APP_VERSION;
    }

    public static String getPrePaidedAllowed() {
        return PREPAID;
    }

    public static String getAddressSearchURL() {
        return ADDRESS_SEARCH_URL;
    }

    public static String getUseAccountUsername() {
        return USE_ACCOUNT_USERNAME;
    }

    public static String getBookingURL() {
        return BOOKING_URL;
    }

    public static String getJSONString() {
        return JSON_STRING;
    }

    public static String getPostcodesBaseURL() {
        return BASE_URL_POSTCODES;
    }

    public static String getGoogleBaseURL() {
        return BASE_URL_GOOGLE;
    }

    public static String getAppKey() {
        return APP_KEY;
    }

    public static String getExceptionURL() {
        return EXCEPTION_URL;
    }

    public static long getTimeCheck() {
        // Throws NumberFormatException if poi_timeCheck was missing or is not a whole number.
        return Long.parseLong(POI_TIMECHECK);
    }

    public static Vehicle[] getVehicles() {
        return vehicles;
    }


    /**
     * Scans in array order for an exact, case-sensitive name match; the first match wins, and null
     * is returned when none matches.
     */
    public static Vehicle getVehicleByName(String name) {

        for (int i = 0; i < vehicles.length; i++) {
            if (vehicles[i].getName().equals(name)) return vehicles[i];
        }
        return null;

    }

    public static String getDisableAsDirected() {
        return DISABLE_ASDIRECTED;
    }

    public static String getDisableQuote() {
        return DISABLE_QUOTE;
    }

    public static String getReturnPostcodes() {
        return RETURN_POSTCODES;
    }

    public static String getAccountOnlyPostcodes() {
        return ACCOUNT_ONLY_POSTCODES;
    }

    public static String getOneButtonBooking() {
        return ONE_BUTTON_BOOKING;
    }

    public static String getDataCarsQuoting() {
        return DATACARS_QUOTE;
    }

    public static String getPoiDatabaseCheck() { return POI_DATABASE_CHECK; }

    public static String getSyncPoiOnline() { return SYNC_POI_ONLINE; }

    public static String getPoiDatabaseDownload() { return POI_DATABASE_DOWNLOAD_CHECK;}

    /**
     * Unlike most getters, these three supply fallbacks when the setting is absent: "0", "" and
     * "0" respectively.
     */
    public static String getShowConfirmBooking() { return ((SHOW_CONFIRM_BOOKING == null ? "0" : SHOW_CONFIRM_BOOKING)); }

    public static String getGPS_OP_RANGE() { return ((GPS_OP_RANGE == null ? "" : GPS_OP_RANGE)); }

    public static String getNoJobRef() { return ((NO_BOOKING_REFERENCE == null ? "0" : NO_BOOKING_REFERENCE)); }

    public static boolean getPOIDBTestSuccessful() { return POIDBtestSuccessful; }

    public static String getWEBSITE() { return WEBSITE; }

    public static void setWEBSITE(String wEBSITE) { WEBSITE = wEBSITE; }

    /**
     * Chooses the items for a booking context menu. The pending list gets Booking Status, then
     * Track your Cab when showFollowCab is true or Edit booking when it is false, then Cancel
     * booking. Any other view id gets the two rebook items and Remove Booking.
     */
    public static Item[] getBookingMenuItems(int vID, boolean showFollowCab) {
        Item[] menuItems = null;
        if (vID == R.id.PendingBookingsList) {
            if (showFollowCab) {
                menuItems = new Item[]{ //listed in order of position on menu
                        new Item("Booking Status", android.R.drawable.ic_menu_help),
                        new Item("Track your Cab", android.R.drawable.ic_menu_mapmode),
                        new Item("Cancel booking", android.R.drawable.ic_menu_close_clear_cancel)
                };
            } else {
                menuItems = new Item[]{ //listed in order of position on menu
                        new Item("Booking Status", android.R.drawable.ic_menu_help),
                        new Item("Edit booking", android.R.drawable.ic_menu_edit),
                        new Item("Cancel booking", android.R.drawable.ic_menu_close_clear_cancel)
                };
            }
        } else {
            menuItems = new Item[]{ //listed in order of position on menu
                    new Item("Rebook for ASAP", android.R.drawable.ic_menu_revert),
                    new Item("Rebook for other time", android.R.drawable.ic_menu_recent_history),
                    new Item("Remove Booking", android.R.drawable.ic_menu_close_clear_cancel)
            };
        }
        return menuItems;
    }

    /**
     * Builds one Vehicle per vehiclesJSON entry at the same index. Entries that have
     * cabmaster_code1 use the six-argument constructor and the others use the five-argument one.
     * The keys position, vehicle_text, max_passengers, cabmaster_code and drawable_name are
     * required, and a missing one throws JSONException out of this method.
     */
    public static Vehicle[] createVehicles() throws JSONException {

        Vehicle[] vehicles = new Vehicle[vehiclesJSON.length()];


        for (int i = 0; i < vehiclesJSON.length(); i++) {
            JSONObject tempJSONObj = null;

            try {
                tempJSONObj = vehiclesJSON.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            int position = tempJSONObj.getInt("position");
            String vehName = tempJSONObj.getString("vehicle_text");
            int maxPassengers = tempJSONObj.getInt("max_passengers");
            if (tempJSONObj.has("cabmaster_code1")) {
                String cabmasterCode1 = tempJSONObj.getString("cabmaster_code1");
                String cabmasterCode = tempJSONObj.getString("cabmaster_code");
                String drawable_name = tempJSONObj.getString("drawable_name");

                vehicles[i] = new Vehicle(position, vehName, maxPassengers, cabmasterCode, cabmasterCode1, drawable_name);
            } else {
                String cabmasterCode = tempJSONObj.getString("cabmaster_code");
                String drawable_name = tempJSONObj.getString("drawable_name");

                vehicles[i] = new Vehicle(position, vehName, maxPassengers, cabmasterCode, drawable_name);
            }


        }
        return vehicles;

    }

    /**
     * Reverse lookup that compares only cabmasterCode, never cabmasterCode1. It returns the first
     * matching vehicle name, or null when none matches, and logs each code it checks.
     */
    public static String getVehNameFromCode(String cabmasterCode) {
        String vehName = null;
        Vehicle[] tempVehicles = MyApp.getVehicles();
        for (Vehicle v : tempVehicles) {
            Log.i("vehicle code:", v.getCabmasterCode());
            if (v.getCabmasterCode().equals(cabmasterCode)) {
                vehName = v.getName();
                break;
            }
        }
        return vehName;
    }

    /**
     * Turns the chosen JSON array into a list of string maps, one per object, keeping every key
     * and reading each value through getString, so numbers become text. Optional rows come first:
     * "As Directed" with query_type asDirected, then "Search - Nearby" with query_type nearby,
     * both with a null query_text. For example, asDirected true and dropPointNearBy false over a
     * three-entry menu gives four maps, with As Directed at index 0.
     */
    public static List<Map<String, String>> getJSONMap(int jsonSource, boolean asDirected, boolean dropPointNearBy) {

        JSONArray jsonArray;
        if (jsonSource == MyApp.MENU_JSON) {
            jsonArray = locationJSON;
        } else if (jsonSource == MyApp.EMAIL_JSON) {
            jsonArray = emailJSON;
        } else {
            jsonArray = vehiclesJSON;
        }

        List<Map<String, String>> maps = new ArrayList<Map<String, String>>();
        if (asDirected) {
            Map<String, String> tempMap = new HashMap<String, String>();
            tempMap.put("text_name", "As Directed");
            tempMap.put("query_text", null);
            tempMap.put("query_type", "asDirected");
            maps.add(tempMap);
        }
        if (dropPointNearBy) {
            Map<String, String> tempMap = new HashMap<String, String>();
            tempMap.put("text_name", "Search - Nearby");
            tempMap.put("query_text", null);
            tempMap.put("query_type", "nearby");
            maps.add(tempMap);
        }


        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject tempJSONObj = null;

            try {
                tempJSONObj = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Iterator<String> nameItr = tempJSONObj.keys();
            Map<String, String> outMap = new HashMap<String, String>();
            while (nameItr.hasNext()) {
                String name = nameItr.next();
                try {
                    outMap.put(name, tempJSONObj.getString(name));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            maps.add(outMap);
        }

        return maps;

    }

    public static float convertDpToPixels(float dp, Context context) {
        Resources resource = context.getResources();
        DisplayMetrics metrics = resource.getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline, so 10dp on a 480 dpi screen gives 10 *
        // 3.0 = 30px. The result is not rounded.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Pulls one key out of each map in order, giving a list as long as listMap; a map without the
     * key contributes null. Given getJSONMap output and "text_name", it returns the display
     * labels.
     */
    static ArrayList<String> createStringList(List<Map<String, String>> listMap, String key) {
        ArrayList<String> newList = new ArrayList<String>();
        for (Map<String, String> location : listMap) {
            newList.add(location.get(key));
        }
        return newList;
    }


    /**
     * Runs on poiThread. It sends the stored POI version to the check URL and acts on the reply.
     * No reply, or code 66, posts ERROR. Code 44 downloads the new set and, if any rows were
     * added, stores the server's version and posts FINISHED; otherwise it zeroes poi_timeCheck and
     * posts ERROR. Any other reply zeroes poi_timeCheck and posts FINISHED.
     */
    void serverConnectPOI() {
        JSONObject jsonObjRecv = null;
        int jsonErrorCode = 0;
        double newVersion = 0.0;
        try {

            SharedPreferences settings = getSharedPreferences(MyApp.SHARED_PREFS, Context.MODE_PRIVATE);
            // Defaults to 0 before any POI set has been stored, so the first check sends version
            // "0.0".
            float local_poi_version = settings.getFloat("poi_version", 0);

            //Add tokens for the message
            String completeJSONString = "json={\"version\":\"";
            completeJSONString += Float.toString(local_poi_version);
            completeJSONString += "\"}";
            //Send the POST message and get the return message
            jsonObjRecv = HttpClient.SendHttpPost(mHandler, MyApp.getPoiDatabaseCheck(),
                    completeJSONString);


            if (jsonObjRecv == null) {
                POIDBtestSuccessful = false;
                mHandler.sendMessage(mHandler.obtainMessage(MyApp.ERROR));
            } else {
                //Test for an JSON error code response in the JSON object
                if (jsonObjRecv.has("responseCode")) {
                    POIDBtestSuccessful = true;
                    jsonErrorCode = jsonObjRecv.getInt("responseCode");
                    // The message field carries the server's POI version as a number; it is read
                    // as a double and stored as a float.
                    newVersion = jsonObjRecv.getDouble("message");
                }
                if (jsonErrorCode == POIDATABASEUPDATEREQUIRED) {
                    if (MyApp.this.DownloadandAddPOIs(newVersion)) {
                        SharedPreferences.Editor editor = settings.edit();
                        // The version is saved only after the rows are in the table, so a failed
                        // download keeps the old version and the next check asks again.
                        editor.putFloat("poi_version", (float) newVersion);
                        editor.commit();

                        mHandler.sendMessage(mHandler.obtainMessage(MyApp.FINISHED));
                    } else {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putLong("poi_timeCheck", 0);
                        editor.commit();
                        mHandler.sendMessage(mHandler.obtainMessage(MyApp.ERROR));

                    }
                } else if (jsonErrorCode == POIDATABASEERROR) {
                    POIDBtestSuccessful = false;
                    mHandler.sendMessage(mHandler.obtainMessage(MyApp.ERROR));
                } else {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong("poi_timeCheck", 0);
                    editor.commit();
                    mHandler.sendMessage(mHandler.obtainMessage(MyApp.FINISHED));
                }
            }
        } catch (Exception e) {

            // Any exception, including one from the download, ends up here. A message is posted
            // only when a reply with responseCode was received, and its what value is
            // jsonErrorCode, for example 44, which the handler treats as an error.
            SharedPreferences settings = getSharedPreferences(MyApp.SHARED_PREFS, Context.MODE_PRIVATE);

            //Test for an JSON error code response in the JSON object
            if (jsonObjRecv != null) if (jsonObjRecv.has("responseCode")) {

                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("poi_timeCheck", 0);
                editor.commit();
                mHandler.sendMessage(mHandler.obtainMessage(jsonErrorCode));
                e.printStackTrace();
            }
        }

    }

    /**
     * Picks one of two paths from sync_poi_online. With "1" it builds the dialog handler on ctx,
     * queues START and starts the background sync. Otherwise it loads the bundled CSV
     * synchronously when the bundled poi_db_version is greater than the stored one: bundled 2.0
     * against stored 1.0 reloads, while equal versions do nothing.
     */
    void loadPOI(Context ctx) {

        if (getSyncPoiOnline().equals("1")) {
            createHandler(ctx);
            // START is queued before the thread starts, so it sits ahead of any message the thread
            // later posts.
            mHandler.sendMessage(mHandler.obtainMessage(START));
            startThread();
        } else {

            SharedPreferences settings = getSharedPreferences(MyApp.SHARED_PREFS, Context.MODE_PRIVATE);
            final float local_poi_version = settings.getFloat("poi_version", 0);

            // Requires poi_db_version to be present and numeric, or parseFloat throws.
            if (Float.parseFloat(POI_VERSION) > local_poi_version) {

                // Rows from the earlier load are removed first so that the reload does not
                // duplicate them.
                deletePreviousPOIs();
                final BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(
                                        getResources().openRawResource(R.raw.poi)));

                try {
                    // Runs all the inserts as one ORMLite batch rather than as separate
                    // statements.
                    dao.callBatchTasks(new Callable<Void>() {
                        public Void call() throws Exception {
                            String temp;
                            Address add;

                            while ((temp = reader.readLine()) != null) {
                                // Each line has fixed comma-separated columns: 0 and 1 are address
                                // lines, 2 is locality, 3 is the cabmaster code, 4 is the
                                // postcode, 5 is easting, 6 is northing, and 10 is a category that
                                // is used only when the line has more than ten fields.
                                String[] tempAdd = temp.split(",");

                                add = new Address();

                                add.setAddressLine1(tempAdd[0]);
                                add.setAddressLine2(tempAdd[1]);
                                add.setEasting(Integer.parseInt(tempAdd[5]));
                                add.setNorthing(Integer.parseInt(tempAdd[6]));
                                add.setLocality(tempAdd[2]);
                                add.setCabmasterCode(Integer.parseInt(tempAdd[3]));
                                add.setPostcode(tempAdd[4]);
                                if (tempAdd.length > 10)
                                    add.setCategory(tempAdd[10]);
                                dao.create(add);
                            }
                            return null;
                        }
                    });
                    // Reached only when the batch returns without an exception, so a failed load
                    // keeps the old version and is tried again on the next start.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putFloat("poi_version", Float.parseFloat(POI_VERSION));
                    editor.commit();
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // The reader is closed whether or not the batch succeeded.
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

    }


    /**
     * Removes every Address row whose cabmasterCode is above zero. It fetches their ids with a raw
     * query and deletes them one at a time; rows with a code of zero or less are kept. A
     * SQLException is printed and stops the deletion at that point.
     */
    private void deletePreviousPOIs() {
        GenericRawResults<String[]> rawResults;
        try {
            rawResults = dao.queryRaw(
                    "SELECT (_id) from Address where cabmasterCode>0");
            List<String[]> results = rawResults.getResults();
            if (!results.isEmpty()) {
                for (int i = 0; i < results.size(); i++)
                    dao.deleteById(Integer.parseInt(results.get(i)[0]));
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Clears the old POIs first, then inserts one Address per element of the reply's addresses
     * array in a single batch. Success means at least one row was inserted. A reply without
     * addresses, or with an empty array, returns false, and the earlier delete is not undone.
     */
    private boolean DownloadandAddPOIs(double newVersion) throws Exception {
        boolean versionDownloaded = false;
        poiCounter = 0;

        deletePreviousPOIs();
        // Posts an empty body; the reply is expected to be a JSON object whose addresses key holds
        // the full POI list.
        JSONObject jsonPOIDownload = HttpClient.SendHttpPost(mHandler, MyApp.getPoiDatabaseDownload(), "");
        if (jsonPOIDownload.has("addresses")) {
            final JSONArray jsonAddresses = jsonPOIDownload.getJSONArray("addresses");

            dao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    JSONObject entry;

                    for (int i = 0; i < jsonAddresses.length(); i++) {
                        entry = (JSONObject) jsonAddresses.get(i);
                        Address add;
                        add = new Address();
                        add.setAddressLine1(entry.getString("Street1"));
                        add.setAddressLine2(entry.getString("Street2"));
                        add.setLocality(entry.getString("Street3"));
                        add.setCabmasterCode(entry.getInt("CMID"));
                        add.setPostcode(entry.getString("Postcode"));
                        add.setEasting(entry.getInt("Easting"));
                        add.setNorthing(entry.getInt("Northing"));

                        // Skips the category when the field holds the text "null", which is what
                        // getString returns for a JSON null value.
                        if ((entry.getString("Catagory") != null) && !entry.getString("Catagory").equals("null"))
                            add.setCategory(entry.getString("Catagory"));

                        dao.create(add);
                        // Counts only rows that were actually created; an exception inside the
                        // batch stops counting and propagates to serverConnectPOI.
                        poiCounter += 1;
                    }
                    return null;
                }
            });
        }
        if (poiCounter > 0) {
            versionDownloaded = true;
        }
        return versionDownloaded;
    }

    private void createHandler(final Context ctx) {
        // Each call builds a new handler bound to the calling thread's looper and keeps ctx for
        // dialogs, so ctx must be able to host a ProgressDialog and a DialogWrapper.
        mHandler = new Handler() {
            // START shows a modal dialog. FINISHED dismisses it. Any other code dismisses it,
            // shows the poor-connection dialog and resets poi_timeCheck to 0.
            public void handleMessage(Message msg) {

                if (msg.what == START) {
                    // The dialog is indeterminate and not cancelable, so it stays on screen until
                    // a later message dismisses it.
                    MyApp.this.myProgressDialog = ProgressDialog.show(ctx,
                            "Please wait...", "Checking POI's", true, false);
                } else if (msg.what == FINISHED) {
                    MyApp.this.myProgressDialog.dismiss();
                } else {
                    MyApp.this.myProgressDialog.dismiss();
                    DialogWrapper aDialog = new DialogWrapper(ctx, (String) ctx
                            .getResources().getText(R.string.poor_connection_dialog_title),
                            (String) ctx.getResources().getText(
                                    R.string.poor_connection_dialog_message),
                            0);
                    aDialog.createDialog();
                    SharedPreferences settings = getSharedPreferences(MyApp.SHARED_PREFS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    Log.i("Time", Long.toString(System.currentTimeMillis()));
                    editor.putLong("poi_timeCheck", 0);
                    editor.commit();

                }

            }

        };

    }

    /**
     * Starts a poiThread unless one is still running.
     */
    public synchronized void startThread() {
        // Checking isAlive lets a finished thread be replaced, and synchronized stops two callers
        // from both seeing no live thread and starting two syncs.
        if (t == null || !t.isAlive()) {
            t = new poiThread();
            t.start();
        }

    }

    /**
     * Background thread whose whole job is one serverConnectPOI call, which keeps the network
     * request and database batch off the caller's thread.
     */
    class poiThread extends Thread {

        public void run() {
            serverConnectPOI();
        }

    }

}
