package com.galrovik.android.listeners;

import android.content.Context;

import com.galrovik.android.activities.ContentActivity;
import com.galrovik.android.models.CategoryModel;

/**
 * Shows the content of a category on the main screen
 */
public final class CategoryClickListener extends ThrottledClickListener {

	/** Parent context, a {@link ContentActivity} */
	private Context context;

	/** Category to show */
	private CategoryModel category;

	/**
	 * Main constructor
	 * @param context parent context
	 * @param category to show
	 */
	public CategoryClickListener(Context context, CategoryModel category) {
		// context must be a ContentActivity; onThrottledClick casts it and would throw
		// ClassCastException otherwise.
		this.context = context;
		this.category = category;
	}

	/** @see ThrottledClickListener#onThrottledClick() */
	@Override
	public final void onThrottledClick() {
		((ContentActivity) context).showCategory(category.name);

		// Set back at once, since nothing here waits on a reply.
		enabled = true;
	}
}
