/*
 * Checks a launcher start of FrontScreen: the bundled POIs are imported, the booking and info
 * buttons show and six vehicles are listed. A second DatabaseHelper on the same file then runs the
 * autocomplete query and creates, counts and drops the POI table.
 */
package com.dorleto.cabmaster;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.dorleto.cabmaster.models.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartAppTest extends AppTestCase {

    @Test
    public void launcherIntentStartsAppAndImportsPOIs() throws Exception {
        MyApp app = app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        FrontScreen front = Robolectric.buildActivity(FrontScreen.class, launch).setup().get();
        assertEquals(22, app.db.getAddressDao().countOf());
        // A second loadPOI leaves the count at 22, so repeating the import adds no rows.
        app.loadPOI(null);
        assertEquals(22, app.db.getAddressDao().countOf());
        assertEquals(View.VISIBLE, front.findViewById(R.id.BookTaxiButton).getVisibility());
        assertEquals(View.VISIBLE, front.findViewById(R.id.InfoButton).getVisibility());
        assertEquals(6, MyApp.getVehicles().length);

        // A later start: the file exists, so this helper's onCreate never runs.
        DatabaseHelper later = new DatabaseHelper(app);
        Cursor names = later.autocomplete_query();
        assertEquals(22, names.getCount());
        names.close();
        // The new table starts empty, whatever the address table holds.
        later.createPOITable();
        assertEquals(0, later.getPOIDao().countOf());
        later.dropPOITable();
        later.close();
    }
}
