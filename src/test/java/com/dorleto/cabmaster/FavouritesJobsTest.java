/*
 * Robolectric tests that drive the favourites screens as a user would. Each step builds a screen
 * from the intent its parent last started, acts on its views, then hands the result back and
 * restarts the parent so its list reloads. The first test adds favourite addresses through the
 * autocomplete field and a postcode lookup, and removes one with the row star. The second covers
 * named favourite journeys and the single marked journey id kept under "obb_ID" in the
 * "preferences" store. The third covers the place lists reached from the booking form. Screens
 * must be opened in the order their intents were started, because each read consumes the next
 * started intent.
 */
package com.dorleto.cabmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.dorleto.cabmaster.models.Address;
import com.dorleto.cabmaster.models.FavouriteJourney;
import com.dorleto.cabmaster.models.Recent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class FavouritesJobsTest extends AppTestCase {

    @Test
    public void favouriteAddressesAddedByAutocompleteAndPostcodeAndRemovedByStar() throws Exception {
        // The list is built from the intent the button started, so it gets whatever extras the
        // button put on it.
        ActivityController<DetailsInput> details = Robolectric.buildActivity(DetailsInput.class).setup();
        details.get().findViewById(R.id.add_favourite_addresses_button).performClick();
        ActivityController<POIListView> favourites = Robolectric.buildActivity(POIListView.class,
                shadowOf(details.get()).getNextStartedActivity()).setup();
        // The list starts empty, so every row checked later comes from an add made in this test.
        assertEquals(List.of(), rowTexts(favourites.get()));

        clickAdd(favourites.get());
        AddressSearch search = child(favourites, AddressSearch.class);
        // Adding from this list opens the search in pickup mode.
        assertTrue(search.isPickup);
        // Typing "Savoy" must offer a suggestion whose text is exactly "The Savoy", or
        // pickSuggestion fails the test.
        pickSuggestion(search, R.id.address_search_text, "Savoy", "The Savoy");
        returnResult(favourites, search);
        assertEquals(List.of("The Savoy"), rowTexts(favourites.get()));

        clickAdd(favourites.get());
        search = child(favourites, AddressSearch.class);
        // An unknown postcode is tried first so its error dialog can be checked, and then a known
        // one fills the results list.
        postcodeLookup(search, "SW1A 9ZZ");
        assertEquals("sorry, can't find your address", dialogMessage());
        postcodeLookup(search, "SW1A 2AA");
        ListView found = (ListView) search.findViewById(R.id.json_output);
        // Under Robolectric the list has no child views until it is populated, so getChildAt would
        // return null without this.
        shadowOf(found).populateItems();
        assertEquals(3, found.getCount());
        // The second of the three results is picked, and after the return it is listed ahead of
        // "The Savoy".
        tap(found.getChildAt(1));
        returnResult(favourites, search);
        assertEquals(List.of("11 Downing Street", "The Savoy"), rowTexts(favourites.get()));

        // The database count shows that the star deletes the favourite's row, not only the list
        // entry.
        tap(row(favourites.get(), 0).findViewById(R.id.liststar));
        assertEquals(List.of("The Savoy"), rowTexts(favourites.get()));
        assertEquals(1, app().db.getFavouriteDao().countOf());
    }

    @Test
    public void favouriteJourneySavedMarkedReplacedClearedAndDeleted() throws Exception {
        // Mode 0 is private. A read default of -1 stands for "no journey marked" in the checks
        // below.
        SharedPreferences prefs = app().getSharedPreferences("preferences", 0);
        DetailsInput details = Robolectric.buildActivity(DetailsInput.class).setup().get();
        details.findViewById(R.id.add_favourite_journeys_button).performClick();
        ActivityController<POIListView> journeys = Robolectric.buildActivity(POIListView.class,
                shadowOf(details).getNextStartedActivity()).setup();

        clickAdd(journeys.get());
        NewFavouriteJourney form = child(journeys, NewFavouriteJourney.class);
        form.findViewById(R.id.add_favourite_journey_button).performClick();
        // Saving with neither end chosen is refused with this dialog.
        assertEquals("Please choose both a pickup and a destination.", dialogMessage());
        ((TextView) form.findViewById(R.id.name_button)).setText("Work");
        pickSuggestion(form, R.id.from_button, "Savoy", "The Savoy");
        // After a pick, both fields must still hold open cursors, and every cursor the form
        // manages must requery, as comeBack later does on restart.
        for (int field : new int[] {R.id.from_button, R.id.to_button}) {
            assertFalse(((CursorAdapter) ((AutoCompleteTextView) form.findViewById(field)).getAdapter()).getCursor().isClosed());
        }
        for (Cursor c : shadowOf(form).getManagedCursors()) assertTrue(c.requery());
        pickSuggestion(form, R.id.to_button, "Padd", "Paddington Station");
        ((CheckBox) form.findViewById(R.id.obb_check)).setChecked(true);
        form.findViewById(R.id.add_favourite_journey_button).performClick();
        assertTrue(form.isFinishing());
        assertEquals("Favourite journey Work saved", ShadowToast.getTextOfLatestToast());
        int work = prefs.getInt("obb_ID", -1);
        // Reading the row back by the stored id shows that the picked destination was saved with
        // the journey.
        assertEquals("Paddington Station",
                app().db.getfavJnyDao().queryForId(work).getToAddress().getAddressLine1());
        comeBack(journeys);

        clickAdd(journeys.get());
        form = child(journeys, NewFavouriteJourney.class);
        ((TextView) form.findViewById(R.id.name_button)).setText("Home");
        pickSuggestion(form, R.id.from_button, "Padd", "Paddington Station");
        pickSuggestion(form, R.id.to_button, "Ritz", "The Ritz London");
        // Home is saved without the box checked, so the mark stays on Work.
        form.findViewById(R.id.add_favourite_journey_button).performClick();
        assertEquals(work, prefs.getInt("obb_ID", -1));
        comeBack(journeys);
        // Work was saved first, and it is shown first.
        assertEquals(List.of("Work", "Home"), rowTexts(journeys.get()));

        tap(row(journeys.get(), 1));
        FavJourneyDetails home = child(journeys, FavJourneyDetails.class);
        assertEquals("The Ritz London", ((TextView) home.findViewById(R.id.obb_to)).getText().toString());
        ((CheckBox) home.findViewById(R.id.obb_check)).setChecked(true);
        home.onBackPressed();
        assertEquals(work, prefs.getInt("obb_ID", -1));
        AlertDialog replace = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.obb_override), shadowOf(replace).getMessage().toString());
        replace.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click queued on the main looper before the finish and the new
        // id are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        // Home's id is looked up by its name, because the test never held that row.
        assertEquals(app().db.getfavJnyDao().queryForEq("name", "Home").get(0).GetID(),
                prefs.getInt("obb_ID", -1));
        comeBack(journeys);

        tap(row(journeys.get(), 1));
        home = child(journeys, FavJourneyDetails.class);
        CheckBox mark = (CheckBox) home.findViewById(R.id.obb_check);
        // The box reflects the stored mark. Unchecking it and going back clears the mark, so the
        // read falls back to -1.
        assertTrue(mark.isChecked());
        mark.setChecked(false);
        home.onBackPressed();
        assertEquals(-1, prefs.getInt("obb_ID", -1));
        comeBack(journeys);

        tap(row(journeys.get(), 0));
        // Work is deleted from its details screen. After the list restarts, only Home is left.
        child(journeys, FavJourneyDetails.class).findViewById(R.id.fav_delete).performClick();
        comeBack(journeys);
        assertEquals(List.of("Home"), rowTexts(journeys.get()));
    }

    @Test
    public void placesListsShowStoredRowsSwitchByDropdownAndReturnThePick() throws Exception {
        // Savoy was used two hours ago and Victoria one hour ago, so the Recent list shows
        // Victoria first.
        recentlyUsed("The Savoy", 2);
        recentlyUsed("Victoria Station", 1);
        // Exactly one stored journey, so the Favourite Journeys list below has a single row.
        FavouriteJourney work = new FavouriteJourney();
        work.setName("Work");
        work.setFromAddress(address("The Savoy"));
        work.setToAddress(address("Paddington Station"));
        app().db.getfavJnyDao().create(work);
        ActivityController<BookingForm> form = Robolectric.buildActivity(BookingForm.class,
                new Intent(app(), BookingForm.class).putExtra("OBB", false)).setup();

        // Tapping the pickup field opens a menu dialog, and the list is chosen from it by label.
        form.get().findViewById(R.id.from_button).performClick();
        chooseFromMenu("Recent");
        POIListView places = child(form, POIListView.class);
        assertEquals(List.of("Victoria Station", "The Savoy"), rowTexts(places));
        // Row 1 is The Savoy. Starring it here and Gatwick North Terminal below puts both on the
        // Favourites list.
        tap(row(places, 1).findViewById(R.id.liststar));
        switchList(places, "Airports");
        assertEquals(List.of("Gatwick North Terminal", "Gatwick South Terminal", "Heathrow Terminal 2",
                "Heathrow Terminal 3", "Heathrow Terminal 4", "Heathrow Terminal 5",
                "London City Airport", "Luton Airport", "Stansted Airport"), rowTexts(places));
        tap(row(places, 0).findViewById(R.id.liststar));
        switchList(places, "Favourites");
        assertEquals(List.of("Gatwick North Terminal", "The Savoy"), rowTexts(places));
        switchList(places, "Stations");
        assertEquals(List.of("Euston Station", "King's Cross Station", "Liverpool Street Station",
                "London Bridge Station", "Paddington Station", "St Pancras International",
                "Victoria Station", "Waterloo Station"), rowTexts(places));
        // Row 4 of the Stations list is Paddington Station, which is returned into the form's
        // pickup field.
        tap(row(places, 4));
        returnResult(form, places);
        assertEquals("Paddington Station", text(form.get(), R.id.from_button));

        form.get().findViewById(R.id.to_button).performClick();
        chooseFromMenu("Favourite Journeys");
        places = child(form, POIListView.class);
        assertEquals(List.of("Work"), rowTexts(places));
        // Picking a journey fills both ends of the form, overwriting the pickup chosen above.
        tap(row(places, 0));
        returnResult(form, places);
        assertEquals("The Savoy", text(form.get(), R.id.from_button));
        assertEquals("Paddington Station", text(form.get(), R.id.to_button));
    }

    /**
     * The address with this first line must already be stored. get(0) on an empty result throws
     * IndexOutOfBoundsException.
     */
    private static Address address(String line1) throws Exception {
        return app().db.getAddressDao().queryForEq("addressLine1", line1).get(0);
    }

    /** A Recent row as a booking stores it, used the given number of hours ago. */
    private static void recentlyUsed(String line1, int hoursAgo) throws Exception {
        Recent recent = new Recent();
        recent.setAddress(address(line1));
        // The L suffix keeps the product in long arithmetic. For example, 2 hours gives 7,200,000
        // ms before now.
        recent.setDateAdded(new Date(System.currentTimeMillis() - hoursAgo * 3600000L));
        app().db.getRecentDao().create(recent);
    }

    private static void chooseFromMenu(String item) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The item is found by its label, so the test does not depend on the menu's order.
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(item));
    }

    /** Picks a list in the action bar's dropdown. */
    private static void switchList(POIListView places, String name) {
        // The dropdown's position is the index of the name in the activity's private
        // locationTypesArray, read by reflection.
        places.getSupportActionBar().setSelectedNavigationItem(
                Arrays.asList((String[]) ReflectionHelpers.getField(places, "locationTypesArray")).indexOf(name));
        // Idling runs anything the selection queued before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the screen the parent just started over it, as the system would: the parent stops,
     * the new screen is shown and focused. (Robolectric leaves the window's app visibility off,
     * and an AutoCompleteTextView shows no dropdown then.)
     */
    private static <T extends Activity> T child(ActivityController<? extends Activity> parent, Class<T> type) {
        Intent started = shadowOf(parent.get()).getNextStartedActivity();
        // Fails early if the parent started a different screen than the one expected.
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The parent is paused and stopped so that comeBack can later restart it in a valid
        // lifecycle order.
        parent.pause().stop();
        T activity = Robolectric.buildActivity(type, started).setup().windowFocusChanged(true).get();
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Back to a stopped screen. Android requeries the screen's managed cursors on restart;
     * Robolectric keeps them in its shadow and does not, so that step is done here.
     */
    private static void comeBack(ActivityController<? extends Activity> screen) {
        // Each cursor is requeried before the restart, so the restarted screen reads current
        // database rows.
        for (Cursor c : shadowOf(screen.get()).getManagedCursors()) c.requery();
        screen.restart().start().resume();
    }

    /** Taps the action bar's Add item, which must be showing. */
    private static void clickAdd(Activity list) {
        // A fresh menu is filled by the activity itself, so the Add item's visibility reflects the
        // screen's current state.
        RoboMenu menu = new RoboMenu(list);
        list.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue(menu.findItem(R.id.Add_Menu).isVisible());
        clickMenu(list, R.id.Add_Menu);
    }

    /** The finished child's result delivered to the screen that started it, which comes back. */
    private static void returnResult(ActivityController<? extends Activity> parent, Activity child) {
        assertTrue(child.isFinishing());
        // The child's own intent is passed as the request, so Robolectric can match it to the
        // request the parent made.
        shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        comeBack(parent);
    }

    private static void postcodeLookup(AddressSearch search, String postcode) throws Exception {
        ((TextView) search.findViewById(R.id.address_search_text)).setText(postcode);
        search.findViewById(R.id.postcoder_address_search_button).performClick();
        // The message showing before the click is kept, because an earlier lookup may already have
        // left a dialog.
        String before = dialogMessage();
        ListView found = (ListView) search.findViewById(R.id.json_output);
        // The lookup completes outside this step, so this waits until the list gets an adapter or
        // a different dialog message appears.
        waitFor(() -> found.getAdapter() != null || !Objects.equals(dialogMessage(), before));
    }

    /** Types into an autocomplete field and taps the suggestion with the given text. */
    private static void pickSuggestion(Activity activity, int fieldId, String typed, String suggestion)
            throws Exception {
        AutoCompleteTextView field = (AutoCompleteTextView) activity.findViewById(fieldId);
        // Focus comes first, because the field only shows its dropdown while focused.
        field.requestFocus();
        field.setText(typed);
        // Filtering runs on a background thread, so this waits for the popup instead of checking
        // at once.
        waitFor(field::isPopupShowing);
        // mPopup is AutoCompleteTextView's private dropdown, read by reflection to reach its list
        // and click through it.
        ListPopupWindow popup = ReflectionHelpers.getField(field, "mPopup");
        ListView shown = popup.getListView();
        shadowOf(shown).populateItems();
        // The first visible suggestion whose text matches is clicked, and the loop returns there.
        for (int i = 0; i < shown.getChildCount(); i++) {
            if (suggestion.equals(((TextView) shown.getChildAt(i).findViewById(R.id.dropdown_text)).getText().toString())) {
                popup.performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no suggestion " + suggestion);
    }

    /**
     * The position counts from the first child laid out, after populating the list.
     */
    private static View row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.poilist);
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static List<String> rowTexts(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.poilist);
        List<String> texts = new ArrayList<>();
        // A list with no adapter yet reads as no rows.
        if (list.getAdapter() == null) return texts;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so rows off screen are read as well.
            View row = list.getAdapter().getView(i, null, list);
            View name = row.findViewById(R.id.name);
            // Rows use one of two layouts, so whichever text view the row has is read.
            if (name == null) name = row.findViewById(R.id.listtext);
            texts.add(((TextView) name).getText().toString());
        }
        return texts;
    }

    /** A finger down and up on the view, as the touch listeners of the rows see it. */
    private static void tap(View v) {
        // Separate down and up events, 10 ms apart, reach the row's touch listener as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
