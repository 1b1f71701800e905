/*
 * Feeds a list view with one header row followed by one button row per category. Position 0 and
 * any null category use view type 1, which inflates the header layout and fills it with fixed
 * header and subheader strings. Other positions use type 0, which shows the category's locale
 * name, an icon loaded through AppUtils, and a click listener built from that category. A holder
 * kept in each inflated view's tag lets recycled views skip the findViewById lookups.
 */
package com.galrovik.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovik.android.R;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.listeners.CategoryClickListener;
import com.galrovik.android.models.CategoryModel;

import java.util.List;

public final class CategoryAdapter extends BaseAdapter {
    private final String logTag = "RS.CategoryItemAdapter";
    /**
     * The inflater of this adapter's own context.
     */
    private LayoutInflater inflater = null;
    private Context context;
    private List<CategoryModel> categories;

    /**
     * The list is stored by reference, not copied, so count and positions follow whatever the
     * caller's list holds.
     */
    public CategoryAdapter(Context context, List<CategoryModel> categories) {
        this.context = context;
        this.categories = categories;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final int getCount() {
        // The extra row is the header at position 0, so three categories give a count of four.
        return this.categories.size() + 1;
    }

    public final Object getItem(int position) {
        // Positions are shifted by one past the header, and position 0 has no model, so it yields
        // null.
        return position == 0 ? null : this.categories.get(position - 1);
    }

    public final long getItemId(int position) {
        return position;
    }

    /**
     * The two layouts are recycled separately: type 0 for category rows and type 1 for the header.
     */
    public final int getViewTypeCount() {
        return 2;
    }


    public final int getItemViewType(int position) {
        // A null entry is drawn as a header because a category row would have nothing to bind;
        // position 2 checks categories.get(1).
        if (position == 0 || this.categories.get(position - 1) == null) {
            return 1;
        }
        return 0;
    }


    public final View getView(int position, View convertView, ViewGroup parent) {
        CategoryModel category;
        int type = getItemViewType(position);
        CategoryViewHolder viewHolder = null;
        if (position == 0) {
            category = null;
        } else {
            category = this.categories.get(position - 1);
        }
        View vi = convertView;
        try {
            // Repeats the null rule of getItemViewType so the layout and the model agree before
            // binding.
            if (category == null) {
                type = 1;
            }
            // Only a freshly inflated view gets a new holder; a recycled view already carries a
            // holder for its own type, because the list passes back only views of the type
            // returned for that position.
            if (convertView == null) {
                viewHolder = new CategoryViewHolder();
                View inflatedView = null;
                switch (type) {
                    case 0:
                        inflatedView = inflater.inflate(R.layout.category_list_item, parent, false);
                        vi = inflatedView;
                        viewHolder.categoryButton = (Button) inflatedView.findViewById(R.id.category_view_btn);
                        viewHolder.categoryImage = (ImageView) inflatedView.findViewById(R.id.category_image);
                        break;
                    case 1:
                        inflatedView = inflater.inflate(R.layout.content_list_header, parent, false);
                        vi = inflatedView;
                        viewHolder.contentHeader = (TextView) inflatedView.findViewById(R.id.content_header);
                        // The header stores its icon in the categoryImage slot, but the binding
                        // below loads nothing into it.
                        viewHolder.categoryImage = (ImageView) inflatedView.findViewById(R.id.content_header_icon);
                        viewHolder.contentSubheader = (TextView) inflatedView.findViewById(R.id.content_subheader);
                        break;
                    default:
                        break;
                }
                if (vi != null) {
                    vi.setTag(viewHolder);
                }
            } else {
                viewHolder = (CategoryViewHolder) convertView.getTag();
            }
            // Binding runs for both new and recycled views, so text, listener and image are reset
            // each time a row is shown.
            switch (type) {
                case 0:
                    viewHolder.categoryButton.setText(category.localeName);
                    // A new listener on each bind ties the button to the category now at this
                    // position rather than the one the recycled view showed before.
                    viewHolder.categoryButton.setOnClickListener(new CategoryClickListener(this.context, category));
                    AppUtils.loadImage(this.context, viewHolder.categoryImage, category.icon, R.drawable.img_category_default);
                    break;
                case 1:
                    viewHolder.contentHeader.setText(R.string.category_header);
                    viewHolder.contentSubheader.setText(R.string.category_subheader);
                    break;
                default:
                    break;
            }
            return vi;
        } catch (Exception e) {
            e.printStackTrace();
            return vi;
        }
    }

    /**
     * A header row leaves categoryButton unset, and a category row leaves both text fields unset.
     */
    private static final class CategoryViewHolder {
        Button categoryButton;
        ImageView categoryImage;
        TextView contentHeader;
        TextView contentSubheader;

        private CategoryViewHolder() {
        }
    }
}
