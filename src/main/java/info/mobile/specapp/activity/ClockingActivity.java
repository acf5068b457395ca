/*
 * Lists the clocking incident types fetched from the gateway and opens the pre-clocking map for
 * the one the user picks. onCreate shows a progress view, then GwUtils.GetInputsByType with
 * "incidencia" delivers an array of maps in a callback. That callback hides the progress, sets up
 * the list, drops entries whose noTerminal flag is true and hands the rest to an InputsAdapter.
 * Only then does the clocking button get a listener, which reads the adapter's selected entry and
 * passes its id, text and color as string extras to PreclockingMapActivity.
 */
package info.mobile.specapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import info.mobile.specapp.R;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.utils.GwUtils;
import info.mobile.specapp.utils.ViewUtils;
import info.mobile.specapp.utils.adapters.InputsAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ClockingActivity extends AppCompatActivity {

    private static final String TAG = "ClockingActivity";
    private RecyclerView mRecyclerView;
    private InputsAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clocking);

        mRecyclerView = (RecyclerView) findViewById(R.id.inputList);
        final View progressView = findViewById(R.id.progress);
        // The list stays hidden behind the progress view until the callback arrives.
        ViewUtils.showProgress(true, mRecyclerView, progressView);

        // Final so the callback can attach the click listener once data has loaded.
        final View clockingButton = findViewById(R.id.clocking_button);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getIntent().getExtras();

        GwUtils.GetInputsByType(this, "incidencia", new GwUtils.Result<HashMap<String, Object>[]>()
        {
            @Override
            public void onResult(HashMap<String, Object>[] ret)
            {
                ViewUtils.showProgress(false, mRecyclerView, progressView);
                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                mRecyclerView.setHasFixedSize(true);

                // use a linear layout manager
                mLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
                mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(mLayoutManager);

                // Example: entries without the key, with noTerminal true and with noTerminal false
                // yield a list of the first and third; a null array yields an empty list.
                ArrayList<HashMap<String, Object>> data = new ArrayList<>();
                if(ret != null) {
                    for (int i = 0; i < ret.length; i++) {
                        // Evitar cargar incidencias de tipo no Terminales
                        if (!ret[i].containsKey("noTerminal"))
                            data.add(ret[i]);
                        else {
                            // The value is unboxed as a Boolean, so it must be stored as one;
                            // entries flagged true are left out.
                            if (!((boolean) ret[i].get("noTerminal")))
                                data.add(ret[i]);
                        }
                    }
                }

                // The filtered list goes to the adapter as a raw HashMap array, with null as the
                // first argument.
                mAdapter = new InputsAdapter(null, data.toArray(new HashMap[data.size()]), mRecyclerView);
                mRecyclerView.setAdapter(mAdapter);

                // Before this runs the button has no click handler from this screen, so pressing
                // it during loading starts nothing.
                clockingButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        HashMap<String, Object> obj = mAdapter.getSelected();

                        Intent startIntent = new Intent(mRecyclerView.getContext(), PreclockingMapActivity.class);
                        // String concatenation turns each value into text, so a missing key
                        // arrives as the string "null".
                        startIntent.putExtra("IDINCI", "" + obj.get("id"));
                        startIntent.putExtra("NAMEINCI", "" + obj.get("texto"));
                        startIntent.putExtra("COLORINCI", "" + obj.get("color"));
                        startActivity(startIntent);


                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        // The first menu item is visible only while the gateway reports the server offline.
        menu.getItem(0).setVisible(GatewayClient.serverOffline);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.action_no_connect)
        {
            ViewUtils.AlertConnection(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
