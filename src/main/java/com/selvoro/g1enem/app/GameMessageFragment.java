/*
 * Shows the short message screen between quiz questions and moves the game on after about three
 * seconds. The hosting activity must implement GameFragmentListener, which supplies the shared
 * GameInfo, the optional sponsor ad and goNext. onCreateView picks one of three layouts from the
 * question index, the game type and the bonus conditions, and records the bonus decision in
 * mBonusQuestion. onActivityCreated then styles that same layout along the same branches and
 * finally stamps mStart. From onResume a Runnable polls every 50 ms and calls goNext once 3000 ms
 * have passed since mStart; onPause cancels the polling.
 */
package com.selvoro.g1enem.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class GameMessageFragment extends Fragment {
    public static final String TAG = "MESSAGE-FRAGMENT";
    GameFragmentListener mListener;
    GoogleSignInClient mGoogleSignInClient;
    /**
     * System.nanoTime stamp taken at the end of onActivityCreated. It is not reset on resume, so
     * time spent paused counts toward the 3000 ms.
     */
    private long mStart;
    /**
     * Set in onCreateView and read in onActivityCreated, so both steps follow the same bonus
     * branch.
     */
    Boolean mBonusQuestion = false;

    private Handler mHandler = new Handler();
    private Runnable mScheduler = new Runnable() {
        @Override
        public void run() {
            // Nanoseconds to milliseconds, e.g. 3,050,000,000 ns gives 3050 ms, which passes the
            // 3000 ms limit.
            long diff = (System.nanoTime() - mStart) / 1000000;
            if (diff > 3000) {
                // The runnable is not reposted on this path, so goNext fires once per scheduling.
                mHandler.removeCallbacks(mScheduler);
                mListener.goNext();
            } else {
                mHandler.postDelayed(this, 50);
            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Polling starts only while resumed; onActivityCreated has already set mStart by the time
        // this runs.
        mHandler.postDelayed(mScheduler, 50);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling so goNext is not called while the fragment is not visible.
        mHandler.removeCallbacks(mScheduler);
    }

    public GameMessageFragment() {
        // Required empty public constructor
    }

    public static GameMessageFragment newInstance() {
        return new GameMessageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_server_client_id))
                .requestEmail().build();
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GameInfo gameInfo = mListener.getGameInfo();
        final NativeCustomTemplateAd bonusAd = mListener.getAd();
        AndroidApplication app = (AndroidApplication) getActivity().getApplication();
        // The bonus screen needs the fifth question (index 4), the app-wide sponsor flag and a
        // loaded ad, all three together.
        mBonusQuestion = gameInfo.questionIndex == 4 && app.enableSponsorBonus && bonusAd != null;

        // The versus screen shows only before the first question of a non-solo game. Because it
        // needs index 0, it can never coincide with the bonus screen.
        if (gameInfo.questionIndex == 0 && gameInfo.gameType != GameInfo.GAME_SOLO) {
            return inflater.inflate(R.layout.fragment_message_multiplayer_first, container, false);
        } else {
            if (mBonusQuestion) {
                return inflater.inflate(R.layout.fragment_message_bonus, container, false);
            } else {
                return inflater.inflate(R.layout.fragment_message, container, false);
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Typeface tfVAG = Typeface.createFromAsset(getActivity().getAssets(), "Fonts/VAGRoundedBold.otf");
        Typeface tfVarela = Typeface.createFromAsset(getActivity().getAssets(), "Fonts/VarelaRoundRegular.otf");

        View view = getView();
        GameInfo gameInfo = mListener.getGameInfo();
        if (gameInfo.questionIndex == 0 && gameInfo.gameType != GameInfo.GAME_SOLO) {
            view.setBackgroundColor(gameInfo.firstColor);
            GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(getActivity());

            CircleImageView playerImageView = (CircleImageView) view.findViewById(R.id.player_image);
            // Starts from the app's stored player image and prefers the signed-in Google account
            // photo when one exists.
            String playerImage = Util.getPlayerImageURL((AndroidApplication) getActivity().getApplication());
            if (lastAccount != null && lastAccount.getPhotoUrl() != null)
                playerImage = lastAccount.getPhotoUrl().toString();
            if (playerImage.startsWith("http")) {
                Picasso.with(getActivity()).load(playerImage).into(playerImageView);
            } else {
                // Any non-URL value other than "male" falls back to the female drawable.
                if (playerImage.equals("male"))
                    playerImageView.setImageResource(R.drawable.player_male);
                else
                    playerImageView.setImageResource(R.drawable.player_female);
            }
            playerImageView.setBorderColor(gameInfo.thirdColor);

            CircleImageView opponentImageView = (CircleImageView) view.findViewById(R.id.opponent_image);
            String opponentImage = gameInfo.getOpponentImage();
            if (opponentImage.startsWith("http")) {
                Picasso.with(getActivity()).load(opponentImage).into(opponentImageView);
            } else {
                if (opponentImage.equals("male"))
                    opponentImageView.setImageResource(R.drawable.player_male);
                else
                    opponentImageView.setImageResource(R.drawable.player_female);
            }
            opponentImageView.setBorderColor(gameInfo.thirdColor);

            TextView opponentNameTextView = (TextView) view.findViewById(R.id.opponent_name);
            opponentNameTextView.setText(gameInfo.opponentName);
            opponentNameTextView.setTypeface(tfVarela);

            TextView playerNameTextView = (TextView) view.findViewById(R.id.player_name);
            playerNameTextView.setTypeface(tfVarela);
        } else {
            if (mBonusQuestion) {
                int color = gameInfo.firstColor;
                if (mListener.getAd() != null)
                    color = GameInfo.getColor(mListener.getAd(), "firstColor");
                view.setBackgroundColor(color);
            } else {
                view.setBackgroundColor(gameInfo.firstColor);
            }
        }
        TextView messageTextView = (TextView) view.findViewById(R.id.messageTextView);

        messageTextView.setTypeface(tfVAG);
        final NativeCustomTemplateAd bonusAd;
        if (!mBonusQuestion) {
            ImageView iconImageView = (ImageView) view.findViewById(R.id.messageG1ImageView);
            GradientDrawable d = (GradientDrawable) iconImageView.getBackground();
            d.setColor(gameInfo.firstColor);
            // Converts 8 dp to pixels for the ring around the icon, e.g. 16 px at a display
            // density of 2.0.
            int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            d.setStroke(strokeWidth, gameInfo.thirdColor);

            String hex = gameInfo.thirdColorString;
            String message;
            // Index 0 gets the opening message; later screens pass the one-based number
            // questionIndex + 1 and whether the last answer was correct, with the category hex
            // used for highlighting.
            if (gameInfo.questionIndex == 0)
                message = Messages.firstQuestion(hex);
            else
                message = Messages.betweenQuestions(hex, gameInfo.questionIndex + 1, gameInfo.lastQuestionIsCorrect);
            messageTextView.setText(Html.fromHtml(message));
        } else {
            bonusAd = mListener.getAd();
            // Category colors and white text are the defaults; with an ad present, each one is
            // replaced by the ad's value.
            int firstColor = gameInfo.firstColor, thirdColor = gameInfo.thirdColor, textColor = Color.WHITE;
            if (bonusAd != null) {
                firstColor = GameInfo.getColor(mListener.getAd(), "firstColor");
                thirdColor = GameInfo.getColor(mListener.getAd(), "thirdColor");
                textColor = GameInfo.getColor(bonusAd, "textColor");
                ImageView logoBig = (ImageView) view.findViewById(R.id.logo_view);
                logoBig.setImageDrawable(GameInfo.getImage(bonusAd, "bigLogo"));
                // A tap opens the ad link in a viewer activity and then reports the click under
                // the big-logo asset name; nothing happens when getLink returns null.
                logoBig.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = GameInfo.getLink(bonusAd, "link");
                        if (uri != null) {
                            Intent intentURL = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intentURL);
                            bonusAd.performClick(GameInfo.bonusDFPMap.get("bigLogo"));
                        }
                    }
                });
                // Logged each time this screen is styled with an ad present.
                bonusAd.recordImpression();
            }
            ImageView iconImageView = (ImageView) view.findViewById(R.id.messageG1ImageView);
            GradientDrawable d = (GradientDrawable) iconImageView.getBackground();
            d.setColor(firstColor);
            int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            d.setStroke(strokeWidth, thirdColor);

            messageTextView.setTextColor(textColor);
            TextView bonusTextView = (TextView) view.findViewById(R.id.bonusTextView);
            bonusTextView.setTypeface(tfVAG);
            bonusTextView.setTextColor(thirdColor);
        }
        // Stamped last, so the three-second countdown starts only after all styling is done.
        mStart = System.nanoTime();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement GameFragmentListener; any other activity fails here with a
            // clearer message.
            mListener = (GameFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GameFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so the scheduler's call to mListener.goNext depends on onPause having
        // removed it first.
        mListener = null;
    }
}
