/*
 * Shows the enigma invitation with a live countdown to the question's end time. Game info comes
 * from the host listener in onCreateView; onResume styles the kept view, wires play-now,
 * play-later and close buttons, and starts a Handler loop that recomputes the remaining seconds
 * from the enigma's "e" field, while onPause stops that loop. Play-later and close finish the
 * activity, and play-now checks the end time again and either shows an expiry dialog that closes
 * the activity or calls the listener's goNext. Screen views and button presses go to the analytics
 * tracker.
 */
package com.selvoro.g1enem.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class EnigmaSplashFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = "Enigma Splash";
	
	private GameInfo mGameInfo = null;
	/**
	 * Set in onAttach and set to null in onDetach.
	 */
	EnigmaFragmentListener mListener;

	
	
	private View mView;
	private Button playNow;
	private Button playLater;
	private ImageButton bigXButton;
	
	private TextView mTimerTextView;
	
	private Tracker mTracker;
	

	/**
	 * Last second count drawn; remaining times are clamped at 0, so -1 never matches and the first
	 * tick that finds the timer view always draws.
	 */
	private int previousTime = -1;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// onAttach runs before onCreateView, so the listener is set here; the game info is read
		// once per view creation.
		mGameInfo = mListener.getGameInfo();
		
		mView = inflater.inflate(R.layout.fragment_enigma_splash, container, false);
		
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		AndroidApplication application = (AndroidApplication)getActivity().getApplication();
		// onActivityCreated precedes onResume, so the tracker exists when onResume sends the
		// screen view.
		mTracker = application.getDefaultTracker();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		
		Typeface vagRounded     = Typeface.createFromAsset(getActivity().getAssets(), "Fonts/VAGRoundedBold.otf");
		Typeface varelaRounded  = Typeface.createFromAsset(getActivity().getAssets(), "Fonts/VarelaRoundRegular.otf");
		
		// Without game info or view the styling and listeners are skipped, but the timer loop and
		// screen view below still run; the runnable checks mGameInfo itself.
		if ((mGameInfo != null) && (mView != null)) {
			
			mView.setBackgroundColor(mGameInfo.firstColor);

			
			playNow = (Button) mView.findViewById(R.id.play_now);
			playNow.setBackgroundColor(mGameInfo.secondColor);
			playNow.setOnClickListener(this);
			playNow.setTypeface(varelaRounded);
			
			playLater = (Button) mView.findViewById(R.id.play_later);
			playLater.setBackgroundColor(mGameInfo.secondColor);
			playLater.setOnClickListener(this);
			playLater.setTypeface(varelaRounded);
			
			
			bigXButton = (ImageButton) mView.findViewById(R.id.big_x_button);
			bigXButton.setOnClickListener(this);
			
			
			TextView titleTextView = (TextView) mView.findViewById(R.id.title_text_view);
			titleTextView.setTypeface(vagRounded);
			
			String colorString = "<font color=\"#"+ mGameInfo.thirdColorString +"\">";
			String title = "Pergunta<br>" + colorString + "Enigma!</font>";
			titleTextView.setText( Html.fromHtml(title) );
			
			TextView messageTextView = (TextView) mView.findViewById(R.id.message_text_view);
			messageTextView.setTypeface(varelaRounded);
			
			TextView expirationTextView = (TextView) mView.findViewById(R.id.expiration_textview);
			expirationTextView.setTypeface(varelaRounded);
			
			mTimerTextView = (TextView) mView.findViewById(R.id.timer_textview);
			mTimerTextView.setTypeface(vagRounded);
			
		}
		
		// start update for timer
		mHandler.postDelayed(mRunnable, 0);
		
		// ANALYTICS: Enigma Start
		mTracker.setScreenName("Enigma_Start");
		// Sent on every resume, so coming back to this screen counts another screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Removes pending timer posts so the loop stops while paused; onResume restarts it with a
		// new post.
		mHandler.removeCallbacks(mRunnable);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	}
	
	@Override
	public void onClick(View v) {
		// handle click event
		if ((v == bigXButton) || (v == playLater)) {
			// ANALYTICS: Enigma Splash Buttons
			if(v == playLater) {
				mTracker.send(new HitBuilders.EventBuilder()
					   .setCategory("ui_action")
					   .setAction("button_press")
					   .setLabel("Enigma_Responder-Depois")
					   .build());
			} else {
				mTracker.send(new HitBuilders.EventBuilder()
					   .setCategory("ui_action")
					   .setAction("button_press")
					   .setLabel("Enigma_Responder-Depois-X")
					   .build());
			}
			
		
			
			// close activity
			getActivity().finish();
			getActivity().overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
		} else {
			
			// "e" is compared as Unix seconds; optInt gives 0 when the key is missing, which makes
			// the question count as expired.
			int questionEndTime = mGameInfo.getEnigma().optInt("e");
			int now = (int)(System.currentTimeMillis() / 1000); // convert Unix time to seconds
			
			// Strict comparison: during the end second itself the question can still be played.
			if (questionEndTime < now) { // check if question expired
				
				// The dialog's only button finishes the activity with the same slide transition as
				// play-later.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				    @Override
				    public void onClick(DialogInterface dialogInterface, int which) {
				    	// close fragment
				    	getActivity().finish();
						getActivity().overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
				    }

				});
				
				builder.setTitle("Ops! O enigma expirou!");
				builder.setMessage("Fique ligado porque a qualquer momento você terá uma nova chance de faturar 2 mil pontos de uma vez.");
				AlertDialog dialog = builder.create();
				
				dialog.show();
				
			} else {
			
				// ANALYTICS: Enigma Splash Buttons
				mTracker.send(new HitBuilders.EventBuilder()
					   .setCategory("ui_action")
					   .setAction("button_press")
					   .setLabel("Enigma_Responder-Agora")
					   .build());
				
				// Hands control to the host to move past the splash.
				mListener.goNext();
			}
		}
	}
	
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host without the listener interface fails here with a message naming the activity.
            mListener = (EnigmaFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement EnigmaFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    
    
 // callback for timer
    private Handler mHandler = new Handler();
    /**
     * Reposts itself every 15 ms even without game info; runs within the same second do not redraw
     * because updateTimer compares against previousTime.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
        	
        	if (mGameInfo != null) {
        		int endTime = mGameInfo.getEnigma().optInt("e");
        	
        		int now = (int)(System.currentTimeMillis() / 1000); // convert Unix time to seconds
        		
        		int timeDifference = endTime - now;
        		
        		// Clamped so a passed end time shows "0h 00m 00s" rather than negative values.
        		updateTimer( Math.max(0, timeDifference) );

        	}
       	
            
            // schedule the next update
			mHandler.postDelayed(this, 15);
        }
    };
    
    private void updateTimer(int totalSeconds) {
    	// Splits the seconds, e.g. 3725 gives hours 1, remainder 125, minutes 2, seconds 5, shown
    	// as "1h 02m 05s".
    	int hours = totalSeconds / 3600;
    	
    	int seconds = totalSeconds - (hours * 3600);
    	
    	int minutes = seconds / 60;
    	
    	seconds = seconds - (minutes * 60);
    	
        if (mTimerTextView != null) {
        	if (previousTime != totalSeconds) {
        		previousTime = totalSeconds;
        	
        		// Hours are not padded or capped, so 90000 seconds shows as "25h 00m 00s"; digits
        		// follow the configuration locale.
        		String timeFormatted = String.format(getResources().getConfiguration().locale, "%dh %02dm %02ds", hours, minutes, seconds);

        		mTimerTextView.setText(timeFormatted);	
        	}
        }
        
    }
}
