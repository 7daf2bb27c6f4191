package com.calmevo.orderahead.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import butterknife.ButterKnife;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.Survey;

public class MultipleChoiceQuestionView extends QuestionView {

  private RadioButton[] starButtons;

  public MultipleChoiceQuestionView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setQuestion(Survey.Question newQuestion) {
    // The same question instance is ignored, so views are not rebuilt and the seek bar listener
    // not replaced.
    if (newQuestion != question) {
      super.setQuestion(newQuestion);

      LayoutInflater inflater = LayoutInflater.from(getContext());

      final Survey.MultipleChoiceQuestion choiceQuestion = getQuestion();

      if (isStarRating()) {
        RadioGroup starSelector = (RadioGroup) ButterKnife.findById(this, R.id.question_multiple_choice_choices_stars);
        starSelector.removeAllViews();

        // The star buttons are rebuilt for each new question; setStars depends on this array
        // matching answers.length.
        starButtons = new RadioButton[choiceQuestion.answers.length];

        for (int i = 0; i < choiceQuestion.answers.length; i++) {
          // Spacers go only between stars, so n stars use n-1 spacers.
          if (i != 0) {
            // space between neighbouring stars

            View space = inflater.inflate(R.layout.question_multiple_choice_star_space, starSelector, false);
            starSelector.addView(space);


          }


          starButtons[i] = (RadioButton) inflater.inflate(R.layout.question_multiple_choice_star, starSelector, false);
          starSelector.addView(starButtons[i]);

        }

        if (choiceQuestion.hasSelection()) {
          setStars(choiceQuestion.getSelectedIndex());
        }

        SeekBar seekBar = (SeekBar) ButterKnife.findById(MultipleChoiceQuestionView.this, R.id.question_multiple_choice_choices_star_seekbar);
        // Progress 0..length-1 maps directly onto answer indices; e.g. 5 answers give a max of 4.
        seekBar.setMax(choiceQuestion.answers.length - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          // Without a prior selection, the first touch records the current progress even if the
          // thumb is not moved.
          private boolean touched = choiceQuestion.hasSelection();

          /**
           * press:
           * <p/>
           * Called when the user starts dragging the thumb.
           * @param seekBar the SeekBar whose progress has changed
           */
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            if (!touched) {
              touched = true;

              applyProgress(seekBar.getProgress());
            }
          }

          /**
           * lift:
           * <p/>
           * Called when the user stops dragging the thumb.
           * @param seekBar the SeekBar whose progress has changed
           */
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          /**
           * new progress:
           * <p/>
           * Called when the progress level has changed. This change could be
           * for the user dragging the thumb, using the arrow keys, or calling
           * {@link SeekBar#setProgress(int)}.
           * @param seekBar  the SeekBar whose progress has changed
           * @param progress the current progress level. This will be in the range 0..max where max
           *                 was set by {@link SeekBar#setMax(int)}.
           * @param fromUser True if the progress change was initiated by the user.
           */
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            applyProgress(progress);
          }

          private void applyProgress(int progress) {

            setStars(progress);

            choiceQuestion.selectAnswer(progress);
          }
        });
      } else {
        GridView grid = (GridView) ButterKnife.findById(MultipleChoiceQuestionView.this, R.id.question_multiple_choice_choices);

        ChoiceAdapter adapter = new ChoiceAdapter();

		grid.setAdapter(adapter);

        // Odd counts use one column so no row is left half-filled.
        if (getQuestion().answers.length % 2 == 1) {
          // odd choice counts use a single column
          grid.setNumColumns(1);
        }
      }
    }
  }

  private final boolean isStarRating() {
    return getQuestion().getDecorator() != null &&
        getQuestion().getDecorator().equals("stars");
  }

  /**
   * Stars 0..count are active and the rest default; e.g. count 2 of 5 fills three stars. A count
   * outside range fills all.
   */
  private void setStars(int count) {
    // special handling for rating stars

    int selected = R.drawable.ic_feedback_star_active;
    int deselected = R.drawable.ic_feedback_star_default;

    for (int i = 0; i < starButtons.length; i++) {
      ViewUtils.setBackgroundCompat(starButtons[i], ContextCompat.getDrawable(getContext(), selected));

      // The switch comes after painting index count, so the selected star is itself active.
      if (i == count) {
        // everything after this point is a non-selection
        selected = deselected;
      }
    }
  }

  @Override
  protected Survey.MultipleChoiceQuestion getQuestion() {
    return (Survey.MultipleChoiceQuestion) question;
  }

  private class ChoiceAdapter extends BaseAdapter implements View.OnClickListener {
    private RadioButton selectedButton;

    @Override
    public int getCount() {
      return MultipleChoiceQuestionView.this.getQuestion().answers.length;
    }

    @Override
    public Object getItem(int position) {
      return getChoice(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      RadioButton button;

      if (convertView == null) {
        button = (RadioButton) LayoutInflater.from(MultipleChoiceQuestionView.this.getContext())
            .inflate(R.layout.radio_button_feedback_grey, parent, false);
      } else {
        button = (RadioButton) convertView;
      }

      button.setText((String) getItem(position));

      // Checked state comes from the model, so recycled buttons show the right selection.
      button.setChecked(MultipleChoiceQuestionView.this.getQuestion().getSelectedIndex() == position);
      if (button.isChecked()) {
        selectedButton = button;
      }

      button.setOnClickListener(this);

      // The tag carries the answer index read back in onClick; it is reset on each bind because
      // views are recycled.
      button.setTag(position);

      return button;
    }

    public String getChoice(int position) {
      return MultipleChoiceQuestionView.this.getQuestion().answers[position];
    }

    @Override
    public void onClick(View view) {
      // handle radio button clicks manually
      RadioButton button = ((RadioButton) view);

      // Only the button last clicked or shown checked is unchecked; a recycled or rebound button
      // is corrected by getView from the model.
      if (selectedButton != null) {
        selectedButton.setChecked(false);

      }

	    button.setChecked(true);

      selectedButton = button;

      MultipleChoiceQuestionView.this.getQuestion().selectAnswer((Integer)button.getTag());
    }
  }
}
