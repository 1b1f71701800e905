package com.galrovik.android.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galrovik.android.activities.ContributeActivity;
import com.galrovik.android.models.CollectionModel;

/**
 * Opens {@link ContributeActivity}, contributing to a collection when one is given
 */
public final class ContributeClickListener extends ThrottledClickListener {

	/** Parent context */
	private Context context;

	/** Collection to contribute to, null for a top-level contribution */
	private CollectionModel parent;

	/**
	 * Main constructor
	 * @param context parent context
	 * @param parent collection, or null
	 */
	public ContributeClickListener(Context context, CollectionModel parent) {
		// context must be an Activity, since the click casts it to start the screen.
		this.context = context;
		this.parent = parent;
	}

	/** @see ThrottledClickListener#onThrottledClick() */
	@Override
	public final void onThrottledClick() {
		Intent contribute = new Intent(context, ContributeActivity.class);
		// A null parent is put as a null extra, marking a top-level contribution.
		contribute.putExtra("parent", parent);
		((Activity) context).startActivityForResult(contribute, 0);

		// Set back at once; the result of the started screen is not awaited.
		enabled = true;
	}
}
