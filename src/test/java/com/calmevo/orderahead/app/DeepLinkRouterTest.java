/*
 * Calls DeepLinkRouter.resolve with VIEW intents for paths on example.invalid, using a bare
 * AppCompatActivity as the caller. Each test checks two things: the target that resolve returns,
 * and what the router started, if anything. The started intents are read from the activity's
 * shadow queue. getNextStartedActivity removes the intent it returns, so a null afterwards means
 * nothing more was started.
 */
package com.calmevo.orderahead.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import com.calmevo.orderahead.FAQActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The framework Application replaces the manifest's application class, so the app's own startup
 * does not run for these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class DeepLinkRouterTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // get() without setup() returns the activity without running its lifecycle. Here it serves
        // only as the context the router starts screens from.
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    }

    private DeepLinkRouter.DeepLinkTarget resolve(String uri) {
        // A null string gives a VIEW intent with no data URI, which is the input of the first
        // test.
        return DeepLinkRouter.resolve(activity, new Intent(Intent.ACTION_VIEW, uri == null ? null : Uri.parse(uri)));
    }

    @Test
    public void anIntentWithoutUriOpensNothing() {
        assertNull(resolve(null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void faqAndSupportOpenTheFaqScreen() {
        assertEquals(DeepLinkRouter.DeepLinkTarget.FAQ, resolve("https://example.invalid/faq"));
        // Only the intent from the first resolve is read. The second call, for the support path,
        // is checked by its return value alone.
        assertEquals(FAQActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(DeepLinkRouter.DeepLinkTarget.FAQ, resolve("https://example.invalid/support"));
    }

    @Test
    public void searchIsRecognisedWithoutOpeningAScreen() {
        assertEquals(DeepLinkRouter.DeepLinkTarget.SEARCH, resolve("https://example.invalid/search"));
        // SEARCH is returned as a recognised target, yet no intent is queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownOrIncompletePathsOpenNothing() {
        // A path with too few segments, or with extra segments after a known one, gives null.
        // Matching therefore covers the whole path, not just its start.
        assertNull(resolve("https://example.invalid/unknown/path"));
        assertNull(resolve("https://example.invalid/order/12"));
        assertNull(resolve("https://example.invalid/faq/more"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
