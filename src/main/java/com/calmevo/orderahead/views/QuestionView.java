/*
 * Abstract base for survey question views. setQuestion stores the question in a protected field
 * for subclasses and writes its question text into the optional question_title view; a null
 * question would fail on the field read.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.Survey;

public abstract class QuestionView extends LinearLayout {

    protected abstract Survey.Question getQuestion();

    public QuestionView(Context context, AttributeSet oAttrs) {
        super(context, oAttrs);
    }

    protected Survey.Question question;

    public void setQuestion(Survey.Question question) {
        this.question = question;
        ViewUtils.setTextByIdOptional(this, R.id.question_title, question.question);
    }


}
