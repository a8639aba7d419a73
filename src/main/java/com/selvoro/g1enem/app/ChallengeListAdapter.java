/*
 * Shows a JSON array of friend objects in a list, using the row layout the caller passes in. For
 * each friend, the name is split into a first word and the remaining words, and the remainder is
 * upper-cased using the pt-BR locale. The profile picture is loaded with Picasso from a URL built
 * around the friend's "id". Fonts are loaded once in the constructor and applied only to newly
 * inflated rows.
 */
package com.selvoro.g1enem.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChallengeListAdapter extends BaseAdapter{

    /**
     * Layout resource inflated for each new row; it holds -1 only until the constructor runs.
     */
    private int mLayout = -1;
    private Context mContext;
    private JSONArray mFriends;
    private Typeface mFace;
    private Typeface mVarela;
    private Locale mPTBRLocale;

    public static final String TAG = "WATCH_ADAPTER";

    public ChallengeListAdapter(Context context, JSONArray friendList, int layout, AndroidApplication application, GameInfo gameInfo) {
        super();
        mContext = context;
        mFriends = friendList;
        mLayout = layout;
        mFace = Typeface.createFromAsset(application.getAssets(), "Fonts/VAGRoundedBold.otf");
        mVarela = Typeface.createFromAsset(application.getAssets(), "Fonts/VarelaRoundRegular.otf");
        mPTBRLocale = new Locale("pt", "BR");
    }

    @Override
    public int getCount() {
        return mFriends != null ? mFriends.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        // opt returns null for an out-of-range position instead of throwing.
        return mFriends.opt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        JSONObject friend = (JSONObject) mFriends.opt(position);
        View view = (convertView == null) ? LayoutInflater.from(mContext).inflate(mLayout, null) : convertView;

        String name = friend.optString("name");
        // Example: "Ana Maria Souza" gives p = ["Ana", "Maria", "Souza"], and last becomes "Maria
        // Souza " with a trailing space. An empty name gives [""], so both parts show as empty.
        String[] p = name.split(" ");

        String last = "";
        for (int i = 1; i < p.length; i++) {
            last += p[i] + " ";
        }

        TextView tv = (TextView) view.findViewById(R.id.first_name);
        // The typeface is set only on freshly inflated views; a recycled view already carries the
        // typeface from its first bind.
        if (convertView == null)
            tv.setTypeface(mFace);
        tv.setText(p[0]);

        tv = (TextView) view.findViewById(R.id.last_name);
        if (convertView == null)
            tv.setTypeface(mVarela);
        tv.setText(last.toUpperCase(mPTBRLocale));

        String uid = friend.optString("id");
        CircleImageView image = (CircleImageView) view.findViewById(R.id.player_image);
        String url = Constants.FACEBOOK_PROFILE_PICTURE_P1 + uid + Constants.FACEBOOK_PROFILE_PICTURE_P2;
        Picasso.with(mContext).load(url).into(image);

        return view;
    }
}
