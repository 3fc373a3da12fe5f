package com.dorleto.cabmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubserver.BookingServer;
import stubserver.WebServer;

/**
 * Starts the stand-in booking and web servers on loopback for each test, and gives the tests the
 * app as the launcher built it and the few moves a user makes (menu items, dialog text, waiting for
 * a reply that arrives on the main looper).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected BookingServer bookingServer;
    protected WebServer webServer;

    @Before
    public void startServers() throws Exception {
        bookingServer = BookingServer.start(10900);
        webServer = WebServer.start(8090);
    }

    @After
    public void stopServers() throws Exception {
        bookingServer.stop();
        webServer.stop();
    }

    protected static MyApp app() {
        return (MyApp) RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached in time");
    }

    /** Clicks an ActionBarSherlock menu item as the action bar would. */
    protected static void clickMenu(Activity activity, int itemId) {
        RoboMenu menu = new RoboMenu(activity);
        if (activity instanceof SherlockFragmentActivity) {
            ((SherlockFragmentActivity) activity).onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        } else {
            ((SherlockActivity) activity).onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        }
        ((RoboMenuItem) menu.findItem(itemId)).click();
    }

    /** The message of the latest DialogWrapper dialog, or null when none has shown. */
    protected static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || d.findViewById(R.id.message2) == null) return null;
        return ((TextView) d.findViewById(R.id.message2)).getText().toString();
    }
}
