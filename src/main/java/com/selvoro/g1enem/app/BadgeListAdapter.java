/*
 * Supplies one list row per badge JSON object, showing its title, text and image. Each row is
 * dimmed when the badge's "image" value is not in the earned set. Row views are reused through a
 * ViewHolder kept in the view tag, so lookups and font setup happen only when a row is first
 * inflated.
 */
package com.selvoro.g1enem.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class BadgeListAdapter extends BaseAdapter {
    public static final String TAG = "WATCH_ADAPTER";
    private Context mContext;
    private int mLayout;
    private JSONArray mBadges;
    private HashSet<String> mEarned;
    private Typeface mFace;
    private Typeface mVarela;
    private String mPackageName;

    /**
     * The earned set holds image file names as stored in each badge's "image" field; a badge
     * counts as earned only when the names match exactly.
     */
    public BadgeListAdapter(Context context, JSONArray badges, HashSet<String> earned, int layout, AndroidApplication application){
        mContext = context;
        mBadges = badges;
        mLayout = layout;
        mEarned = earned;

        // Both fonts are loaded once here and shared by every row, rather than loaded again for
        // each row.
        mFace = Typeface.createFromAsset(application.getAssets(), "Fonts/VAGRoundedBold.otf");
        mVarela = Typeface.createFromAsset(application.getAssets(), "Fonts/VarelaRoundRegular.otf");

        mPackageName = mContext.getPackageName();
    }

    private static class ViewHolder {
        public final TextView badgeTitle;
        public final TextView badgeText;
        public final ImageView badgeImage;
        public final ImageView badgeBackground;

        public ViewHolder(TextView title, TextView text, ImageView image, ImageView background){
            badgeTitle = title;
            badgeText = text;
            badgeImage = image;
            badgeBackground = background;
        }
    }

    @Override
    public int getCount() {
        // A null array gives an empty list; the other methods index mBadges directly and rely on
        // this to avoid being called.
        return mBadges != null?mBadges.length():0;
    }

    @Override
    public Object getItem(int position) {
        return mBadges.opt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        JSONObject badge = mBadges.optJSONObject(position);

        TextView mBadgeTitle;
        TextView mBadgeText;
        ImageView mBadgeImage;
        ImageView mBadgeBackground;

        // getView assumes every element is a JSON object; a non-object entry gives a null badge
        // here.
        boolean earned = mEarned.contains(badge.optString("image"));

        // Fonts are applied only when a row is inflated; a reused view already carries them, so
        // only the text, image and alpha are set again below.
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(mLayout, null);
            mBadgeTitle = (TextView)convertView.findViewById(R.id.badge_title);
            mBadgeTitle.setTypeface(mFace);
            mBadgeText = (TextView)convertView.findViewById(R.id.badge_text);
            mBadgeText.setTypeface(mVarela);
            mBadgeImage = (ImageView)convertView.findViewById(R.id.badge_image);
            mBadgeBackground = (ImageView)convertView.findViewById(R.id.badge_background);
            convertView.setTag(new ViewHolder(mBadgeTitle, mBadgeText, mBadgeImage, mBadgeBackground));
        } else {
            ViewHolder holder = (ViewHolder)convertView.getTag();
            mBadgeTitle = holder.badgeTitle;
            mBadgeText = holder.badgeText;
            mBadgeImage = holder.badgeImage;
            mBadgeBackground = holder.badgeBackground;
        }

        mBadgeTitle.setText(badge.optString("title"));
        mBadgeText.setText(badge.optString("text"));

        String image = badge.optString("image");

        // Strips the extension to get the drawable resource name, e.g. "badge_02.png" becomes
        // "badge_02". The value must contain a dot, or substring is given -1 and throws.
        image = image.substring(0, image.lastIndexOf('.'));

        // getIdentifier returns 0 when no drawable has that name.
        Integer drawableResourceId = mContext.getResources().getIdentifier(image, "drawable", mPackageName);

        mBadgeImage.setBackgroundResource(drawableResourceId);

        // Every branch sets both the alpha and the background, so a reused row never keeps the
        // locked or unlocked look of the badge it showed before.
        if(earned){
            mBadgeImage.setAlpha(1.0f);
            mBadgeBackground.setBackgroundResource(R.drawable.badgebg_unlocked);
            mBadgeBackground.setAlpha(1.0f);
        } else {
            mBadgeImage.setAlpha(0.6f);
            mBadgeBackground.setBackgroundResource(R.drawable.badgebd_locked);
            mBadgeBackground.setAlpha(0.6f);
        }

        return  convertView;
    }
}
