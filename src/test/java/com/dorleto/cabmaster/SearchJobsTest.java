/*
 * Robolectric tests of the ways the app finds an address: the start-up POI sync, typed and
 * postcode search, the map's nearby search and the GPS-fix nearby list. Each booking test opens
 * BookingForm and picks a menu item with pickFromLocationMenu. It builds the child activity from
 * the captured intent, drives it, and passes the child's result back with returnResult before
 * checking the button text. Two shadows replace the platform geocoder and the Play services check
 * for the tests that name them in @Config. FixedGeocoder's fields are static, so they keep their
 * values from one test to the next.
 */
package com.dorleto.cabmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorleto.cabmaster.models.Address;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SearchJobsTest extends AppTestCase {

    /** The device geocoder: answers every location with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Returned unchanged for any coordinates and any max; each test using this shadow assigns
         * a new list before building its activity.
         */
        static List<android.location.Address> addresses = new ArrayList<>();
        /**
         * Counts every getFromLocation call since it was last reset, not per activity, so the test
         * that reads it sets it to 0 first.
         */
        static int calls;

        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            calls++;
            return addresses;
        }
    }

    /** A device without Play services. */
    @Implements(GooglePlayServicesUtil.class)
    public static class NoPlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // SERVICE_MISSING makes the availability check fail whatever context is passed.
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    @Test
    public void onlinePoiSyncReplacesPoisAndSavesVersion() throws Exception {
        // Set before FrontScreen is built, so the start-up sync this test checks takes the online
        // path.
        ReflectionHelpers.setStaticField(MyApp.class, "SYNC_POI_ONLINE", "1");
        SharedPreferences prefs = app().getSharedPreferences(MyApp.SHARED_PREFS, 0);
        Robolectric.buildActivity(FrontScreen.class).setup();
        // Ends once the saved version is 2.0 and the latest dialog is closed; the 24 rows checked
        // next, against the 22 bundled ones, show the served list was loaded.
        waitFor(() -> prefs.getFloat("poi_version", 0) == 2.0f && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(24, app().db.getAddressDao().countOf());
        Address connaught = app().db.getAddressDao().queryForEq("addressLine1", "The Connaught").get(0);
        assertEquals("HOTELS", connaught.getCategory());
        assertEquals(3006, connaught.getCabmasterCode());

        // Twelve hours on, a new home screen checks again and is told it is up to date.
        prefs.edit().putLong("poi_timeCheck", 0).commit();
        Robolectric.buildActivity(FrontScreen.class).setup();
        // Captured straight after setup, so the wait watches this start's progress dialog and not
        // one opened later.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing() && prefs.getLong("poi_timeCheck", -1) == 0);
    }

    @Test
    public void onlinePoiSyncWithServerDownShowsErrorAndKeepsPois() throws Exception {
        ReflectionHelpers.setStaticField(MyApp.class, "SYNC_POI_ONLINE", "1");
        // With the stub server stopped, the sync request cannot connect.
        webServer.stop();
        SharedPreferences prefs = app().getSharedPreferences(MyApp.SHARED_PREFS, 0);
        Robolectric.buildActivity(FrontScreen.class).setup();
        String error = app().getString(R.string.poor_connection_dialog_message);
        waitFor(() -> error.equals(dialogMessage()));
        // A failed sync leaves poi_timeCheck at 0, the version at 1.0 and the 22 bundled rows.
        waitFor(() -> prefs.getLong("poi_timeCheck", -1) == 0);
        assertEquals(1.0f, prefs.getFloat("poi_version", 0), 0);
        assertEquals(22, app().db.getAddressDao().countOf());
    }

    @Test
    public void addressSearchReturnsAutocompletedAndLookedUpAddresses() throws Exception {
        BookingForm form = Robolectric.buildActivity(BookingForm.class).setup().get();
        Intent request = pickFromLocationMenu(form, R.id.from_button, "Search");
        AddressSearch search = Robolectric.buildActivity(AddressSearch.class, request).setup().get();
        AutoCompleteTextView text = (AutoCompleteTextView) search.findViewById(R.id.address_search_text);
        text.setText("heathrow");
        // "heathrow" gives four matches once filtering finishes; row 2 is the one the form later
        // shows as Heathrow Terminal 4.
        waitFor(() -> text.getAdapter().getCount() == 4);
        text.showDropDown();
        // Runs the drop-down's posted work before a row is selected and completed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        text.setListSelection(2);
        text.performCompletion();
        returnResult(form, request, search);
        assertEquals("Heathrow Terminal 4", buttonText(form, R.id.from_button));

        request = pickFromLocationMenu(form, R.id.to_button, "Search");
        search = Robolectric.buildActivity(AddressSearch.class, request).setup().get();
        ((TextView) search.findViewById(R.id.address_search_text)).setText("sw1a 2aa");
        // A postcode goes through the lookup button, not autocomplete; SW1A 2AA gives a three-row
        // result list.
        search.findViewById(R.id.postcoder_address_search_button).performClick();
        ListView list = (ListView) search.findViewById(R.id.json_output);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        // Row 1 is 11 Downing Street; choosing it also stores the address with its postcode and
        // grid point, checked below.
        clickRow(list, 1);
        returnResult(form, request, search);
        assertEquals("11 Downing Street", buttonText(form, R.id.to_button));
        Address stored = app().db.getAddressDao().queryForEq("addressLine1", "11 Downing Street").get(0);
        assertEquals("SW1A 2AA", stored.getPostcode());
        assertEquals(530051, stored.getEasting());
        assertEquals(179935, stored.getNorthing());
    }

    @Test
    public void postcodeLookupShowsItsDialogs() throws Exception {
        // The search screen is opened on its own as a pickup search, with no form to return to.
        Intent pickup = new Intent(app(), AddressSearch.class).putExtra("is_pickup", "true");
        AddressSearch search = Robolectric.buildActivity(AddressSearch.class, pickup).setup().get();
        // Each lookUp waits for its own message, so the cases run in turn on one screen: unknown
        // postcode, outside the area, partial postcode, then no server.
        lookUp(search, "SW1A 9ZZ", "sorry, can't find your address");
        lookUp(search, "SL4 1NJ", app().getString(R.string.out_of_area_message));
        // Exactly one dialog with the out-of-area text is still showing.
        assertEquals(1, showingDialogs(app().getString(R.string.out_of_area_message)));
        lookUp(search, "SW1A", app().getString(R.string.cant_find_message));
        webServer.stop();
        lookUp(search, "SW1A 2AA", app().getString(R.string.internet_fail_dialog_message));
        // Moving the looper on past a minute checks that no timed step replaces the failure dialog
        // or finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(app().getString(R.string.internet_fail_dialog_message), dialogMessage());
        assertFalse(search.isFinishing());
    }

    @Test
    @Config(shadows = FixedGeocoder.class)
    public void nearbyByMapListsGeocodedPostcodesAndReturnsAddress() throws Exception {
        LocationManager lm = app().getSystemService(LocationManager.class);
        // A last-known GPS fix near Downing Street, 20 m accurate, gives the map a position to
        // geocode.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(51.5030, -0.1280, 20));
        // Three geocoder answers give a two-row list whose row 1 is SW1A 2HQ.
        FixedGeocoder.addresses = Arrays.asList(geocoded("SW1A 2AA", "Downing Street"),
                geocoded("SW1A", "Whitehall"), geocoded("SW1A 2HQ", "Horse Guards Road"));
        BookingForm form = Robolectric.buildActivity(BookingForm.class).setup().get();
        Intent request = pickFromLocationMenu(form, R.id.from_button, "Search - Nearby");
        SearchGPS gps = Robolectric.buildActivity(SearchGPS.class, request).setup().get();
        // Two seconds of looper time let the delayed geocode and the list fill run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ListView list = (ListView) gps.findViewById(R.id.results_List);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("SW1A 2HQ", ((Postcode) list.getAdapter().getItem(1)).getPostcode());
        clickRow(list, 1);
        // Choosing a postcode swaps the list's adapter for the address adapter, here with the
        // single row HM Treasury.
        waitFor(() -> list.getAdapter() instanceof PostcoderAddressAdapter);
        assertEquals(1, list.getAdapter().getCount());
        clickRow(list, 0);
        returnResult(form, request, gps);
        assertEquals("HM Treasury", buttonText(form, R.id.from_button));
    }

    @Test
    @Config(shadows = FixedGeocoder.class)
    public void nearbyByMapRetriesOnceASecondUntilClosed() {
        FixedGeocoder.calls = 0;
        // Every answer has a null street, which makes each geocode attempt retry.
        FixedGeocoder.addresses = Arrays.asList(geocoded("SW1A 2AA", null), geocoded("SW1A 2HQ", null));
        ActivityController<SearchGPS> gps = Robolectric.buildActivity(SearchGPS.class).setup();
        // Refresh is pressed while no last-known location is set.
        clickMenu(gps.get(), R.id.refresh); // before the map has a fix
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The first screen is destroyed before a fix exists; the zero count after three more
        // seconds shows its retries stopped with it.
        gps.pause().stop().destroy();
        LocationManager lm = app().getSystemService(LocationManager.class);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(51.5030, -0.1280, 20));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, FixedGeocoder.calls);
        Robolectric.buildActivity(SearchGPS.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(3, FixedGeocoder.calls); // at 1.1, 2.1 and 3.1 s: no street, so one retry each
    }

    @Test
    @Config(shadows = NoPlayServices.class)
    public void nearbyByMapWithoutPlayServicesRefreshesNothing() {
        // There is no assertion: the test passes when pressing refresh without Play services
        // throws nothing.
        clickMenu(Robolectric.buildActivity(SearchGPS.class).setup().get(), R.id.refresh);
    }

    @Test
    public void nearbyByGpsFixListsServerPostcodesAndReturnsAddress() throws Exception {
        BookingForm form = Robolectric.buildActivity(BookingForm.class).setup().get();
        Intent request = pickFromLocationMenu(form, R.id.from_button, "Airports");
        POIListView places = Robolectric.buildActivity(POIListView.class, request).setup().get();
        LocationManager lm = app().getSystemService(LocationManager.class);

        // Found by its text_name, so the test does not depend on where Nearby sits in the action
        // bar's list.
        int nearby = MyApp.createStringList(places.locationButtonsMap, "text_name").indexOf("Nearby");
        places.getSupportActionBar().setSelectedNavigationItem(nearby);
        // The fix is sent only once the Nearby search has registered a location listener.
        waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // This fix is 200 m accurate and brings the location-failure dialog; the 160 m fix below
        // is accepted.
        shadowOf(lm).simulateLocation(location(51.5028, -0.1285, 200));
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView title = d.findViewById(R.id.alertTitle);
            return title != null && title.getText().toString().equals(app().getString(R.string.location_fail_dialog_title));
        });
        // Registers a settings activity so the location-settings intent resolves when the dialog's
        // positive button starts it.
        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ResolveInfo settingsScreen = new ResolveInfo();
        settingsScreen.activityInfo = new ActivityInfo();
        settingsScreen.activityInfo.applicationInfo = new ApplicationInfo();
        settingsScreen.activityInfo.packageName = settingsScreen.activityInfo.applicationInfo.packageName = "com.android.settings";
        settingsScreen.activityInfo.name = "Settings";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(settings, settingsScreen);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());

        // Switching away and back restarts the Nearby search so a second fix can be sent.
        places.getSupportActionBar().setSelectedNavigationItem(0);
        places.getSupportActionBar().setSelectedNavigationItem(nearby);
        waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        shadowOf(lm).simulateLocation(location(51.5028, -0.1285, 160));
        ListView list = (ListView) places.findViewById(R.id.poilist);
        // The 160 m fix lists two server postcodes, SW1A 2AA first; choosing it gives three
        // addresses, of which row 2 is 12 Downing Street.
        waitFor(() -> list.getAdapter() instanceof PostcodeAdapter);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("SW1A 2AA", ((Postcode) list.getAdapter().getItem(0)).getPostcode());
        clickRow(list, 0);
        waitFor(() -> list.getAdapter() instanceof PostcoderAddressAdapter);
        assertEquals(3, list.getAdapter().getCount());
        clickRow(list, 2);
        returnResult(form, request, places);
        assertEquals("12 Downing Street", buttonText(form, R.id.from_button));
    }

    /**
     * Clicks the button, picks the named item from the menu dialog it opens and returns the intent
     * the form started for a result; item must match a label exactly.
     */
    private static Intent pickFromLocationMenu(BookingForm form, int button, String item) {
        form.findViewById(button).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(item));
        return shadowOf(form).getNextStartedActivityForResult().intent;
    }

    /**
     * Hands the child's result code and intent to the form as if the child had returned; the child
     * must already be finishing.
     */
    private static void returnResult(BookingForm form, Intent request, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(form).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static String buttonText(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void clickRow(ListView list, int position) {
        // Lays out the rows first, since getChildAt has no row to return before layout.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }

    /**
     * Types the postcode, presses lookup and waits until the shown dialog carries the expected
     * message.
     */
    private static void lookUp(AddressSearch search, String postcode, String message) throws Exception {
        ((TextView) search.findViewById(R.id.address_search_text)).setText(postcode);
        search.findViewById(R.id.postcoder_address_search_button).performClick();
        waitFor(() -> message.equals(dialogMessage()));
    }

    /**
     * Counts dialogs still showing whose message view holds this text, so a message shown twice
     * counts twice.
     */
    private static int showingDialogs(String message) {
        int count = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.findViewById(R.id.message2);
            if (d.isShowing() && text != null && text.getText().toString().equals(message)) count++;
        }
        return count;
    }

    private static Location location(double lat, double lng, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * A UK address with only a postcode and a street, the two fields these tests vary; street may
     * be null.
     */
    private static android.location.Address geocoded(String postcode, String street) {
        android.location.Address a = new android.location.Address(Locale.UK);
        a.setPostalCode(postcode);
        a.setThoroughfare(street);
        return a;
    }
}
