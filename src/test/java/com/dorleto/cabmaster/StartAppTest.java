package com.dorleto.cabmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherIntentStartsAppAndImportsPOIs() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        FrontScreen front = Robolectric.buildActivity(FrontScreen.class, launch).setup().get();
        assertEquals(22, app.db.getAddressDao().countOf());
        assertEquals(View.VISIBLE, front.findViewById(R.id.BookTaxiButton).getVisibility());
        assertTrue(MyApp.getVehicles().length > 0);
    }
}
