package com.galrovik.android.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galrovik.android.activities.CollectionActivity;
import com.galrovik.android.models.CollectionModel;

/**
 * Opens a {@link CollectionModel} in {@link CollectionActivity}
 */
public final class OpenCollectionListener extends ThrottledClickListener {

	/** Parent context */
	private Context context;

	/** Preloaded collection for seamless transition */
	private CollectionModel collection;

	/**
	 * Main constructor
	 * @param context parent context
	 * @param collection to open
	 */
	public OpenCollectionListener(Context context, CollectionModel collection) {
		// collection must not be null: both extras below are read from it on click.
		this.context = context;
		this.collection = collection;
	}

	/** @see ThrottledClickListener#onThrottledClick() */
	@Override
	public final void onThrottledClick() {
		Intent slideCollection = new Intent(context, CollectionActivity.class);
		// The id goes along with the whole model, so the screen can draw the preloaded copy at
		// once.
		slideCollection.putExtra("id", collection.id);
		slideCollection.putExtra("preload", collection);
		((Activity) context).startActivityForResult(slideCollection, 0);

		// Set back at once; the started screen's result is not awaited.
		enabled = true;
	}
}
