/*
 * Shows the passenger's mileage balance fetched from the backend. The screen registers itself with
 * the shared message handler, then fills the amount field. The fetch is asynchronous: the field
 * first gets whatever the method returns, and the observer later writes the fetched value into it.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.service.UserProtocol;

import me.android.tools.reflect.Async;

public class MileageProgramActivity  extends UserFragmentActivity {

    private TextView mileageAmount;

    private String miles;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering before the layout is set means handler messages are routed to this screen
        // from the start.
        PassengerMessageHandler.instance().setActivity(this);
        setContentView(R.layout.user_mileage);

        mileageAmount = (TextView)findViewById(R.id.mileage_qty);

        mileageAmount.setText(getUserMileage());

        mActivityTitleId = R.string.sherlock__profile_mileage_program;

    }

    /**
     * Returns whatever miles holds once getMiles returns, or "0" while it is still null; the
     * displayed value is then replaced by the result callback.
     */
    private String getUserMileage(){
        dS.getMiles(new Async.Observer<UserProtocol.MilesResponse>() {

            @Override
            public void onResult(UserProtocol.MilesResponse response) {
                // A missing miles value is shown as "0" rather than left blank.
                if (response.miles != null) {
                    miles = response.miles;
                } else {
                    miles = String.valueOf(0);
                }
                mileageAmount.setText(miles);


            }

            @Override
            public void onError(Throwable ex) {

                // On failure miles becomes "0" but the field is not rewritten, so it keeps the
                // text it already had.
                miles = String.valueOf(0);
                showError(ex);
            }


        });
        return  miles !=null ? miles : "0";
    }
}
