/*
 * Models a post-order feedback survey held as JSON and sent back as a request. Questions are
 * parsed lazily into a map keyed by id, and their saved responses are applied to them. The
 * starting question ids, together with each current answer's decision tree, decide which follow-up
 * questions are reachable. The question subclasses are inner classes that post a QuestionChange on
 * the survey's own Otto bus when an answer changes. createRequestBody sends answers only for
 * reachable, answered questions, and the parcel form carries just the JSON string.
 */
package com.calmevo.orderahead.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.json.JsonArrayWrapper;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class Survey extends JsonApiRequest<Survey> implements Parcelable {
    /**
     * Starting question order; null until loadSurvey parses it, and reset to null by applyData.
     */
    private int[] questionIds;
    /**
     * One bus per survey instance. A survey rebuilt from a parcel gets a new bus, so listeners
     * must register on it again.
     */
    public final com.squareup.otto.Bus bus = new com.squareup.otto.Bus();
    private final SparseArray<Question> questions = new SparseArray<>();

    public Survey(JsonObjectWrapper data) {
        this.data = data;
    }

    @Override protected void setData(JsonObjectWrapper data) {
        applyData(data);
    }

    private void loadSurvey() {
        // Parses at most once per data set. applyData resets questionIds to null so the next
        // access parses again. Questions are keyed by id, so a later entry with the same id
        // replaces the earlier one, both here and on a reload.
        if (questionIds == null && data.has("survey")) {
            JsonObjectWrapper challenge = data.getObject("survey");
            JsonArrayWrapper allQuestions = challenge.getArray("all_questions");
            for (int i = 0; i < allQuestions.size(); ++i) {
                Question question = createQuestion(allQuestions.getJsonObject(i));
                questions.put(question.id, question);
            }
            JsonArrayWrapper response = challenge.getArray("question_ids");
            // questionIds must be set before the responses loop because getQuestion re-enters
            // loadSurvey. The non-null array makes that inner call return at once instead of
            // parsing again.
            questionIds = new int[response.size()];
            for (int i = 0; i < response.size(); ++i) {
                questionIds[i] = response.getInt(i);
            }
            // A response whose question_id matches no parsed question is ignored.
            JsonArrayWrapper responses = data.getArray("responses");
            for (int i = 0; i < responses.size(); ++i) {
                JsonObjectWrapper entry = responses.getJsonObject(i);
                Question question = getQuestion(entry.getInt("question_id"));
                if (question != null) {
                    // Responses go through applyResponse rather than the notifying setters, so
                    // loading posts no bus events.
                    question.applyResponse(entry.getArray("response"));
                }
            }
        }
    }

    public int[] getQuestionIds() {
        loadSurvey();
        return questionIds;
    }

    /**
     * Breadth-first walk from the starting ids through the decision trees of the current answers.
     * An id reached twice is listed once, where it is first reached. Every id reached needs a question, because the
     * getQuestion result is used without a null check. Example: starts [1, 2], and question 1 has
     * an answer mapped to [5]; the result is [1, 2, 5].
     */
    public int[] reachableQuestionIds() {
        List<Integer> ids = new ArrayList<>();
        Queue<Integer> queue = new LinkedList<>();
        Set<Integer> seen = new HashSet<>();
        for (int id: getQuestionIds()) {
            queue.add(id);
        }
        while (queue.size() > 0) {
            Integer current = queue.remove();
            if (!seen.add(current)) {
                continue;
            }
            ids.add(current);
            for (int id: getQuestion(current).getDecisionIds()) {
                queue.add(id);
            }
        }
        return AppUtils.unboxList(ids);
    }

    /**
     * Builds {"feedback": {"responses_attributes": [...], "survey_id": n}}, with one line per
     * reachable question that has a selected answer. Example: reachable ids [1, 2, 5] with
     * question 2 unanswered give lines for 1 and 5 only, each holding its question_id and answer
     * strings. Answers set on questions that are no longer reachable are left out.
     */
    @Override protected JsonObjectWrapper createRequestBody() {
        JsonArrayWrapper lines = new JsonArrayWrapper();
        for (int id: reachableQuestionIds()) {
            Question question = getQuestion(id);
            String[] selected = question.getSelectedAnswers();
            if (selected.length > 0) {
                JsonArrayWrapper choices = new JsonArrayWrapper();
                for (String choice: selected) {
                    choices.addRaw(choice);
                }
                JsonObjectWrapper line = new JsonObjectWrapper();
                line.putNumber("question_id", question.id);
                line.putArray("response", choices);
                lines.addJsonObject(line);
            }
        }
        JsonObjectWrapper body = new JsonObjectWrapper();
        body.putArray("responses_attributes", lines);
        body.putNumber("survey_id", getSurveyId());
        JsonObjectWrapper wrapper = new JsonObjectWrapper();
        wrapper.putObject("feedback", body);
        return wrapper;
    }

    /**
     * Copies past_order_id from the old data into the new wrapper, which is modified in place, so
     * getUrl keeps the same order id after a reload. Clearing questionIds forces the next access
     * to reparse.
     */
    protected void applyData(JsonObjectWrapper data) {
        String orderId = getPastOrderId();
        this.data = data;
        data.putString("past_order_id", orderId);
        questionIds = null;
    }

    public Question getQuestion(int id) {
        loadSurvey();
        return questions.get(id);
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Only the JSON is written. Answers chosen through the setters live in the Question objects,
     * so a restored survey shows only the responses stored in its data.
     */
    @Override public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(data.toString());
    }

    public static final Parcelable.Creator<Survey> CREATOR =
            new Parcelable.Creator<Survey>() {
                public Survey createFromParcel(Parcel in) {
                    return new Survey(in);
                }

                public Survey[] newArray(int size) {
                    return new Survey[size];
                }
            };

    public Survey(Parcel in) {
        data = new JsonObjectWrapper(in.readString());
    }

    @Override public String getUrl() {
        return ApiUrls.feedbackUrl(getPastOrderId());
    }

    private String getPastOrderId() {
        return data.getString("past_order_id");
    }

    private int getSurveyId() {
        return data.getInt("survey_id");
    }

    /**
     * Any type code that fromValue does not know becomes a TextQuestion.
     */
    private Question createQuestion(JsonObjectWrapper data) {
        Question question;
        QuestionType type = QuestionType.fromValue(data.getInt("question_type"));
        switch (type) {
            case MULTIPLE_CHOICE_QUESTION:
                question = new MultipleChoiceQuestion(data); break;
            case MULTIPLE_OPTION_QUESTION:
                question = new MultipleOptionQuestion(data); break;
            default:
                question = new TextQuestion(data); break;
        }
        return question;
    }

    /**
     * value is the "question_type" code used in the JSON, and type links each constant to its
     * question class.
     */
    public enum QuestionType {
        MULTIPLE_CHOICE_QUESTION(MultipleChoiceQuestion.class, 0),
        MULTIPLE_OPTION_QUESTION(MultipleOptionQuestion.class, 1),
        TEXT_QUESTION(TextQuestion.class, 2);

        private final Class type;
        public final int value;

        QuestionType(Class type, int value) {
            this.type = type;
            this.value = value;
        }

        /**
         * Compares the exact runtime class, so any class not listed here maps to TEXT_QUESTION.
         */
        public static QuestionType fromQuestion(Question question) {
            for (QuestionType questionType: QuestionType.values()) {
                if (questionType.type == question.getClass()) {
                    return questionType;
                }
            }
            return TEXT_QUESTION;
        }

        public static QuestionType fromValue(int value) {
            for (QuestionType questionType: QuestionType.values()) {
                if (questionType.value == value) {
                    return questionType;
                }
            }
            return TEXT_QUESTION;
        }
    }

    public abstract class Question {
        protected final int id;
        public final String question;
        public final JsonObjectWrapper decisionTree;
        public final String decorator;

        public Question(JsonObjectWrapper data) {
            this.id = data.getInt("id");
            this.question = data.getString("question");
            this.decisionTree = data.getObject("decision_tree");
            this.decorator = data.getStringOr("decorator", null);
        }

        // Runs the setter, then posts whether the follow-up questions changed.
        protected void notifyChanged(Runnable setter) {
            int[] prior = getDecisionIds();
            setter.run();
            int[] current = getDecisionIds();
            bus.post(new QuestionChange(this, !Arrays.equals(prior, current)));
        }

        public String getDecorator() {
            return decorator;
        }

        /**
         * Looks up each selected answer's text as a key in the decision tree and joins the id
         * arrays in selection order; answers with no key add nothing. Example: with tree {"Yes":
         * [5, 6]}, selecting "Yes" gives [5, 6] and selecting "No" gives [].
         */
        public int[] getDecisionIds() {
            if (decisionTree == null) {
                return new int[0];
            } else {
                List<Integer> ids = new ArrayList<>();
                for (String answer: getSelectedAnswers()) {
                    if (decisionTree.has(answer)) {
                        JsonArrayWrapper response = decisionTree.getArray(answer);
                        for (int i = 0; i < response.size(); ++i) {
                            ids.add(response.getInt(i));
                        }
                    }
                }
                return AppUtils.unboxList(ids);
            }
        }

        public QuestionType getType() {
            return QuestionType.fromQuestion(this);
        }

        public abstract void applyResponse(JsonArrayWrapper response);

        public abstract String[] getSelectedAnswers();
    }

    public class MultipleChoiceQuestion extends Question {
        public final String[] answers;
        /**
         * -1 means no answer chosen.
         */
        private int selectedIndex;

        public MultipleChoiceQuestion(JsonObjectWrapper data) {
            super(data);
            JsonArrayWrapper choices = data.getArray("answers");
            this.answers = new String[choices.size()];
            for (int i = 0; i < choices.size(); ++i) {
                answers[i] = choices.getString(i);
            }
            this.selectedIndex = -1;
        }

        public void selectAnswer(final int value) {
            notifyChanged(new Runnable() {
                @Override public void run() {
                    applySelection(value);
                }
            });
        }

        private void applySelection(int value) {
            selectedIndex = value;
        }

        public boolean hasSelection() {
            return selectedIndex != -1;
        }

        /**
         * Precondition: hasSelection() must be true, since -1 is not a valid index.
         */
        public String getSelectedAnswer() {
            return answers[getSelectedIndex()];
        }

        @Override public String[] getSelectedAnswers() {
            return hasSelection() ? new String[] { getSelectedAnswer() } : new String[0];
        }

        /**
         * Only the first response string is used. If it matches none of the answers, the selection
         * stays as it was.
         */
        public void applyResponse(JsonArrayWrapper response) {
            if (response.size() > 0) {
                String answer = response.getString(0);
                for (int i = 0; i < answers.length; ++i) {
                    if (answer.equals(answers[i])) {
                        applySelection(i);
                        break;
                    }
                }
            }
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }
    }

    public class MultipleOptionQuestion extends Question {
        public final String[] answers;
        /**
         * Parallel to answers: checked[i] says whether answers[i] is selected.
         */
        private final boolean[] checked;

        public MultipleOptionQuestion(JsonObjectWrapper data) {
            super(data);
            JsonArrayWrapper answers = data.getArray("answers");
            this.answers = new String[answers.size()];
            this.checked = new boolean[answers.size()];
            for (int i = 0; i < answers.size(); ++i) {
                this.answers[i] = answers.getString(i);
                this.checked[i] = false;
            }
        }

        public void setChecked(final int index, final boolean value) {
            notifyChanged(new Runnable() {
                @Override public void run() {
                    applyChecked(index, value);
                }
            });
        }

        private void applyChecked(int index, boolean value) {
            checked[index] = value;
        }

        public boolean isChecked(int index) {
            return checked[index];
        }

        @Override public String[] getSelectedAnswers() {
            List<String> result = new ArrayList<>();
            for (int i = 0; i < checked.length; ++i) {
                if (isChecked(i)) {
                    result.add(answers[i]);
                }
            }
            return result.toArray(new String[result.size()]);
        }

        /**
         * A non-empty response sets every box to whether its answer text appears in the response,
         * which unchecks the rest. Duplicates collapse in the set. An empty response leaves all
         * boxes unchanged.
         */
        public void applyResponse(JsonArrayWrapper response) {
            if (response.size() > 0) {
                Set<String> answers = new HashSet<>();
                for (int i = 0; i < response.size(); ++i) {
                    answers.add(response.getString(i));
                }
                for (int i = 0; i < this.answers.length; ++i) {
                    applyChecked(i, answers.contains(this.answers[i]));
                }
            }
        }
    }

    public class TextQuestion extends Question {
        /**
         * Empty text counts as no answer in getSelectedAnswers.
         */
        private String text;

        public TextQuestion(JsonObjectWrapper data) {
            super(data);
            text = "";
        }

        public void setText(final String value) {
            notifyChanged(new Runnable() {
                @Override public void run() {
                    applyText(value);
                }
            });
        }

        private void applyText(String value) {
            text = value;
        }

        public String getText() {
            return text;
        }

        @Override public String[] getSelectedAnswers() {
            String text = getText();
            return text.length() > 0 ? new String[] { text } : new String[0];
        }

        /**
         * Uses only the first response string; an empty response keeps the current text.
         */
        public void applyResponse(JsonArrayWrapper response) {
            if (response.size() > 0) {
                applyText(response.getString(0));
            }
        }
    }

    /**
     * Posted after each setter. changed is true when the follow-up ids differ before and after the
     * change, which is when the reachable question list needs recomputing.
     */
    public static class QuestionChange {
        public Question question;
        public boolean changed;

        public QuestionChange(Question question, boolean changed) {
            this.question = question;
            this.changed = changed;
        }
    }
}
