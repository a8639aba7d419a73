/*
 * Lists the player's Facebook friends so one can be picked as the opponent for the current game.
 * The friend list loads asynchronously through a Graph request and is shown through
 * ChallengeListAdapter. A pick writes the opponent fields into the shared game info and calls
 * goNext. When the player has a stored Facebook id but no valid access token, a dialog logs the
 * player out and closes the activity.
 */
package com.selvoro.g1enem.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameChallengeFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener
{
  public static final String     TAG       = "CHALLENGE-FRAGMENT";

  GameFragmentListener mListener;
  GameInfo             mGameInfo;
  ListView             mListView;
  private Tracker      mTracker;

  public static GameChallengeFragment newInstance()
  {
    return new GameChallengeFragment();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // mTracker is set in onActivityCreated, which runs before onResume in the fragment lifecycle.
    mTracker.setScreenName("ListaDeAmigosDoFacebook");
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Game info must be non-null, since its first color is read right away.
    mGameInfo = mListener.getGameInfo();

    View view = inflater.inflate(R.layout.fragment_game_challenge, container, false);
    mListView = (ListView) view.findViewById(R.id.list_view);
    mListView.setBackgroundColor(mGameInfo.firstColor);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    View layout = getView();
    mListView.setOnItemClickListener(this);

    final AndroidApplication application= (AndroidApplication) getActivity().getApplication();
    mTracker = application.getDefaultTracker();

    ImageButton back_button = (ImageButton) layout.findViewById(R.id.back_button);
    back_button.setOnClickListener(this);

    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    // optString yields an empty string for a missing key, so the length checks below decide
    // whether the player logged in with Facebook.
    final String fbid = application.playerInfo.optString("fbid");

    if (accessToken != null)
    {
      GraphRequest request = GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback()
      {
        @Override
        public void onCompleted(JSONArray jsonArray, GraphResponse response)
        {
          // A null array with a token that has since disappeared is treated as being logged out;
          // other failures leave the list empty.
          if (jsonArray != null)
          {
            ChallengeListAdapter adapter = new ChallengeListAdapter(getActivity(), jsonArray, R.layout.listview_challenge_item, application, mGameInfo);
            mListView.setAdapter(adapter);
          }
          else if (AccessToken.getCurrentAccessToken() == null && fbid != null && fbid.length() > 0)
          {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                // Logs out and closes the activity, sliding back toward the previous screen.
                DB.logout(application, getActivity());
                getActivity().finish();
                getActivity().overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
              }
            });
            dialogBuilder.setTitle("Você foi deslogado do Facebook");
            dialogBuilder.setMessage("Para continuar, por favor faça login novamente.");

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
          }
        }
      });

      request.executeAsync();
    }
    else if (fbid != null && fbid.length() > 0)
    {
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
      dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          DB.logout(application, getActivity());
          getActivity().finish();
          getActivity().overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
        }
      });
      dialogBuilder.setTitle("Você foi deslogado do Facebook");
      dialogBuilder.setMessage("Para continuar, por favor faça login novamente..");

      AlertDialog alertDialog = dialogBuilder.create();
      alertDialog.show();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
  {
    // Items are the JSON friend objects that the adapter was built with.
    JSONObject opponent = (JSONObject) mListView.getItemAtPosition(pos);

    String fbid = opponent.optString("id");
    String name = opponent.optString("name");

    mGameInfo.opponentFbid = fbid;
    mGameInfo.opponentFullName = name;

    // The short name is the first space-separated word in upper case; an empty name gives an empty
    // short name.
    String[] parts = name.split(" ");
    mGameInfo.opponentName = parts[0].toUpperCase();
    // The opponent's avatar is a 100x100 Graph picture URL built from the friend id.
    mGameInfo.opponentImage = "https://graph.facebook.com/" + fbid + "/picture?type=normal&width=100&height=100";

    mListener.goNext();
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    try
    {
      mListener = (GameFragmentListener) activity;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(activity.toString() + " must implement GameFragmentListener");
    }
  }

  @Override
  public void onClick(View view)
  {
    // Only the back button is registered with this listener, so other views are ignored.
    if (view.getId() == R.id.back_button)
      mListener.goBack();
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    mListener = null;
  }
}
