/*
 * Binds CalendarActivity's flat list of maps to two row layouts. Header rows (view type 0) show
 * only the month title. News rows (view type 1) show the title plus a "day/month" date. Declaring
 * two view types makes the ListView recycle a convertView only into a row of the same type, so
 * getView inflates a layout only when convertView is null. Header rows are reported as disabled so
 * they cannot be clicked.
 */
package com.selvoro.g1enem.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CalendarListAdapter extends BaseAdapter {

    public static final String TAG = "CALENDAR_ADAPTER";
    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private ArrayList<HashMap<String, String>> mCalendarList = null;
    private Typeface mFace;
    private Typeface mVarela;

    public CalendarListAdapter(Context context, ArrayList<HashMap<String, String>> calendarList, AndroidApplication application) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mCalendarList = calendarList;
        mFace = Typeface.createFromAsset(application.getAssets(), "Fonts/VAGRoundedBold.otf");
        mVarela = Typeface.createFromAsset(application.getAssets(), "Fonts/VarelaRoundRegular.otf");
    }

    public int getCount() {
        // A null list counts as zero rows instead of throwing.
        return mCalendarList != null ? mCalendarList.size() : 0;
    }

    public Object getItem(int position) {
        return mCalendarList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return, which are 0 and 1.
        return 2;
    }

    public int getItemViewType(int position) {
        // Any type other than "header", including "news", maps to view type 1.
        String type = mCalendarList.get(position).get("type");
        if (type.equals("header"))
            return 0;
        return 1;
    }

    public boolean isEnabled(int position) {
        // Disabling header rows keeps the ListView from delivering clicks on them;
        // areAllItemsEnabled must return false for this to take effect.
        if (getItemViewType(position) == 0)
            return false;
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        HashMap<String, String> item = mCalendarList.get(position);
        int type = getItemViewType(position);

        // A recycled view always has the same type as this row, so the ids looked up below exist
        // in it.
        if (view == null) {
            if (type == 0)
                view = mInflater.inflate(R.layout.listview_calendar_header, null);
            else
                view = mInflater.inflate(R.layout.listview_calendar_item, null);
        }

        if (type == 0) {
            TextView textView = (TextView) view.findViewById(R.id.title);
            textView.setText(item.get("title"));
            textView.setTypeface(mFace);
        } else {
            TextView textView = (TextView) view.findViewById(R.id.title);
            textView.setText(item.get("title"));
            textView.setTypeface(mFace);
            textView = (TextView) view.findViewById(R.id.date_text);
            // Example: day "7" and month "3" display as "7/3".
            textView.setText(item.get("day") + "/" + item.get("month"));
            textView.setTypeface(mFace);
        }
        return view;
    }
}
