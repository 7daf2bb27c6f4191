/*
 * Shows a feedback survey for a past order passed in the launching Intent, and closes at once if
 * none is passed. On creation it fetches the order's details, then builds the question list and
 * tip section and subscribes to the survey's bus. Question change events rebuild the list, and the
 * submit button sends the survey and returns it to the caller as the result. The feedback field is
 * set only once the fetch completes, so the adapter, the submit handler and onDestroy all rely on
 * that order. An int extra for the feedback source decides whether the skip menu and the tip
 * section appear.
 */
package com.calmevo.orderahead;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import butterknife.ButterKnife;

import com.calmevo.orderahead.activitywrappers.OrderAheadActivity;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.model.Order;
import com.calmevo.orderahead.model.Survey;
import com.calmevo.orderahead.views.PersistentBarView;
import com.calmevo.orderahead.views.QuestionView;
import com.squareup.otto.Subscribe;

public class FeedbackActivity extends OrderAheadActivity {
    /**
     * Required order read from the Intent; every later step assumes it is non-null, which onCreate
     * enforces by finishing early.
     */
    private Order pastOrder;
    /**
     * Null until fetchDetails resolves, so any code that runs earlier must not use it.
     */
    private Survey feedback;
    /**
     * Set in onDestroy so a fetch completing afterwards leaves this activity alone.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Order.clearNotificationState();

        Intent intent = getIntent();
        pastOrder = intent.getParcelableExtra("com.calmevo.orderahead.PASTORDER_SELECTION");

        // With no order there is nothing to show, and returning here also skips the fetch that
        // would dereference it.
        if(pastOrder == null) {
            finish();
            return;
        }

        final ActionBar ab = getSupportActionBar();
        if(ab != null) ab.setDisplayHomeAsUpEnabled(true);

        // The loading layout is shown only for an order that is not yet loaded; a loaded order
        // gets its real layout once the callback runs.
        if(!pastOrder.hasBagItems()) {
            setContentView(R.layout.state_loading);
            if(ab != null) ab.setTitle("Feedback");
        }

        pastOrder.fetch()
                .done(new DoneCallback<Order>() {
                    @Override
                    public void onDone(final Order pastOrder) {
                        if(destroyed) return;
                        // The callback parameter shadows the field, so the field is named through
                        // FeedbackActivity.this; the survey comes from the order held by the
                        // activity.
                        feedback = FeedbackActivity.this.pastOrder.getFeedback();
                        // Registering here, and not earlier, guarantees feedback is non-null
                        // before any questionChange event can arrive.
                        feedback.bus.register(FeedbackActivity.this);

                        if(ab != null) ab.setTitle("Feedback for " + FeedbackActivity.this.pastOrder.getStoreName());

                        setContentView(R.layout.activity_feedback);
                        ButterKnife.bind(FeedbackActivity.this);

                        setupQuestionList();

                        // Configure Tip section
                        ViewGroup tipSection = ButterKnife.findById(FeedbackActivity.this, R.id.feedback_tip_section);
                        // The tip section is shown only when a feedback source is present and the
                        // order allows a tip. A missing source extra reads as -1, which counts as
                        // present.
                        if(hasFeedbackSource() && FeedbackActivity.this.pastOrder.canAddTip()) {
                            tipSection.setVisibility(View.VISIBLE);

                            // Removes the action bar shadow while the tip section is visible.
                            if(ab != null) ab.setElevation(0);

                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                // Pre-Lollipop devices get a divider appended to the tip section
                                View divider = LayoutInflater.from(FeedbackActivity.this)
                                        .inflate(R.layout.shared_divider, tipSection, false);
                                tipSection.addView(divider);
                            }

                        } else {
                            tipSection.setVisibility(View.GONE);
                        }

                        PersistentBarView persistentBar = ButterKnife.findById(FeedbackActivity.this, R.id.persistent_bar);
                        persistentBar.showActionButton(getString(R.string.submit), submitListener, false);
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception error) {
                        if(destroyed) return;
                        Toast
                                .makeText(FeedbackActivity.this.getApplication(), getString(R.string.order_load_failure), Toast.LENGTH_SHORT)
                                .show();
                        finish();
                    }
                });
    }

    /**
     * Called for each QuestionChange posted on the survey's bus that this activity registered with
     * in onCreate.
     */
    @Subscribe
    public void questionChange(final Survey.QuestionChange change) {
        final PersistentBarView persistentBar = ButterKnife.findById(this, R.id.persistent_bar);
        persistentBar.showActionButton(null, null, true);

        // The adapter caches question ids on first use, so a changed question set needs a new
        // adapter; swapAdapter swaps it in without rebuilding the layout manager or decorations.
        if (change.changed) {
            RecyclerView rv = ButterKnife.findById(this, R.id.feedback_questions);
            rv.swapAdapter(createQuestionAdapter(), false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tracking waits for the details, so the event properties are built from the loaded order.
        pastOrder.fetch().done(new DoneCallback<Order>() {
            @Override
            public void onDone(Order pastOrder) {
                AppEventTracker.trackEvent("feedback_viewed", AppEventTracker.buildOrderProps(FeedbackActivity.this.pastOrder)
                    .putValue("from_notification", isFromNotification() ? 1 : 0));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With tip, let's include skip
        if(hasFeedbackSource()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.tip, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Skipping records the event and closes the activity without setting a result.
            case R.id.action_skip:
                AppEventTracker.trackEvent("feedback_skip_clicked",
                    AppEventTracker.buildOrderProps(pastOrder));

                // Terminate activity
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The guard covers activities that finished, or were destroyed, before the fetch completed
        // and so never registered.
        destroyed = true;
        if(feedback != null) feedback.bus.unregister(this);
    }

    /**
     * Returns -1 when the extra is absent, so callers cannot tell a missing extra apart from an
     * explicit -1.
     */
    private int getFeedbackSource() {
        Intent intent = getIntent();
        return intent.getIntExtra("com.calmevo.orderahead.TIPS_FEEDBACK_SOURCE", -1);
    }

    private boolean hasFeedbackSource() {
        // True for every value except 0, including the -1 default; for example, with no extra the
        // value is -1 and this returns true.
        return getFeedbackSource() != 0;
    }

    private boolean isFromNotification() {
        // Only the value 1 counts as coming from a notification.
        return getFeedbackSource() == 1;
    }

    /**
     * Replaces this screen with TipActivity for the same order, and passes on the source extra
     * only if it was present, so an absent extra stays absent.
     */
    public void reverseFlow(final View sender) {
        finish();

        Intent intent = new Intent(FeedbackActivity.this, TipActivity.class);
        intent.putExtra("com.calmevo.orderahead.PASTORDER_SELECTION", pastOrder);

        // forward the intent extra we came with
        if(this.getIntent().hasExtra("com.calmevo.orderahead.TIPS_FEEDBACK_SOURCE")) {
            intent.putExtra("com.calmevo.orderahead.TIPS_FEEDBACK_SOURCE",
                this.getIntent().getIntExtra("com.calmevo.orderahead.TIPS_FEEDBACK_SOURCE", -1));
        }

        startActivity(intent);
    }

    /**
     * Holds the dialog shown during submission; it is cleared when dismissSafely returns non-null.
     */
    private ProgressDialog progDialog;
    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            progDialog = ProgressDialog.show(FeedbackActivity.this, "",
                    getString(R.string.tips_progress));

            AppEventTracker.trackEvent("feedback_attempt",
                    AppEventTracker.buildOrderProps(pastOrder));

            feedback.save()
                .always(new AlwaysCallback<Survey, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, Survey survey, Exception error) {
                        if(DialogUtils.dismissSafely(progDialog) != null) progDialog = null;
                    }
                })
                .done(new DoneCallback<Survey>() {
                    @Override
                    public void onDone(Survey survey) {
                        AppEventTracker.trackEvent("feedback_success",
                                AppEventTracker.buildOrderProps(pastOrder));

                        String status = getString(R.string.tips_success_message);
                        Toast
                                .makeText(FeedbackActivity.this.getApplication(), status, Toast.LENGTH_SHORT)
                                .show();

                        // Fall-back into previous activity letting them know we have changes
                        Intent data = new Intent();
                        FeedbackActivity activity = FeedbackActivity.this;
                        // The submitted survey goes back to the calling activity under this key,
                        // together with result code 15.
                        data.putExtra("com.calmevo.orderahead.FEEDBACK_SELECTION", FeedbackActivity.this.feedback);

                        activity.setResult(15, data);

                        activity.finish();
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception error) {
                        // Uses the error's own message when it is non-empty, and otherwise a
                        // generic failure text.
                        String errorMessage = AppUtils.isNotEmpty(error.getMessage())
                                ? error.getMessage()
                                : getString(R.string.tips_failure_message);

                        new AlertDialog.Builder(FeedbackActivity.this)
                                .setTitle(R.string.tips_failure_title)
                                .setMessage(errorMessage)
                                .setPositiveButton(R.string.okay, null)
                                .show();
                    }
                });
        }
    };

    /**
     * Puts a fixed gap above each row except the first, so spacing appears only between questions
     * and never above the list.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Positions are layout positions, so row 0 is whichever item is laid out first.
            int pos = parent.getChildLayoutPosition(view);
            if(pos != 0)
                outRect.top = spacing;
        }
    }

    /**
     * Must run after setContentView and after feedback is set, because the adapter reads question
     * ids from the survey.
     */
    private void setupQuestionList() {
        RecyclerView rv = ButterKnife.findById(this, R.id.feedback_questions);
        rv.setHasFixedSize(false);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(createQuestionAdapter());
        rv.addItemDecoration(new SpacingDecoration(
                (int)getResources().getDimension(R.dimen.feedback_question_spacing)));
    }

    private QuestionAdapter createQuestionAdapter() {
        QuestionAdapter questionAdapter = new QuestionAdapter();
        // Stable ids come from getItemId, which returns the survey's question ids, so those ids
        // must be unique within the survey.
        questionAdapter.setHasStableIds(true);

        return questionAdapter;
    }

    private class QuestionAdapter
            extends RecyclerView.Adapter {
        /**
         * Filled lazily from the survey and never refreshed, so an adapter keeps the ids it first
         * read; questionChange makes a new adapter to pick up changes.
         */
        private int [] questionIds;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            QuestionAdapter.QuestionHolder holder2 = (QuestionAdapter.QuestionHolder) holder;
            bindQuestion(holder2, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateQuestionView(parent, viewType);
        }

        public QuestionAdapter.QuestionHolder inflateQuestionView(ViewGroup parent, int viewType) {
            QuestionView questionView = (QuestionView)LayoutInflater.from(FeedbackActivity.this)
                    .inflate(getLayoutForType(viewType), parent, false);
            return new QuestionAdapter.QuestionHolder(questionView);
        }

        public void bindQuestion(QuestionAdapter.QuestionHolder holder, int position) {
            // The position maps to a question id, and the id then maps to the question in the
            // survey.
            Survey.Question question = getQuestion(position);
            QuestionView qv = (QuestionView) holder.questionView;
            qv.setQuestion(question);
        }

        public int getItemCount() {
            int count = getQuestionIds().length;
            return count;
        }

        @Override
        public int getItemViewType(int pos) {
            Survey.Question question = getQuestion(pos);
            // The question's type value becomes the view type, which getLayoutForType turns back
            // into a layout.
            return getQuestionType(question.getType().value);
        }

        // The question type value is used directly as the view type
        private int getQuestionType(int value) {
            return value;
        }

        public Survey.Question getQuestion(int pos) {
            // The narrowing cast is lossless because every id comes from an int array.
            int id = (int)getItemId(pos);

            Survey feedback = FeedbackActivity.this.feedback;
            Survey.Question question = feedback.getQuestion(id);

            return question;
        }

        @Override
        public long getItemId(int pos) {
            return getQuestionIds()[pos];
        }

        private int [] getQuestionIds() {
            if(questionIds == null) {
                FeedbackActivity activity = FeedbackActivity.this;
                Survey feedback = activity.feedback;
                questionIds = feedback.reachableQuestionIds();
            }

            return questionIds;
        }

        /**
         * Types 0 and 1 map to the two choice layouts, and any other value falls back to the text
         * layout; for example, type 5 gives question_text.
         */
        private int getLayoutForType(int type) {
            int layout = -1;
            switch(type) {
                case 0:
                    layout = R.layout.question_multiple_choice;
                    break;
                case 1:
                    layout = R.layout.question_multiple_option;
                    break;
                default:
                    layout = R.layout.question_text;
            }

            return layout;
        }

        public class QuestionHolder
                extends RecyclerView.ViewHolder {
            /**
             * Holds the inflated QuestionView; bindQuestion casts it back to set each question.
             */
            public View questionView;
            public QuestionHolder(View view) {
                super(view);
                questionView = view;
            }
        }
    }
}
