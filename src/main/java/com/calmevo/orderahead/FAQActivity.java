/*
 * Shows the support FAQ as a list of categories, each with a header row and its questions. refresh
 * sets the loading state, fetches JSON from ApiUrls.faqUrl() with Ion, and on a valid result
 * switches to the list state and calls populateFaqList; otherwise it shows the error state.
 * populateFaqList groups questions under their categories, orders the categories by priority and
 * hands one FaqCategoryAdapter per category to a CompositeAdapter. FAQItemHolder binds each
 * question row's views through ButterKnife.
 */
package com.calmevo.orderahead;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.calmevo.orderahead.activitywrappers.ListStateActivity;
import com.calmevo.orderahead.app.ApiUrls;
import com.calmevo.orderahead.json.JsonArrayWrapper;
import com.calmevo.orderahead.json.JsonObjectWrapper;
import com.calmevo.orderahead.lib.CompositeAdapter;
import com.calmevo.orderahead.lib.ResultChecks;
import com.calmevo.orderahead.lib.ViewUtils;

import java.util.Arrays;
import java.util.Comparator;

public class FAQActivity extends ListStateActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Configure the action bar
		final ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setLogo(R.drawable.ic_activity_title_support);

		setContentView(R.layout.activity_faq);

		refresh(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void refresh(View v)
	{
		setViewState(0);
		((com.koushikdutta.ion.builder.Builders.Any.B) com.koushikdutta.ion.Ion.with(this).load(ApiUrls.faqUrl())).asJsonObject()
				.setCallback(new com.koushikdutta.async.future.FutureCallback<com.google.gson.JsonObject>()
				{
					@Override
					public void onCompleted(Exception e, com.google.gson.JsonObject data)
					{
						// Both the exception and the parsed object go to
						// ResultChecks.isValidResult; only a passing result reaches
						// populateFaqList, and any other gives state 1.
						if(ResultChecks.isValidResult(e, data))
						{
							FAQActivity.this.setViewState(2);
							populateFaqList(new JsonObjectWrapper(data));
						}
						else
							FAQActivity.this.setViewState(1);
					}
				});
	}

	/**
	 * Expects categories and questions arrays, with each question linked to a category by
	 * faq_category_id. The category objects are changed in place: each gets a fresh questions
	 * array, and the last one after sorting gets a last flag.
	 */
	private void populateFaqList(JsonObjectWrapper response)
	{
		// Index each category by its id, with an empty list of questions
		SparseArray<JsonObjectWrapper> mapping = new SparseArray<JsonObjectWrapper>();
		JsonArrayWrapper categories = response.getArray("categories");
		for(int i = 0; i < categories.size(); i++)
		{
			JsonObjectWrapper category = categories.getJsonObject(i);
			category.putArray("questions", new JsonArrayWrapper());
			// A category that repeats an earlier id replaces it in the map, so only the later one
			// is shown.
			mapping.put(category.getInt("id"), category);
		}

		// Place each question into its appropriate array
		JsonArrayWrapper questions = response.getArray("questions");
		for(int i = 0; i < questions.size(); i++)
		{
			JsonObjectWrapper question = questions.getJsonObject(i);
			final JsonObjectWrapper category = mapping.get(question.getInt("faq_category_id"));
			// A question whose category id is not listed is skipped.
			if(category == null)
				continue;
			category.getArray("questions").addJsonObject(question);
		}

		// Sort the categories by priority
		JsonObjectWrapper[] sorted = new JsonObjectWrapper[mapping.size()];
		// SparseArray keeps values ordered by key, so this copy starts in id order before the
		// priority sort.
		for(int i = 0; i < mapping.size(); i++)
			sorted[i] = mapping.valueAt(i);

		Arrays.sort(sorted, new Comparator()
		{
			@Override
			public int compare(Object lhs, Object rhs)
			{
				return compareByPriority((JsonObjectWrapper)lhs, (JsonObjectWrapper)rhs);
			}

			public int compareByPriority(JsonObjectWrapper lhs, JsonObjectWrapper rhs)
			{
				// Higher priority sorts first: comparing priority 1 with priority 5 returns 5 - 1
				// = 4, placing the priority 5 category ahead. Arrays.sort on objects is stable, so
				// equal priorities keep their id order.
				return rhs.getInt("priority") - lhs.getInt("priority");
			}
		});
		// Marks the final category, if the response had any.
		if(sorted.length > 0)
			sorted[sorted.length - 1].putBoolean("last", true);

		// Deliver it to the list
		FaqCategoryAdapter[] adapters = new FaqCategoryAdapter[sorted.length];
		for(int i = 0; i < adapters.length; i++)
			adapters[i] = new FaqCategoryAdapter(this, sorted[i]);
		final ListView listView = ButterKnife.findById(this, R.id.shared_view_list);
		listView.setAdapter(new CompositeAdapter(adapters, false));
	}

	/**
	 * ButterKnife.bind fills both fields before the answer gets LinkMovementMethod, which makes
	 * links in the HTML answer tappable; reversing the two steps would use an unset field.
	 */
	public static class FAQItemHolder
	{
		@Bind(R.id.faq_question)
		TextView questionView;

		@Bind(R.id.faq_answer)
		TextView answerView;

		public FAQItemHolder(View view)
		{
			ButterKnife.bind(this, view);

			answerView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * One list section per category, reading its rows from the questions array that
	 * populateFaqList attached; the header shows the category name.
	 */
	private class FaqCategoryAdapter extends CompositeAdapter.SectionAdapter
	{
		private final Context context;
		private final JsonObjectWrapper category;

		@Override
		public Object getItem(int position)
		{
			return getQuestionAt(position);
		}

		public FaqCategoryAdapter(Context context, JsonObjectWrapper category)
		{
			this.context = context;
			this.category = category;
		}

		private JsonArrayWrapper getQuestions()
		{
			return category.getArray("questions");
		}

		private JsonObjectWrapper getQuestion(int position)
		{
			return getQuestions().getJsonObject(position);
		}

		@Override
		public int getCount()
		{
			return getQuestions().size();
		}

		public JsonObjectWrapper getQuestionAt(int position)
		{
			return getQuestions().getJsonObject(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are positions within this section, so rows in different categories can share an
			// id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			FAQItemHolder holder;
			// Recycled rows reuse the FAQItemHolder in their tag; new rows inflate custom_faq_item
			// and create one.
			if(convertView != null)
				holder = (FAQItemHolder) convertView.getTag();
			else
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.custom_faq_item, parent, false);
				holder = new FAQItemHolder(convertView);
				convertView.setTag(holder);
			}

			JsonObjectWrapper question = getQuestion(position);
			holder.questionView.setText(question.getString("question"));
			// Answers are parsed as HTML, while questions are set as plain text.
			holder.answerView.setText(Html.fromHtml(question.getString("answer")));

			return convertView;
		}

		@Override
		public int getHeaderViewType()
		{
			return 0;
		}

		@Override
		public Object getHeaderItem()
		{
			return null;
		}

		@Override
		public View getHeaderView(View convertView, ViewGroup parent)
		{
			// Header views keep no holder; the name is set by view id each time, using the store
			// menu group header layout.
			if(convertView == null)
			{
				final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.custom_store_menu_group_header, parent, false);
			}

			ViewUtils.setTextByIdOptional(convertView, R.id.left_aligned_text, category.getString("name"));

			return convertView;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Question rows use type 1 and headers type 0, the two types reported by
			// getViewTypeCount.
			return 1;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}
	}
}
