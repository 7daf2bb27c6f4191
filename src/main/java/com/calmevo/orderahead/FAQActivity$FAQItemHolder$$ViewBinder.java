/*
 * Binds an FAQItemHolder's two text fields to the faq_question and faq_answer views found under
 * the given source, failing when either is missing; unbind clears both fields again.
 */
package com.calmevo.orderahead;

import android.view.View;

import butterknife.ButterKnife;

public class FAQActivity$FAQItemHolder$$ViewBinder<T extends com.calmevo.orderahead.FAQActivity.FAQItemHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.faq_question, "field 'questionView'");
    target.questionView = finder.castView(view, R.id.faq_question, "field 'questionView'");
    view = finder.findRequiredView(source, R.id.faq_answer, "field 'answerView'");
    target.answerView = finder.castView(view, R.id.faq_answer, "field 'answerView'");
  }

  @Override public void unbind(T target) {
    target.questionView = null;
    target.answerView = null;
  }
}
