/*
 * Supplies a fixed list of five tutorial pages to a ViewPager, each pairing a text resource with
 * an image resource on a shared layout. instantiateItem inflates a page, adds it to the pager and
 * returns the page view itself as the page's key. That is why isViewFromObject compares by
 * identity, and why destroyItem casts the key back to a View to remove it.
 */
package com.galrovik.android.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovik.android.R;

import java.util.Arrays;
import java.util.List;

public final class TutorialPagerAdapter extends PagerAdapter {

	/**
	 * List order is page order, and position indexes this list.
	 */
	private static final List<TutorialStep> steps = Arrays.asList(
		new TutorialStep(R.string.tutorial_step0, R.drawable.img_widget_welcome),
		new TutorialStep(R.string.tutorial_step1, R.drawable.img_widget_guide_01),
		new TutorialStep(R.string.tutorial_step2, R.drawable.img_widget_guide_02),
		new TutorialStep(R.string.tutorial_step3, R.drawable.img_widget_guide_03),
		new TutorialStep(R.string.tutorial_step4, R.drawable.img_widget_guide_04)
	);


	@Override
	public Object instantiateItem(final ViewGroup pager, final int position) {
		final TutorialStep step = TutorialPagerAdapter.steps.get(position);

		// Inflated without attaching, so the explicit addView below adds it exactly once.
		final View root = LayoutInflater.from(pager.getContext()).inflate(R.layout.tutorial_page, pager, false);
		final TextView copy = (TextView) root.findViewById(R.id.tutorial_card_text);
		final ImageView image = (ImageView) root.findViewById(R.id.tutorial_card_image);

		copy.setText(step.textResId);
		image.setImageResource(step.imageResId);
		pager.addView(root);

		return root;
	}


	@Override
	public int getCount() {
		return TutorialPagerAdapter.steps.size();
	}

	@Override
	public void destroyItem(ViewGroup pager, int position, Object view) {
		pager.removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}







	private final static class TutorialStep {

		int textResId;
		int imageResId;


		private TutorialStep(final int textResId, final int imageResId) {
			this.textResId = textResId;
			this.imageResId = imageResId;
		}
	}


}
