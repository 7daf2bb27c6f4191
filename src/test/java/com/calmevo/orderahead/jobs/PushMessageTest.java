package com.calmevo.orderahead.jobs;

import android.app.*;
import android.content.*;
import com.calmevo.orderahead.*;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.model.Order;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNotificationManager;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J31: a push message with action tip or feedback and an order id posts a notification that opens that screen; feedback follows a tip. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    /** Delivers a message as the push stand-in does: a started-service intent to the listener. */
    static void receive(String action, String orderId) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.setClass(TestHost.context(), OAGcmListenerService.class);
        message.putExtra("title", "Your order is ready");
        message.putExtra("action", action);
        if (orderId != null) message.putExtra("order_id", orderId);
        message.putExtra("image", "http://127.0.0.1:" + StubServer.port() + "/images/logo_bakery.png");
        Robolectric.buildService(OAGcmListenerService.class, message).create().startCommand(0, 1);
    }

    /** The notification posted for the order (tag ORDER, id from its check code), once it is there. */
    static Notification posted(ShadowNotificationManager manager, String orderId) throws Exception {
        int id = AppUtils.parseCheckCode(orderId);
        TestHost.waitFor("the notification", () -> manager.getNotification("ORDER", id) != null);
        return manager.getNotification("ORDER", id);
    }

    static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void tipAndFeedbackMessagesPostNotifications() throws Exception {
        TestHost.startServer();
        OrderFlows.signIn();
        String first = OrderFlows.placePickup(30, "11:1").get("id").getAsString();
        String second = OrderFlows.placePickup(30, "14:1").get("id").getAsString();
        ShadowNotificationManager manager = shadowOf((NotificationManager) TestHost.context().getSystemService(Context.NOTIFICATION_SERVICE));

        receive("tip", null);
        receive("tip", first);
        Notification tip = posted(manager, first);
        assertEquals(1, manager.size());
        assertEquals("Your order is ready", shadowOf(tip).getContentTitle().toString());
        Intent open = opens(tip);
        assertEquals(TipActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("com.calmevo.orderahead.TIPS_FEEDBACK_SOURCE", -1));
        TipActivity tipScreen = TestHost.launch(open);
        TestHost.waitFor("the tip form", () -> tipScreen.findViewById(R.id.tip_percentage) != null);
        tipScreen.findViewById(R.id.tip_ten_percent).performClick();
        tipScreen.findViewById(R.id.bottom_button).performClick();
        TestHost.waitFor("the tip sent", tipScreen::isFinishing);
        // the order's feedback is not given yet, so it follows the tip
        assertEquals(FeedbackActivity.class.getName(), shadowOf(tipScreen).getNextStartedActivity().getComponent().getClassName());

        receive("feedback", second);
        Intent feedback = opens(posted(manager, second));
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        FeedbackActivity feedbackScreen = TestHost.launch(feedback);
        TestHost.waitFor("the survey", () -> TestHost.screenText(feedbackScreen).contains("How was your order?"));
        assertEquals(2, manager.size());

        receive("tip", second); // a later order's tip leaves the first's opening its own order
        TestHost.waitFor("the second's tip", () -> opens(posted(manager, second)).getComponent().getClassName().equals(TipActivity.class.getName()));
        assertEquals(first, ((Order) opens(tip).getParcelableExtra("com.calmevo.orderahead.PASTORDER_SELECTION")).getId());
    }
}
