/*
 * Robolectric tests of the info screen reached from the front screen, crash reporting, and the
 * front screen's options menu. The first test clicks each info button in turn on one activity.
 * Each check then reads the intent that click just started, in click order. The crash test
 * installs a recording default handler before the front screen is built, so that it can check both
 * the posted report and the handing on to the earlier handler.
 */
package com.dorleto.cabmaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class InfoJobsTest extends AppTestCase {

    @Test
    public void infoScreenCallsEmailsSharesAndOpensPages() {
        FrontScreen front = Robolectric.buildActivity(FrontScreen.class).setup().get();
        front.findViewById(R.id.InfoButton).performClick();
        InfoScreen info = Robolectric.buildActivity(InfoScreen.class, shadowOf(front).getNextStartedActivity())
                .setup().get();
        ShadowActivity shadow = shadowOf(info);

        info.findViewById(R.id.CallUsButton).performClick();
        Intent call = shadow.getNextStartedActivity();
        // The call button starts a call action directly, with the number as tel data.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02070000000", call.getDataString());

        info.findViewById(R.id.EmailUsButton).performClick();
        AlertDialog subjects = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"Booking enquiry", "Lost property", "Feedback"},
                shadowOf(subjects).getItems());
        // Item 1 is "Lost property". The started intent is a chooser, so the email itself comes
        // from its EXTRA_INTENT.
        shadowOf(subjects).clickOnItem(1);
        Intent email = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The subject is carried in the mailto data, with its space encoded as %20.
        assertEquals("mailto:lostproperty@cabco.example.com?subject=Lost%20property", email.getDataString());

        info.findViewById(R.id.PriceGuideButton).performClick();
        Intent prices = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, prices.getAction());
        assertEquals("http://127.0.0.1:8090/prices", prices.getDataString());

        info.findViewById(R.id.Info_Legal).performClick();
        AlertDialog legal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Legal Notices", shadowOf(legal).getTitle());
        // The dialog text must equal the Play services licence text itself.
        assertEquals(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(info), shadowOf(legal).getMessage());

        info.findViewById(R.id.TellAFriendButton).performClick();
        // Sharing also goes through a chooser, so the send intent is unwrapped the same way.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(info.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        info.findViewById(R.id.WebsiteButton).performClick();
        FareGuide page = Robolectric.buildActivity(FareGuide.class, shadow.getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.fare_guide_view);
        assertEquals("file:///android_asset/website.html", shadowOf(web).getLastLoadedUrl());
        // The fare guide loads a bundled asset page and stays open.
        assertFalse(page.isFinishing());
    }

    @Test
    public void crashIsPostedOnceThenPreviousHandlerRuns() throws Exception {
        // The handler in place is restored in finally, so later tests keep it even if this one
        // fails.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before the front screen is built, so any handler the app installs hands on to
        // this recorder.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            Robolectric.buildActivity(FrontScreen.class).setup();
            // The screen is built twice, yet the checks below expect one report, so a second setup
            // must not post again.
            Robolectric.buildActivity(FrontScreen.class).setup();
            Thread worker = new Thread(() -> {
                // An uncaught exception on another thread reaches the default handler when that
                // thread dies.
                throw new IllegalStateException("lost the booking");
            });
            worker.start();
            // Joining makes sure the handler has run before the report is checked.
            worker.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        assertEquals(1, webServer.crashReports.size());
        String report = webServer.crashReports.get(0);
        assertTrue(report.contains("java.lang.IllegalStateException: lost the booking"));
        // The trace must include the frame from this test, where the exception was thrown.
        assertTrue(report.contains("at com.dorleto.cabmaster.InfoJobsTest"));
        assertEquals(1, handedOn.size());
        assertEquals("lost the booking", handedOn.get(0).getMessage());
    }

    @Test
    public void optionsMenuOpensPreferences() {
        FrontScreen front = Robolectric.buildActivity(FrontScreen.class).setup().get();
        // A bare menu item is enough to start the preferences screen.
        front.onOptionsItemSelected(new RoboMenuItem(front));
        Intent next = shadowOf(front).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), next.getComponent().getClassName());
        Preferences prefs = Robolectric.buildActivity(Preferences.class, next).setup().get();
        assertFalse(prefs.isFinishing());
    }
}
