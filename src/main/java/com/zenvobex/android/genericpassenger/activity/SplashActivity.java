/*
 * Launch screen that starts crash reporting, shows the splash layout and restores the saved
 * session. It hands the stored credentials to restoreSession only when Google Play Services is
 * usable. Otherwise the Play Services error dialog is shown and nothing further happens here.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.backend.model.passenger.Credentials;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class SplashActivity extends UserFragmentActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
    setContentView(R.layout.splash);
    dS.restoreSession();
    Credentials storedCreds = dS.credentials();
    boolean hasMap = checkIfMapsIsOk();
    if (hasMap) {
      restoreSession(storedCreds, this);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return super.onTouchEvent(event);
  }

  /**
   * Returns true only for SUCCESS. Any other status shows the Play Services error dialog for that
   * status and returns false.
   */
  public boolean checkIfMapsIsOk() {
    int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    if (result != ConnectionResult.SUCCESS) {
      GooglePlayServicesUtil.getErrorDialog(result, this, 1122).show();
      return false;
    } else {
      return true;
    }
  }

}
