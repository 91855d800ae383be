/*
 * Tests the package-details screen, which adds one row per detail to linearLayoutFrame. The row
 * helper joins a row's name and value as "name=value" so that each row can be checked with a
 * single string. When the load succeeds, the rows appear and the progress bar is hidden; when it
 * fails, there are no rows and a toast appears.
 */
package com.aldevex.app.activities;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ezhavamangalyam.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static testsupport.MemberSession.logIn;
import static testsupport.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class MyPackageDetailsActivityTest {

    private static String row(LinearLayout rows, int index) {
        View row = rows.getChildAt(index);
        return text((TextView) row.findViewById(R.id.textViewName)) + "=" + text((TextView) row.findViewById(R.id.textViewValue));
    }

    @Test
    public void showsRowsOfMembersPackage() {
        logIn("EZ1002");
        MyPackageDetailsActivity activity = Robolectric.buildActivity(MyPackageDetailsActivity.class).setup().get();
        LinearLayout rows = activity.findViewById(R.id.linearLayoutFrame);
        // Six rows mark the end of the load; the test waits for that count before reading any row.
        waitUntil(() -> rows.getChildCount() == 6);
        assertEquals("Package=Premium", row(rows, 0));
        assertEquals("Contacts left=48", row(rows, 3)); // 50, two contacts viewed
        assertEquals("Valid till=2027-04-01", row(rows, 5));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void failedLoadShowsTryAgain() throws Exception {
        StubData data = logIn("EZ1001");
        // Changing the stored password makes the stub refuse the session's request, so the load
        // fails.
        data.members.get("EZ1001").put("user_password", "changed-elsewhere");
        MyPackageDetailsActivity activity = Robolectric.buildActivity(MyPackageDetailsActivity.class).setup().get();
        assertEquals(activity.getString(R.string.dummy_error_try_again), waitForToast());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.linearLayoutFrame)).getChildCount());
    }
}
