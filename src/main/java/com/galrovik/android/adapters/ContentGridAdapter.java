/*
 * Binds content models to grid tiles that show the model's icon plus an optional caption, poster
 * avatar, name and verb. Each model id gets one random score on its first bind, kept in
 * randomScores, and that score alone decides which caption variant the tile shows, so a tile keeps
 * its caption when scrolled away and back. Collections ("topic") get a highlighted background and
 * open as a collection, while entries ("entry") get a white background and open as a topic. Some
 * captions turn category ids into localized names through the cached categories JSON.
 */
package com.galrovik.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.galrovik.android.R;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.listeners.OpenCollectionListener;
import com.galrovik.android.listeners.TopicOpenAction;
import com.galrovik.android.models.AbstractContentModel;
import com.galrovik.android.models.CategoryModel;
import com.galrovik.android.models.CollectionModel;
import com.galrovik.android.models.CommentModel;
import com.galrovik.android.models.TopicModel;
import com.galrovik.android.models.UserModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public final class ContentGridAdapter extends BaseAdapter {


	private LayoutInflater inflater;
	private final String logTag = "RS.TileItemAdapter";


	private Context context;
	private List<AbstractContentModel> models;
	/**
	 * Maps a model id to a score in [0, 1) from Math.random(). Entries persist for the adapter's
	 * lifetime, and duplicate ids share a score.
	 */
	private HashMap<String, Double> randomScores;


	public ContentGridAdapter(Context context, List<AbstractContentModel> models) {
		this.context = context;
		this.models = models;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.randomScores = new HashMap<>();
	}


	public final int getCount() {
		return this.models.size();
	}


	public final Object getItem(int position) {
		return this.models.get(position);
	}


	public final View getView(int position, View convertView, ViewGroup parent) {
		AbstractContentModel model = this.models.get(position);
		FriendTileHolder holder;

		// A fresh tile is inflated and its child views are stored in a holder tagged on it. A
		// recycled tile reuses that holder, so findViewById runs once per inflated view.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.friend_tile_item, parent, false);
			holder = new FriendTileHolder();

			holder.container = (RelativeLayout) convertView.findViewById(R.id.friend_tile_container);
			holder.image = (ImageView) convertView.findViewById(R.id.friend_tile_image);
			holder.copy = (TextView) convertView.findViewById(R.id.friend_tile_copy);
			holder.userIcon = (CircleImageView) convertView.findViewById(R.id.friend_tile_user_icon);
			holder.userName = (TextView) convertView.findViewById(R.id.friend_tile_user_name);
			holder.userVerb = (TextView) convertView.findViewById(R.id.friend_tile_user_verb);

			convertView.setTag(holder);
		}
		else {
			holder = (FriendTileHolder) convertView.getTag();
		}

		AppUtils.loadImage(context, holder.image, model.getIcon(), R.drawable.img_category_default);

		String verb = null;
		Integer verbId = null;
		UserModel user = null;

		if (!this.randomScores.containsKey(model.getId())) {
			this.randomScores.put(model.getId(), Math.random());
		}

		double randomScore = this.randomScores.get(model.getId());

		switch (model.getType()) {
			case "topic":
				// Items typed "topic" are cast to CollectionModel. With no sharer, the caption
				// stays empty.
				CollectionModel collection = (CollectionModel) model;
				if (!AppUtils.isEmptyList(model.getSharedBy())) {
					user = collection.sharedBy.get(0);

					// Example: score 0.3, or any score with no categories, gives the title with
					// the "created" verb. Score 0.8 with categories gives the first category's
					// localized name with "shared".
					if (randomScore <= 0.5 || AppUtils.isEmptyList(collection.categories)) {
						verb = collection.title;
						verbId = R.string.tile_verb_created;
					}
					else {
						verb = ContentGridAdapter.resolveCategoryName(collection.categories.get(0));
						verbId = R.string.tile_verb_shared;
					}
				}
				holder.container.setBackgroundResource(R.color.bg_distinguished);
				holder.container.setOnClickListener(new OpenCollectionListener(this.context, collection));
				break;

			case "entry":
				TopicModel topic = (TopicModel) model;
				if (AppUtils.parseCount(topic.commentCount) > 0) {
					// Seeding from the stored score picks the same comment on every bind; for
					// example, score 0.5 gives seed 1073741823.
					Random random = new Random((long) (randomScore * Integer.MAX_VALUE));
					CommentModel comment = topic.comments.get(random.nextInt(topic.comments.size()));

					// Scores above 0.67 show the first category id as it is, without the localized
					// lookup.
					if (randomScore > 0.67 && !AppUtils.isEmptyList(topic.categories)) {
						user = comment.poster;
						verb = topic.categories.get(0);
						verbId = R.string.tile_verb_shared;
					}
					else if (randomScore > (!topic.categories.isEmpty() ? 0.33 : 0.5)) {
						user = comment.poster;
						verb = "“" + comment.comment + "”";
						verbId = R.string.tile_verb_commented;
					}
					else {
						user = comment.poster;
						verb = topic.title;
						verbId = R.string.tile_verb_shared;
					}
				}
				else if (!AppUtils.isEmptyList(model.getSharedBy())) {
					user = topic.sharedBy.get(0);
					if (randomScore > 0.5 && !topic.categories.isEmpty()) {
						verb = ContentGridAdapter.resolveCategoryName(topic.categories.get(0));
						verbId = R.string.tile_verb_shared;
					}
					else {
						verb = topic.title;
						verbId = R.string.tile_verb_shared;
					}
				}
				holder.container.setBackgroundResource(R.color.bg_white);
				holder.container.setOnClickListener(new TopicOpenAction(this.context, topic));
				break;
		}

		// Without a user, verb or caption, only the image and click target are bound, and a recycled
		// tile's caption and user are cleared.
		if (verbId == null || verb == null || user == null) {
			holder.copy.setText(null);
			AppUtils.loadImage(this.context, holder.userIcon, null, R.drawable.ic_default_user_01);
			holder.userName.setText(null);
			holder.userVerb.setText(null);
			return convertView;
		}

		holder.copy.setText(verb);
		AppUtils.loadImage(this.context, holder.userIcon, user.getIconUrl(), R.drawable.ic_default_user_01);
		holder.userName.setText(user.displayname);
		holder.userVerb.setText(verbId);

		return convertView;
	}


	/**
	 * Returns the localeName of the first element in the cached categories JSON array whose name
	 * equals id. It returns id itself when there is no match, no cache, or the cache is not an
	 * array. Each call reparses the whole cached JSON and deserializes elements in order until the
	 * first match.
	 */
	private static String resolveCategoryName(String id) {
		String name = id;
		String categoriesJson = GalroVikApplication.getCachedJson("categories");

		if (!AppUtils.isNullOrEmpty(categoriesJson)) {
			Gson gson = new Gson();
			JsonElement jsonCategories = null;

			try {
				jsonCategories = JsonParser.parseString(categoriesJson);
			} catch (Exception e) {
				// Unparseable cached JSON is cleared from the cache, and this call then returns
				// id.
				GalroVikApplication.clearCachedJson("categories");
			}

			if (jsonCategories != null && jsonCategories instanceof JsonArray) {
				JsonArray jsonArr = jsonCategories.getAsJsonArray();
				Iterator<JsonElement> i = jsonArr.iterator();
				CategoryModel catModel;

				while (i.hasNext()) {
					catModel = gson.fromJson(i.next(), CategoryModel.class);

					if (catModel != null && catModel.name.equals(id)) {
						name = catModel.localeName;
						break;
					}
				}
			}
		}

		return name;
	}


	/**
	 * Item ids are positions, not model ids.
	 */
	public final long getItemId(int position) {
		return position;
	}



	/**
	 * Holds one tile's child views, stored as the tile's tag.
	 */
	private static final class FriendTileHolder {

		RelativeLayout container;
		ImageView image;
		TextView copy;
		CircleImageView userIcon;
		TextView userName;
		TextView userVerb;
	}

}
