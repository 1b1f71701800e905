/*
 * Shows the widget tutorial as swipeable pages by giving the layout's ViewPager a
 * TutorialPagerAdapter.
 */
package com.galrovik.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.galrovik.android.R;
import com.galrovik.android.adapters.TutorialPagerAdapter;

/**
 * Shows the widget tutorial pages.
 */
public class WidgetTutorialActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_tutorial);
		((ViewPager) findViewById(R.id.tutorial_pager)).setAdapter(new TutorialPagerAdapter());
	}
}
