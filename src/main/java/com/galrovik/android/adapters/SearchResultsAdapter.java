/*
 * Shows a header row naming the search keyword, followed by the search items, so the list is one
 * row longer than items and position p maps to items[p - 1]. Rows have three view types, 0 for a
 * result, 1 for a promotion and 2 for the header, each with its own layout and holder fields.
 * getViewTypeCount declares all three, so recycled views only return to rows of the same type.
 * Results and promotions render HTML fields and open their link on tap, each through a different
 * action.
 */
package com.galrovik.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrovik.android.R;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.listeners.UrlRouteAction;
import com.galrovik.android.listeners.WebFallbackAction;
import com.galrovik.android.models.AbstractSearchModel;
import com.galrovik.android.models.SearchPromotionModel;
import com.galrovik.android.models.SearchResultModel;

import java.util.List;
import java.util.Map;

public final class SearchResultsAdapter extends BaseAdapter {


	/**
	 * The inflater of this adapter's own context.
	 */
	private LayoutInflater inflater;
	private final String logTag = "RS.SearchItemAdapter";


	private Context context;
	private String keyword;
	private List<AbstractSearchModel> items;


	public SearchResultsAdapter(Context context, String keyword, List<AbstractSearchModel> items) {
		this.context = context;
		this.keyword = keyword;
		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	public final int getCount() {
		// One extra row holds the header; for example, 4 items give 5 rows.
		return this.items.size() + 1;
	}


	public final Object getItem(int position) {
		return this.getModelAt(position);
	}


	public final int getItemViewType(int position) {
		// Position 0 maps to null, so it is the header. A null element in items would also be
		// typed as a header.
		if (this.getModelAt(position) == null) {
			return 2;
		}
		AbstractSearchModel model = this.getModelAt(position);
		if (model instanceof SearchPromotionModel) {
			return 1;
		}
		return 0;
	}


	private AbstractSearchModel getModelAt(int position) {
		// Valid positions run from 0 to items.size(); anything else throws from List.get.
		if (position == 0) {
			return null;
		}
		return this.items.get(position - 1);
	}


	public final View getView(int position, View convertView, ViewGroup parent) {
		int viewType = this.getItemViewType(position);
		AbstractSearchModel model = this.getModelAt(position);
		SearchItemHolder holder;

		try {
			// Matches getItemViewType, which already types a null model as 2.
			if (model == null) viewType = 2;

			if (convertView == null) {
				holder = new SearchItemHolder();

				// Each layout fills only the holder fields it has. The header holder carries only
				// title, so its other fields stay null.
				switch (viewType) {
					case 0:
						convertView = this.inflater.inflate(R.layout.search_list_item, parent, false);
						holder.container = (LinearLayout) convertView.findViewById(R.id.search_container);
						holder.description = (TextView) convertView.findViewById(R.id.search_description);
						holder.image = (ImageView) convertView.findViewById(R.id.search_image);
						holder.link = (TextView) convertView.findViewById(R.id.search_link);
						holder.title = (TextView) convertView.findViewById(R.id.search_title);
						break;
					case 1:
						convertView = this.inflater.inflate(R.layout.search_promotion_item, parent, false);
						holder.container = (LinearLayout) convertView.findViewById(R.id.promotion_container);
						holder.link = (TextView) convertView.findViewById(R.id.promotion_link);
						holder.title = (TextView) convertView.findViewById(R.id.promotion_title);
						break;
					case 2:
						convertView = this.inflater.inflate(R.layout.search_list_header, parent, false);
						holder.title = (TextView) convertView.findViewById(R.id.search_header);
						break;
				}

				if (convertView != null) {
					convertView.setTag(holder);
				}
			}
			else {
				holder = (SearchItemHolder) convertView.getTag();
			}

			// Binding runs on new and recycled views alike, so each shown field is reset for the
			// current row.
			switch (viewType) {
				case 0:
					SearchResultModel searchModel = (SearchResultModel) model;

					holder.description.setText(AppUtils.fromHtmlCompat(searchModel.htmlSnippet));
					holder.link.setText(AppUtils.fromHtmlCompat(searchModel.htmlFormattedUrl));
					holder.title.setText(AppUtils.fromHtmlCompat(searchModel.htmlTitle));

					// Only the first thumbnail's src is loaded, with the category default drawable
					// as placeholder; a result without one shows the default.
					AppUtils.loadImage(this.context, holder.image, null, R.drawable.img_category_default);
					if (searchModel.pagemap != null && searchModel.pagemap.containsKey("thumbnail")) {
						List<Map<String, Object>> thumbnails = searchModel.pagemap.get("thumbnail");
						if (!AppUtils.isEmptyList(thumbnails) && thumbnails.get(0).containsKey("src")) {
							// The thumbnail src is cast to String; any other value type throws and
							// is caught below.
							String src = (String) thumbnails.get(0).get("src");
							AppUtils.loadImage(this.context, holder.image, src, R.drawable.img_category_default);
						}
					}

					// Results open through UrlRouteAction, while promotions use WebFallbackAction.
					holder.container.setOnClickListener(new UrlRouteAction(this.context, searchModel.link));

					break;
				case 1:
					SearchPromotionModel promoModel = (SearchPromotionModel) model;

					holder.link.setText(AppUtils.fromHtmlCompat(promoModel.displayLink));
					holder.title.setText(AppUtils.fromHtmlCompat(promoModel.htmlTitle));
					holder.container.setOnClickListener(new WebFallbackAction(this.context, promoModel.link));

					break;
				case 2:
					// The header text is the search_results format string filled with the keyword.
					holder.title.setText(this.context.getString(R.string.search_results, this.keyword));
					break;
			}
		} catch (Exception error) {
			error.printStackTrace();
		}

		return convertView;
	}


	public final int getViewTypeCount() {
		// Must equal the number of types getItemViewType returns, here 0 to 2.
		return 3;
	}


	public final long getItemId(int position) {
		return position;
	}



	private final class SearchItemHolder {

		LinearLayout container;
		TextView description;
		ImageView image;
		TextView link;
		TextView title;
	}

}
