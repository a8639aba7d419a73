/*
 * Runs the home screen of a quiz game, with four category buttons, a profile button, a challenge
 * badge and four time-limited enigma buttons, each with an orb beside it. onCreate wires the views
 * and reads the stored badge count. onResume sends a user without a session token back to login,
 * otherwise refreshes the badge and enigma buttons and then either opens the terms screen or
 * checks for data updates and may auto-open an enigma. EventBus events, received only between
 * onStart and onStop, update the badge, enigmas and terms as they arrive. Category clicks open a
 * dialog whose buttons start a solo game, a random game or the video screen, each passing a
 * GameInfo under the "GAME_INFO" extra.
 */
package com.selvoro.g1enem.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends Activity	implements View.OnClickListener {
	private static final String TAG = "Home";
	
	private Tracker mTracker;
    /**
     * Set in onCreate and read later by playSolo and playFriend for the sponsor-bonus flag passed
     * to question loading.
     */
    private AndroidApplication mApplication;
    /**
     * onClick tells these buttons apart by reference, so every clickable button must be stored in
     * its field before a click can arrive.
     */
    Button profileButton;
    Button humButton;
    Button sciButton;
    Button lanButton;
    Button matButton;
    Button enigmaHumButton;
    Button enigmaSciButton;
    Button enigmaLanButton;
    Button enigmaMatButton;
    Button enigmaHumOrb;
    Button enigmaSciOrb;
    Button enigmaLanOrb;
    Button enigmaMatOrb;
    TextView badgeNumber;
    
    GoogleSignInClient mGoogleSignInClient;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		
		mApplication = (AndroidApplication) getApplication();
		mTracker = mApplication.getDefaultTracker();
		
		// One asset font is shared by the category buttons and the badge text.
		Typeface tf = Typeface.createFromAsset(getAssets(), "Fonts/VarelaRoundRegular.otf");
		
		humButton = (Button) findViewById(R.id.home_hum_button);
		humButton.setOnClickListener(this);
		humButton.setTypeface(tf);
		sciButton = (Button) findViewById(R.id.home_sci_button);
		sciButton.setOnClickListener(this);
		sciButton.setTypeface(tf);
		lanButton = (Button) findViewById(R.id.home_lan_button);
		lanButton.setOnClickListener(this);
		lanButton.setTypeface(tf);
		matButton = (Button) findViewById(R.id.home_mat_button);
		matButton.setOnClickListener(this);
		matButton.setTypeface(tf);
		profileButton = (Button) findViewById(R.id.profile_button);
		profileButton.setOnClickListener(this);
		
		badgeNumber = (TextView) findViewById(R.id.badge_number);
		badgeNumber.setText("");
		badgeNumber.setTypeface(tf);
		
		enigmaHumButton = (Button) findViewById(R.id.enigma_hum_button);
		enigmaHumButton.setOnClickListener(this);
		// The enigma buttons and orbs start hidden and are shown only by displayEnigma when a
		// matching enigma is active.
		enigmaHumButton.setVisibility(View.GONE);
		enigmaSciButton = (Button) findViewById(R.id.enigma_sci_button);
		enigmaSciButton.setOnClickListener(this);
		enigmaSciButton.setVisibility(View.GONE);
		enigmaLanButton = (Button) findViewById(R.id.enigma_lan_button);
		enigmaLanButton.setOnClickListener(this);
		enigmaLanButton.setVisibility(View.GONE);
		enigmaMatButton = (Button) findViewById(R.id.enigma_mat_button);
		enigmaMatButton.setOnClickListener(this);
		enigmaMatButton.setVisibility(View.GONE);
		
		enigmaHumOrb = (Button) findViewById(R.id.enigma_hum_orb);
		enigmaHumOrb.setVisibility(View.GONE);
		enigmaSciOrb = (Button) findViewById(R.id.enigma_sci_orb);
		enigmaSciOrb.setVisibility(View.GONE);
		enigmaLanOrb = (Button) findViewById(R.id.enigma_lan_orb);
		enigmaLanOrb.setVisibility(View.GONE);
		enigmaMatOrb = (Button) findViewById(R.id.enigma_mat_orb);
		enigmaMatOrb.setVisibility(View.GONE);
		
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
		        .requestIdToken(getString(R.string.google_server_client_id))
		        .requestEmail()
		        .build();
		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
		
		SharedPreferences prefs = getSharedPreferences("com.selvoro.g1enem.app.prefs", Context.MODE_PRIVATE);
		// A missing key reads as 0, and any count of 0 or less shows an empty badge rather than a
		// zero.
		int badge = prefs.getInt("badge", 0);
		if (badge > 0) {
			badgeNumber.setText(""+badge);
		} else {
			badgeNumber.setText("");
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();

	    // Registering here and unregistering in onStop limits event delivery to the time the
	    // screen is visible.
	    EventBus.getDefault().register(this);
		
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
	    // The Google account photo, when present, replaces the default player image URL.
	    String imageURL = Util.getPlayerImageURL((AndroidApplication) getApplication());
	    if (account != null && account.getPhotoUrl() != null) { 
	    	imageURL = account.getPhotoUrl().toString();
	    }
	    
	    // A Picasso fetch only downloads the image into its cache, so later screens can show it
	    // without waiting.
	    Picasso.with(this).load(imageURL).fetch();
	    
	    ((AndroidApplication)getApplication()).sendKruxData();
	}
	
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    
    // This method will be called when a ChallengeEvent is posted
    public void onEvent(ChallengeEvent event){
    	if (event.challenges > 0) {
    		badgeNumber.setText(""+event.challenges);
    	} else {
    		badgeNumber.setText("");
    	}
    }

    // This method will be called when an EnigmaEvent is posted
    public void onEvent(EnigmaEvent event){
        // Passing true lets an incoming enigma open at once if the server marks it as the splash
        // enigma.
        updateEnigma(true);
    }

    public void onEvent(TermsEvent event){
        // Opens the terms screen only if terms are still pending when the event arrives.
        updateTerms();
    }

    private void updateTerms() {
        AndroidApplication application = (AndroidApplication) getApplication();

        // The terms screen slides in from the right, like the game screens opened from here.
        if (DB.checkForTerms(application)) {
            Intent intent = new Intent(HomeActivity.this, ConfigTextTermsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        }
    }

	/**
	 * Arrays are indexed by category minus one: category 1 is the humanities pair, 2 sciences, 3
	 * languages and 4 math.
	 */
	private void displayEnigma(JSONArray enigmas) {
		Button buttons[] = {
			enigmaHumButton,
			enigmaSciButton,
			enigmaLanButton,
			enigmaMatButton
		};
		
		Button orbs[] = {
			enigmaHumOrb,
			enigmaSciOrb,
			enigmaLanOrb,
			enigmaMatOrb
		};
		
		// Everything is hidden first, so an enigma that has expired or left the list loses its
		// button on this pass.
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setVisibility(View.GONE);
			orbs[i].setVisibility(View.GONE);
		}
		
		// Enigma start and end times are compared in seconds, so the millisecond clock is divided
		// by 1000.
		long now = System.currentTimeMillis()/1000;
		
		for (int i = 0; i < enigmas.length(); i++) {
			JSONObject candidateEnigma = enigmas.optJSONObject(i);
			int start = candidateEnigma.optInt("s");
			int end = candidateEnigma.optInt("e");
			// Both bounds are strict. For example, with s=100, e=200 and now=150, an entry with
			// c=2 shows enigmaSciButton and its orb, while at now=100 or now=200 it stays hidden.
			if (start < now && end > now) {
				buttons[candidateEnigma.optInt("c")-1].setVisibility(View.VISIBLE);
				orbs[candidateEnigma.optInt("c")-1].setVisibility(View.VISIBLE);
			}
		}
	}

    /**
     * Builds an enigma GameInfo with the player's image and the enigma object, then opens
     * EnigmaActivity with it.
     */
    private void splashEnigma(JSONObject enigma) {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
	    String imageURL = Util.getPlayerImageURL((AndroidApplication) getApplication());
	    if (account != null && account.getPhotoUrl() != null) { 
	    	imageURL = account.getPhotoUrl().toString();
	    }
	    
	    // The image is prefetched only when the URL looks like a web address.
	    if (imageURL.startsWith("http")) {
	    	Picasso.with(this).load(imageURL).fetch();
	    }
	    
	    // 5 assumes enigma
	    int[] enigmaToCategoryMap = {0, 1, 2, 3, 4};
	    int enigmaCategoryIndex = enigma.optInt("c");
	    // The map gives back the same index for 0 through 4, so c=3 gives bonusPosition 3.
	    int bonusPosition = enigmaToCategoryMap[enigmaCategoryIndex];
	    
	    GameInfo gameInfo = new GameInfo(GameInfo.GAME_ENIGMA, bonusPosition, this);		
	    gameInfo.playerImage = imageURL;
	    
	    gameInfo.setEnigma(enigma);
	    
	    Intent intent = new Intent(HomeActivity.this, EnigmaActivity.class);
	    intent.putExtra("GAME_INFO", gameInfo);
	    startActivity(intent);
	    overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
    }
    
    /**
     * Reads the enigma list and splash id from DB.checkForEnigma, always refreshes the buttons,
     * and with shouldSplash opens the enigma whose id equals splashId.
     */
    private void updateEnigma(boolean shouldSplash) {
    	AndroidApplication application = (AndroidApplication) getApplication();
    	
    	JSONObject queryReturn = DB.checkForEnigma(application);
    	JSONArray enigmas = queryReturn.optJSONArray("enigmas");
    	
    	displayEnigma(enigmas);
    	
    	if (shouldSplash) {
    		// optInt gives 0 for a missing key, so a reply without a splash id never opens an
    		// enigma.
    		int splashID = queryReturn.optInt("splashId");
        	if (splashID != 0) {
        		// The loop does not stop at the first match, so every entry carrying that id is
        		// passed to splashEnigma.
        		for (int i = 0; i < enigmas.length(); i++) {
        			JSONObject candidateEnigma = enigmas.optJSONObject(i);
        			if (candidateEnigma != null && candidateEnigma.optInt("id") == splashID) {
        				splashEnigma(candidateEnigma);
        			}
        		}
        	}
    	}
    }
    
    /**
     * Opens the first listed enigma whose category matches the tapped button, without checking its
     * time window again.
     */
    private void tryEnigma(int category) {
    	AndroidApplication application = (AndroidApplication) getApplication();
    	
    	JSONObject returnValue = DB.checkForEnigma(application);
    	JSONArray enigmas = returnValue.optJSONArray("enigmas");
    	
    	JSONObject enigma = null;
    	
    	for (int i = 0; i < enigmas.length(); i++) {
    		JSONObject candidateEnigma = enigmas.optJSONObject(i);
    		if (candidateEnigma.optInt("c") == category) {
    			enigma = candidateEnigma;
    			break;
    		}
    	}
    	
    	// With no match, the buttons are redrawn from the current list and an alert explains that
    	// the enigma has expired. Its OK button only closes the alert.
    	if (enigma == null) {
            displayEnigma(enigmas);
    		AlertDialog.Builder ab = new AlertDialog.Builder(HomeActivity.this);
    		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    			}
    		});
    		ab.setTitle("Ops! O enigma expirou!");
    		ab.setMessage("Fique ligado porque a qualquer momento você terá uma nova chance de faturar 2 mil pontos de uma vez.");
    		ab.create().show();
    	} else {
    		splashEnigma(enigma);
    	}
    }
	
	/**
	 * Clears the session through DB.logout, then starts LoginActivity and finishes this screen,
	 * sliding in the opposite direction to forward navigation.
	 */
	private void logoutG1Enem() {
		DB.logout((AndroidApplication)getApplication(), this);
		Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
		 // Clear the activity stack and start the login screen as a new task
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The order matters: the token check runs first and returns early, so nothing below
		// touches the session after a logout.
		boolean terms;
		
		AndroidApplication application = (AndroidApplication) getApplication();
		
		// Check for empty token, if so logout user and redirect to login
        if (application.token == null || application.token.length() == 0) {
        	logoutG1Enem();
        	return;
        }
        
        // Update badge number on home screen
        SharedPreferences prefs = getSharedPreferences("com.selvoro.g1enem.app.prefs", Context.MODE_PRIVATE);
		int badge = prefs.getInt("badge", 0);
		if (badge > 0) {
			badgeNumber.setText(""+badge);
		} else {
			badgeNumber.setText("");
		}

        // Refreshes enigma visibility without auto-opening, before the terms decision below.
        updateEnigma(false);

        terms = DB.checkForTerms(application);
		// Pending terms take priority: the data update check and the enigma splash run only when
		// no terms are waiting.
		if (terms) {
            updateTerms();
        } else {
            DB.checkDataUpdates(this, application);
            updateEnigma(true);
        }

		// The Facebook token is refreshed in the background once its last refresh is more than 24
		// hours old.
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			Date todayDate = new Date();
			Calendar todayCalendar = Calendar.getInstance();
			todayCalendar.setTime(todayDate);
			todayCalendar.add(Calendar.HOUR, -24);
			
			// The cutoff is now minus 24 hours. A token last refreshed 30 hours ago is older than
			// the cutoff, so it is refreshed, while one refreshed 10 hours ago is not.
			if (todayCalendar.getTime().after(accessToken.getLastRefresh())) {
				AccessToken.refreshCurrentAccessTokenAsync();
			}
		}
		
		// A screen-view hit for the home screen is sent on every resume.
		mTracker.setScreenName("Home-Categorias");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onClick(View v) {
		// The profile screen slides up from the bottom, unlike the sideways slides used for the
		// game screens.
		if (v == profileButton) {
			Intent intent = new Intent(HomeActivity.this, ProfileActivity.class);
			startActivity(intent);
			overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
		} else {
			// Regular category data
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		    String imageURL = Util.getPlayerImageURL((AndroidApplication) getApplication());
		    if (account != null && account.getPhotoUrl() != null) { 
		    	imageURL = account.getPhotoUrl().toString();
		    }
		    
		    if (imageURL.startsWith("http")) {
		    	Picasso.with(this).load(imageURL).fetch();
		    }
		    
		    // Category buttons create a solo GameInfo for their category and show the mode dialog.
		    // Each dialog button then changes the game type or opens another screen.
		    if (v == humButton) {
		    	final GameInfo gameInfo = new GameInfo(GameInfo.GAME_SOLO, GameInfo.CATEGORY_HUMANITIES, this);
		    	gameInfo.playerImage = imageURL;
		    	
		    	final Dialog dialog = new Dialog(HomeActivity.this);
		        configureDialog(dialog, gameInfo);
				dialog.show();
				
				mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("Hit-CienciasHumanas").build());
		    } else if (v == sciButton) {
		    	final GameInfo gameInfo = new GameInfo(GameInfo.GAME_SOLO, GameInfo.CATEGORY_SCIENCES, this);
		    	gameInfo.playerImage = imageURL;
		    	
		    	final Dialog dialog = new Dialog(HomeActivity.this);
		        configureDialog(dialog, gameInfo);
				dialog.show();
				
				mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("Hit-CienciasDaNatureza").build());
		    } else if (v == lanButton) {
		    	final GameInfo gameInfo = new GameInfo(GameInfo.GAME_SOLO, GameInfo.CATEGORY_LANGUAGES, this);
		    	gameInfo.playerImage = imageURL;
		    	
		    	final Dialog dialog = new Dialog(HomeActivity.this);
		        configureDialog(dialog, gameInfo);
				dialog.show();
				
				mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("Hit-Linguagens").build());
		    } else if (v == matButton) {
		    	final GameInfo gameInfo = new GameInfo(GameInfo.GAME_SOLO, GameInfo.CATEGORY_MATH, this);
		    	gameInfo.playerImage = imageURL;
		    	
		    	final Dialog dialog = new Dialog(HomeActivity.this);
		        configureDialog(dialog, gameInfo);
				dialog.show();
				
				mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("Hit-Matematica").build());
		    } else if (v == enigmaHumButton) {
		    	tryEnigma(GameInfo.CATEGORY_HUMANITIES);
		    } else if (v == enigmaSciButton) {
		    	tryEnigma(GameInfo.CATEGORY_SCIENCES);
		    } else if (v == enigmaLanButton) {
		    	tryEnigma(GameInfo.CATEGORY_LANGUAGES);
		    } else if (v == enigmaMatButton) {
		    	tryEnigma(GameInfo.CATEGORY_MATH);
		    }
		}
	}
	
    void configureDialog(final Dialog dialog, final GameInfo gameInfo) {
        // The title feature must be requested before setContentView, because Android rejects
        // feature requests once the content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Lollipop and newer get the layout with a video button. Older versions get a layout
        // without it, and the video button setup below is guarded by the same check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        	dialog.setContentView(R.layout.dialog_home);
        } else {
        	dialog.setContentView(R.layout.dialog_home_no_video);
        }
		
        // The humanities drawable is the default, used for any category other than sciences,
        // languages and math.
        int bkg = R.drawable.hum_button;
        if (gameInfo.category == GameInfo.CATEGORY_SCIENCES) {
        	bkg = R.drawable.sci_button;
        } else if (gameInfo.category == GameInfo.CATEGORY_LANGUAGES) {
        	bkg = R.drawable.lan_button;
        } else if (gameInfo.category == GameInfo.CATEGORY_MATH) {
        	bkg = R.drawable.mat_button;
        }

        // The dialog background uses the category's third color and the buttons use its first
        // color.
        dialog.findViewById(R.id.dialog_background).setBackgroundColor(gameInfo.thirdColor);
        
		Button play1Button = (Button)dialog.findViewById(R.id.play_solo);
		// The flat color is set first so that devices below Jelly Bean, where the drawable is
		// skipped, still show the category color.
		play1Button.setBackgroundColor(gameInfo.firstColor);
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
		    play1Button.setBackground(ContextCompat.getDrawable(this, bkg));
		}
		// Each dialog button dismisses the dialog before starting its mode, so it is not left open
		// behind the next screen.
		play1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				playSolo(gameInfo);
			}
		});
		
		Button play2Button = (Button)dialog.findViewById(R.id.play_random);
		play2Button.setBackgroundColor(gameInfo.firstColor);
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
		    play2Button.setBackground(ContextCompat.getDrawable(this, bkg));
	    }
		play2Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				playRandom(gameInfo);
			}
		});
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Button videoButton = (Button)dialog.findViewById(R.id.watch_movies);
			videoButton.setBackgroundColor(gameInfo.firstColor);
			videoButton.setBackground(ContextCompat.getDrawable(this, bkg));
			videoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					watchMovies(gameInfo);
				}
			});
		}
    }
    
    /**
     * Loads questions for the GameInfo's category and type before starting GameActivity. A null or
     * empty list logs an error and starts nothing, while the dialog has already been dismissed.
     */
    void playSolo(GameInfo gameInfo) {
    	if (gameInfo != null) {
    		gameInfo.questions = DB.getQuestions(this, gameInfo.category, gameInfo.gameType, mApplication.enableSponsorBonus);
    		if (gameInfo.questions != null && gameInfo.questions.size() > 0) {
    			Intent intent = new Intent(HomeActivity.this, GameActivity.class);
    			intent.putExtra("GAME_INFO", gameInfo);
    			startActivity(intent);
    			overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
    		} else {
    			Crashlytics.log(Log.ERROR, TAG, "SOLO GAME - NO QUESTIONS");
    		}
    	}
    }
    
    void playFriend(GameInfo gameInfo) {
    	if (gameInfo != null) {
    		// The game type is changed before the query so that the questions are loaded for a
    		// challenge game.
    		gameInfo.gameType = GameInfo.GAME_CHALLENGE;
    		gameInfo.questions = DB.getQuestions(this, gameInfo.category, gameInfo.gameType, mApplication.enableSponsorBonus);
    		if (gameInfo.questions != null && gameInfo.questions.size() > 0) {
    			Intent intent = new Intent(HomeActivity.this, GameActivity.class);
    			intent.putExtra("GAME_INFO", gameInfo);
    			startActivity(intent);
    			overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
    		} else {
    			Crashlytics.log(Log.ERROR, TAG, "PLAY FRIEND - NO QUESTIONS");
    		}
    	}
    }
    
    /**
     * Switches the GameInfo to random mode and opens GameActivity without loading questions here.
     */
    void playRandom(GameInfo gameInfo) {
    	if (gameInfo != null) {
    		gameInfo.gameType = GameInfo.GAME_RANDOM;
			Intent intent = new Intent(HomeActivity.this, GameActivity.class);
			intent.putExtra("GAME_INFO", gameInfo);
			startActivity(intent);
			overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
    	}
    }
    
    /**
     * Passes the category GameInfo unchanged to Watch2Activity.
     */
    void watchMovies(GameInfo gameInfo) {
		Intent intent = new Intent(HomeActivity.this, Watch2Activity.class);
		intent.putExtra("GAME_INFO", gameInfo);
		startActivity(intent);
		overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
    }
	
	@Override
	public void onBackPressed() {
		AlertDialog.Builder ab = new AlertDialog.Builder(HomeActivity.this);
		ab.setNegativeButton("Sair", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				logoutG1Enem();
			}
		});
		ab.setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		ab.setTitle("Atenção!");
		ab.setMessage("Tem certeza que quer sair do aplicativo?");
		ab.create().show();
	}				
}
