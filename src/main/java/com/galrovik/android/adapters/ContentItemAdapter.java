/*
 * Turns a list of content models into ListView rows, mixing item rows with ad rows, prompt rows
 * (contribute, browse categories or invite a friend), an optional header row and an optional
 * bookend row. getCount sizes the list, getItemViewType picks each row's layout from its position
 * alone, and dataPosition maps a row position back to an index in the item list. All three must
 * agree, or rows show the wrong item or an ad where an item belongs. getView inflates one layout
 * per view type, caches its child views in a ViewHolder kept as the view's tag, and rebinds text,
 * images and click listeners on every call. Every ad row shares one AdRequest that is built lazily
 * and rebuilt after loads and failures.
 */
package com.galrovik.android.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.galrovik.android.R;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.core.AppUtils;
import com.galrovik.android.core.UserSession;
import com.galrovik.android.listeners.ContributeClickListener;
import com.galrovik.android.listeners.CopyLinkShareListener;
import com.galrovik.android.listeners.FacebookShareListener;
import com.galrovik.android.listeners.InviteEmailListener;
import com.galrovik.android.listeners.LikeAction;
import com.galrovik.android.listeners.MediaOpenListener;
import com.galrovik.android.listeners.MoreOptionsAction;
import com.galrovik.android.listeners.NavigateCategoriesListener;
import com.galrovik.android.listeners.OpenCollectionListener;
import com.galrovik.android.listeners.ShareEmailListener;
import com.galrovik.android.listeners.TopicOpenAction;
import com.galrovik.android.listeners.UserOpenAction;
import com.galrovik.android.models.AbstractContentModel;
import com.galrovik.android.models.CollectionModel;
import com.galrovik.android.models.CommentModel;
import com.galrovik.android.models.TopicModel;
import com.galrovik.android.models.UserModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for content item list.
 */
public final class ContentItemAdapter extends BaseAdapter {

    // ==============================================
    // Constants
    // ==============================================

    /** Debug logging tag. */
    private final String logTag = "RS.ContentItemAdapter";

    /** Types of header rows. */
    private static final int LAYOUT_HEADER = 4;

    /** Types of bookend rows. */
    private static final int LAYOUT_BOOKEND = 3;

    /** Types of interstitial rows. */
    private static final int LAYOUT_INTERSTITIAL = 2;

    /** Types of ad rows. */
    private static final int LAYOUT_AD = 5;

    /** Types of entry rows. */
    private static final int LAYOUT_ENTRY = 0;

    /** Types of topic rows. */
    private static final int LAYOUT_TOPIC = 1;

    /** Rotation of the prompts shown in interstitial rows. */
    private static final int[] layoutPattern = {LAYOUT_ENTRY, LAYOUT_TOPIC, LAYOUT_ENTRY, LAYOUT_INTERSTITIAL, LAYOUT_ENTRY};

    // ==============================================
    // Members
    // ==============================================

    private LayoutInflater inflater = null;

    /** Ad request object. */
    private AdRequest adRequest;

    /** When set, suppresses view analytics and rebuilding the ad request after an ad loads. */
    public boolean adLoaded = false;

    /** Context. */
    private Context context;

    /** List of items to display. */
    private List<AbstractContentModel> items;

    /** Header content data */
    public HashMap<String, String> headerContent;

    /** Is the layout mixed or just a single type? */
    public boolean mixedLayout;

    /** Collection owning these items. */
    private CollectionModel collection;

    /** Is the bookend row displayed? */
    public boolean showBookend = false;

    // ==============================================
    // Constructors
    // ==============================================

    public ContentItemAdapter(Context context, List<AbstractContentModel> items, HashMap<String, String> headerContent, boolean mixedLayout, CollectionModel collection) {
        // The header map, layout mode and bookend flag stored here drive every position
        // calculation. Changing headerContent, mixedLayout or showBookend later shifts all rows,
        // so the owning list must be told through notifyDataSetChanged before the next getView.
        this.context = context;
        this.items = items;
        this.headerContent = headerContent;
        this.mixedLayout = mixedLayout;
        this.collection = collection;
        // Each adapter inflates with its own context.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Initializes the Mobile Ads SDK with the app id from a string resource each time an
        // adapter is constructed, before any ad row calls loadAd.
        MobileAds.initialize(context, context.getString(R.string.admob_app_id));
    }

    /**
     * Counts rows in stages: the items, then in mixed mode the prompt rows, then ad rows as a
     * share of that running total, then the header and bookend. Any change here must be mirrored
     * in getItemViewType and dataPosition, which place the same rows. Example with a header, not
     * mixed, 4 items: 4 + max(1, 2) + 1 = 7 rows (header, item, item, ad, item, item, ad).
     */
    @Override
    public int getCount() {
        // rows for items plus interstitials, ads, header and bookend
        int num = this.items.size();
        // Mixed mode adds AppUtils.pageCount(size, 5) prompt rows for a non-empty list.
        if (this.mixedLayout) {
            if (num > 0) {
                num += AppUtils.pageCount(this.items.size(), 5);
            }
            // One more row is added unless the item count leaves remainder 1 after division by 5.
            // For example, 6 or 11 items skip it, and an empty list takes it because 0 % 5 is 0.
            if (this.items.size() % 5 != 1) {
                num++;
            }
        }
        // Room for ad rows: half the running total, but at least one. Example: 4 items, not mixed,
        // no header or bookend gives 4 + max(1, 2) = 6.
        num += Math.max(1, num / 2);
        // Mixed lists longer than 3 items drop one of the estimated rows; a single-type list keeps
        // them all, or an odd count of 5 or more would lose its last item.
        if (this.mixedLayout && this.items.size() > 3) {
            num--;
        }
        // The bookend and header are added after the ad estimate, so they never raise the number
        // of ad rows.
        if (this.showBookend) {
            num++;
        }
        if (this.headerContent != null) {
            num++;
        }

        // An empty list still has rows. Not mixed, it gives 0 + max(1, 0) = 1 row, which
        // getItemViewType shows as an ad. Mixed, it gives 1 from the remainder test plus 1 ad row,
        // so 2, before any header or bookend.
        return num;
    }

    /**
     * Indexes items by the raw position; getView finds a row's model through dataPosition rather
     * than through this method.
     */
    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Row ids are the positions themselves, so an id names a slot in the layout, not a particular
     * model, and ids do not follow an item when rows shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Six view types cover the constant values 0 through 5. ListView requires every value from
     * getItemViewType to fall in 0 to getViewTypeCount() - 1, so a new row type needs both a new
     * constant and a higher count here.
     */
    @Override
    public int getViewTypeCount() {
        return 6;
    }

    /**
     * Header and bookend are checked before the mode-specific rules, so position 0 is the header
     * whenever headerContent is set, in either mode.
     */
    @Override
    public int getItemViewType(int position) {
        if (this.headerContent != null && position == 0) {
            return LAYOUT_HEADER;
        }
        // getCount is recomputed on each call, so this test repeats the whole count for every row.
        if (this.showBookend && position == (this.getCount() - 1)) {
            return LAYOUT_BOOKEND;
        }

        // Non-mixed layout: every third row from the third on is an ad. Without a header these are
        // positions 2, 5, 8 and so on; with a header they are 3, 6, 9. All other rows map through
        // dataPosition to an item. For example, without a header, position 3 gives dataPos 3 -
        // max(1, 1) = 2, the third item.
        if (!this.mixedLayout) {
            int dataPos = this.dataPosition(position);
            // A row past the end of the item list, or an item whose type is neither "entry" nor
            // "topic", is shown as an ad. This is also what turns an empty list into a single ad
            // row.
            if (this.items.size() > 0 && dataPos < this.items.size() && (position < 2 || position % 3 != (this.headerContent != null ? 0 : 2))) {
                AbstractContentModel model = this.items.get(dataPos);
                switch (model.getType()) {
                    case "entry":
                        return LAYOUT_ENTRY;
                    case "topic":
                        return LAYOUT_TOPIC;
                    default:
                        return LAYOUT_AD;
                }
            }
            return LAYOUT_AD;
        }

        // row just before the end
        if (position == this.getCount() - (this.showBookend ? 2 : 1)) {
            if (this.showBookend) {
                if (this.items.size() == 1) {
                    return LAYOUT_AD;
                }
                return LAYOUT_INTERSTITIAL;
            }
            return LAYOUT_BOOKEND;
        }

        // every third row is an ad
        if (position >= 2 && position % 3 == (headerContent == null ? 2 : 0)) {
            return LAYOUT_AD;
        }

        // interstitial rows at a fixed interval
        if ((position - (position / 3)) % 6 == (headerContent == null ? 1 : 2)) {
            return LAYOUT_INTERSTITIAL;
        }

        // Remaining rows are items. A dataPos exactly one past the last item becomes an ad. A
        // negative or larger dataPos, or a model of unknown type, falls through to a prompt row.
        int dataPos = this.dataPosition(position);
        if (dataPos == this.items.size()) {
            return LAYOUT_AD;
        }
        if (dataPos >= 0 && dataPos < this.items.size()) {
            AbstractContentModel model = this.items.get(dataPos);
            switch (model.getType()) {
                case "entry":
                    return LAYOUT_ENTRY;
                case "topic":
                    return LAYOUT_TOPIC;
                default:
                    break;
            }
        }

        return LAYOUT_INTERSTITIAL;
    }

    /**
     * Calculates content item position in the dataset.
     * @param position Position in the layout
     * @return Position in the data
     */
    private int dataPosition(int position) {
        // Reverses the row layout in three steps: remove the header row, then the ad rows before
        // this position, then in mixed mode the prompt rows counted by AppUtils.pageCount(dataPos,
        // 6). Not mixed and without a header, positions 0 and 1 map to items 0 and 1; 3 and 4 map
        // to 2 and 3; 6 and 7 map to 6 - 2 = 4 and 7 - 2 = 5.
        int dataPos = position;
        if (this.headerContent != null) {
            // For the header row itself the result is -1, which getView treats as having no model.
            dataPos--;
        }
        if (dataPos > 1) {
            // max keeps the first ad counted at dataPos 2, where dataPos / 3 would still be 0. Ad
            // positions also map to an index (2 to 1, 5 to 4), so callers must check the view type
            // before trusting the result.
            dataPos -= Math.max(1, dataPos / 3);
        }
        if (this.mixedLayout && dataPos > 1) {
            dataPos -= AppUtils.pageCount(dataPos, 6);
        }

        return dataPos;
    }

    /**
     * Builds the request shared by every ad row. In debug mode each id in the admob_test_devices
     * array resource is registered as a test device, so those devices are served test ads.
     */
    private void buildAdRequest() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // add debug settings for test devices
        if (GalroVikApplication.isDebugMode()) {
            String[] testDevices = this.context.getResources().getStringArray(R.array.admob_test_devices);
            for (String testDevice : testDevices) {
                adRequestBuilder.addTestDevice(testDevice);
            }
        }

        // Replacing the field affects only later loadAd calls; rows that already called loadAd
        // hold the previous request object.
        this.adRequest = adRequestBuilder.build();
    }

    /**
     * Binds one row. The view type and model both come from the position alone. A recycled view is
     * assumed to carry the matching layout, because ListView hands back only views of the same
     * type. All inflation and binding runs inside one try block.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View layout = convertView;
        ViewHolder holder = null;

        int layoutType = this.getItemViewType(position);
        AbstractContentModel model = null;
        int dataPos = this.dataPosition(position);
        // model stays null for the header and for rows whose mapped index is out of range. Ad and
        // prompt rows can still get the model at their mapped index, but they use it only for the
        // analytics bundle.
        if (dataPos >= 0 && dataPos < this.items.size()) {
            model = this.items.get(dataPos);
        }

        // begin debugging info
        if (GalroVikApplication.isDebugMode()) {
            StringBuilder debugStr = new StringBuilder("view pos: ");
            debugStr.append(position);
            debugStr.append(", layoutType: ");
            switch (layoutType) {
                case LAYOUT_AD:
                    debugStr.append("ad");
                    break;
                case LAYOUT_HEADER:
                    debugStr.append("header");
                    break;
                case LAYOUT_BOOKEND:
                    debugStr.append("bookend");
                    break;
                case LAYOUT_INTERSTITIAL:
                    debugStr.append("interstitial");
                    break;
                case LAYOUT_ENTRY:
                case LAYOUT_TOPIC: {
                    debugStr.append("model");
                    if (model != null) {
                        debugStr.append(", data pos: ");
                        debugStr.append(this.dataPosition(position));
                        debugStr.append(", model type: ");
                        debugStr.append(model.getType());
                        debugStr.append(", title: ");
                        debugStr.append(model.getTitle());
                    }
                    break;
                }
                default:
                    debugStr.append("unknown");
                    break;
            }
            Log.d(this.logTag, debugStr.toString());
        }
        // end debugging info

        // prepare view for analytics
        Bundle analyticsBundle = AppUtils.buildAnalyticsBundle(model);

        // The analytics bundle is built for every row, but only entry and topic rows send it.
        try {
            if (layout != null) {
                // The holder was attached as the tag when this view was first inflated, so its
                // non-null fields match this view type.
                holder = (ViewHolder) layout.getTag();
            } else {
                holder = new ViewHolder();

                // Each case fills only the holder fields its layout has; the rest stay null, so a
                // binding branch may use only the fields inflated for its own type. Any unlisted
                // type shares the bookend case through default and gets the end-of-list layout.
                switch (layoutType) {
                    default:
                    case LAYOUT_BOOKEND:
                        layout = inflater.inflate(R.layout.content_list_end, parent, false);
                        break;
                    case LAYOUT_HEADER:
                        layout = inflater.inflate(R.layout.content_list_header, parent, false);
                        holder.description = (TextView) layout.findViewById(R.id.content_subheader);
                        holder.icon = (ImageView) layout.findViewById(R.id.content_header_icon);
                        holder.title = (TextView) layout.findViewById(R.id.content_header);
                        break;
                    case LAYOUT_ENTRY:
                        // LAYOUT_ENTRY rows use the content_list_topic layout and are bound as
                        // TopicModel. LAYOUT_TOPIC rows below use content_list_collection and are
                        // bound as CollectionModel.
                        layout = inflater.inflate(R.layout.content_list_topic, parent, false);
                        holder.bucketText = (TextView) layout.findViewById(R.id.topic_bucket);
                        holder.latestCommentContainer = (RelativeLayout) layout.findViewById(R.id.topic_latest_comment);
                        holder.commenterComment = (TextView) layout.findViewById(R.id.topic_commenter_comment);
                        holder.commenterDate = (TextView) layout.findViewById(R.id.topic_commenter_date);
                        holder.commenterIcon = (CircleImageView) layout.findViewById(R.id.topic_commenter_icon);
                        holder.commenterName = (Button) layout.findViewById(R.id.topic_commenter_name);
                        holder.date = (TextView) layout.findViewById(R.id.topic_date);
                        holder.description = (TextView) layout.findViewById(R.id.topic_description);
                        holder.playerContainer = (RelativeLayout) layout.findViewById(R.id.topic_player_container);
                        holder.icon = (ImageView) layout.findViewById(R.id.topic_icon);
                        holder.iconContainer = (RelativeLayout) layout.findViewById(R.id.topic_icon_container);
                        holder.likeCount = (TextView) layout.findViewById(R.id.topic_like_count);
                        holder.likeButton = (Button) layout.findViewById(R.id.topic_like_btn);
                        holder.unlikeButton = (Button) layout.findViewById(R.id.topic_unlike_btn);
                        holder.posterName = (TextView) layout.findViewById(R.id.topic_poster_btn);
                        holder.shareEmailButton = (Button) layout.findViewById(R.id.topic_share_email_btn);
                        holder.shareFacebookButton = (Button) layout.findViewById(R.id.topic_share_fb_btn);
                        holder.shareLinkButton = (Button) layout.findViewById(R.id.topic_share_link_btn);
                        holder.optionsButton = (Button) layout.findViewById(R.id.topic_options_btn);
                        holder.sourceButton = (Button) layout.findViewById(R.id.topic_source_btn);
                        holder.sourceOverlay = (FrameLayout) layout.findViewById(R.id.topic_source_overlay);
                        holder.title = (TextView) layout.findViewById(R.id.topic_title);
                        holder.actionButton = (Button) layout.findViewById(R.id.topic_view_btn);
                        break;
                    case LAYOUT_TOPIC:
                        layout = inflater.inflate(R.layout.content_list_collection, parent, false);
                        holder.bucketText = (TextView) layout.findViewById(R.id.collection_bucket);
                        holder.date = (TextView) layout.findViewById(R.id.collection_date);
                        holder.description = (TextView) layout.findViewById(R.id.collection_description);
                        holder.icon = (ImageView) layout.findViewById(R.id.collection_icon);
                        holder.imagesContainer = (LinearLayout) layout.findViewById(R.id.collection_images);
                        holder.image1 = (ImageView) layout.findViewById(R.id.collection_image1);
                        holder.image2 = (ImageView) layout.findViewById(R.id.collection_image2);
                        holder.likeCount = (TextView) layout.findViewById(R.id.collection_like_count);
                        holder.likeButton = (Button) layout.findViewById(R.id.collection_like_btn);
                        holder.unlikeButton = (Button) layout.findViewById(R.id.collection_unlike_btn);
                        holder.posterName = (TextView) layout.findViewById(R.id.collection_poster_btn);
                        holder.shareEmailButton = (Button) layout.findViewById(R.id.collection_share_email_btn);
                        holder.shareFacebookButton = (Button) layout.findViewById(R.id.collection_share_fb_btn);
                        holder.shareLinkButton = (Button) layout.findViewById(R.id.collection_share_link_btn);
                        holder.optionsButton = (Button) layout.findViewById(R.id.collection_options_btn);
                        holder.title = (TextView) layout.findViewById(R.id.collection_title);
                        holder.actionButton = (Button) layout.findViewById(R.id.collection_view_btn);
                        break;
                    case LAYOUT_AD:
                        layout = inflater.inflate(R.layout.content_list_ad, parent, false);
                        holder.adView = (NativeExpressAdView) layout.findViewById(R.id.content_ad_view);
                        break;
                    case LAYOUT_INTERSTITIAL:
                        layout = inflater.inflate(R.layout.content_list_interstitial, parent, false);
                        holder.bucketText = (TextView) layout.findViewById(R.id.add_content_header);
                        holder.actionButton = (Button) layout.findViewById(R.id.add_content_btn);
                        break;
                }
                // Storing the holder as the tag lets recycled views skip all the findViewById
                // lookups above.
                layout.setTag(holder);
            }

            // Every call rebinds all content, visibility and listeners, because a recycled view
            // still carries the previous row's text, hidden views and click handlers.
            switch (layoutType) {

                case LAYOUT_HEADER:
                    // Reads the "header" and "subheader" keys. "icon" is optional, and without it
                    // the icon view keeps whatever the layout or an earlier bind left in it.
                    holder.title.setText(this.headerContent.get("header"));
                    holder.description.setText(this.headerContent.get("subheader"));
                    if (this.headerContent.containsKey("icon")) {
                        AppUtils.loadImage(this.context, holder.icon, this.headerContent.get("icon"), R.drawable.ic_default_user_01);
                    }
                    break;

                case LAYOUT_TOPIC:
                    // bucket
                    holder.bucketText.setText(bucketLabel(model.getBucket()));

                    holder.title.setText(model.getTitle());
                    holder.description.setText(model.getDescription());
                    holder.likeCount.setText(model.getLikeCount());
                    holder.date.setText(model.getDatePosted().getRelativeTime(this.context));

                    // sharer
                    if (model.getSharedBy().size() > 0) {
                        UserModel user = model.getSharedBy().get(0);
                        holder.posterName.setText(user.displayname);
                        holder.posterName.setOnClickListener(new UserOpenAction(this.context, user.id));
                    } else {
                        // Without a sharer the click listener from a recycled row is dropped.
                        holder.posterName.setText(R.string.unknown);
                        holder.posterName.setOnClickListener(null);
                    }

                    // action button
                    holder.actionButton.setText(AppUtils.getCountString(this.context.getResources(), R.plurals.view_collection, ((CollectionModel) model).entryCount, R.string.view_collection_zero));
                    holder.actionButton.setOnClickListener(new OpenCollectionListener(this.context, (CollectionModel) model));

                    // icon
                    AppUtils.loadImage(this.context, holder.icon, model.getIcon(), R.drawable.img_category_default);

                    // preview images
                    List<String> images = ((CollectionModel) model).images;
                    // image2 is made visible again here because a recycled row may have hidden it.
                    // With exactly one image only image1 is loaded and image2 is hidden; with none
                    // the whole image strip is hidden.
                    if (images.size() > 1) {
                        holder.imagesContainer.setVisibility(View.VISIBLE);
                        holder.image2.setVisibility(View.VISIBLE);
                        AppUtils.loadImage(this.context, holder.image1, images.get(0), R.drawable.img_category_default);
                        AppUtils.loadImage(this.context, holder.image2, images.get(1), R.drawable.img_category_default);
                    } else if (images.size() > 0) {
                        holder.imagesContainer.setVisibility(View.VISIBLE);
                        AppUtils.loadImage(this.context, holder.image1, images.get(0), R.drawable.img_category_default);
                        holder.image2.setVisibility(View.GONE);
                    } else {
                        holder.imagesContainer.setVisibility(View.GONE);
                    }

                    // like action
                    LikeAction likeListener = new LikeAction(this.context, model, holder.likeCount, holder.likeButton, holder.unlikeButton);
                    holder.likeButton.setOnClickListener(likeListener);
                    holder.unlikeButton.setOnClickListener(likeListener);

                    // sharing actions
                    holder.shareEmailButton.setOnClickListener(new ShareEmailListener(this.context, model));
                    holder.shareFacebookButton.setOnClickListener(new FacebookShareListener(this.context, model));
                    holder.shareLinkButton.setOnClickListener(new CopyLinkShareListener(this.context, model));

                    // more actions
                    holder.optionsButton.setOnClickListener(new MoreOptionsAction(this.context, model));

                    // send opened event to analytics
                    if (analyticsBundle != null && !this.adLoaded) {
                        GalroVikApplication.getAnalytics().logEvent("view_item", analyticsBundle);
                        GalroVikApplication.getTracker().send(
                                new HitBuilders.EventBuilder()
                                        .setCategory("Collection-Teaser")
                                        .setAction("Peek")
                                        .setLabel(model.getId())
                                        .setCustomDimension(1, UserSession.getUser().id)
                                        .setCustomDimension(2, model.getTitle())
                                        .setCustomDimension(3, model.getDescription())
                                        .setCustomDimension(4, model.getFeaturedExpiration() != null ? "featured" : null)
                                        .build()
                        );
                    }

                    break;

                case LAYOUT_ENTRY:
                    // bucket
                    holder.bucketText.setText(bucketLabel(model.getBucket()));

                    holder.title.setText(model.getTitle());
                    holder.description.setText(model.getDescription());
                    holder.likeCount.setText(model.getLikeCount());
                    holder.date.setText(model.getDatePosted().getRelativeTime(this.context));

                    // media link
                    holder.sourceButton.setText(((TopicModel) model).source.name);
                    final MediaOpenListener mediaOpenListener = new MediaOpenListener(this.context, (TopicModel) model);
                    holder.sourceButton.setOnClickListener(mediaOpenListener);
                    holder.sourceOverlay.setOnClickListener(mediaOpenListener);

                    // sharer
                    if (model.getSharedBy().size() > 0) {
                        UserModel user = model.getSharedBy().get(0);
                        holder.posterName.setText(user.displayname);
                        holder.posterName.setOnClickListener(new UserOpenAction(this.context, user.id));
                    } else {
                        holder.posterName.setText(R.string.unknown);
                        holder.posterName.setOnClickListener(null);
                    }

                    // latest comment
                    if (((TopicModel) model).comments.size() > 0) {
                        CommentModel latestComment = ((TopicModel) model).comments.get(0);
                        holder.latestCommentContainer.setVisibility(View.VISIBLE);
                        holder.commenterComment.setText(latestComment.comment);
                        holder.commenterDate.setText(latestComment.timestamp.getRelativeTime(this.context));
                        holder.commenterName.setText(latestComment.poster.displayname);
                        // Tapping the commenter's name opens that commenter, not the topic's
                        // poster.
                        holder.commenterName.setOnClickListener(new UserOpenAction(this.context, latestComment.poster.id));
                        AppUtils.loadImage(this.context, holder.commenterIcon, latestComment.poster.getIconUrl(), R.drawable.ic_default_user_01);
                    } else {
                        holder.latestCommentContainer.setVisibility(View.GONE);
                    }

                    // action button
                    holder.actionButton.setText(AppUtils.getCountString(this.context.getResources(), R.plurals.view_topic, ((TopicModel) model).commentCount, R.string.view_topic_zero));
                    // The action button text counts commentCount, and tapping it opens the topic
                    // through TopicOpenAction.
                    holder.actionButton.setOnClickListener(new TopicOpenAction(this.context, (TopicModel) model));

                    // icon
                    AppUtils.loadImage(this.context, holder.icon, model.getIcon(), R.drawable.img_category_default);

                    // like action
                    LikeAction entryLikeListener = new LikeAction(this.context, model, holder.likeCount, holder.likeButton, holder.unlikeButton);
                    holder.likeButton.setOnClickListener(entryLikeListener);
                    holder.unlikeButton.setOnClickListener(entryLikeListener);

                    // sharing actions
                    holder.shareEmailButton.setOnClickListener(new ShareEmailListener(this.context, model));
                    holder.shareFacebookButton.setOnClickListener(new FacebookShareListener(this.context, model));
                    holder.shareLinkButton.setOnClickListener(new CopyLinkShareListener(this.context, model));

                    // more actions
                    holder.optionsButton.setOnClickListener(new MoreOptionsAction(this.context, model));

                    // send opened event to analytics
                    if (analyticsBundle != null && !this.adLoaded) {
                        GalroVikApplication.getAnalytics().logEvent("view_item", analyticsBundle);
                        GalroVikApplication.getTracker().send(
                                new HitBuilders.EventBuilder()
                                        .setCategory("Thread-Teaser")
                                        .setAction("Peek")
                                        .setLabel(model.getId())
                                        .setCustomDimension(1, UserSession.getUser().id)
                                        .setCustomDimension(2, model.getTitle())
                                        .setCustomDimension(3, model.getDescription())
                                        .setCustomDimension(4, model.getFeaturedExpiration() != null ? "featured" : null)
                                        .build()
                        );
                    }

                    break;

                case LAYOUT_INTERSTITIAL:
                    // rotate through the interstitial prompts
                    int interType = position;
                    interType -= (position / 3);
                    interType /= 6;
                    interType %= layoutPattern.length;

                    // Here the layout constants only select a prompt, not a row type. ENTRY (and
                    // default) picks the contribute prompt, whose listener gets this adapter's
                    // collection, and TOPIC picks category browsing.
                    switch (layoutPattern[interType]) {
                        default:
                        case LAYOUT_ENTRY:
                            holder.bucketText.setText(R.string.add_content_header);
                            holder.actionButton.setText(R.string.add_content_button);
                            holder.actionButton.setOnClickListener(new ContributeClickListener(this.context, this.collection));
                            break;
                        case LAYOUT_TOPIC:
                            holder.bucketText.setText(R.string.browse_category_header);
                            holder.actionButton.setText(R.string.browse_category_button);
                            holder.actionButton.setOnClickListener(new NavigateCategoriesListener(this.context));
                            break;
                        // LAYOUT_INTERSTITIAL, at index 3 of layoutPattern, selects the
                        // invite-friend prompt.
                        case LAYOUT_INTERSTITIAL:
                            holder.bucketText.setText(R.string.add_friend_header);
                            holder.actionButton.setText(R.string.add_friend_button);
                            holder.actionButton.setOnClickListener(new InviteEmailListener(this.context));
                            break;
                    }

                    break;

                case LAYOUT_AD:
                    // The request is built on the first ad row bound and then shared by all ad
                    // rows.
                    if (this.adRequest == null) {
                        this.buildAdRequest();
                    }
                    holder.adView.loadAd(this.adRequest);
                    // setAdListener replaces any listener left from an earlier bind of this view.
                    // After a load the shared request is rebuilt unless adLoaded is set; after a
                    // failure it is rebuilt unconditionally, so the next ad row bound uses a fresh
                    // request.
                    holder.adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            Log.d(ContentItemAdapter.this.logTag, "onAdLoaded");
                            if (!ContentItemAdapter.this.adLoaded) {
                                ContentItemAdapter.this.buildAdRequest();
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // Error codes 0 to 3 each get their own log message and any other code
                            // gets the generic one; only the message depends on the code.
                            switch (errorCode) {
                                case 0: {
                                    Log.d(ContentItemAdapter.this.logTag, "Invalid response received from ad server");
                                    break;
                                }
                                case 1: {
                                    Log.d(ContentItemAdapter.this.logTag, "Ad request was invalid");
                                    break;
                                }
                                case 2: {
                                    Log.d(ContentItemAdapter.this.logTag, "Ad request unsuccessful due to network connectivity");
                                    break;
                                }
                                case 3: {
                                    Log.d(ContentItemAdapter.this.logTag, "Ad request was successful but no ad returned due to lack of ad inventory");
                                    break;
                                }
                                default: {
                                    Log.d(ContentItemAdapter.this.logTag, "Ad request failed to load for unknown reason");
                                }
                            }
                            // rebuild the ad request
                            ContentItemAdapter.this.buildAdRequest();
                        }

                        @Override
                        public void onAdOpened() {
                            Log.d(ContentItemAdapter.this.logTag, "onAdOpened");
                        }
                    });
                    break;

                default:
                    // nothing to populate
                    break;

            }
        } catch (Exception e) {
            // Any exception during inflation or binding, such as a model of the wrong class or a
            // null field on it, is printed here. getView then returns the row as far as it got,
            // instead of failing the whole list.
            e.printStackTrace();
        }

        return layout;
    }

    /**
     * Maps a bucket name to its label resource.
     * @param bucket Bucket name
     * @return String resource of the label
     */
    private static int bucketLabel(String bucket) {
        // Null or empty names, "popular" and any unrecognised name all map to the popular label,
        // so a new bucket value shows as popular until it gets its own case.
        if (AppUtils.isNullOrEmpty(bucket)) {
            return R.string.bucket_popular;
        }
        switch (bucket) {
            case "conversation":
                return R.string.bucket_conversation;
            case "friend":
                return R.string.bucket_friend;
            case "preference":
                return R.string.bucket_preference;
            case "promoted":
                return R.string.bucket_promoted;
            case "popular":
            default:
                return R.string.bucket_popular;
        }
    }

    /** Cached views of a row. */
    private static final class ViewHolder {

        /**
         * Filled only for ad rows.
         */
        NativeExpressAdView adView;

        /**
         * Filled only for entry rows, and hidden when the topic has no comments.
         */
        RelativeLayout latestCommentContainer;

        TextView commenterComment;
        TextView commenterDate;
        CircleImageView commenterIcon;
        Button commenterName;

        /**
         * Filled for entry and topic rows.
         */
        TextView likeCount;
        /** Interstitial always uses this for header text. */
        TextView bucketText;

        /**
         * Filled only for topic rows, which use the collection layout.
         */
        ImageView image1;
        ImageView image2;

        /**
         * Entry and topic rows fill these four. Header rows fill only title and description here,
         * plus icon.
         */
        TextView date;
        TextView description;
        TextView posterName;
        TextView title;

        /**
         * Header, entry and topic rows each fill this from a different view id.
         */
        ImageView icon;

        /** Container for the icon. */
        RelativeLayout iconContainer;
        /** Container for player views. */
        RelativeLayout playerContainer;
        /** Container for collection preview images. */
        LinearLayout imagesContainer;

        // buttons
        Button actionButton;
        /**
         * The like, unlike, options and share buttons exist only on entry and topic rows.
         */
        Button likeButton;
        Button unlikeButton;
        Button optionsButton;
        Button shareEmailButton;
        Button shareFacebookButton;
        Button shareLinkButton;
        /**
         * sourceButton and sourceOverlay exist only on entry rows and share one MediaOpenListener.
         */
        Button sourceButton;

        // overlays
        FrameLayout sourceOverlay;
    }
}
