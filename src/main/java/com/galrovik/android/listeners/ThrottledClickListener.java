package com.galrovik.android.listeners;

import android.view.View;

/**
 * Click listener that takes one click at a time: a click clears {@link #enabled}
 * and runs {@link #onThrottledClick()}; further clicks are ignored until the
 * subclass sets it back.
 */
public abstract class ThrottledClickListener implements View.OnClickListener {

	/** Whether the next click is handled */
	public boolean enabled = true;

	/** @see View.OnClickListener#onClick(View) */
	@Override
	public void onClick(View v) {
		// A subclass that never sets enabled back leaves its view ignoring every later click.
		if(!enabled) {
			return;
		}
		// Cleared before the handler runs, so a click that comes while the handler is busy is
		// dropped.
		enabled = false;
		onThrottledClick();
	}

	/** Handles an accepted click; set {@link #enabled} back when done */
	public abstract void onThrottledClick();
}
