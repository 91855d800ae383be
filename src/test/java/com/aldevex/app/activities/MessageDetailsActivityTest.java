/*
 * Tests the message conversation screen, opened with a toUserId extra. The tests cover a paid
 * member reading a conversation and sending a reply, a free member whose input is disabled, and an
 * id whose answer does not fit. field builds a fresh row from the adapter and reads a TextView by
 * its tag, so each read reflects the adapter's current data.
 */
package com.aldevex.app.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ezhavamangalyam.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static testsupport.MemberSession.logIn;
import static testsupport.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class MessageDetailsActivityTest {

    private MessageDetailsActivity open(String toUserId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetailsActivity.class).putExtra("toUserId", toUserId);
        return Robolectric.buildActivity(MessageDetailsActivity.class, intent).setup().get();
    }

    /**
     * A null convertView makes getView build a new row for the position, independent of what is on
     * screen.
     */
    private static String field(ListView list, int position, String tag) {
        View row = list.getAdapter().getView(position, null, list);
        return text((TextView) row.findViewWithTag(tag));
    }

    @Test
    public void paidMemberReadsConversationAndSends() {
        logIn("EZ1002");
        MessageDetailsActivity activity = open("EZ1001");
        ListView list = activity.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null);
        // After a send the count becomes 4, with the new message at index 2 just before the
        // footer.
        assertEquals(3, list.getAdapter().getCount()); // two messages and the footer
        assertEquals("Rahul S", field(list, 0, "user_name"));
        assertEquals("Sent: 2026-12-01 10:15:00", field(list, 0, "message_date"));
        assertEquals("Read", field(list, 0, "msg_status_text"));
        assertEquals("EZ1001", field(list, 1, "user_id"));
        assertEquals("Thank you. Please talk to my father.", field(list, 1, "message_text"));

        // Sending adds the message as unread and clears the input.
        activity.messageInput.setText("Shall our families meet?");
        activity.sendButton.performClick();
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("Shall our families meet?", field(list, 2, "message_text"));
        assertEquals("Not read yet", field(list, 2, "msg_status_text"));
        assertEquals("", text(activity.messageInput));
    }

    @Test
    public void freeMemberCannotSend() {
        logIn("EZ1001");
        MessageDetailsActivity activity = open("EZ1002");
        // The test waits on errorsView being set, which holds the upgrade notice for a member
        // without a paid package.
        waitUntil(() -> activity.errorsView != null);
        assertFalse(activity.messageInput.isEnabled());
        assertFalse(activity.sendButton.isEnabled());
        assertEquals("Update package to send message", activity.messageInput.getHint().toString());
        assertEquals("Upgrade your package to send messages", text(activity.errorsView));
    }

    @Test
    public void answerThatDoesNotFitShowsTryAgain() {
        logIn("EZ1002");
        // EZ9999 is not a stub member, so the only result is the try-again toast, and errorsView
        // stays null.
        MessageDetailsActivity activity = open("EZ9999");
        assertEquals(activity.getString(R.string.dummy_error_try_again), waitForToast());
        assertNull(activity.errorsView);
    }
}
