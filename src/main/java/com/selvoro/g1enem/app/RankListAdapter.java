/*
 * Turns the ranking JSON array into list rows, one per entry, where each entry holds a player
 * array, a score and optionally a rank number. The player array supplies full name, Facebook id,
 * gender, user id and image URL at indexes 0 to 4. The signed-in user's row gets its own
 * background color, using a user id read once from the application's player info. A null array
 * yields zero rows.
 */
package com.selvoro.g1enem.app;

import android.content.Context;
import android.graphics.Color;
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

public class RankListAdapter extends BaseAdapter
{
    private Context mContext;
    private JSONArray mRank;
    private int mLayout;
    private Typeface mFace;
    private Typeface mVarela;

    private String mUserId;

    private int mUserColor;
    private int mOtherColor;

    public static final String TAG = "WATCH_ADAPTER";

    private Locale mPTBRLocale;

    public RankListAdapter(Context c, JSONArray rank, int layout, AndroidApplication application)
    {
        mContext = c;
        mRank = rank;
        mLayout = layout;
        // Both typefaces are loaded from assets on every construction, and RankActivity builds a
        // new adapter on each tab tap and each response.
        mFace = Typeface.createFromAsset(application.getAssets(), "Fonts/VAGRoundedBold.otf");
        mVarela = Typeface.createFromAsset(application.getAssets(), "Fonts/VarelaRoundRegular.otf");
        mUserId = application.playerInfo.optString("userId", "");
        mOtherColor = Color.parseColor("#CB3235");
        mUserColor = Color.parseColor("#d04a38");

        mPTBRLocale = new Locale("pt", "BR");

    }

    public int getCount()
    {
        return mRank != null ? mRank.length() : 0;
    }

    public Object getItem(int position)
    {
        return mRank.opt(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int index, View convertView, ViewGroup parent)
    {
        JSONArray entry = (JSONArray)mRank.opt(index);
        JSONArray player = (JSONArray)entry.opt(0);

        View view = convertView;
        // Recycled rows are reused; only fresh ones are inflated, with no parent.
        if (view == null)
        {
            LayoutInflater li = LayoutInflater.from(mContext);
            view = li.inflate(mLayout, null);
        }

        TextView rankText = (TextView)view.findViewById(R.id.rank_text);
        rankText.setTypeface(mVarela);
        // Uses the server's rank at entry index 2 when present, else the 1-based position; e.g.
        // index 0 with no third element shows "# 1".
        rankText.setText("# " + (entry.optInt(2, index+1)));

        String userId = (String)player.opt(3);

        if (mUserId.equals(userId))
            view.setBackgroundColor(mUserColor);
        else
            view.setBackgroundColor(mOtherColor);

        String fullName = (String)player.opt(0);
        // The first word becomes the first name and the rest the last name with a trailing space;
        // "Maria da Silva" gives "Maria" and "DA SILVA " after pt-BR uppercasing, and a one-word
        // name gives an empty last name.
        String[] parts = fullName.split(" ");
        String first = parts[0];
        String last = "";
        for (int i = 1; i<parts.length; i++)
            last += parts[i] + " ";

        TextView firstNameView = (TextView)view.findViewById(R.id.first_name);
        firstNameView.setTypeface(mFace);
        firstNameView.setText(first);

        TextView lastNameView = (TextView)view.findViewById(R.id.last_name);
        lastNameView.setTypeface(mVarela);
        lastNameView.setText(last.toUpperCase(mPTBRLocale));

        TextView scoreView = (TextView)view.findViewById(R.id.score_text);
        scoreView.setTypeface(mVarela);
        // A missing score shows as "0".
        String score = "" + entry.optInt(1);
        scoreView.setText(score);

        String facebookId = (String)player.opt(1);
        String gender = (String)player.opt(2);
        String imageUrl = (String)player.opt(4);
        if (imageUrl == null)
            imageUrl = "";
        CircleImageView image = (CircleImageView)view.findViewById(R.id.player_image);
        // Any gender value other than "male" gets the female placeholder, which is set before any
        // download so a recycled row starts from a placeholder.
        if (gender.equals("male"))
            image.setImageResource(R.drawable.player_male);
        else
            image.setImageResource(R.drawable.player_female);

        if (facebookId.length() > 0)
        {
            String fbPictureURL = "https://graph.facebook.com/" + facebookId + "/picture?type=normal&width=100&height=100";
            Picasso.with(mContext).load(fbPictureURL).into(image);
        }
        else if (imageUrl.length() > 0)
        {
            // imageUrl only decides whether to fetch; the picture is requested from the server by
            // user id, not from imageUrl itself.
            String pictureUrl = Constants.SERVER_URL + "/api/v1/data/image_url?user_id=" + userId;
            Picasso.with(mContext).load(pictureUrl).into(image);
        }
        return view;

    }
}
