/*
 * Lists users as rows, each with a name button that opens the user's profile and, when showFollow
 * is set, a follow button. A follow call's result that reports is_following as false drops that
 * user from the list. The list is then redrawn and the cached suggested users JSON is cleared.
 */
package com.galrovik.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.galrovik.android.R;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.ApiTask;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.listeners.FollowUserListener;
import com.galrovik.android.listeners.UserOpenAction;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.models.UserModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;

public final class UserListAdapter extends BaseAdapter {


	private LayoutInflater inflater;
	private final String logTag = "RS.UserItemAdapter";


	private Context context;
	/**
	 * Keyed by user id, so users that share an id share one listener.
	 */
	private HashMap<String, FollowUserListener> followListeners = new HashMap<>();
	private List<UserModel> users;
	private boolean showFollow;


	public UserListAdapter(Context context, List<UserModel> users, boolean showFollow) {
		this.context = context;
		this.users = users;
		this.showFollow = showFollow;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	public final int getCount() {
		return this.users.size();
	}


	public final Object getItem(int position) {
		return this.users.get(position);
	}


	public final View getView(final int position, View convertView, ViewGroup parent) {
		final UserModel user = this.users.get(position);
		UserListHolder holder;

		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.user_list_item, parent, false);

			holder = new UserListHolder();
			holder.nameButton = (Button) convertView.findViewById(R.id.user_name_btn);
			holder.followButton = (Button) convertView.findViewById(R.id.user_follow_btn);
			holder.icon = (CircleImageView) convertView.findViewById(R.id.user_icon);

			convertView.setTag(holder);
		}
		else {
			holder = (UserListHolder) convertView.getTag();
		}

		holder.nameButton.setText(user.displayname);
		// A new open action is attached on every bind.
		holder.nameButton.setOnClickListener(new UserOpenAction(this.context, user.id));

		if (this.showFollow) {
			// Follow listeners are cached per user and created only once for each.
			if (this.followListeners.get(user.id) == null) {
				this.followListeners.put(user.id, new FollowUserListener(user.id, new JsonResultListener() {
					public void onResult(JsonObject dataObject) {
						// When handleError returns true, the result is ignored and the list stays
						// unchanged.
						if (ApiTask.handleError(UserListAdapter.this.context, dataObject)) return;

						// A result without is_following, or with it true, changes nothing.
						if (dataObject.has("is_following") && !dataObject.get("is_following").getAsBoolean()) {
							UserListAdapter.this.users.remove(user);
							UserListAdapter.this.notifyDataSetChanged();
							// The listener stays in the map after its user is removed, and it is
							// marked followed.
							UserListAdapter.this.followListeners.get(user.id).followed = true;
							GalroVikApplication.clearCachedJson("suggested_users");
						}
					}
				}));
			}
			
			holder.followButton.setVisibility(View.VISIBLE);
			holder.followButton.setOnClickListener(this.followListeners.get(user.id));
		}
		else {
			// GONE hides the button without leaving space for it in the row.
			holder.followButton.setVisibility(View.GONE);
		}

		AppUtils.loadImage(this.context, holder.icon, user.getIconUrl(), R.drawable.ic_default_user_01);

		return convertView;
	}


	public final long getItemId(int position) {
		return position;
	}



	private final static class UserListHolder {

		Button nameButton;
		Button followButton;
		CircleImageView icon;
	}

}
