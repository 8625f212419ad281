/*
 * Shows the trips the passenger has scheduled, read from the local database. Each time the screen
 * comes back to the foreground it deletes expired entries, reads what is left and fills the list.
 * When nothing is left, an empty-list message is shown instead.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.adapter.ProgrammedTripsAdapter;
import com.zenvobex.android.genericpassenger.sqlite.trip.ProgrammedTripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;

import java.util.ArrayList;
import java.util.List;

import me.android.tools.reflect.Inject;

public class ListProgrammedTripsActivity extends UserFragmentActivity {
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
     * Created with the activity and kept across resumes; onResume only replaces its items.
     */
    ProgrammedTripsAdapter adapter = new ProgrammedTripsAdapter(this);
    //Data base access
    private ProgrammedTripDataSource datasource = new ProgrammedTripDataSource(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_trips);
        Inject.into(this);
        mActivityTitleId = R.string.sherlock__profile_menu_list_programmed;
    }


    @Override
    protected void onResume() {
        // Reloading here rather than in onCreate means trips that expired while the screen was
        // hidden are dropped on every return.
        super.onResume();
        listView = (ListView) findViewById(R.id.operations);
        datasource.open();
        // Old trips are deleted before the read, so the list never shows a trip that is already
        // past.
        datasource.deleteOldProgrammedTrips();
        List<TripDto> pending = datasource.getAllTrips();
        // The database is closed right after the read; the adapter keeps the returned list, not a
        // cursor.
        datasource.close();
        if (!pending.isEmpty()) {
            adapter.setItems(pending);
            opPendingChargingAndEmptyMsg.setVisibility(View.GONE);
        } else {
            setTextCharging();
            // An empty list is still set so the adapter never holds items left over from an
            // earlier resume.
            adapter.setItems(new ArrayList<TripDto>());
        }
        listView.setAdapter(adapter);
    }

    protected void setTextCharging() {
        opPendingChargingAndEmptyMsg.setText(getString(R.string.operation_list_programmed_empty_message));
        opPendingChargingAndEmptyMsg.setVisibility(View.VISIBLE);
    }
}
