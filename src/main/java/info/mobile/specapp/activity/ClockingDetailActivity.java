/*
 * Shows one recorded clocking: its incident name with a colored circle, its formatted time and its
 * location on a map. The data arrives in the NAMEINCI, COLORINCI, GEOINCI and TIMEINCI extras. The
 * map is run by an OSMEngine created at the start of onCreate, which can stop the screen from
 * being built and then receives the resume, pause, stop and permission-result callbacks. Two
 * buttons lead to MainActivity or back.
 */
package info.mobile.specapp.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import info.mobile.specapp.R;
import info.mobile.specapp.utils.OSMEngine;
import info.mobile.specapp.utils.ViewUtils;

public class ClockingDetailActivity extends AppCompatActivity
{

    /**
     * Keys for the intent extras read in onCreate.
     */
    public static final String NAMEINCI = "NAMEINCI";
    public static final String COLORINCI = "COLORINCI";
    public static final String GEOINCI = "GEOINCI";
    public static final String TIMEINCI = "TIMEINCI";
    private View progressView;
    private OSMEngine mapEngine = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The engine is created before any layout; if getInitialize reports false, onCreate
        // returns without setting a content view.
        mapEngine = new OSMEngine(this, R.id.progress, R.id.map, true);
        if(!mapEngine.getInitialize())
            return;
        setContentView(R.layout.activity_clocking_detail);

        // Initialize is called only after the layout is set.
        mapEngine.Initialize();

        progressView = findViewById(R.id.progress);
        ViewUtils.showProgress(true, findViewById(R.id.map), progressView);

        String name = getIntent().getStringExtra(NAMEINCI);
        // Falls back to -1 when the extra is missing.
        double color = getIntent().getDoubleExtra(COLORINCI, -1);
        String geo = getIntent().getStringExtra(GEOINCI);
        String time = getIntent().getStringExtra(TIMEINCI);

        TextView inputName = (TextView) findViewById(R.id.inputName);
        inputName.setText(name);

        TextView inputDate = (TextView) findViewById(R.id.inputTime);
        // Shown as day/month/year - hours:minutes.
        inputDate.setText(ViewUtils.formatDate("dd/MM/yyyy - HH:mm", time));

        Drawable circle = (GradientDrawable) getResources().getDrawable(R.drawable.circle);
        ((GradientDrawable) circle).setColor(ViewUtils.getColor(color));
        inputName.setCompoundDrawablesWithIntrinsicBounds(circle, null, null, null);

        // The geo extra is passed to the engine unchanged as the location to show.
        mapEngine.SetLastLocation(geo);

        findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts MainActivity without finishing this screen.
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
            }
        });
        findViewById(R.id.buttonReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The engine is resumed after super.onResume and paused after super.onPause.
        mapEngine.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mapEngine.onPause();
    }

    @Override
    protected void onStop()
    {
        // The engine disconnects before super.onStop.
        mapEngine.disconnect();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Permission results go only to the engine; super is not called.
        mapEngine.RequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
