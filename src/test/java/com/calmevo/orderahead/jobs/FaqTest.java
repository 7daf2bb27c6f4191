/*
 * Checks the FAQ screen's error and retry path against the stub server. A copy of the seed gets an
 * HTML answer with a link on its third question and is written to a temp file. The server is then
 * stopped, so the first load fails and the error state with its refresh button appears. After the
 * server starts on the changed seed, refresh must show category headers between questions, and the
 * linked answer must carry a clickable URL span.
 */
package com.calmevo.orderahead.jobs;

import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmevo.orderahead.FAQActivity;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J29: the FAQ from the server by category; a failed load shows the error state, whose retry loads again. */
@RunWith(RobolectricTestRunner.class)
public class FaqTest {
    @Test
    public void failedLoadRetriesThenShowsCategories() throws Exception {
        // The seed path is relative, so the test expects to run from the project root.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/stubserver/seed.json")), "UTF-8")).getAsJsonObject();
        seed.getAsJsonObject("faq").getAsJsonArray("questions").get(2).getAsJsonObject()
                .addProperty("answer", "<p>After your order is ready. See <a href=\"http://www.mealpickup.example/oa-terms\">the terms</a>.</p>");
        File seedFile = File.createTempFile("faq-seed", ".json");
        Files.write(seedFile.toPath(), seed.toString().getBytes("UTF-8"));
        // Stopping the server before launch is what makes the first load fail.
        StubServer.stop();
        FAQActivity faq = TestHost.launch(new Intent(TestHost.context(), FAQActivity.class));
        TestHost.waitFor("the error state", () -> faq.findViewById(R.id.no_activity_refresh_button) != null);

        TestHost.startServer(seedFile);
        faq.findViewById(R.id.no_activity_refresh_button).performClick();
        TestHost.waitFor("the FAQ list", () -> faq.findViewById(R.id.shared_view_list) != null);
        ListView list = (ListView) faq.findViewById(R.id.shared_view_list);
        // Each row is built from the adapter instead of taken from the list's children, so rows
        // off screen are read too. A row with left_aligned_text is a category header; any other is
        // a question joined to its answer by " = ".
        String[] rows = new String[list.getCount()];
        TextView linked = null;
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.left_aligned_text);
            rows[i] = header != null ? header.getText().toString() : ((TextView) row.findViewById(R.id.faq_question)).getText()
                    + " = " + ((TextView) row.findViewById(R.id.faq_answer)).getText().toString().trim();
            // The last question row read is kept, and it is the Payments answer that holds the
            // link.
            if (header == null) linked = (TextView) row.findViewById(R.id.faq_answer);
        }
        // The answer's HTML is shown as text, so the paragraph and anchor tags are gone and only
        // "the terms" remains of the link.
        assertEquals("[Ordering, How do I order ahead? = Pick a place, add items to your bag and check out., "
                + "Can I cancel an order? = Yes, until it is sent to the kitchen., Payments, "
                + "When is my card charged? = After your order is ready. See the terms.]", Arrays.toString(rows));
        URLSpan[] links = ((Spanned) linked.getText()).getSpans(0, linked.getText().length(), URLSpan.class);
        assertEquals("http://www.mealpickup.example/oa-terms", links[0].getURL());
        // Without LinkMovementMethod the span would be shown but would not respond to taps.
        assertTrue(linked.getMovementMethod() instanceof LinkMovementMethod);
    }
}
