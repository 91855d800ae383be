package com.aldevex.app.activities;

import android.widget.Button;
import android.widget.EditText;

import com.ezhavamangalyam.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static testsupport.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        freshServer();
    }

    @Test
    public void startShowsWelcomeScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitUntil(() -> activity.findViewById(R.id.buttonLogInNav) != null);
        assertNotNull(activity.findViewById(R.id.buttonRegisterNav));
    }
}
