/*
 * Lists the passenger's past trips from the local trip database, loading them once when the screen
 * is created. The rows go to an adapter. When there are none, a message takes their place. The
 * action bar title is set when the options menu is built. Pressing back leaves this screen and
 * then explicitly opens the main activity.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.adapter.OperationAdapter;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.UserProtocol;

import java.util.ArrayList;
import java.util.List;

import me.android.tools.reflect.Inject;

public class ListTripsActivity extends UserFragmentActivity {

    public static boolean showing = false;
    public static boolean running = false;
    public static boolean refresh;

    static final int MENU_MANUAL_REFRESH = 0;
    static final int MENU_DISABLE_SCROLL = 1;
    static final int MENU_SET_MODE = 2;
    static final int MENU_DEMO = 3;

    @Inject.Content
    public TextView opPendingChargingAndEmptyMsg;

    public ListView listView;
    /**
     * Created in onCreate, so it is null before the activity is created.
     */
    OperationAdapter adapter;

    //Data base access
    private TripDataSource datasource;

    protected PassengerService uS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_trips);
        Inject.into(this);
        // The list view and adapter are created before the data is read so that both the empty and
        // the filled branch can attach to them.
        listView = (ListView) findViewById(R.id.operations);
        adapter = new OperationAdapter(this);

        datasource = new TripDataSource(this);
        datasource.open();
        List<UserProtocol.TripApiResponse> pending = datasource.getTripsApi();
        // Trips are read only here, so records added while the activity stays alive do not appear
        // until it is recreated.
        datasource.close();

        if (!pending.isEmpty()) {
            adapter.setItems(pending);
            opPendingChargingAndEmptyMsg.setVisibility(View.GONE);
        } else {
            setTextCharging();
            // An empty list keeps the adapter valid even when no trips are stored.
            adapter.setItems(new ArrayList<UserProtocol.TripApiResponse>());
        }

        listView.setAdapter(adapter);
        mActivityTitleId = R.string.sherlock__profile_menu_list;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The title is set again here because the action bar may only be ready once the menu is
        // built.
        getSupportActionBar().setTitle(R.string.sherlock__profile_menu_list);
        return super.onCreateOptionsMenu(menu);
    }

    protected void setTextCharging() {
        opPendingChargingAndEmptyMsg.setText(getString(R.string.operation_list_empty_message));
        opPendingChargingAndEmptyMsg.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this screen; the main activity is then started on top
        // so the user always lands on the home screen rather than on whatever was below.
        super.onBackPressed();

        Intent homeIntent = new Intent(ListTripsActivity.this, MainActivity.class);
        startActivity(homeIntent);

    }


}
