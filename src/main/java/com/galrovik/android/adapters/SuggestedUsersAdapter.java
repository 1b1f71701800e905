/*
 * Lists suggested users for picking, and each row shows a name, an avatar and a check mark that a
 * tap toggles. Picks are kept in selectedUsers, which is public so callers can read them, and the
 * constructor swaps a null list for an empty one. getView normalizes the icon URL, loads it and
 * styles the row from selectedUsers. It then attaches a per-position click listener that toggles
 * membership and restyles the tapped row.
 */
package com.galrovik.android.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrovik.android.R;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.models.SuggestedUserModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public final class SuggestedUsersAdapter extends BaseAdapter {


	private LayoutInflater inflater;
	private final String logTag = "RS.UserItemAdapter";


	private Context context;
	/**
	 * Holds one listener per position, created on that position's first bind. Each listener keeps
	 * the user it was created with.
	 */
	private SparseArray<View.OnClickListener> clickListeners = new SparseArray<>();
	private List<SuggestedUserModel> users;
	/**
	 * Membership is tested with contains and remove, so it follows SuggestedUserModel's equals.
	 */
	public List<SuggestedUserModel> selectedUsers;


	public SuggestedUsersAdapter(Context context, List<SuggestedUserModel> users, List<SuggestedUserModel> selectedUsers) {
		this.context = context;
		this.users = users;
		this.selectedUsers = selectedUsers == null ? new ArrayList<SuggestedUserModel>() : selectedUsers;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	public final int getCount() {
		return this.users.size();
	}


	public final Object getItem(int position) {
		return this.users.get(position);
	}


	public final View getView(int position, View convertView, ViewGroup parent) {
		final SuggestedUserModel user = this.users.get(position);
		UserSelectHolder holder;

		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.suggested_user_list_item, parent, false);

			holder = new UserSelectHolder();
			holder.check = (ImageView) convertView.findViewById(R.id.suggested_user_check);
			holder.container = (LinearLayout) convertView.findViewById(R.id.suggested_user_container);
			holder.icon = (CircleImageView) convertView.findViewById(R.id.suggested_user_icon);
			holder.name = (TextView) convertView.findViewById(R.id.suggested_user_name);

			convertView.setTag(holder);
		}
		else {
			holder = (UserSelectHolder) convertView.getTag();
		}

		holder.name.setText(user.displayname);

		// Protocol-relative URLs ("//…") get "https:", and paths under /userimages/ get the app
		// server host. When isUsingServerIp() is set, that host name is swapped for a fixed address.
		// Since the result is stored back on the model, a later bind sees an absolute URL and no
		// prefix is added twice.
		String iconUrl = user.icon;
		// A null or empty icon skips normalization and is passed on unchanged.
		if (iconUrl != null && iconUrl.length() > 0) {
			if (iconUrl.indexOf("//") == 0) {
				iconUrl = "https:" + iconUrl;
			}
			else if (iconUrl.indexOf("/userimages/") == 0) {
				iconUrl = "https://app-server.example" + iconUrl;
			}
			
			if (GalroVikApplication.isUsingServerIp() && iconUrl.startsWith("https://app-server.example"))  {
				iconUrl = iconUrl.replaceFirst("app-server\\.example", "203.0.113.76");
			}
		}
		// The normalized URL is stored back on the model
		user.icon = iconUrl;

		AppUtils.loadImage(this.context, holder.icon, iconUrl, R.drawable.ic_default_user_01);
		this.updateCheckState(user, holder.check, holder.icon);

		if (this.clickListeners.get(position) == null) {
			this.clickListeners.put(position, new View.OnClickListener() {
				public final void onClick(View view) {
					if (SuggestedUsersAdapter.this.selectedUsers.contains(user)) {
						SuggestedUsersAdapter.this.selectedUsers.remove(user);
					}
					else {
						SuggestedUsersAdapter.this.selectedUsers.add(user);
					}

					// The check and icon are found under the tapped container rather than taken
					// from a holder, so the restyle reaches the row that was tapped.
					ImageView check = (ImageView) view.findViewById(R.id.suggested_user_check);
					CircleImageView icon = (CircleImageView) view.findViewById(R.id.suggested_user_icon);
					SuggestedUsersAdapter.this.updateCheckState(user, check, icon);
				}
			});
		}
		holder.container.setOnClickListener(this.clickListeners.get(position));

		return convertView;
	}


	/**
	 * Selected users get the green check and the link-colored circle background behind a 3-pixel
	 * padding. Others get the grey check, a white background and no padding. setPadding takes
	 * pixels, so the gap does not scale with screen density.
	 */
	private void updateCheckState(SuggestedUserModel user, ImageView check, CircleImageView icon) {
		if (this.selectedUsers.contains(user)) {
			check.setImageResource(R.drawable.ic_check_green);
			icon.setBackgroundResource(R.drawable.bg_circle_link);
			icon.setPadding(3, 3, 3, 3);
		}
		else {
			check.setImageResource(R.drawable.ic_check_grey);
			icon.setBackgroundResource(R.drawable.bg_circle_white);
			icon.setPadding(0, 0, 0, 0);
		}
	}


	public final long getItemId(int position) {
		return position;
	}



	/**
	 * Holds one row's child views, stored as the row's tag.
	 */
	private static final class UserSelectHolder {

		ImageView check;
		LinearLayout container;
		CircleImageView icon;
		TextView name;
	}

}
