package com.selvoro.g1enem.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Profile menu opened from Home, linking to history, rank, badges, calendar and settings.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    private Tracker mTracker;

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Perfil");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        mTracker = ((AndroidApplication) getApplication()).getDefaultTracker();

        Typeface vagRounded = Typeface.createFromAsset(getApplication().getAssets(), "Fonts/VAGRoundedBold.otf");
        Typeface varela = Typeface.createFromAsset(getApplication().getAssets(), "Fonts/VarelaRoundRegular.otf");

        TextView title = (TextView) findViewById(R.id.title);
        title.setTypeface(vagRounded);

        int[] buttons = {R.id.history_button, R.id.rank_button, R.id.badges_button, R.id.calendar_button,
                R.id.configuration_button};
        for (int id : buttons) {
            Button button = (Button) findViewById(id);
            button.setOnClickListener(this);
            button.setTypeface(varela);
        }

        ((ImageButton) findViewById(R.id.back_button)).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        // Each screen opened here goes back with slide_in_left/slide_out_right.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.history_button:
                intent = new Intent(this, HistoryActivity.class);
                break;
            case R.id.rank_button:
                intent = new Intent(this, RankActivity.class);
                break;
            case R.id.badges_button:
                intent = new Intent(this, BadgesActivity.class);
                break;
            case R.id.calendar_button:
                intent = new Intent(this, CalendarActivity.class);
                break;
            case R.id.configuration_button:
                intent = new Intent(this, ConfigurationActivity.class);
                break;
            case R.id.back_button:
                onBackPressed();
                break;
        }
        if (intent != null) {
            startActivity(intent);
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        }
    }
}
