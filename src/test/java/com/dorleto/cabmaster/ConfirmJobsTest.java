/*
 * Drives the ConfirmBooking screen under Robolectric against the test booking and web servers from
 * AppTestCase. Each test checks both what the screen shows and the request frames the app sends,
 * looked up by variable id and decoded with num and str. Bookings and addresses are first written
 * to the app's database, and the screen is opened on the booking's id. The @Before method puts the
 * device id and the user's details in place, and these are sent with every booking. Several tests
 * change MyApp static settings by reflection before building the screen they affect.
 */
package com.dorleto.cabmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorleto.cabmaster.comms.MessagePreparation;
import com.dorleto.cabmaster.models.Address;
import com.dorleto.cabmaster.models.Booking;
import com.dorleto.cabmaster.models.FavouriteJourney;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kankan.wheel.widget.WheelView;

public class ConfirmJobsTest extends AppTestCase {

    @Before
    public void deviceAndMyDetails() {
        // Field 26 of each booking frame carries this device id.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // These feed fields 5, 6 and 7 of the booking frame; the pre-paid case later blanks the
        // name to get a refusal.
        prefs().edit().putString("name", "Ann Smith").putString("mobile_no", "07700900123")
                .putString("email", "ann@example.com").commit();
    }

    // Fare quote: the fare line of each kind of booking.
    @Test
    public void fareQuote() throws Exception {
        Address paddington = poi("Paddington Station");
        Address home = plain("12 Canonbury Road", "N1 2DF", 529600, 185300);

        ConfirmBooking cash = confirm(book(paddington, home, "E", false, false));
        waitFor(() -> cost(cash).endsWith("approx."));
        assertEquals("£18.00 approx.", cost(cash)); // 5 km: (300p + 5 x 180p) x 1.5 for an estate
        // lastRequest maps each variable id of the latest frame of that type to its raw bytes.
        // Fields 1 to 4 are the pickup and destination grid points, the pickup's taken from the
        // stored Paddington entry.
        Map<Integer, byte[]> f1 = bookingServer.lastRequest(0xF1);
        assertEquals(526600, num(f1.get(1)));
        assertEquals(181300, num(f1.get(2)));
        assertEquals(529600, num(f1.get(3)));
        assertEquals(185300, num(f1.get(4)));
        assertEquals("E", str(f1.get(5)));

        // An account booking shows account text rather than a quote, and an as-directed
        // destination shows no fare and names itself on the destination line.
        assertEquals("Charged to your account", cost(confirm(book(paddington, home, " ", true, false))));
        ConfirmBooking asDirected = confirm(book(paddington, asDirected(), " ", false, false));
        assertEquals("Fare not calculated", cost(asDirected));
        assertEquals("As Directed", text(asDirected, R.id.booking_confirm_to));
        // An airport pickup needs the flight extras on the intent, so this screen is built from
        // its own intent rather than through confirm().
        Booking airport = book(poi("Heathrow Terminal 5"), home, " ", false, false);
        airport.setAirportPickup(true);
        app().db.getBookingDao().update(airport);
        Intent flight = intent(airport).putExtra("AIRPORT_PICKUP_TIME", airport.getTravelTime().getTime())
                .putExtra("AIRPORT_FLIGHT_NO", "BA117").putExtra("AIRPORT_ARRIVAL", "New York");
        assertEquals("See our fare guide",
                cost(Robolectric.buildActivity(ConfirmBooking.class, flight).setup().get()));

        // datacars_quote=1: route distance from the web server, then the app's own tariff.
        ReflectionHelpers.setStaticField(MyApp.class, "DATACARS_QUOTE", "1");
        ConfirmBooking routed = confirm(book(paddington, poi("Liverpool Street Station"), " ", false, false));
        waitFor(() -> cost(routed).endsWith("approx."));
        // 8 km = 4.97 miles: £5 + 2.97 x £2 + £10 central supplement = £20.94, to the nearest 20p
        assertEquals("£21.00 approx.", cost(routed));
        // Without the web server the route distance cannot be fetched, and the screen is expected
        // to show the poor-connection dialog instead of a fare.
        webServer.stop();
        confirm(book(paddington, poi("Liverpool Street Station"), " ", false, false));
        waitFor(() -> app().getString(R.string.poor_connection_dialog_message).equals(dialogMessage()));
    }

    // The fare quote on a poor line: a reply in pieces, a dropped connection, a server that never answers.
    @Test
    public void fareQuoteOnAPoorConnection() throws Exception {
        // Frees port 10900 so the test can listen there itself and shape each reply. request()
        // accepts the app's connection on that port. setReuseAddress lets the bind succeed right
        // after the shared server let go of it.
        bookingServer.stop();
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 10900));
            Booking b = book(poi("Paddington Station"), plain("12 Canonbury Road", "N1 2DF", 529600, 185300), " ", false, false);
            // A fare reply of 1250 pence, which the screen shows as £12.50.
            byte[] reply = CommsFrameTest.frame(0xF1, MessagePreparation.intToData(1250, (byte) 1, 4));
            ConfirmBooking split = confirm(b);
            Socket s = request(server);
            // Writes bytes 0–4, 5–10 and 11 onward with pauses between them, so the checksum is
            // split across the first two writes and the variables come last. The screen must join
            // the pieces before it parses them.
            for (int[] piece : new int[][] {{0, 5}, {5, 6}, {11, reply.length - 11}}) {
                s.getOutputStream().write(reply, piece[0], piece[1]);
                Thread.sleep(150);
            }
            waitFor(() -> cost(split).endsWith("approx."));
            assertEquals("£12.50 approx.", cost(split));

            // The same data byte is bumped as in CommsFrameTest. The wait idles the main looper
            // 100 ms per try until the latest dialog closes, and then the fare line must not show
            // a quote.
            ConfirmBooking garbled = confirm(b); // a reply that fails its checksum shows no fare
            byte[] bad = reply.clone();
            bad[12]++;
            request(server).getOutputStream().write(bad);
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return !ShadowDialog.getLatestDialog().isShowing();
            });
            assertFalse(cost(garbled).endsWith("approx."));

            confirm(b);
            // Closing the connection right after reading the request must lead to the
            // poor-connection dialog.
            request(server).close();
            String poor = app().getString(R.string.poor_connection_dialog_message);
            waitFor(() -> poor.equals(dialogMessage()));

            confirm(b);
            s = request(server);
            // Here the server reads the request and never answers, and 30 s of main-looper time
            // passes. The read with a 5 s timeout returns -1 only if the app closed its side; if
            // the app still held the connection, it would throw a timeout instead.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            s.setSoTimeout(5000);
            assertEquals(-1, s.getInputStream().read()); // the app let go of the connection
        }
    }

    /** Accepts the app's connection and reads its whole request frame. */
    private static Socket request(ServerSocket server) throws Exception {
        Socket s = server.accept();
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] header = new byte[8];
        in.readFully(header);
        // The length field counts one byte fewer than follow the 8-byte header, hence the +1: a
        // 27-byte frame holds 18, and 19 more bytes are read. readFully blocks until the whole
        // request is in, so no reply is written before the app has finished sending.
        in.readFully(new byte[(((header[6] & 0xFF) << 8) | (header[7] & 0xFF)) + 1]);
        return s;
    }

    // Send booking: Confirm sends 0xF0; the reply's ref is stored; PIN and refusal dialogs.
    @Test
    public void sendBooking() throws Exception {
        Address victoria = poi("Victoria Station");
        Address home = plain("12 Canonbury Road", "N1 2DF", 529600, 185300);
        Booking cash = book(victoria, home, "W", false, false);
        ConfirmBooking screen = confirm(cash);
        ((EditText) screen.findViewById(R.id.pickup_details_prompt)).setText("Gate 3");
        // Field 23 later carries the typed pickup details with a leading space.
        screen.findViewById(R.id.confirm_booking_button).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Map<Integer, byte[]> f0 = bookingServer.lastRequest(0xF0);
        Calendar t = Calendar.getInstance();
        t.setTime(cash.getTravelTime());
        // The date goes as dd/MM/yyyy text, and the hour and minute go as numbers, all from the
        // booking's travel time.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(t.getTime()), str(f0.get(2)));
        assertEquals(t.get(Calendar.HOUR_OF_DAY), num(f0.get(3)));
        assertEquals(t.get(Calendar.MINUTE), num(f0.get(4)));
        assertEquals("Ann Smith", str(f0.get(5)));
        assertEquals("07700900123", str(f0.get(6)));
        assertEquals("ann@example.com", str(f0.get(7)));
        assertNull(f0.get(8)); // the pickup goes by its location code
        // 2003 is the station pickup's location code. The plain destination instead goes as text
        // and grid point in fields 12 to 15.
        assertEquals(2003, num(f0.get(24)));
        assertEquals("12 Canonbury Road", str(f0.get(12)));
        assertEquals("N1 2DF", str(f0.get(13)));
        assertEquals(529600, num(f0.get(14)));
        assertEquals(185300, num(f0.get(15)));
        assertEquals("W", str(f0.get(19)));
        assertEquals("P", str(f0.get(20)));
        assertEquals(" Gate 3", str(f0.get(23)));
        assertEquals("a1b2c3d4e5f60718", str(f0.get(26)));
        assertEquals(2, num(f0.get(29)));
        assertEquals(1, num(f0.get(30)));
        // The row is re-read from the database to show that the ref 1001 from the reply was saved
        // and that the booking is marked registered.
        Booking stored = app().db.getBooking(cash.get_id());
        assertEquals(1001, stored.getBookingRef());
        assertTrue(stored.isRegisteredWithCabmaster());
        Intent done = shadowOf(screen).getNextStartedActivity();
        assertEquals(BookingReturnDone.class.getName(), done.getComponent().getClassName());
        assertEquals(cash.get_id(), done.getLongExtra(MyApp.BOOKING_ID_PARAMETER, 0));

        // An account booking asks for the password; a wrong one is refused; the success dialog shows.
        ReflectionHelpers.setStaticField(MyApp.class, "SHOW_CONFIRM_BOOKING", "0");
        prefs().edit().putString("account_no", "4711").putString("account_pwd", "s3cret")
                .putString("account_ref", "ACME").putString("cost_centre", "CC9").commit();
        ConfirmBooking account = confirm(book(victoria, home, " ", true, false));
        account.findViewById(R.id.confirm_booking_button).performClick();
        // The refusal is asserted at once, without waitFor, so it is expected before any reply
        // from the server.
        enterPin("wrong");
        assertEquals("The account password is not correct.", dialogMessage());
        account.findViewById(R.id.confirm_booking_button).performClick();
        enterPin("s3cret");
        // The second accepted booking in this test gets ref 1002.
        waitFor(() -> "Thank you. Your booking reference is 1002.".equals(dialogMessage()));
        f0 = bookingServer.lastRequest(0xF0);
        assertEquals(4711, num(f0.get(16)));
        assertEquals("ACME", str(f0.get(17)));
        assertEquals("s3cret", str(f0.get(18)));
        // Field 23 now holds the cost centre, where the cash booking had the pickup details.
        assertEquals("CC9", str(f0.get(23)));

        // A pre-paid booking without a name: the server refuses it (error 5 = name).
        prefs().edit().putString("name", "").putString("prepaid_no", "321").putString("prepaid_pwd", "9876").commit();
        // The pre-paid number and PIN go as numbers in fields 27 and 28, so 9876 is read back with
        // num.
        Booking prePaid = book(victoria, home, " ", false, true);
        confirm(prePaid).findViewById(R.id.confirm_booking_button).performClick();
        enterPin("9876");
        waitFor(() -> dialogMessage() != null && dialogMessage().contains("error"));
        assertEquals("Sorry, we could not take your booking (error 5). Please try again or call us.", dialogMessage());
        f0 = bookingServer.lastRequest(0xF0);
        assertEquals(321, num(f0.get(27)));
        assertEquals(9876, num(f0.get(28)));
        // A refused booking stays unregistered in the database.
        assertFalse(app().db.getBooking(prePaid.get_id()).isRegisteredWithCabmaster());
    }

    // One-button booking: the home screen's one-button booking of the marked favourite journey.
    @Test
    public void oneButtonBooking() throws Exception {
        FavouriteJourney journey = new FavouriteJourney();
        journey.setName("Home to work");
        journey.setFromAddress(plain("12 Canonbury Road", "N1 2DF", 529600, 185300));
        journey.setToAddress(poi("King's Cross Station"));
        app().db.getfavJnyDao().create(journey);
        // obb_ID picks which favourite journey the home screen's one-button booking uses.
        prefs().edit().putInt("obb_ID", journey.GetID()).commit();

        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        FrontScreen front = Robolectric.buildActivity(FrontScreen.class, launch).setup().get();
        View oneButton = front.findViewById(R.id.OneButtonBookButton);
        assertEquals(View.VISIBLE, oneButton.getVisibility());
        oneButton.performClick();
        // Robolectric only records the started intent, so the test builds ConfirmBooking from it.
        Intent obb = shadowOf(front).getNextStartedActivity();
        ConfirmBooking screen = Robolectric.buildActivity(ConfirmBooking.class, obb).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.obb_button_container).getVisibility());
        assertEquals("12 Canonbury Road", text(screen, R.id.booking_confirm_from));
        assertEquals("As soon as possible", text(screen, R.id.booking_confirm_time));

        pickTime(screen, 0, 0, 0); // today 00:00 has passed
        assertEquals("The pickup time must be at least 5 minutes from now.", dialogMessage());
        assertEquals("As soon as possible", text(screen, R.id.booking_confirm_time));
        // Wheel items: day 1 is tomorrow and hour 9 is 09. Minute item 6 is expected to give
        // minute 30, so the minutes step by five.
        pickTime(screen, 1, 9, 6);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 9);
        tomorrow.set(Calendar.MINUTE, 30);
        assertEquals(new SimpleDateFormat("EEE d MMM HH:mm").format(tomorrow.getTime()),
                text(screen, R.id.booking_confirm_time));

        // The one-button layout confirms with its own button.
        screen.findViewById(R.id.buttoncon_booking_button).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Map<Integer, byte[]> f0 = bookingServer.lastRequest(0xF0);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(tomorrow.getTime()), str(f0.get(2)));
        assertEquals(9, num(f0.get(3)));
        assertEquals(30, num(f0.get(4)));
        // Here the plain pickup goes as text in field 8 and the station destination as code 2002
        // in field 25, the reverse of sendBooking.
        assertEquals("12 Canonbury Road", str(f0.get(8)));
        assertEquals(2002, num(f0.get(25)));
        assertEquals(1, num(f0.get(29)));
        // Only one booking row exists, so the favourite journey produced a single booking for this
        // send.
        assertEquals(1, app().db.getBookingDao().countOf());
        Booking stored = app().db.getBookingDao().queryForAll().get(0);
        assertEquals(1001, stored.getBookingRef());
        assertEquals("King's Cross Station", stored.getToAddress().getAddressLine1());
        assertEquals(stored.get_id(), shadowOf(screen).getNextStartedActivity().getLongExtra(MyApp.BOOKING_ID_PARAMETER, 0));
    }

    // Rules: ConfirmBooking.calculateFare, the datacars tariff.
    @Test
    public void calculateFareTariffsSupplementsAndRounding() throws Exception {
        // Set before the screen is built. Each fare below is computed by calling calculateFare
        // directly with a set distance.
        ReflectionHelpers.setStaticField(MyApp.class, "DISABLE_QUOTE", "1");
        ConfirmBooking screen = confirm(book(poi("Heathrow Terminal 5"), poi("Heathrow Terminal 2"), " ", false, false));
        Date wedNoon = at(Calendar.WEDNESDAY, 12);
        String none = "TW6 2GA";
        assertEquals("5.00", fare(screen, " ", 1, none, none, wedNoon));
        assertEquals("13.40", fare(screen, " ", 10, none, none, wedNoon)); // 6.21 miles: 5 + 4.21 x 2
        // The same trip costs £1 more at Saturday 20:00, Sunday 06:00 and Monday 05:00, but not at
        // Sunday noon or Friday 22:00.
        assertEquals("14.40", fare(screen, " ", 10, none, none, at(Calendar.SATURDAY, 20)));
        assertEquals("14.40", fare(screen, " ", 10, none, none, at(Calendar.SUNDAY, 6)));
        assertEquals("13.40", fare(screen, " ", 10, none, none, at(Calendar.SUNDAY, 12)));
        assertEquals("14.40", fare(screen, " ", 10, none, none, at(Calendar.MONDAY, 5)));
        assertEquals("13.40", fare(screen, " ", 10, none, none, at(Calendar.FRIDAY, 22)));
        // Vehicles P and W come to £15 and £25 more than the 13.40 of the blank vehicle code.
        assertEquals("28.40", fare(screen, "P", 10, none, none, wedNoon));
        assertEquals("38.40", fare(screen, "W", 10, none, none, wedNoon));
        assertEquals("10.40", fare(screen, "E", 5, none, none, wedNoon)); // 8 + 1.11 x 2.2
        assertEquals("28.80", fare(screen, "E", 20, none, none, wedNoon)); // 8 + 10.43 x 2.0
        assertEquals("9.00", fare(screen, "M", 1, none, none, wedNoon));
        assertEquals("19.60", fare(screen, "V", 10, none, none, wedNoon)); // 19.535 rounds up
        // A W2 pickup, or an SE1 destination even in lower case, adds £10, while SE10 is not taken
        // for SE1.
        assertEquals("15.00", fare(screen, " ", 1, "W2 1HQ", none, wedNoon));
        assertEquals("15.00", fare(screen, " ", 1, none, "se1 8sw", wedNoon));
        assertEquals("5.00", fare(screen, " ", 1, "SE10 9NF", none, wedNoon));
        assertEquals("15.00", fare(screen, " ", 1, "EC2M 7PY", "E16 2PX", wedNoon)); // the higher only
        assertEquals("12.40", fare(screen, " ", 1, none, "E16 2PX", wedNoon)); // 12.50, a tie, goes down
        // SE10 adds nothing, so the IG1 pickup alone adds £5: 5 + 5 = 10.00.
        assertEquals("10.00", fare(screen, " ", 1, "IG1 1AA", "SE10 9NF", wedNoon));
    }

    /**
     * Edits the screen's private booking in place and sets distance in km, so each call overwrites
     * the last one's values. calculateFare returns pounds and pence separately, joined here as,
     * for example, 13.40.
     */
    private String fare(ConfirmBooking screen, String vehicle, int km, String from, String to, Date time) {
        Booking b = ReflectionHelpers.getField(screen, "booking");
        b.setVehicleCode(vehicle);
        b.getFromAddress().setPostcode(from);
        b.getToAddress().setPostcode(to);
        b.setAsapPickup(false);
        b.setTravelTime(time);
        screen.distance = km;
        String[] p = screen.calculateFare();
        return p[0] + "." + p[1];
    }

    /**
     * Starts from tomorrow and walks forward to the weekday, so the date is 1 to 7 days ahead and
     * never today, at the given hour with minute 0.
     */
    private static Date at(int weekday, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        while (c.get(Calendar.DAY_OF_WEEK) != weekday) c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c.getTime();
    }

    /**
     * executePendingTransactions makes the fragment tagged Time Dialog exist before its wheels are
     * set. The second call lets the dismissal after Select take effect.
     */
    private void pickTime(ConfirmBooking screen, int day, int hour, int minuteItem) {
        screen.findViewById(R.id.buttoncon_ChangeTime_button).performClick();
        screen.getSupportFragmentManager().executePendingTransactions();
        View root = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Time Dialog")).getView();
        ((WheelView) root.findViewById(R.id.day)).setCurrentItem(day);
        ((WheelView) root.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) root.findViewById(R.id.mins)).setCurrentItem(minuteItem);
        root.findViewById(R.id.TimePickerSelectButton).performClick();
        screen.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Works on the newest dialog only, so the PIN dialog must be the last one shown.
     */
    private static void enterPin(String pin) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.Input1)).setText(pin);
        d.findViewById(R.id.Inputbutton1).performClick();
    }

    /**
     * Finds an address already in the database by its first line; get(0) throws if none matches.
     */
    private static Address poi(String line1) throws Exception {
        return app().db.getAddressDao().queryForFieldValuesArgs(Map.of("addressLine1", (Object) line1)).get(0);
    }

    /**
     * Creates a plain address whose easting and northing are sent as its grid point.
     */
    private static Address plain(String line1, String postcode, int easting, int northing) throws Exception {
        Address a = new Address();
        a.setAddressLine1(line1);
        a.setPostcode(postcode);
        a.setEasting(easting);
        a.setNorthing(northing);
        app().db.getAddressDao().create(a);
        return a;
    }

    /**
     * Flagged as-directed; the screen then shows As Directed and no fare.
     */
    private static Address asDirected() throws Exception {
        Address a = new Address();
        a.setAddressLine1("AS DIRECTED");
        a.setPostcode("xxxx");
        a.setAsDirected(true);
        app().db.getAddressDao().create(a);
        return a;
    }

    /** A booking as BookingForm stores it: two passengers, tomorrow at 10:15. */
    private static Booking book(Address from, Address to, String vehicle, boolean account, boolean prePaid)
            throws Exception {
        // Created in the database so the screen can load it by id; the fixed time tomorrow keeps
        // every booking in the future.
        Booking b = new Booking();
        b.setFromAddress(from);
        b.setToAddress(to);
        b.setVehicleCode(vehicle);
        b.setNoPassengers((short) 2);
        b.setAccountBooking(account);
        b.setPrePaidBooking(prePaid);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 15);
        b.setTravelTime(c.getTime());
        app().db.getBookingDao().create(b);
        return b;
    }

    private static Intent intent(Booking b) {
        return new Intent(app(), ConfirmBooking.class).putExtra(MyApp.BOOKING_ID_PARAMETER, (long) b.get_id())
                .putExtra("requestCode", 4);
    }

    /**
     * setup() runs the screen through create, start, resume and visible, so it has loaded the
     * booking before the test looks at it.
     */
    private static ConfirmBooking confirm(Booking b) {
        return Robolectric.buildActivity(ConfirmBooking.class, intent(b)).setup().get();
    }

    private static android.content.SharedPreferences prefs() {
        return app().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    private static String cost(ConfirmBooking screen) {
        return text(screen, R.id.booking_confirm_cost);
    }

    private static String text(ConfirmBooking screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Big-endian, with each byte taken as unsigned: {0x07, 0xD3} gives 2003. Four bytes with the
     * top bit set come out negative in an int.
     */
    static int num(byte[] b) {
        int n = 0;
        for (byte x : b) n = (n << 8) | (x & 0xFF);
        return n;
    }

    /**
     * Frame fields are read as ASCII text.
     */
    static String str(byte[] b) {
        return new String(b, StandardCharsets.US_ASCII);
    }
}
