/*
 * Shows the outcome screen of an enigma question and the follow-up actions. When the activity is
 * created it reads the game info from the host listener, colors the view, and fills either the
 * correct-answer block (score, +2.000 badge, won sound) or the timeout block (first listed answer,
 * lost sound), hiding the other block. It then wires three buttons to onClick: continue finishes
 * the activity, watch passes the game info and the question's tags to a video activity, and share
 * opens a Facebook link dialog with the player's formatted score and category. The host must
 * implement EnigmaFragmentListener; onAttach stores it and onDetach clears it, which the delayed
 * sound callbacks check.
 */
package com.selvoro.g1enem.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnigmaResultFragment extends Fragment implements View.OnClickListener {
	
	public static final String TAG = "Enigma Results";

	/**
	 * Host activity, set by the cast in onAttach and set to null in onDetach; the delayed sound
	 * runnables test it before use.
	 */
	EnigmaFragmentListener mListener;
	private GameInfo mGameInfo = null;
	private Tracker mTracker;

	private Button mShareButton;
	private Button mPlayButton;
	private Button mWatchButton;

	private TextView mMessageTextView;
	private TextView mTitleTextView;
	
	private RelativeLayout mCorrectLayout;
	private RelativeLayout mWrongLayout;
	
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_enigma_result, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Needs onAttach to have run first; if the listener returns null game info, the whole
		// branch below is skipped, so nothing is styled and no button gets a click listener.
		mGameInfo = mListener.getGameInfo();
			
		AndroidApplication application = (AndroidApplication)getActivity().getApplication();
		mTracker = application.getDefaultTracker();
			
			
		Typeface vagRounded     = Typeface.createFromAsset(getActivity().getAssets(), "Fonts/VAGRoundedBold.otf");
		Typeface varelaRounded  = Typeface.createFromAsset(getActivity().getAssets(), "Fonts/VarelaRoundRegular.otf");

		final View view = getView();
			
		if (mGameInfo != null) {
			
			view.setBackgroundColor(mGameInfo.firstColor);

			mTitleTextView = (TextView) view.findViewById(R.id.title_text_view);
			mTitleTextView.setTypeface(vagRounded);
			
			mMessageTextView = (TextView) view.findViewById(R.id.message_text_view);
			mMessageTextView.setTypeface(varelaRounded);
			
			mCorrectLayout   = (RelativeLayout) view.findViewById(R.id.correctContainer);
			mWrongLayout     = (RelativeLayout) view.findViewById(R.id.wrongContainer);
			
			if(mGameInfo.isLastQuestionIsCorrect()) {
				
				// Wraps the second title line in an HTML font tag colored with the hex string of
				// the third color; Html.fromHtml turns the markup into styled text.
				String colorString = "<font color=\"#"+ mGameInfo.thirdColorString +"\">";
				String title = "Acertou a<br>"+ colorString + "resposta!</font>";
				mTitleTextView.setText( Html.fromHtml(title) );
			    
				String message = "Você garantiu os pontos desta\npergunta enigma. Fique ligado porque\na qualquer momento você será\ndesafiado novamente.";
				mMessageTextView.setText( message );
			    
				mWrongLayout.setVisibility(View.GONE);
				
				
				TextView playerScore = (TextView) view.findViewById(R.id.playerScore);
				playerScore.setTypeface(vagRounded);
				// optInt yields 0 when the player info has no score key, so the label then shows
				// "0".
				playerScore.setText(application.playerInfo.optInt("score")+"");
			    
				TextView totalLabel = (TextView) view.findViewById(R.id.totalLabel);
				totalLabel.setTypeface(varelaRounded);
				
				TextView p2000 = (TextView) view.findViewById(R.id.textView2000);
				p2000.setTypeface(vagRounded);
				// Only "+2" is enlarged by the big tag while ".000" stays normal size, giving
				// "+2.000" in the dot-grouped style of the share text.
				p2000.setText( Html.fromHtml("<big>+2</big>.000") );
				((GradientDrawable)p2000.getBackground()).setColor(mGameInfo.thirdColor);
				
				// The cast needs the scoreView background to be a GradientDrawable, or a
				// ClassCastException is thrown here.
				GradientDrawable viewBackground = (GradientDrawable)((RelativeLayout)view.findViewById(R.id.scoreView)).getBackground();
				viewBackground.setColor(mGameInfo.firstColor);
				// Converts 10 dp to pixels for this screen, e.g. at density 3.0 it gives 30 px,
				// truncated to an int.
				int borderWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics());
				viewBackground.setStroke(borderWidth, mGameInfo.secondColor);	
				
				// ANALYTICS: Enigma Results - Won
				
				// play the result sound after a short delay
				new Handler().postDelayed(new Runnable() {
				     // The Handler is created on the thread running onActivityCreated, so the
				     // sound plays on that thread's looper 500 ms after the screen is built.
				     @Override
				     public void run() {
				    	 // No sound once the fragment is detached.
				    	 if (mListener != null) {
				    		 EnigmaResultFragment.this.mListener.playSound(EnigmaActivity.resultWon);
				    	 }
				     }
				}, 500);
				
				mTracker.setScreenName("Enigma_Resultado-Acertou");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				
				
				
			} else {

				String colorString = "<font color=\"#"+ mGameInfo.thirdColorString +"\">";
				String title ="Tempo"+"<br>" + colorString + "esgotado!</font>";
				mTitleTextView.setText( Html.fromHtml(title) );
				
				String message = "Não foi desta vez. Fique ligado\nporque a qualquer momento você\nterá uma nova chance de faturar 2 mil\npontos de uma vez.";
				mMessageTextView.setText( message );
				
				TextView correctAnswerLabel = (TextView) view.findViewById(R.id.correctAnswerLabel);
				correctAnswerLabel.setTypeface(varelaRounded);
				
				TextView correctAnswer = (TextView) view.findViewById(R.id.correctAnswer);
				correctAnswer.setTypeface(vagRounded);
				// optJSONArray returns null when the enigma has no "answers" key, so this branch
				// relies on the key being present.
				JSONObject currentQuestion = mGameInfo.getEnigma();
				JSONArray answers = currentQuestion.optJSONArray("answers");
				
				// Uses the first element as the correct answer; optString gives an empty string if
				// the array is empty.
				correctAnswer.setText(  answers.optString(0) );
			    
				mCorrectLayout.setVisibility(View.GONE);
				
				// ANALYTICS: Enigma Results - Time Out
				
				// play the result sound after a short delay
				new Handler().postDelayed(new Runnable() {
				     @Override
				     public void run() {
				    	 // No sound once the fragment is detached.
				    	 if (mListener != null) {
				    		 EnigmaResultFragment.this.mListener.playSound(EnigmaActivity.resultLost);
				    	 }
				     }
				}, 500);
				
				mTracker.setScreenName("Enigma_Resultado-Tempo-Esgotado");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				
				
			}
			
			
			
			// Button setup runs after either outcome branch, so all three buttons are wired
			// whether the answer was right or timed out.
			mWatchButton = (Button) view.findViewById(R.id.watch_movies);
			mWatchButton.setBackgroundColor(mGameInfo.secondColor);
			mWatchButton.setOnClickListener(this);
			mWatchButton.setTypeface(varelaRounded);
			
			mPlayButton = (Button) view.findViewById(R.id.continue_playing);
			mPlayButton.setBackgroundColor(mGameInfo.secondColor);
			mPlayButton.setOnClickListener(this);
			mPlayButton.setTypeface(varelaRounded);
			
			mShareButton = (Button) view.findViewById(R.id.share);
			mShareButton.setBackgroundColor(mGameInfo.secondColor);
			mShareButton.setOnClickListener(this);
			mShareButton.setTypeface(varelaRounded);
		
		}
		
	}
	
	@Override
	public void onClick(View v) {
		// Matches by reference against the buttons stored in onActivityCreated.
		if (v == this.mPlayButton) {
			// The transition override comes right after finish so the slide animations replace the
			// default exit animation.
			getActivity().finish();
			getActivity().overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
			
			// ANALYTICS: Enigma - Button: Continuar Jogando
			mTracker.send(new HitBuilders.EventBuilder()
		   		.setCategory("ui_action")
		   		.setAction("button_press")
		   		.setLabel("Enigma_Continuar-Jogando")
		   		.build());
			
		} else if (v == this.mWatchButton) {
			// go to watch activity
			Intent intent = new Intent(this.getActivity(), Watch2Activity.class);
			intent.putExtra("GAME_INFO", mGameInfo);
			JSONObject currentQuestion = mGameInfo.getEnigma();
			// The question's "t" array is copied into a String array and stored on the game info
			// before the watch activity starts.
			JSONArray tags = currentQuestion.optJSONArray("t");
			
			String[] allowedTags = new String[tags.length()];
			for (int i = 0; i < tags.length(); i++) {
				allowedTags[i] = tags.optString(i);
			}
			mGameInfo.setAllowedTags(allowedTags);
			
			
			
			this.startActivity(intent);
			getActivity().overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
			
			// ANALYTICS: Enigma - Button: Ver vídeos relacionados
			mTracker.send(new HitBuilders.EventBuilder()
							.setCategory("ui_action")
							.setAction("button_press")
							.setLabel("Enigma_Ver-Videos-Relacionados")
							.build());
			
			
		} else if(v ==  this.mShareButton) {
			AndroidApplication application = (AndroidApplication)getActivity().getApplication();
			int totalScore = application.playerInfo.optInt("score", 0);
			// The pt-BR format groups thousands with a dot, e.g. 12500 becomes "12.500"; a missing
			// score falls back to 0.
			String formattedTotalScore = NumberFormat.getInstance( new Locale("pt", "BR") ).format(totalScore);
			// The default also covers any category outside 1 to 4, which then gets the same label
			// as case 1.
			String category = "Ciências Humanas";
			switch (mGameInfo.category) {
				case 1:
					category = "Ciências Humanas";
					break;
				case 2:
					category = "Ciências da Natureza";
					break;
				case 3:
					category = "Linguagens e Códigos";
					break;
				case 4:
					category = "Matemática";
					break;
			}
			
			// E.g. category 4 with score 12500 yields: Joguei "Matemática" no app G1 Enem e agora
			// tenho 12.500 pontos.
			String title = "Joguei \"" + category + "\" no app G1 Enem e agora tenho " + formattedTotalScore + " pontos.";
			
			ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse("http://share.example/app"))
				.setImageUrl(Uri.parse("http://static.example/images/share.jpg"))
				.setContentTitle(title)
				.setContentDescription("Quer saber sua posição no ranking? Faça o teste no app G1 Enem, treine para as provas e descubra! São centenas de perguntas de múltipla escolha e vídeos exclusivos. Jogue com seus amigos e participe do ranking por curso ou por universidade. Baixe o app agora!")
				.build();
			
			// Opens the Facebook share dialog over the host activity with the link content built
			// above.
			ShareDialog.show(getActivity(), content);
			
			// ANALYTICS: Enigma - Button: Compartilhar facebook
			mTracker.send(new HitBuilders.EventBuilder()
				   .setCategory("ui_action")
				   .setAction("button_press")
				   .setLabel("Enigma_Compartilhar-Facebook")
				   .build());
		}
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		 try {
            // A host that does not implement the listener fails here with a message naming the
            // activity.
            mListener = (EnigmaFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement EnigmaFragmentListener");
        }
	}
	
	@Override
    public void onDetach() { 
		super.onDetach();
		// Cleared so the delayed sound runnables skip playSound after the fragment leaves its
		// activity.
		mListener = null;
    }
}
