package com.calmevo.orderahead.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.model.Survey;

/**
 * A free-text survey question: what is typed becomes the question's answer.
 */
public class TextQuestionView extends QuestionView {
  private boolean watching = false;

  public TextQuestionView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setQuestion(Survey.Question newQuestion) {
    if (newQuestion != question) {
      super.setQuestion(newQuestion);

      EditText answer = (EditText) ButterKnife.findById(this, R.id.question_text_answer);
      // The saved text is shown before the watcher is added, so showing it is not an answer change.
      answer.setText(getQuestion().getText());

      // One watcher per view; it always writes to the question bound last.
      if (!watching) {
        watching = true;
        answer.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
          }

          @Override
          public void afterTextChanged(Editable s) {
            if (!s.toString().equals(getQuestion().getText())) {
              getQuestion().setText(s.toString());
            }
          }
        });
      }
    }
  }

  @Override
  protected Survey.TextQuestion getQuestion() {
    return (Survey.TextQuestion) question;
  }
}
