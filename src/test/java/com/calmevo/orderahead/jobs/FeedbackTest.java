/*
 * Answers an order's survey on the feedback screen and checks what the stub server stores. The
 * seed's second question is given a decision tree so that Speed leads to question 3. The order is
 * placed and opened from the home strip, and the feedback menu item starts the screen. The tap
 * helper finds answer buttons by their text. The test then submits, reads the stored responses,
 * and reopens the survey to check that the kept answer shows chosen and that a new choice replaces
 * it.
 */
package com.calmevo.orderahead.jobs;

import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;
import com.calmevo.orderahead.*;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J16: the order's survey answered (choice, options, text) and submitted; the server keeps the answers. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /** Taps the answer with this text in the question list, asking the answer grids for their buttons. */
    static boolean tap(View view, String text) {
        // An AdapterView's buttons are built from its adapter with getView, so they are found even
        // if not laid out. The first whose text matches is clicked, and true is returned whatever
        // performClick reports. Each item view must be a TextView, or the cast throws.
        for (int i = 0; view instanceof AdapterView && i < ((AdapterView<?>) view).getAdapter().getCount(); i++) {
            View button = ((AdapterView<?>) view).getAdapter().getView(i, null, (ViewGroup) view);
            if (text.equals(((TextView) button).getText().toString())) return button.performClick() || true;
        }
        // Other groups, including the RecyclerView of questions, which is not an AdapterView, are
        // searched child by child, depth first. False means no match anywhere below the view.
        for (int i = 0; !(view instanceof AdapterView) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void surveyAnsweredAndKept() throws Exception {
        // "Speed" leads to the text question that "Not good" already asks; it is asked once
        AccountSteps.startServer(seed -> seed.getAsJsonObject("survey").getAsJsonArray("all_questions").get(1).getAsJsonObject()
                .add("decision_tree", JsonParser.parseString("{\"Speed\":[3]}")));
        OrderFlows.signIn();
        // The returned order JSON supplies the id used later to read the server's copy of the
        // order.
        JsonObject placed = OrderFlows.placePickup(30, "11:1", "12:1");
        OrderInformationActivity status = OrderFlows.openFromHomeStrip();

        assertTrue(shadowOf(status).clickMenuItem(R.id.feedback));
        FeedbackActivity feedback = TestHost.launch(shadowOf(status).getNextStartedActivity());
        TestHost.waitFor("the survey", () -> TestHost.screenText(feedback).contains("How was your order?"));
        RecyclerView questions = (RecyclerView) feedback.findViewById(R.id.feedback_questions);
        View submit = feedback.findViewById(R.id.bottom_button);
        // Submit stays disabled until a question is answered.
        assertFalse(submit.isEnabled());
        // the plain choice question shows no bar: the seek bar is the star row's swipe layer only
        assertNull(((SeekBar) feedback.findViewById(R.id.question_multiple_choice_choices_star_seekbar)).getThumb());

        assertTrue(tap(questions, "Not good"));
        // Not good brings in two follow-up questions, so the list grows from one question to
        // three.
        TestHost.waitFor("the follow-up questions", () -> questions.getAdapter().getItemCount() == 3
                && TestHost.screenText(feedback).contains("What could be better?"));
        assertTrue(submit.isEnabled());
        assertTrue(tap(questions, "Speed"));
        assertTrue(tap(questions, "Packaging"));
        TestHost.idle();
        assertEquals(3, questions.getAdapter().getItemCount());
        // The text question is third and may lie below the screen; scrolling binds its view so
        // that its EditText can be found.
        questions.scrollToPosition(2);
        TestHost.waitFor("the text question", () -> TestHost.screenText(feedback).contains("Tell us more"));
        ((EditText) feedback.findViewById(R.id.question_text_answer)).setText("Cold by the time I got it");

        submit.performClick();
        TestHost.waitFor("the answers sent", feedback::isFinishing);
        assertEquals(15, shadowOf(feedback).getResultCode());
        // Responses are stored in question order, each answer as a list; the options question
        // keeps Speed and Packaging in the order they were tapped.
        assertEquals("[{\"question_id\":1,\"response\":[\"Not good\"]},{\"question_id\":2,\"response\":[\"Speed\",\"Packaging\"]},"
                        + "{\"question_id\":3,\"response\":[\"Cold by the time I got it\"]}]",
                OrderFlows.serverOrder(placed.get("id").getAsString()).getAsJsonObject("feedback").get("responses").toString());

        // opened again, the kept answer shows chosen; choosing another leaves only that one chosen
        assertTrue(shadowOf(status).clickMenuItem(R.id.feedback));
        FeedbackActivity again = TestHost.launch(shadowOf(status).getNextStartedActivity());
        // The reopened screen loads the kept answers, so the test waits until Not good is both
        // present and checked.
        TestHost.waitFor("the kept answer", () -> BagSteps.find(again, "Not good") != null
                && ((CompoundButton) BagSteps.find(again, "Not good")).isChecked());
        BagSteps.find(again, "Great").performClick();
        TestHost.idle();
        assertTrue(((CompoundButton) BagSteps.find(again, "Great")).isChecked());
        assertFalse(((CompoundButton) BagSteps.find(again, "Not good")).isChecked());
    }
}
