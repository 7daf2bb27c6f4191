/*
 * Shows a multiple-option survey question as a grid of check boxes, one per answer, of which any
 * number may be checked. setQuestion rebuilds the grid only when handed a different question
 * object. The adapter reads each box's checked state from the question and writes user changes
 * back through setChecked, so the question, not the views, holds the selection.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;

import butterknife.ButterKnife;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.Survey;

public class MultipleOptionQuestionView extends QuestionView {
  public MultipleOptionQuestionView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setQuestion(Survey.Question newQuestion) {
    // Passing the same question object again leaves the grid and its checked boxes untouched.
    if (newQuestion != question) {
      super.setQuestion(newQuestion);

      ViewUtils.setTextByIdOptional(MultipleOptionQuestionView.this, R.id.question_title, question.question);

      GridView grid = (GridView) ButterKnife.findById(MultipleOptionQuestionView.this, R.id.question_multiple_option_options);

      grid.setAdapter(new OptionAdapter());

      // Example: 3 answers give one column of three rows, while 4 answers keep the column count
      // set in the layout.
      if (getQuestion().answers.length % 2 == 1) {
        // odd option counts use a single column
        grid.setNumColumns(1);
      }
    }
  }

  @Override
  protected Survey.MultipleOptionQuestion getQuestion() {
    return (Survey.MultipleOptionQuestion) question;
  }

  private class OptionAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return MultipleOptionQuestionView.this.getQuestion().answers.length;
    }

    @Override
    public Object getItem(int position) {
      return getOption(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      CheckBox button;

      if (convertView == null) {
        // The layout must inflate a CheckBox, or this cast throws ClassCastException.
        button = (CheckBox) LayoutInflater.from(MultipleOptionQuestionView.this.getContext())
            .inflate(R.layout.button_feedback_grey, parent, false);
      } else {
        button = (CheckBox) convertView;
      }

      button.setText(getOption(position));

      // The old listener is cleared before the checked state is set, so a recycled view's old
      // listener does not write that state to its previous position.
      button.setOnCheckedChangeListener(null);
      button.setChecked(getQuestion().isChecked(position));

      // position is captured at each bind, so once a recycled view is rebound, its new listener
      // writes to the new position.
      button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          getQuestion().setChecked(position, isChecked);
        }
      });

      return button;
    }

    public String getOption(int position) {
      return MultipleOptionQuestionView.this.getQuestion().answers[position];
    }
  }
}
