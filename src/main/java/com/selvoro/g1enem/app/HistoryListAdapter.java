/*
 * Draws the row maps built by HistoryActivity in a ListView with two row kinds: section headers
 * and game rows. getItemViewType sorts rows by their "type" key, getView inflates the matching
 * layout only when no recycled view is given, and isEnabled makes only "challenge" rows clickable.
 * Game rows get an icon and background colour from their category.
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

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryListAdapter extends BaseAdapter {

    public static final String TAG = "CALENDAR_ADAPTER";

    private Context mContext;

    private LayoutInflater mInflater;
    /**
     * Rows are read by position, and every row must have a "type" key, since getItemViewType and
     * isEnabled call equals on it.
     */
    private ArrayList<HashMap<String,String>> mHistory;
    private Typeface mFace;
    private Typeface mVarela;

    public HistoryListAdapter(Context context, ArrayList<HashMap<String,String>> history, AndroidApplication application) {
        super();
        this.mContext = context;
        this.mInflater = LayoutInflater.from(this.mContext);
        this.mHistory = history;
        // Both fonts are loaded once per adapter rather than once per row.
        this.mFace = Typeface.createFromAsset(application.getAssets(), "Fonts/VAGRoundedBold.otf");
        this.mVarela = Typeface.createFromAsset(application.getAssets(), "Fonts/VarelaRoundRegular.otf");
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values returned by getItemViewType (0 for headers, 1 for the rest);
        // ListView recycles views only within a type, so convertView always has the layout getView
        // expects.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        HashMap<String,String> item = mHistory.get(position);
            if (item.get("type").equals("header"))
                return 0;
            return 1;
    }

    @Override
    public int getCount() {
        if (this.mHistory != null) {
            return this.mHistory.size();
        }
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes ListView ask isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        HashMap<String,String> item = mHistory.get(position);
        // Only received challenges respond to taps; headers, waiting rows and history rows do not.
        if (item.get("type").equals("challenge"))
            return true;
        return false;
    }

    @Override
    public Object getItem(int position) {
        return mHistory.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HashMap<String,String> item = mHistory.get(position);
        int type = getItemViewType(position);

        // A new layout is inflated only when no recycled view is passed in; otherwise the view for
        // the same type is refilled.
        if (convertView == null) {
            if (type == 0) {
                convertView = mInflater.inflate(R.layout.listview_calendar_header, null);
            } else {
                convertView = mInflater.inflate(R.layout.listview_history_item, null);
            }
        }
        if (type == 0) {
            TextView title = (TextView)convertView.findViewById(R.id.title);
            title.setText(item.get("title"));
            title.setTypeface(mFace);
        } else {
            String category = item.get("category");
            ImageView imageView = (ImageView)convertView.findViewById(R.id.category_image);
            View background = (View)convertView.findViewById(R.id.background);
            // Categories "1" to "4" pick the icon and colour; any other value, e.g. "0" for a
            // missing category, sets neither and keeps whatever the recycled or new view already
            // shows.
            if (category.equals("1")) {
                imageView.setBackgroundResource(R.drawable.human);
                background.setBackgroundResource(R.color.hum_color);
            } else if (category.equals("2")) {
                imageView.setBackgroundResource(R.drawable.nat);
                background.setBackgroundResource(R.color.sci_color);
            } else if (category.equals("3")) {
                imageView.setBackgroundResource(R.drawable.lang);
                background.setBackgroundResource(R.color.lan_color);
            } else if (category.equals("4")) {
                imageView.setBackgroundResource(R.drawable.maths);
                background.setBackgroundResource(R.color.mat_color);
            }
            // Game rows show the title in the regular font and the name in the bold one; headers
            // use the bold font for their title.
            TextView title = (TextView)convertView.findViewById(R.id.title);
            title.setText(item.get("title"));
            title.setTypeface(mVarela);

            TextView name = (TextView)convertView.findViewById(R.id.name);
            name.setText(item.get("name"));
            name.setTypeface(mFace);
        }
        return convertView;
    }

}
