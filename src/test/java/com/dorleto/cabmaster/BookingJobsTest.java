/*
 * Drives the booking screens under Robolectric and checks what they store and start. A test opens
 * FrontScreen, may pick a row of its booking type dialog, then fills BookingForm either through
 * its menus and POIListView or by feeding onActivityResult directly, and sets time, passenger and
 * vehicle through wheel dialog fragments. Booking leads to ConfirmBooking or, for airport pickups,
 * FlightDetails; BookingReturnDone builds return bookings. The tests share the app's "preferences"
 * file, its database through app().db, MyApp static fields set by reflection, and
 * BookingForm.BookingType. The helpers idle the main looper after each click so that posted work
 * and fragment commits run before anything is asserted.
 */
package com.dorleto.cabmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorleto.cabmaster.models.Address;
import com.dorleto.cabmaster.models.Booking;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kankan.wheel.widget.WheelView;

public class BookingJobsTest extends AppTestCase {

    /**
     * Times are compared to the minute because atDay keeps the current seconds and milliseconds,
     * which the stored times need not match.
     */
    private static final SimpleDateFormat MINUTE = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Test
    public void bookTaxiFromFrontScreen() throws Exception {
        // Account on and prepaid off gives the two-row type dialog, whose rows are checked in
        // bookingTypeDialogMapsRowsToTypes.
        saveDetails(true, false);
        BookingForm form = openForm("Account Booking");

        // With neither address chosen the booking is refused before any other check shows.
        book(form);
        assertEquals("Please choose both a pickup and a destination.", dialogMessage());

        pickFromMenu(form, R.id.from_button, "Stations", 0);
        pickFromMenu(form, R.id.to_button, "Hotels", 4);
        assertEquals("Euston Station", text(form, R.id.from_button));
        assertEquals("The Savoy", text(form, R.id.to_button));

        // Day -1 accepts the preset time of now, which is under five minutes ahead, so the booking
        // is refused and nothing is started.
        pickTime(form, R.id.travel_time_button, -1, 0, 0);
        book(form);
        assertEquals("The pickup time must be at least 5 minutes from now.", dialogMessage());
        assertNull(shadowOf(form).getNextStartedActivity());

        // Day item 1 is tomorrow and minute item 6 is 6 × 5 = 30 minutes, so this is tomorrow at
        // 14:30, as the stored travel time asserts further down.
        pickTime(form, R.id.travel_time_button, 1, 14, 6);
        form.findViewById(R.id.no_of_pax_button).performClick();
        idle();
        // The wheel counts from one passenger, so item 2 shows "3".
        View pax = dialogRoot(form, "Passengers Dialog");
        ((WheelView) pax.findViewById(R.id.PassengerPickWheel)).setCurrentItem(2);
        pax.findViewById(R.id.PassengerPickerSelectButton).performClick();
        assertEquals("3", text(form, R.id.no_of_pax_button));

        form.findViewById(R.id.vehicle_type_button).performClick();
        idle();
        WheelView vehicles = (WheelView) dialogRoot(form, "Vehicle Dialog").findViewById(R.id.VehiclePickWheel);
        // The wheel is set to item 1 but item 2's view is clicked; the button reads MPV without
        // the select button being pressed, so clicking a row chooses it and closes the dialog.
        vehicles.setCurrentItem(1);
        vehicles.getItemView(2).performClick();
        assertEquals("MPV", text(form, R.id.vehicle_type_button));
        form.findViewById(R.id.vehicle_type_button).performClick();
        idle();
        // Reopening shows the wheel on item 2, so the choice is kept between openings, and
        // pressing select leaves it unchanged.
        View again = dialogRoot(form, "Vehicle Dialog");
        assertEquals(2, ((WheelView) again.findViewById(R.id.VehiclePickWheel)).getCurrentItem());
        again.findViewById(R.id.VehiclePickerSelectButton).performClick();
        assertEquals("MPV", text(form, R.id.vehicle_type_button));

        book(form);
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(ConfirmBooking.class.getName(), next.getComponent().getClassName());
        // The booking id travels as a long extra and is narrowed to int for the DAO lookup.
        Booking b = app().db.getBookingDao().queryForId((int) next.getLongExtra(MyApp.BOOKING_ID_PARAMETER, 0));
        assertEquals("Euston Station", b.getFromAddress().getAddressLine1());
        assertEquals("The Savoy", b.getToAddress().getAddressLine1());
        assertEquals(MINUTE.format(atDay(1, 14, 30)), MINUTE.format(b.getTravelTime()));
        assertFalse(b.isAsapPickup());
        assertEquals(3, b.getNoPassengers());
        assertEquals("P", b.getVehicleCode());
        assertTrue(b.isAccountBooking());
        // A set is compared, so the check is that the recent rows hold both address ids and no
        // other ids; a repeated id would not show.
        Set<String> recents = new HashSet<String>();
        for (String[] row : app().db.getRecentDao().queryRaw("select address_id from recent")) recents.add(row[0]);
        assertEquals(Set.of("" + b.getFromAddress().getID(), "" + b.getToAddress().getID()), recents);
    }

    @Test
    public void flightDetailsForAirportPickup() throws Exception {
        // With neither account nor prepaid saved, openForm is given null and clicks no booking
        // type row.
        saveDetails(false, false);
        BookingForm form = openForm(null);
        pickFromMenu(form, R.id.from_button, "Airports", 2);
        pickFromMenu(form, R.id.to_button, "Hotels", 4);
        // An airport pickup on ASAP is refused before any time is chosen.
        book(form);
        assertEquals("Airport pickups cannot be booked for ASAP. Please choose a pickup time.", dialogMessage());

        pickTime(form, R.id.travel_time_button, 1, 14, 6);
        book(form);
        Intent flight = shadowOf(form).getNextStartedActivity();
        assertEquals(FlightDetails.class.getName(), flight.getComponent().getClassName());
        // Both sides are divided by 60000 so they are compared by whole minute, dropping the
        // seconds that atDay carries.
        assertEquals(atDay(1, 14, 30).getTime() / 60000, flight.getLongExtra("PickupTimeFlight", 0) / 60000);

        FlightDetails details = Robolectric.buildActivity(FlightDetails.class, flight).setup().get();
        String timeRule = "Please choose an arrival time within three hours before your pickup time.";
        // Continuing before choosing an arrival time already shows the arrival time rule.
        details.findViewById(R.id.continueBooking).performClick();
        assertEquals(timeRule, dialogMessage());

        details.findViewById(R.id.arrive_time_button).performClick();
        idle();
        View wheels = dialogRoot(details, "Time Dialog");
        // The arrival dialog has no ASAP button and opens on hour 14, minute item 3, that is 14:15
        // for a 14:30 pickup.
        assertEquals(View.GONE, wheels.findViewById(R.id.TimePickerASAPButton).getVisibility());
        assertEquals(14, ((WheelView) wheels.findViewById(R.id.hour)).getCurrentItem());
        assertEquals(3, ((WheelView) wheels.findViewById(R.id.mins)).getCurrentItem());
        // 15:00 is after the 14:30 pickup and 11:00 is three and a half hours before it, so both
        // are refused with the same message.
        setWheels(wheels, 1, 15, 0);
        assertEquals(timeRule, dialogMessage());
        setWheels(wheels, 1, 11, 0);
        assertEquals(timeRule, dialogMessage());
        // 13:30 is an hour before pickup and is accepted; it comes back as AIRPORT_PICKUP_TIME
        // below.
        setWheels(wheels, 1, 13, 6);
        idle();

        // The flight number is asked for first, then where the flight arrives from, each only once
        // the one before is filled.
        details.findViewById(R.id.continueBooking).performClick();
        assertEquals("Please enter your flight number.", dialogMessage());
        ((EditText) details.findViewById(R.id.flight_no_button)).setText("BA0123");
        details.findViewById(R.id.continueBooking).performClick();
        assertEquals("Please enter where your flight is arriving from.", dialogMessage());
        ((EditText) details.findViewById(R.id.arriving_from_button)).setText("Madrid");
        details.findViewById(R.id.continueBooking).performClick();

        Intent confirm = shadowOf(details).getNextStartedActivity();
        assertEquals(ConfirmBooking.class.getName(), confirm.getComponent().getClassName());
        // FlightDetails passes on the same booking id rather than creating another booking.
        assertEquals(flight.getLongExtra(MyApp.BOOKING_ID_PARAMETER, -1), confirm.getLongExtra(MyApp.BOOKING_ID_PARAMETER, -2));
        assertEquals(MINUTE.format(atDay(1, 13, 30)), MINUTE.format(new Date(confirm.getLongExtra("AIRPORT_PICKUP_TIME", 0))));
        assertEquals("BA0123", confirm.getStringExtra("AIRPORT_FLIGHT_NO"));
        assertEquals("Madrid", confirm.getStringExtra("AIRPORT_ARRIVAL"));
    }

    @Test
    public void bookReturnFromBookingDone() throws Exception {
        saveDetails(false, false);
        // The stored outbound has booking ref 4321, three passengers and vehicle code P, all of
        // which the return screens are checked against.
        Booking out = storedBooking(address("Euston Station"), address("The Savoy"), atDay(1, 14, 30));

        BookingReturnDone done = openDone(out);
        assertEquals("4321", text(done, R.id.confirmBookingNumber));
        done.findViewById(R.id.confirmReturn).performClick();
        Intent formIntent = shadowOf(done).getNextStartedActivity();
        assertEquals(BookingForm.class.getName(), formIntent.getComponent().getClassName());
        Booking ret = app().db.getBookingDao().queryForId(formIntent.getIntExtra(MyApp.BOOKING_ID_PARAMETER, 0));
        // The return swaps pickup and destination and is set one hour after the outbound, 14:30
        // becoming 15:30.
        assertEquals("The Savoy", ret.getFromAddress().getAddressLine1());
        assertEquals("Euston Station", ret.getToAddress().getAddressLine1());
        assertEquals(MINUTE.format(atDay(1, 15, 30)), MINUTE.format(ret.getTravelTime()));
        // A second press makes another booking that is still 15:30, so each return is worked out
        // from the outbound and not from the return made before.
        done.findViewById(R.id.confirmReturn).performClick();
        Booking again = app().db.getBookingDao().queryForId(
                shadowOf(done).getNextStartedActivity().getIntExtra(MyApp.BOOKING_ID_PARAMETER, 0));
        assertEquals(MINUTE.format(atDay(1, 15, 30)), MINUTE.format(again.getTravelTime()));

        BookingForm form = Robolectric.buildActivity(BookingForm.class, formIntent).setup().get();
        assertEquals("The Savoy", text(form, R.id.from_button));
        assertEquals("Euston Station", text(form, R.id.to_button));
        // The form shows the return time in "EEE d MMM HH:mm" form and carries over the outbound's
        // passengers and vehicle.
        assertEquals(new SimpleDateFormat("EEE d MMM HH:mm").format(atDay(1, 15, 30)), text(form, R.id.travel_time_button));
        assertEquals("3", text(form, R.id.no_of_pax_button));
        assertEquals("MPV", text(form, R.id.vehicle_type_button));
        book(form);
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(ConfirmBooking.class.getName(), next.getComponent().getClassName());
        // Booking from this form keeps the return booking's id and updates that row, so it is read
        // again to see the stored fields.
        assertEquals(ret.get_id(), next.getLongExtra(MyApp.BOOKING_ID_PARAMETER, 0));
        ret = app().db.getBookingDao().queryForId(ret.get_id());
        assertEquals(3, ret.getNoPassengers());
        assertEquals("P", ret.getVehicleCode());

        long now = System.currentTimeMillis();
        // An ASAP outbound has no travel time; its return is set one hour from now, checked to
        // within a minute since the click follows the clock read.
        done = openDone(storedBooking(address("Euston Station"), address("The Savoy"), null));
        done.findViewById(R.id.confirmReturn).performClick();
        formIntent = shadowOf(done).getNextStartedActivity();
        ret = app().db.getBookingDao().queryForId(formIntent.getIntExtra(MyApp.BOOKING_ID_PARAMETER, 0));
        assertEquals(now + 3600000, ret.getTravelTime().getTime(), 60000);
    }

    @Test
    public void bookingFormChecksShowTheirDialogs() throws Exception {
        // With no saved details the form shows the details rule as soon as it opens, and booking
        // shows it again.
        BookingForm form = openForm(null);
        String detailsRule = "Please enter your name, mobile number and email address before booking.";
        assertEquals(detailsRule, dialogMessage());
        // choose sets the pickup through onActivityResult, skipping the location menu and
        // POIListView.
        choose(form, BookingForm.FROM_SELECTION, "Euston Station");
        book(form);
        assertEquals(detailsRule, dialogMessage());

        // Details saved after the form opened pass the next booking, so they are read when booking
        // and not only when opening.
        saveDetails(false, false);
        pickTime(form, R.id.travel_time_button, -1, 0, 0);
        book(form);
        // Only a pickup is set, yet the refusal is about the time; a missing destination is not
        // what stops a non-airport booking here.
        assertEquals("The pickup time must be at least 5 minutes from now.", dialogMessage());
        choose(form, BookingForm.FROM_SELECTION, "Heathrow Terminal 2");
        book(form);
        assertEquals("Airport pickups cannot be booked for ASAP. Please choose a pickup time.", dialogMessage());

        // Seventy minutes ahead, with minutes rounded down to a five-minute item, lands between 66
        // and 70 minutes ahead: e.g. now 10:03 gives 11:13, item 2, 11:10. That clears the
        // five-minute rule but not the two-hour airport rule.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 70);
        Calendar today = Calendar.getInstance();
        // daysBetween gives the day item, so a time past midnight lands on item 1.
        pickTime(form, R.id.travel_time_button, TimePickDialog.daysBetween(today, soon),
                soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE) / 5);
        book(form);
        assertEquals("Airport pickups must be booked at least two hours in advance.", dialogMessage());

        pickTime(form, R.id.travel_time_button, 1, 14, 6);
        book(form);
        // An airport pickup needs a destination even though a non-airport one did not.
        assertEquals("Please choose a destination for an airport pickup.", dialogMessage());
        assertNull(shadowOf(form).getNextStartedActivity());
        choose(form, BookingForm.TO_SELECTION, "The Savoy");
        book(form);
        assertEquals(FlightDetails.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        // With DISABLE_ASDIRECTED set to "1", the same airport pickup without a destination gets
        // the both-addresses message instead.
        ReflectionHelpers.setStaticField(MyApp.class, "DISABLE_ASDIRECTED", "1");
        form = openForm(null);
        choose(form, BookingForm.FROM_SELECTION, "Heathrow Terminal 2");
        pickTime(form, R.id.travel_time_button, 1, 14, 6);
        book(form);
        assertEquals("Please choose both a pickup and a destination.", dialogMessage());
    }

    @Test
    public void postcodeListsRefuseJourneysOutsideThem() throws Exception {
        saveDetails(true, true);
        String refused = "Sorry, we cannot take bookings for this journey. Please call us to book.";
        // With RETURN_POSTCODES set to "1", a Cash Booking from Euston Station to The Savoy is
        // refused, while one to London City Airport is let through.
        ReflectionHelpers.setStaticField(MyApp.class, "RETURN_POSTCODES", "1");
        BookingForm form = openForm("Cash Booking");
        choose(form, BookingForm.FROM_SELECTION, "Euston Station");
        choose(form, BookingForm.TO_SELECTION, "The Savoy");
        book(form);
        assertEquals(refused, dialogMessage());
        assertNull(shadowOf(form).getNextStartedActivity());
        choose(form, BookingForm.TO_SELECTION, "London City Airport");
        book(form);
        assertEquals(ConfirmBooking.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        ReflectionHelpers.setStaticField(MyApp.class, "RETURN_POSTCODES", "0");
        // With ACCOUNT_ONLY_POSTCODES set to "1", the same journey goes through as an Account
        // Booking but is refused as a PrePaid Booking.
        ReflectionHelpers.setStaticField(MyApp.class, "ACCOUNT_ONLY_POSTCODES", "1");
        for (String type : new String[] {"PrePaid Booking", "Account Booking"}) {
            form = openForm(type);
            choose(form, BookingForm.FROM_SELECTION, "Euston Station");
            choose(form, BookingForm.TO_SELECTION, "The Savoy");
            book(form);
            Intent next = shadowOf(form).getNextStartedActivity();
            if (type.startsWith("Account")) {
                assertEquals(ConfirmBooking.class.getName(), next.getComponent().getClassName());
            } else {
                assertEquals(refused, dialogMessage());
                assertNull(next);
                // For the refused prepaid form, an airport pickup with a chosen time reaches
                // FlightDetails.
                choose(form, BookingForm.FROM_SELECTION, "Gatwick North Terminal");
                pickTime(form, R.id.travel_time_button, 1, 14, 6);
                book(form);
                assertEquals(FlightDetails.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    @Test
    public void bookingTypeDialogMapsRowsToTypes() throws Exception {
        // Each row is the saved account and prepaid flags; the matching types row lists the
        // BookingType each dialog row sets, so a missing option's type is skipped, e.g. prepaid
        // only gives types 0 and 2.
        boolean[][] flags = {{true, true}, {true, false}, {false, true}};
        int[][] types = {{0, 1, 2}, {0, 1}, {0, 2}};
        for (int list = 0; list < flags.length; list++) {
            saveDetails(flags[list][0], flags[list][1]);
            FrontScreen front = Robolectric.buildActivity(FrontScreen.class).setup().get();
            for (int row = 0; row < types[list].length; row++) {
                // Resetting to -1 before each click means the assertion cannot pass on a value
                // left over from the previous row.
                BookingForm.SetBookingType(-1);
                front.findViewById(R.id.BookTaxiButton).performClick();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(types[list].length, dialog.getListView().getAdapter().getCount());
                shadowOf(dialog).clickOnItem(row);
                assertEquals(BookingForm.class.getName(), shadowOf(front).getNextStartedActivity().getComponent().getClassName());
                assertEquals(types[list][row], BookingForm.BookingType);
            }
        }
    }

    @Test
    public void daysBetweenCountsCalendarDays() {
        // Calendar dates are counted, not 24-hour spans: 23:00 to 01:00 the same day is 0 and
        // 23:00 to midnight is 1. The cases cross a year end, a leap February (Feb 28 to Mar 1
        // 2024 is 2) and two months (31 + 31 = 62).
        assertEquals(0, TimePickDialog.daysBetween(day(2025, Calendar.MAY, 6, 23), day(2025, Calendar.MAY, 6, 1)));
        assertEquals(1, TimePickDialog.daysBetween(day(2025, Calendar.MAY, 6, 23), day(2025, Calendar.MAY, 7, 0)));
        assertEquals(3, TimePickDialog.daysBetween(day(2025, Calendar.DECEMBER, 30, 9), day(2026, Calendar.JANUARY, 2, 9)));
        assertEquals(2, TimePickDialog.daysBetween(day(2024, Calendar.FEBRUARY, 28, 9), day(2024, Calendar.MARCH, 1, 9)));
        assertEquals(62, TimePickDialog.daysBetween(day(2024, Calendar.DECEMBER, 1, 9), day(2025, Calendar.FEBRUARY, 1, 9)));
    }

    private static void saveDetails(boolean account, boolean prepaid) {
        // commit writes at once, so a screen opened right after reads these values.
        app().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("name", "Ann Smith").putString("mobile_no", "07700900123")
                .putString("email", "ann@example.com").putBoolean("add_account", account)
                .putString("account_no", "12345").putString("account_pwd", "secret")
                .putBoolean("add_prepaid", prepaid).commit();
    }

    /** FrontScreen "Book", then the named row of the booking type dialog when one is expected. */
    private static BookingForm openForm(String type) {
        FrontScreen front = Robolectric.buildActivity(FrontScreen.class).setup().get();
        front.findViewById(R.id.BookTaxiButton).performClick();
        // Clicking the type row starts BookingForm; without one the Book click must start it by
        // itself.
        if (type != null) clickItem(type);
        Intent intent = shadowOf(front).getNextStartedActivity();
        return Robolectric.buildActivity(BookingForm.class, intent).setup().get();
    }

    private static void clickItem(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Rows are matched by their toString, which for Item is its text.
            if (text.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                // Idling lets the activity start or dialog the row causes take effect before the
                // caller looks for it.
                idle();
                return;
            }
        }
        // A missing row fails the test at once instead of clicking a wrong one.
        throw new AssertionError("no item " + text);
    }

    /** The location menu's list, then a row of the POIListView it opens, as the pick's result. */
    private static void pickFromMenu(BookingForm form, int button, String list, int row) {
        form.findViewById(button).performClick();
        clickItem(list);
        Intent request = shadowOf(form).getNextStartedActivity();
        POIListView poi = Robolectric.buildActivity(POIListView.class, request).setup().get();
        ListView rows = (ListView) poi.findViewById(R.id.poilist);
        // The ListView must have its rows laid out, else getChildAt returns null for the row to
        // click.
        shadowOf(rows).populateItems();
        rows.performItemClick(rows.getChildAt(row), row, rows.getAdapter().getItemId(row));
        // The result POIListView set is handed back to the form as RESULT_OK under the original
        // request, as the platform would deliver it.
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, shadowOf(poi).getResultIntent());
    }

    private static void choose(BookingForm form, int request, String name) throws Exception {
        // The request code chooses whether pickup or destination is set; the id goes as a long
        // under ADDRESS_ID_PARAMETER.
        form.onActivityResult(request, Activity.RESULT_OK,
                new Intent().putExtra(MyApp.ADDRESS_ID_PARAMETER, (long) address(name).getID()));
    }

    /** Opens the time wheels; day -1 keeps the preset (now), else sets day, hour and minute item. */
    private static void pickTime(FragmentActivity act, int button, int day, int hour, int minItem) {
        act.findViewById(button).performClick();
        // Idling lets the dialog fragment be added, so dialogRoot can find it by tag.
        idle();
        View wheels = dialogRoot(act, "Time Dialog");
        if (day < 0) wheels.findViewById(R.id.TimePickerSelectButton).performClick();
        else setWheels(wheels, day, hour, minItem);
        idle();
    }

    private static void setWheels(View wheels, int day, int hour, int minItem) {
        ((WheelView) wheels.findViewById(R.id.day)).setCurrentItem(day);
        ((WheelView) wheels.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) wheels.findViewById(R.id.mins)).setCurrentItem(minItem);
        // The select button is pressed last, after all three wheels are set; callers that read the
        // result idle first.
        wheels.findViewById(R.id.TimePickerSelectButton).performClick();
    }

    private static View dialogRoot(FragmentActivity act, String tag) {
        // A dialog not shown under this tag gives a null fragment and fails here.
        return ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static void book(BookingForm form) {
        form.findViewById(R.id.book_journey_button).performClick();
        // Idling runs the posted work, so the refusal dialog or started activity is there to
        // assert.
        idle();
    }

    private static BookingReturnDone openDone(Booking b) {
        // The id is put as a long, matching how the other screens pass BOOKING_ID_PARAMETER.
        Intent intent = new Intent(app(), BookingReturnDone.class).putExtra(MyApp.BOOKING_ID_PARAMETER, (long) b.get_id());
        return Robolectric.buildActivity(BookingReturnDone.class, intent).setup().get();
    }

    private static Booking storedBooking(Address from, Address to, Date time) throws Exception {
        Booking b = new Booking();
        b.setFromAddress(from);
        b.setToAddress(to);
        b.setTravelTime(time);
        // A null time stands for an ASAP pickup, as the return test relies on.
        b.setAsapPickup(time == null);
        b.setNoPassengers((short) 3);
        b.setVehicleCode("P");
        b.setBookingRef(4321);
        // create stores the row and sets the generated id on b, which openDone then reads.
        app().db.getBookingDao().create(b);
        return b;
    }

    private static Address address(String line1) throws Exception {
        List<Address> found = app().db.getAddressDao().queryForEq("addressLine1", line1);
        // The first row with that first line is used; the lookup fails if the database holds none.
        return found.get(0);
    }

    private static Date atDay(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // The day is added before the hour and minute are set, so a one-day offset stays one
        // calendar day whatever the current time.
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTime();
    }

    private static Calendar day(int year, int month, int date, int hour) {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field first, so seconds, milliseconds and minutes are 0 and only the
        // given fields count.
        c.clear();
        c.set(year, month, date, hour, 0);
        return c;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs what is already queued on the main looper without waiting, unlike waitFor in
        // AppTestCase.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
