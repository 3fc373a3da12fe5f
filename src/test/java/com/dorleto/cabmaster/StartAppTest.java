package com.dorleto.cabmaster;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartAppTest extends AppTestCase {

    @Test
    public void launcherIntentStartsAppAndImportsPOIs() throws Exception {
        MyApp app = app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        FrontScreen front = Robolectric.buildActivity(FrontScreen.class, launch).setup().get();
        assertEquals(22, app.db.getAddressDao().countOf());
        app.loadPOI(null);
        assertEquals(22, app.db.getAddressDao().countOf());
        assertEquals(View.VISIBLE, front.findViewById(R.id.BookTaxiButton).getVisibility());
        assertEquals(View.VISIBLE, front.findViewById(R.id.InfoButton).getVisibility());
        assertEquals(6, MyApp.getVehicles().length);
    }
}
