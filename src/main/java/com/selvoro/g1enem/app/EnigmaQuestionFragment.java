/*
 * Shows one enigma question from the listener's GameInfo, lets the player type an answer and
 * checks it against the enigma's accepted answers, while a countdown runs. A Handler-posted
 * runnable ticks every 50 ms to redraw the clock, and in the final seconds it flashes the clock
 * red and plays a warning sound; it ends the question when time runs out. The answer state (not
 * answered, wrong, right, time-out) is shared by the text watcher, the button, the input check and
 * the ticker. A right answer or a time-out both go through goNext, which locks input and asks the
 * listener to advance two seconds later.
 */
package com.selvoro.g1enem.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnigmaQuestionFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Read from the listener in onCreateView, so onAttach must already have set mListener.
	 */
	private GameInfo mGameInfo = null;
	EnigmaFragmentListener mListener;
	private EditText mEditText;
	private ImageButton mButton;
	RelativeLayout mHeader;
	private RelativeLayout mLowerHalf;
	private MediaPlayer timeoutIndicatorPlayer = null;
	private JSONObject mEnigma;
	private TextView mMessageTextView;
	public static final String TAG = "Enigma Question";
	/**
	 * Elapsed tick value at which the clock last turned red, or 0 while it is white.
	 */
	private float mReddened = 0f;
	/**
	 * Seconds into the warning window at which the next red flash may start; each flash raises it
	 * by 0.4306.
	 */
	private float mNextReddened = 0f;
	private boolean timeOut = false;
	/**
	 * Set once the warning sound has started, so it starts only once and onResume knows whether to
	 * replay it.
	 */
	private boolean mTimeoutStarted = false;
	/**
	 * Wall-clock start of the question; the ticker measures elapsed time from here.
	 */
	private long mStart;
	/**
	 * Last whole number of seconds shown, so the clock text is rewritten only when the second
	 * changes.
	 */
	private long mCurrentTime = (long) Constants.ENIGMA_DURATION;
	private TextView mTimerTextView;
	private int mAnswerState = 1;
	private static final int ST_NOT_ANSWERED = 1;
	private static final int ST_ANSWERED_INCORRECTLY = 2;
	private static final int ST_ANSWERED_CORRECTLY = 3;
	private static final int ST_TIMEOUT = 4;
	private Tracker mTracker;

	@Override
	public void onResume() {
		super.onResume();
		// mStart is not reset, so time spent paused still counts against the player once ticking
		// resumes.
		mHandler.postDelayed(mScheduler, 50);
		// Plays on the warning that onPause paused; a time-out or a right answer stopped it.
		if (mTimeoutStarted && !timeOut && mAnswerState != ST_ANSWERED_CORRECTLY) {
			timeoutIndicatorPlayer.start();
		}
		// Focuses the field and raises the keyboard; ADJUST_RESIZE shrinks the window so the lower
		// half stays above the keyboard.
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mEditText.requestFocusFromTouch();
		imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the ticker; onResume posts it again.
		mHandler.removeCallbacks(mScheduler);
		// Only a playing warning can be paused; an unstarted or stopped one is left as it is.
		if (timeoutIndicatorPlayer.isPlaying()) {
			timeoutIndicatorPlayer.pause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player is null if onActivityCreated never reached MediaPlayer.create.
		if (timeoutIndicatorPlayer != null) {
			timeoutIndicatorPlayer.release();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mGameInfo = mListener.getGameInfo();
		View rootView;
		if (mGameInfo != null) {
			mEnigma = mGameInfo.getEnigma();
			// A non-empty "i" (image file name) selects the layout with an image; otherwise, or
			// without GameInfo, the plain layout is used.
			if (mEnigma.optString("i").length() > 0)
				rootView = inflater.inflate(R.layout.fragment_enigma_question,
						container, false);
			else
				rootView = inflater.inflate(
						R.layout.fragment_enigma_question_without_image,
						container, false);
		} else
			rootView = inflater.inflate(
					R.layout.fragment_enigma_question_without_image, container,
					false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AndroidApplication application = (AndroidApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();		
		View view = getView();
		Display d = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		d.getSize(size);
		int height = size.y;		
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Horizontal dpi over the default density of 160, e.g. 240 dpi gives 1.5.
		double densityFactor = dm.xdpi / DisplayMetrics.DENSITY_DEFAULT;
		if (mGameInfo != null) {
			mEnigma = mGameInfo.getEnigma();
			Typeface boldTypeface = Typeface.createFromAsset(getActivity()
					.getAssets(), "Fonts/VAGRoundedBold.otf");
			Typeface normalTypeface = Typeface.createFromAsset(getActivity()
					.getAssets(), "Fonts/VarelaRoundRegular.otf");
			String fileName = mEnigma.optString("i");
			if (fileName.length() > 0) {
				((TextView) view.findViewById(R.id.imageQuestionTextView))
						.setText(mEnigma.optString("q"));
				ImageView mImageView = (ImageView) view
						.findViewById(R.id.imageQuestionImage);
				mImageView.setBackgroundColor(mGameInfo.secondColor);
				// The image is read from the app's files directory under images/, using the
				// enigma's "i" name.
				mImageView.setImageBitmap(BitmapFactory.decodeFile(getActivity().getFilesDir()
						.getAbsolutePath() + "/images/" + fileName));
				// Only below 160 dpi is the top margin shrunk to 25 × factor pixels, e.g. 120 dpi
				// gives a factor of 0.75 and a margin of 18 px.
				if (densityFactor < 1) {
					RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.relativeLayout);
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rl.getLayoutParams();
					lp.setMargins(0, (int) (25 * densityFactor), 0, 0);
		            rl.requestLayout();
		        }				
			} else {
				((TextView) view.findViewById(R.id.questionTextView))
						.setText(mEnigma.optString("q"));
			}
			view.setBackgroundColor(mGameInfo.firstColor);
			mHeader = (RelativeLayout) view.findViewById(R.id.header);
			mHeader.setBackgroundColor(mGameInfo.secondColor);
			mTimerTextView = (TextView) view.findViewById(R.id.timer_textview);
			mTimerTextView.setTypeface(boldTypeface);
			mEditText = (EditText) view.findViewById(R.id.editText);
			mEditText.setTypeface(normalTypeface);
			mEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			// Editing after a wrong answer restores the not-answered look, the same reset that
			// onClick performs.
			mEditText.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					if (mAnswerState == ST_ANSWERED_INCORRECTLY) {
						mAnswerState = ST_NOT_ANSWERED;
						GradientDrawable gd = (GradientDrawable) mButton
								.getBackground();
						gd.setColor(mGameInfo.secondColor);
						mButton.setImageResource(R.drawable.right_arrow);
						mLowerHalf
								.setBackgroundColor(mGameInfo.firstColor);
						mMessageTextView.setText("");
					}
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});
			mEditText
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							// Either the Enter key or the Done action submits; returning true
							// consumes every editor action, so the keyboard stays open.
							if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
									|| (actionId == EditorInfo.IME_ACTION_DONE)) {
								processInput();
							}
							return true;
						}
					});
			mButton = (ImageButton) view.findViewById(R.id.button);
			mButton.setOnClickListener(this);
			// The button's click sound is off; the right and wrong sounds come through the
			// listener instead.
			mButton.setSoundEffectsEnabled(false);
			GradientDrawable g = (GradientDrawable) mButton.getBackground();
			g.setColor(mGameInfo.secondColor);
			mLowerHalf = (RelativeLayout) view.findViewById(R.id.lowerHalf);
			mMessageTextView = (TextView) view
					.findViewById(R.id.messageTextView);
			mMessageTextView.setTypeface(normalTypeface);
			mMessageTextView.setText("");
			// Records the enigma as played as soon as the question is set up.
			DB.updateEnigma(getActivity(), application, mGameInfo.getEnigma(), "played");
		}
		// The ticker subtracts a further 1000 ms from this start, so the countdown begins one
		// second later.
		mStart = System.currentTimeMillis();
		// Height in px over the density factor; at 320 or less the lower half gets 65% of the
		// height, else 60%. E.g. 480 px at factor 1.5 gives 320, so 312 px.
		if (height / densityFactor <= 320) {
			ViewGroup.LayoutParams params = mLowerHalf.getLayoutParams();
		  	params.height = (int) (height * 0.65);
		  	mLowerHalf.requestLayout(); 
		} else {
			ViewGroup.LayoutParams params = mLowerHalf.getLayoutParams();
		  	params.height = (int) (height * 0.6);
		  	mLowerHalf.requestLayout(); 
		}
		    
		try {
			timeoutIndicatorPlayer = MediaPlayer.create(getActivity(),
					R.raw.game_timeout_indicator);			
			AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
			float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Uses half the music stream's current level as a ratio; e.g. level 10 of 15 gives
			// 10/15/2 ≈ 0.33 on both channels.
			actualVolume = actualVolume / maxVolume / 2;			
			timeoutIndicatorPlayer.setVolume(actualVolume, actualVolume);
		} catch (Exception e) {
			// A failure here is only logged, and the fragment carries on.
			String strace = DB.stackTraceToString(e);
			Log.e(TAG, "JSONException " + e + " " + strace);
		}		
		
		mTracker.setScreenName("Enigma_Pergunta");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());		
	}

	private String normalizeText(String s) {
		// Lowercases, turns every character outside the listed letters, digits and space into a
		// space, collapses runs of spaces and trims last. For example, "Pão-de-Açúcar." becomes
		// "pão de açúcar".
		return s.toLowerCase().replaceAll("[^áàäãçéèëíìïñÿóòöõúùüßâêîôûa-z0-9 ]", " ").replaceAll("[ ]+", " ").trim();
	}

	private void processInput() {
		String answer = mEditText.getText().toString();
		// Empty input is ignored with no state change. Input of only punctuation normalizes to ""
		// and is still compared.
		if (answer.length() > 0) {
			answer = normalizeText(answer);
			boolean correct = false;
			// Each accepted answer goes through the same normalization as the input, and the first
			// match ends the search.
			JSONArray answers = mEnigma.optJSONArray("answers");
			for (int i = 0; i < answers.length(); i++) {
				if (normalizeText(answers.optString(i)).equals(answer)) {
					correct = true;
					break;
				}
			}
			// A right answer logs the event, colours the lower half, plays the sound, records
			// "won" and hands off to goNext.
			if (correct) {
				this.mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("ui_action")
						.setAction("answered")
						.setLabel("Enigma_Resposta-Correta")
						.build());
				mLowerHalf.setBackgroundColor(getResources()
						.getColor(R.color.correct_answer_border_color));
				mListener.playSound(EnigmaActivity.audioCorrect);
				mMessageTextView.setText("Parabéns! Você acertou a resposta.");
				mAnswerState = ST_ANSWERED_CORRECTLY;
				GradientDrawable gd = (GradientDrawable) mButton
						.getBackground();
				gd.setColor(Color.WHITE);				
				mButton.setImageResource(R.drawable.small_tick);
				mGameInfo
						.setLastQuestionIsCorrect(true);
				AndroidApplication application = (AndroidApplication) getActivity()
						.getApplication();
				DB.updateEnigma(getActivity(), application,
						mGameInfo.getEnigma(), "won");
				goNext();
			} else {
				// A wrong answer sets a white button with an X and the wrong state, which lasts
				// until the text is edited or the button is pressed.
				this.mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("ui_action")
					.setAction("answered")
					.setLabel("Enigma_Resposta-Incorreta")
					.build());				
				mLowerHalf.setBackgroundColor(getResources().getColor(
						R.color.wrong_answer_border_color));
				mListener.playSound(EnigmaActivity.audioWrong);
				mMessageTextView.setText("Resposta incorreta! Continue tentando.");
				mAnswerState = ST_ANSWERED_INCORRECTLY;
				GradientDrawable gd = (GradientDrawable) mButton
						.getBackground();
				gd.setColor(Color.WHITE);				
				mButton.setImageResource(R.drawable.small_x);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// In the wrong state a press only clears the wrong look and does not resubmit; in any
		// other state it submits. After goNext the button is no longer clickable.
		if (mAnswerState == ST_ANSWERED_INCORRECTLY) {
			mAnswerState = ST_NOT_ANSWERED;
			GradientDrawable gd = (GradientDrawable) mButton
					.getBackground();
			gd.setColor(mGameInfo.secondColor);
			mButton.setImageResource(R.drawable.right_arrow);
			mLowerHalf.setBackgroundColor(mGameInfo.firstColor);
			mMessageTextView.setText("");
		} else
			processInput();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// An activity that does not implement the listener fails here, with a message naming
			// the activity.
			mListener = (EnigmaFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement EnigmaFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared here so the delayed runnable in goNext does not call a detached activity.
		mListener = null;
	}

	/**
	 * Used on a right answer and on a time-out. It makes the field and button inert, stops the
	 * warning sound and the ticker, and hides the keyboard before the two-second delay.
	 */
	public void goNext() {
		mButton.setClickable(false);
		mEditText.setInputType(InputType.TYPE_NULL);
		mEditText.setFocusable(false);
		mEditText.clearFocus();
		timeoutIndicatorPlayer.stop();
		mHandler.removeCallbacks(mScheduler);
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Nothing to advance once the fragment is detached.
				if (mListener != null) {
					mListener.goNext();
				}
			}
		}, 2000);
	}

	private Handler mHandler = new Handler();

	/**
	 * Runs every 50 ms from onResume until the state is right or timed out, then stops posting
	 * itself.
	 */
	private Runnable mScheduler = new Runnable() {
		public void run() {
			long startControl = 1000;
			long backDelta = 6000;
			// Elapsed ms minus 1000, so during the first second the result is ≤ 0 and the clock is
			// left as it is.
			long result = System.currentTimeMillis() - mStart - startControl;
			if (mAnswerState ==  ST_ANSWERED_CORRECTLY
					|| mAnswerState == ST_TIMEOUT) {
				mHandler.removeCallbacks(mScheduler);				
			} else {
				if ((result > 0) && (result <= (Constants.ENIGMA_DURATION * 1000))) {
					// Whole seconds left, e.g. with a 90-second duration a result of 12500 ms
					// gives 90 − 12 = 78, shown as "1:18".
					long time = (long) Constants.ENIGMA_DURATION - result / 1000;
					if (time != mCurrentTime) {
						mCurrentTime = time;
						int minutes = (int) (time / 60);
						int seconds = (int) (time - (minutes * 60));
						mTimerTextView.setText(String.format(getResources()
								.getConfiguration().locale, "%d:%02d",
								minutes, seconds));
					}
					// flash the timer red during the final seconds
					if (result >= (Constants.ENIGMA_DURATION - backDelta / 1000) * 1000) {
						if (!mTimeoutStarted) {
							mTimeoutStarted = true;
							timeoutIndicatorPlayer.start();
						}
						// The long division happens before the float conversion, so lastSecond
						// takes whole steps: 0, 1, 2…
						float lastSecond = (result - (Constants.ENIGMA_DURATION - backDelta / 1000) * 1000)
								/ 1000;
						if (mReddened > 0) {
							// Red is cleared once the result is more than 30 ms past the flash,
							// which at 50 ms ticks means the next tick.
							if (result - mReddened > 30f) {
								mReddened = 0f;
								mTimerTextView.setTextColor(Color.WHITE);
							}
						} else if (lastSecond >= mNextReddened) {
							mReddened = result;
							mNextReddened += 0.4306;
							mTimerTextView.setTextColor(Color.RED);
						}
					}
				}
				// Reposted before the time-out check; on time-out the removeCallbacks below
				// cancels this pending post.
				mHandler.postDelayed(this, 50);
				if (result >= (Constants.ENIGMA_DURATION * 1000)) {
					// Runs once: it shows a red "0:00", swaps the warning sound for the time-out
					// sound and ends the question through goNext.
					if (!timeOut) {
						timeOut = true;
						mTimerTextView.setText("0:00");
						mTimerTextView.setTextColor(Color.RED);
						timeoutIndicatorPlayer.stop();
						mListener.playSound(EnigmaActivity.timeOut);
						mHandler.removeCallbacks(mScheduler);
						mAnswerState = ST_TIMEOUT;
						goNext();
					}
				}
			}
		}
	};
}
