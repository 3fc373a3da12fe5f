/*
 * Walks through the personal, account and pre-paid details screens, opened from the home screen as
 * a user would open them. It checks what each screen saves to the preferences store on going back
 * and which entries bring up the invalid-entry dialog. It also checks what that dialog's two
 * buttons do. Each later screen is reached by clicking a button and building the activity from the
 * intent the earlier one started. The last two tests call PersonalDetails.isValid and the number
 * checks of the account and pre-paid screens directly, with tables of inputs.
 */
package com.dorleto.cabmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class DetailsJobsTest extends AppTestCase {

    /**
     * Fails unless the click started exactly the expected screen class, then builds that screen
     * from the same intent.
     */
    private static <T extends Activity> T open(Activity from, int buttonId, Class<T> screen) {
        from.findViewById(buttonId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void clickDialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the name must match the one the screens write to.
        return app().getSharedPreferences("preferences", 0);
    }

    private static DetailsInput openDetails() {
        MyApp app = app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        FrontScreen front = Robolectric.buildActivity(FrontScreen.class, launch).setup().get();
        return open(front, R.id.MyDetailsButton, DetailsInput.class);
    }

    @Test
    public void myDetailsAreSavedOnBackAndInvalidOnesShowTheDialog() {
        DetailsInput details = openDetails();
        type(details, R.id.name_input, "Ann Smith");
        type(details, R.id.mobile_num_input, "0712345678");
        type(details, R.id.email_input, "ann.smith@example.co.uk");
        // A 10-digit mobile is refused, and the screen stays open.
        clickMenu(details, R.id.back);
        assertEquals("Please enter a valid name, mobile number and email address.", dialogMessage());
        assertFalse(details.isFinishing());

        // button1 only closes the dialog, leaving the entries for correction.
        clickDialog(R.id.button1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        type(details, R.id.mobile_num_input, "07123456789");
        clickMenu(details, R.id.back);
        assertTrue(details.isFinishing());
        assertEquals("Ann Smith", prefs().getString("name", null));
        assertEquals("07123456789", prefs().getString("mobile_no", null));
        assertEquals("ann.smith@example.co.uk", prefs().getString("email", null));

        // A fresh screen built without an intent reads the saved values back.
        DetailsInput again = Robolectric.buildActivity(DetailsInput.class).setup().get();
        assertEquals("Ann Smith", text(again, R.id.name_input));
        assertEquals("07123456789", text(again, R.id.mobile_num_input));
    }

    @Test
    public void accountDetailsAreSavedAndCancelWipesThem() {
        AccountInput account = open(openDetails(), R.id.add_account_details_button, AccountInput.class);
        // With USE_ACCOUNT_USERNAME at its default, the reference field's hint is Reference.
        assertEquals("Reference", ((EditText) account.findViewById(R.id.acc_ref_input)).getHint());
        type(account, R.id.acc_num_input, "123456");
        type(account, R.id.acc_pwd_input, "secret");
        type(account, R.id.acc_ref_input, "Dept 7");
        type(account, R.id.acc_costCen_input, "CC-42");
        // Six digits are too many for an account number, so nothing is saved yet.
        account.onBackPressed();
        assertEquals("Please enter a valid number.", dialogMessage());
        clickDialog(R.id.button1);
        assertFalse(account.isFinishing());
        assertFalse(prefs().contains("account_no"));

        type(account, R.id.acc_num_input, "12345");
        account.onBackPressed();
        assertTrue(account.isFinishing());
        assertEquals("12345", prefs().getString("account_no", null));
        assertEquals("secret", prefs().getString("account_pwd", null));
        assertEquals("Dept 7", prefs().getString("account_ref", null));
        assertEquals("CC-42", prefs().getString("cost_centre", null));
        // add_account turns true once a valid number is saved.
        assertTrue(prefs().getBoolean("add_account", false));

        // Flipped by reflection before the next screen opens; it changes the hint, while the saved
        // values still fill the fields.
        ReflectionHelpers.setStaticField(MyApp.class, "USE_ACCOUNT_USERNAME", "1");
        AccountInput withUser = open(openDetails(), R.id.add_account_details_button, AccountInput.class);
        assertEquals("User name", ((EditText) withUser.findViewById(R.id.acc_ref_input)).getHint());
        assertEquals("12345", text(withUser, R.id.acc_num_input));
        assertEquals("Dept 7", text(withUser, R.id.acc_ref_input));
        type(withUser, R.id.acc_num_input, "9x");
        withUser.onBackPressed();
        // On an invalid number, button2 closes the screen. It sets all four keys to empty strings
        // rather than removing them, and it clears add_account.
        clickDialog(R.id.button2);
        assertTrue(withUser.isFinishing());
        for (String key : new String[] {"account_no", "account_pwd", "account_ref", "cost_centre"}) {
            assertEquals(key, "", prefs().getString(key, null));
        }
        assertFalse(prefs().getBoolean("add_account", true));
    }

    @Test
    public void prePaidDetailsAreSavedAndCancelWipesThem() {
        PrePaidInput prePaid = open(openDetails(), R.id.add_pp_details_button, PrePaidInput.class);
        type(prePaid, R.id.prepaid_num_input, "12345");
        type(prePaid, R.id.prepaid_pwd_input, "9876");
        prePaid.onBackPressed();
        assertEquals("Please enter a valid number.", dialogMessage());
        clickDialog(R.id.button1);
        assertFalse(prePaid.isFinishing());

        // Leading zeros survive, since the number is stored as the typed string.
        type(prePaid, R.id.prepaid_num_input, "0042");
        prePaid.onBackPressed();
        assertTrue(prePaid.isFinishing());
        assertEquals("0042", prefs().getString("prepaid_no", null));
        assertEquals("9876", prefs().getString("prepaid_pwd", null));
        assertTrue(prefs().getBoolean("add_prepaid", false));

        PrePaidInput again = open(openDetails(), R.id.add_pp_details_button, PrePaidInput.class);
        assertEquals("0042", text(again, R.id.prepaid_num_input));
        type(again, R.id.prepaid_num_input, "A1");
        again.onBackPressed();
        clickDialog(R.id.button2);
        assertTrue(again.isFinishing());
        assertEquals("", prefs().getString("prepaid_no", null));
        assertEquals("", prefs().getString("prepaid_pwd", null));
        assertFalse(prefs().getBoolean("add_prepaid", true));
    }

    @Test
    public void personalDetailsNeedNameMobileEmailAndAccountLogin() {
        // A mobile must be exactly 11 digits starting 07 with no spaces. An email needs an @ and a
        // dotted domain.
        assertTrue(valid("Ann", "07123456789", "ann@example.com"));
        assertTrue(valid("Ann", "07999999999", "a.b-c+d@mail.example.co.uk"));
        assertFalse(valid("", "07123456789", "ann@example.com"));
        assertFalse(valid("Ann", "", "ann@example.com"));
        assertFalse(valid("Ann", "0712345678", "ann@example.com"));
        assertFalse(valid("Ann", "071234567890", "ann@example.com"));
        assertFalse(valid("Ann", "08123456789", "ann@example.com"));
        assertFalse(valid("Ann", "07123 456789", "ann@example.com"));
        assertFalse(valid("Ann", "07123456789", ""));
        assertFalse(valid("Ann", "07123456789", "ann@example"));
        assertFalse(valid("Ann", "07123456789", "ann at example.com"));

        // With the account on, both number and password are needed; with it off, empty ones pass.
        assertTrue(account(true, "12345", "secret"));
        assertFalse(account(true, "12345", ""));
        assertFalse(account(true, "", "secret"));
        assertTrue(account(false, "", ""));

        prefs().edit().putString("name", "Ann").putString("mobile_no", "07123456789")
                .putString("email", "ann@example.com").putBoolean("add_account", true)
                .putString("account_no", "12345").putString("account_pwd", "").commit();
        // getDetails reloads from the preferences on each call, so the second isValid sees the new
        // password.
        PersonalDetails stored = new PersonalDetails(app());
        stored.getDetails();
        assertFalse(stored.isValid());
        prefs().edit().putString("account_pwd", "secret").commit();
        stored.getDetails();
        assertTrue(stored.isValid());
    }

    @Test
    public void accountNumbersTakeOneToFiveDigitsAndPrePaidOneToFour() {
        Activity account = Robolectric.buildActivity(AccountInput.class).setup().get();
        Activity prePaid = Robolectric.buildActivity(PrePaidInput.class).setup().get();
        // Empty is accepted by both screens. Account numbers take up to five digits and pre-paid
        // up to four; letters, a sign or a trailing space are refused.
        String[] numbers = {"", "7", "1234", "12345", "123456", "12a", "-1", "1234 "};
        boolean[] accountOk = {true, true, true, true, false, false, false, false};
        boolean[] prePaidOk = {true, true, true, false, false, false, false, false};
        for (int i = 0; i < numbers.length; i++) {
            assertEquals(numbers[i], accountOk[i], accepts(account, R.id.acc_num_input, numbers[i]));
            assertEquals(numbers[i], prePaidOk[i], accepts(prePaid, R.id.prepaid_num_input, numbers[i]));
        }
    }

    private boolean valid(String name, String mobile, String email) {
        // The constructor takes email before mobile, the reverse of this helper's parameter order.
        return new PersonalDetails(app(), name, email, mobile, "").isValid();
    }

    private boolean account(boolean on, String number, String password) {
        return new PersonalDetails(app(), "Ann", "ann@example.com", "07123456789", on, number, password, "", "")
                .isValid();
    }

    /** Back on the screen with this number: accepted when no error dialog comes up. */
    private static boolean accepts(Activity screen, int inputId, String number) {
        // Compares dialog identity: a refused number shows a new dialog, so getLatestDialog
        // changes, while an accepted one leaves it as it was.
        Dialog before = ShadowDialog.getLatestDialog();
        type(screen, inputId, number);
        screen.onBackPressed();
        return ShadowDialog.getLatestDialog() == before;
    }
}
