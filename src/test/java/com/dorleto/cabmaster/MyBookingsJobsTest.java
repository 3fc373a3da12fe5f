/*
 * Robolectric tests of the bookings screens against the booking server on a local socket. Bookings
 * are made with the server through send, then stored as rows the app keeps. The screens are
 * expected to poll the server and write its replies back to those rows. waitFor is used wherever a
 * request runs outside the test's own step. The tests cover the pending and past lists and
 * refresh, the status screen, tracking, editing and cancelling, rebooking and removing, polling on
 * the front screen, and how getBookings splits the rows. The home field is set by launch, which
 * must run before myBookings.
 */
package com.dorleto.cabmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorleto.cabmaster.comms.Comms;
import com.dorleto.cabmaster.comms.MessagePreparation;
import com.dorleto.cabmaster.comms.ProcessData;
import com.dorleto.cabmaster.models.Address;
import com.dorleto.cabmaster.models.Booking;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyBookingsJobsTest extends AppTestCase {

    /**
     * Ids of the two lists on the bookings screen, passed to choose, froms and rowTime.
     */
    private static final int PENDING = R.id.PendingBookingsList;
    private static final int PAST = R.id.PastBookingsList;

    /**
     * The front screen launched by launch. myBookings clicks through it and pauses it.
     */
    private ActivityController<FrontScreen> home;

    @Test
    public void myBookingsListsThemAndRefreshAppliesReplies() throws Exception {
        launch();
        Booking asap = book("Kings Cross Station", 530300, 183300, null);
        // The local fare is zeroed so that the server's fare can be seen applied, along with its
        // "New fare" message line.
        asap.setFarePrice(0);
        app().db.getBookingDao().update(asap);
        Booking later = book("Euston Station", 529500, 182700, inMinutes(120));
        // Ref 9999 was never booked with the server, so its status stays 0 after every poll.
        Booking unknown = store("Paddington Station", 526700, 181300, inMinutes(90), 9999, 1200);
        // Three hours past, so it belongs in the Past list.
        store("Victoria Station", 528900, 179000, inMinutes(-180), 555, 1200);

        MyBookings mb = myBookings();
        // Opening the bookings screen polls the server, and both booked rows move to status 1.
        waitFor(() -> stored(asap).getJobStatus() == 1 && stored(later).getJobStatus() == 1);
        assertEquals(List.of("From: Kings Cross Station", "From: Euston Station", "From: Paddington Station"),
                froms(mb, PENDING));
        assertEquals(List.of("From: Victoria Station"), froms(mb, PAST));
        Date asapTime = stored(asap).getTravelTime();
        // The ASAP booking gets a travel time near now, within two minutes.
        assertTrue(Math.abs(asapTime.getTime() - System.currentTimeMillis()) < 120_000);
        assertEquals("Time: " + new SimpleDateFormat("EEE d MMM HH:mm").format(asapTime), rowTime(mb, PENDING, 0));
        assertEquals(1200, stored(asap).getFarePrice());
        assertEquals(0, stored(unknown).getJobStatus());
        // One message per changed booking. For example, the ASAP fare went from 0 to 1200 pence,
        // which is shown as £12.00.
        assertEquals(Set.of(
                updated(asap, "Kings Cross Station") + "\nNew fare: £12.00\nStatus: Waiting for a car",
                updated(later, "Euston Station") + "\nStatus: Waiting for a car"), messages());

        // Sent straight to the server with later's ref, using the message type the cancel check in
        // pendingBookingEditAndCancel expects. The refresh then finds later cancelled.
        send(0xF3, MessagePreparation.intToData(later.getBookingRef(), (byte) 1, 4));
        // Clears the recorded dialogs, so messages() sees only what the refresh shows.
        ShadowDialog.reset();
        clickMenu(mb, R.id.refresh);
        waitFor(() -> stored(asap).getJobStatus() == 2 && stored(later).isCancelled());
        assertEquals("LK13 FXA", stored(asap).getCarReg());
        assertEquals(Set.of(
                updated(asap, "Kings Cross Station")
                        + "\nStatus: Accepted, car on its way\nYour car: Silver Toyota Prius, registration LK13 FXA",
                updated(later, "Euston Station") + "\nThis booking has been cancelled."), messages());
        // The cancelled booking moves from Pending to Past.
        assertEquals(List.of("From: Kings Cross Station", "From: Paddington Station"), froms(mb, PENDING));
        assertEquals(List.of("From: Euston Station", "From: Victoria Station"), froms(mb, PAST));

        Booking noDestination = new Booking();
        noDestination.setFromAddress(address("Euston Station", 529500, 182700));
        ListView list = (ListView) mb.findViewById(PENDING);
        // An adapter over a booking with no destination and no travel time, built directly to test
        // row reuse.
        MyBookingsAdapter rows = new MyBookingsAdapter(mb, list, List.of(stored(asap), noDestination), true);
        // Row 0's view is passed back in for row 1, so its leftover destination and time must be
        // cleared, and "ASAP" must be shown.
        View recycled = rows.getView(1, rows.getView(0, null, list), list);
        assertEquals(List.of("From: Euston Station", "", "ASAP"),
                texts(recycled, R.id.bookingRowFromText, R.id.bookingRowToText, R.id.bookingRowTime));
    }

    @Test
    public void bookingStatusAppliesReplyThenShowsIt() throws Exception {
        launch();
        Date time = inMinutes(150);
        Booking b = book("Liverpool Street", 533200, 181600, time);
        MyBookings mb = myBookings();
        waitFor(() -> stored(b).getJobStatus() == 1);

        // Item 0 asks the server first and only then opens the status screen, so status 2 is
        // already stored when it opens.
        choose(mb, PENDING, 0, 0);
        waitFor(() -> shadowOf(mb).peekNextStartedActivity() != null);
        assertEquals(2, stored(b).getJobStatus());
        BookingStatus status = next(mb, BookingStatus.class);
        assertEquals(List.of("Booking: " + b.getBookingRef(), "From: Liverpool Street", "To: Market Square",
                "Time: " + new SimpleDateFormat("EEE d MMM HH:mm").format(time), "Status: Accepted, car on its way",
                "Fare: £12.00", "Car: Silver Toyota Prius", "Registration: LK13 FXA"),
                texts(status, R.id.booking_number, R.id.update_from, R.id.update_to, R.id.update_time,
                        R.id.update_bookingStatus, R.id.update_cost, R.id.update_carMake, R.id.update_carReg));
    }

    @Test
    public void trackShowsCarAtConvertedGridPositionEvery30s() throws Exception {
        launch();
        // The car starts 1200 m east and 900 m north of the pickup and closes in 300 m per request, so it is
        // first reported at grid 651409 313177, OS's worked example: 52°39'28.72"N 1°42'57.79"E on WGS84.
        Booking b = book("Caister Road", 650449, 312457, inMinutes(60));
        MyBookings mb = myBookings();
        waitFor(() -> stored(b).getJobStatus() == 1);
        clickMenu(mb, R.id.refresh);
        waitFor(() -> stored(b).getJobStatus() == 2);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.62);
        here.setLongitude(1.70);
        here.setTime(System.currentTimeMillis());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        choose(mb, PENDING, 0, 1);
        ActivityController<GPSView> track = started(mb, GPSView.class);
        GPSView gps = track.get();
        track.pause(); // left before the user's location is known, and back
        idle(Duration.ofSeconds(2));
        // While paused for two seconds, no position request goes to the server.
        assertNull(bookingServer.lastRequest(0xF4));
        track.resume();
        // About a second after resuming, the first request goes out.
        idle(Duration.ofMillis(1010));
        waitFor(() -> gps.mCar != null);
        // Expected latitude and longitude of the converted grid position, each to within 1e-4
        // degrees.
        assertEquals(52.65798, gps.mCar.getPosition().latitude, 1e-4);
        assertEquals(1.71605, gps.mCar.getPosition().longitude, 1e-4);
        assertEquals(View.VISIBLE, gps.findViewById(R.id.gps_job_status_box).getVisibility());
        assertEquals(List.of("Booking: " + b.getBookingRef(), "Status: Accepted, car on its way",
                "Car: Silver Toyota Prius", "Registration: LK13 FXA"),
                texts(gps, R.id.gps_job_no, R.id.gps_booking_status, R.id.gps_car, R.id.gps_reg));

        double lat = gps.mCar.getPosition().latitude;
        idle(Duration.ofSeconds(30));
        // Thirty seconds later the next request returns a position closer to the pickup, which
        // lies to the south, so the latitude falls.
        waitFor(() -> gps.mCar.getPosition().latitude < lat);
        // The request's second variable carries the booking ref as a 4-byte big-endian int.
        assertEquals(b.getBookingRef(), ByteBuffer.wrap(bookingServer.lastRequest(0xF4).get(1)).getInt());
        double lat2 = gps.mCar.getPosition().latitude;
        track.pause().resume(); // polling starts again on return
        idle(Duration.ofMillis(1010));
        waitFor(() -> gps.mCar.getPosition().latitude < lat2);

        // No booking for the id: refresh asks nothing.
        clickMenu(Robolectric.buildActivity(GPSView.class, new Intent(app(), GPSView.class).putExtra("id", 0))
                .setup().get(), R.id.refresh);
    }

    @Test
    @Config(shadows = SearchJobsTest.NoPlayServices.class)
    public void trackWithoutPlayServicesLeavesQuietly() {
        // With Play services reported as missing, the map goes through its whole lifecycle without
        // throwing.
        Robolectric.buildActivity(GPSView.class, new Intent(app(), GPSView.class).putExtra("id", 1))
                .setup().pause().stop().destroy();
    }

    @Test
    public void pendingBookingEditAndCancel() throws Exception {
        launch();
        Date time = inMinutes(240);
        Booking b = book("Waterloo Station", 531100, 179900, time);
        Booking unknown = store("Charing Cross", 530200, 180500, inMinutes(200), 9999, 1200);
        MyBookings mb = myBookings();
        waitFor(() -> stored(b).getJobStatus() == 1);

        // Item 1 on a pending row opens the booking form filled from that booking.
        choose(mb, PENDING, 0, 1);
        BookingForm form = next(mb, BookingForm.class);
        assertEquals(List.of("Waterloo Station", "Market Square", new SimpleDateFormat("EEE d MMM HH:mm").format(time)),
                texts(form, R.id.from_button, R.id.to_button, R.id.travel_time_button));

        choose(mb, PENDING, 0, 2);
        assertEquals("Are you sure you want to cancel this booking?", dialogMessage());
        // The first button declines, so no cancel request reaches the server.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertNull(bookingServer.lastRequest(0xF3));
        choose(mb, PENDING, 0, 2);
        // The second button confirms, and the app writes the cancel to the stored row.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        waitFor(() -> stored(b).isCancelled());
        assertEquals("Booking " + b.getBookingRef() + " from Waterloo Station to Market Square has been cancelled.",
                dialogMessage());
        assertEquals(List.of("From: Charing Cross"), froms(mb, PENDING));
        assertEquals(List.of("From: Waterloo Station"), froms(mb, PAST));

        // Charing Cross is now row 0. The server does not know ref 9999, so the cancel fails and
        // the row stays uncancelled.
        choose(mb, PENDING, 0, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        waitFor(() -> ("Sorry, booking 9999 from Charing Cross to Market Square could not be cancelled. Please call us.")
                .equals(dialogMessage()));
        assertFalse(stored(unknown).isCancelled());
    }

    @Test
    public void pastBookingRebookAndRemove() throws Exception {
        launch();
        Booking done = store("Kings Cross Station", 530300, 183300, inMinutes(-1440), 700, 1200);
        // Status 4 is shown as "Completed" in the row's time slot.
        done.setJobStatus(4);
        app().db.getBookingDao().update(done);
        Booking cancelled = store("Euston Station", 529500, 182700, inMinutes(-600), 701, 1200);
        cancelled.setCancelled(true);
        app().db.getBookingDao().update(cancelled);
        MyBookings mb = myBookings();
        assertEquals(List.of("From: Kings Cross Station", "From: Euston Station"), froms(mb, PAST));
        assertEquals("Completed", rowTime(mb, PAST, 0));

        // Item 0 on a past row rebooks it as soon as possible and sends a new booking request.
        choose(mb, PAST, 0, 0);
        ConfirmBooking confirm = next(mb, ConfirmBooking.class);
        assertEquals(List.of("Kings Cross Station", "Market Square", "As soon as possible"),
                texts(confirm, R.id.booking_confirm_from, R.id.booking_confirm_to, R.id.booking_confirm_time));
        waitFor(() -> bookingServer.lastRequest(0xF1) != null);

        // Item 1 copies the cancelled booking into the form as a fresh ASAP booking that is not
        // cancelled.
        choose(mb, PAST, 1, 1);
        BookingForm form = next(mb, BookingForm.class);
        assertEquals(List.of("Euston Station", "Market Square"), texts(form, R.id.from_button, R.id.to_button));
        assertTrue(form.booking.isAsapPickup());
        assertFalse(form.booking.isCancelled());

        // Item 2 deletes the row from the database and from the list.
        choose(mb, PAST, 0, 2);
        assertNull(app().db.getBooking(done.get_id()));
        assertEquals(List.of("From: Euston Station"), froms(mb, PAST));
    }

    @Test
    public void homeScreenPollsPendingJobsAndShowsTrackButton() throws Exception {
        // Both rows exist before launch, so the front screen's first poll includes them.
        Booking b = book("Paddington Station", 526700, 181300, inMinutes(45));
        Booking unknown = store("Marylebone Station", 527600, 182100, inMinutes(50), 9999, 1200);
        FrontScreen front = launch();
        View track = front.findViewById(R.id.TrackCabButton);
        waitFor(() -> stored(b).getJobStatus() == 1);
        assertEquals(updated(b, "Paddington Station") + "\nStatus: Waiting for a car", dialogMessage());
        // The track button stays hidden until the booking reaches status 2.
        assertEquals(View.GONE, track.getVisibility());
        assertEquals(0, stored(unknown).getJobStatus());

        // Polling repeats every 30 seconds, moving the booking to status 2 and then 3.
        idle(Duration.ofSeconds(30));
        waitFor(() -> stored(b).getJobStatus() == 2);
        assertEquals(updated(b, "Paddington Station")
                + "\nStatus: Accepted, car on its way\nYour car: Silver Toyota Prius, registration LK13 FXA",
                dialogMessage());
        assertEquals("LK13 FXA", stored(b).getCarReg());
        assertEquals(View.VISIBLE, track.getVisibility());
        track.performClick();
        Intent map = shadowOf(front).getNextStartedActivity();
        assertEquals(GPSView.class.getName(), map.getComponent().getClassName());
        // The map is started with the booking's database id, not its server ref.
        assertEquals(b.get_id(), map.getIntExtra("id", 0));

        idle(Duration.ofSeconds(30));
        waitFor(() -> stored(b).getJobStatus() == 3);
        assertEquals(updated(b, "Paddington Station") + "\nStatus: Car has arrived", dialogMessage());
    }

    @Test
    public void getBookingsSplitsPendingFromPast() throws Exception {
        // Each row gets a label in its pickup details, so the two results can be compared by label
        // alone.
        label(store("", 0, 0, inMinutes(60), 1, 0), "future", false, 0);
        label(store("", 0, 0, null, 2, 0), "asap", false, 0);
        label(store("", 0, 0, inMinutes(-20), 3, 0), "twenty minutes late", false, 0);
        label(store("", 0, 0, inMinutes(60), 4, 0), "car arrived", false, 3);
        label(store("", 0, 0, inMinutes(-40), 5, 0), "forty minutes ago", false, 0);
        label(store("", 0, 0, inMinutes(60), 6, 0), "cancelled", true, 0);
        label(store("", 0, 0, inMinutes(60), 7, 0), "completed", false, 4);
        // Ref 0 with a future time appears in neither list.
        label(store("", 0, 0, inMinutes(60), 0, 0), "never sent", false, 0);
        label(store("", 0, 0, inMinutes(-60), 0, 0), "never sent, past", false, 0);

        // Twenty minutes late is still pending, while forty minutes ago is past.
        assertEquals(Set.of("future", "asap", "twenty minutes late", "car arrived"), labels(app().db.getBookings(1)));
        assertEquals(Set.of("forty minutes ago", "cancelled", "completed", "never sent, past"),
                labels(app().db.getBookings(2)));
    }

    // --- moves a user makes ---

    private FrontScreen launch() {
        // Started with the package's launch intent, as a launcher would start it.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        home = Robolectric.buildActivity(FrontScreen.class, launch).setup();
        return home.get();
    }

    private MyBookings myBookings() {
        home.get().findViewById(R.id.MyBookingsButton).performClick();
        // The front screen is paused, as it would be when covered by the bookings screen.
        home.pause();
        return next(home.get(), MyBookings.class);
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        return started(from, cls).get();
    }

    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> cls) {
        // Consumes the next started intent and fails if it targets another screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Taps a row of a list, then an entry of the menu it opens. */
    private static void choose(MyBookings mb, int listId, int row, int item) {
        ListView list = (ListView) mb.findViewById(listId);
        shadowOf(list).populateItems();
        View r = list.getChildAt(row);
        // A down and an up on the row open its menu as an alert dialog.
        r.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        r.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The latest alert dialog is the row's menu, and item picks one of its entries.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    // --- what the screens show ---

    private static List<String> froms(MyBookings mb, int listId) {
        ListView list = (ListView) mb.findViewById(listId);
        List<String> froms = new ArrayList<>();
        // Rows are built from the adapter with no view to reuse, so rows off screen are included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            froms.add(texts(list.getAdapter().getView(i, null, list), R.id.bookingRowFromText).get(0));
        }
        return froms;
    }

    private static String rowTime(MyBookings mb, int listId, int row) {
        ListView list = (ListView) mb.findViewById(listId);
        return texts(list.getAdapter().getView(row, null, list), R.id.bookingRowTime).get(0);
    }

    /**
     * The root may be an activity or a view, and each id is read in the order given.
     */
    private static List<String> texts(Object root, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
            texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    private static Set<String> messages() {
        Set<String> messages = new HashSet<>();
        // Every dialog shown since the last reset is checked. A set ignores order and merges
        // repeated texts.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.message2) != null) {
                messages.add(((TextView) d.findViewById(R.id.message2)).getText().toString());
            }
        }
        return messages;
    }

    private static String updated(Booking b, String from) {
        return "Booking " + b.getBookingRef() + " from " + from + " to Market Square has been updated.";
    }

    // --- bookings made with the booking server, and stored as the app stores them ---

    /** Books a journey to Market Square (5 km away) with the server, as ConfirmBooking sends it. */
    private Booking book(String from, int easting, int northing, Date time) throws Exception {
        // The destination is 3000 m east and 4000 m north of the pickup, so it is sqrt(3000² +
        // 4000²) = 5000 m away.
        List<byte[]> vars = new ArrayList<>(Arrays.asList(
                MessagePreparation.stringToData("Ann Smith", (byte) 5),
                MessagePreparation.stringToData("07700900123", (byte) 6),
                MessagePreparation.stringToData(" ", (byte) 19),
                MessagePreparation.stringToData("device-1", (byte) 26),
                MessagePreparation.stringToData(from, (byte) 8),
                MessagePreparation.intToData(easting, (byte) 10, 4),
                MessagePreparation.intToData(northing, (byte) 11, 4),
                MessagePreparation.stringToData("Market Square", (byte) 12),
                MessagePreparation.intToData(easting + 3000, (byte) 14, 4),
                MessagePreparation.intToData(northing + 4000, (byte) 15, 4)));
        // With no time, no date or time variables are sent, and the booking is ASAP. Hour and
        // minute are one byte each.
        if (time != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(time);
            vars.add(MessagePreparation.stringToData(new SimpleDateFormat("dd/MM/yyyy").format(time), (byte) 2));
            vars.add(MessagePreparation.intToData(c.get(Calendar.HOUR_OF_DAY), (byte) 3, 1));
            vars.add(MessagePreparation.intToData(c.get(Calendar.MINUTE), (byte) 4, 1));
        }
        Map<String, String> reply = send(0xF0, vars.toArray(new byte[0][]));
        // The reply's key "3" gives the ref and key "4" the fare, which are stored with the new
        // row.
        return store(from, easting, northing, time, Integer.parseInt(reply.get("3")), Integer.parseInt(reply.get("4")));
    }

    private static Map<String, String> send(int type, byte[]... vars) throws Exception {
        ArrayList<byte[]> frame = new ArrayList<>(Arrays.asList(vars));
        // A one-byte 0xFF variable ends the list before the headers are added.
        frame.add(new byte[] {(byte) 0xFF});
        try (Socket s = new Socket("127.0.0.1", 10900)) {
            s.getOutputStream().write(MessagePreparation.addHeaders(frame, (byte) type));
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[8];
            // The eight-byte header is read first, because bytes 6 and 7 give the body length.
            in.readFully(head);
            // Big-endian length plus one. For example, bytes 0x01 and 0x02 give 258 + 1 = 259 body
            // bytes.
            byte[] body = new byte[(((head[6] & 0xFF) << 8) | (head[7] & 0xFF)) + 1];
            in.readFully(body);
            // Header and body are joined again so that ProcessData parses the whole reply.
            return new ProcessData().processStream(Comms.bytesAppend(head, body), (byte) type);
        }
    }

    private static Booking store(String from, int easting, int northing, Date time, int ref, int fare)
            throws Exception {
        Booking b = new Booking();
        b.setFromAddress(address(from, easting, northing));
        b.setToAddress(address("Market Square", easting + 3000, northing + 4000));
        b.setTravelTime(time);
        b.setAsapPickup(time == null);
        b.setBookingRef(ref);
        b.setFarePrice(fare);
        b.setNoPassengers((short) 1);
        b.setVehicleCode(" ");
        app().db.getBookingDao().create(b);
        return b;
    }

    private static Address address(String line1, int easting, int northing) throws Exception {
        Address a = new Address();
        a.setAddressLine1(line1);
        // Every test address shares this postcode. Only the first line and grid position differ.
        a.setPostcode("N1 9AL");
        a.setEasting(easting);
        a.setNorthing(northing);
        app().db.getAddressDao().create(a);
        return a;
    }

    private static Booking stored(Booking b) {
        // Reads the row again, so changes the app has written are seen.
        return app().db.getBooking(b.get_id());
    }

    private static Date inMinutes(int minutes) {
        Calendar c = Calendar.getInstance();
        // Seconds and milliseconds are zeroed, so a stored time matches its minute-precision
        // display. Negative minutes give times in the past, for example -180 gives three hours
        // ago.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MINUTE, minutes);
        return c.getTime();
    }

    private static void label(Booking b, String label, boolean cancelled, int status) throws Exception {
        b.setPickupDetails(label);
        b.setCancelled(cancelled);
        b.setJobStatus(status);
        app().db.getBookingDao().update(b);
    }

    private static Set<String> labels(List<Booking> bookings) {
        Set<String> labels = new HashSet<>();
        for (Booking b : bookings) {
            labels.add(b.getPickupDetails());
        }
        return labels;
    }
}
