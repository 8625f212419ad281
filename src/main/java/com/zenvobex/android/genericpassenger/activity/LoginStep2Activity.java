/*
 * Second login step: the passenger enters email and password, which are checked locally before
 * sending them to the backend. The email field is prefilled from the device owner's address. The
 * login button runs the checks in order and stops at the first failure. If all pass, it sends the
 * credentials with the company's rtaxi id and opens the main activity on success. A separate
 * button asks for confirmation and then requests a password reset for the typed email.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.service.UserProtocol;
import com.oblania.common.users.Session;
import com.oblania.common.view.EditTextWithTextView;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class LoginStep2Activity extends UserFragmentActivity {

    @Inject.Content
    public EditTextWithTextView mPassword;
    @Inject.Content
    public EditTextWithTextView mEmail;
    @Inject.Content
    public Button login;
    @Inject.Content
    public Button forgotPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_step2_passager);
        Inject.into(this);
        // Prefilled so the user usually only needs to type the password.
        mEmail.setText(getOwnerEmail());

    }

    @Inject.Listener
    public void login_OnClick(View v){
        // The checks run in order and only the first failing field gets an error and focus; an
        // empty email is reported before the format check.
        if (mEmail.getText().toString().length() == 0) {
            mEmail.setError(getString(R.string.form_error_empty_email));
            mEmail.requestFocus();
        } else if (!mEmail.getText().toString().matches("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$")) {
            mEmail.setError(getString(R.string.form_error_invalid_email));
            mEmail.requestFocus();
        } else if (mPassword.getText().toString().length() < 5) {  // al menos 5 caracteres
            mPassword.setError(getString(R.string.login_step2_passager_error_empty_email));
            mPassword.requestFocus();
        } else {
            // Formulario OK... conexión con servidor.
            String email =  mEmail.getText().toString();
            // Credentials also carry the company's rtaxi id from Settings, so the same account is
            // checked against this company.
            Credentials cred = new Credentials(email, mPassword.getText().toString(), Settings.COMPANY.getRtaxi(this));
            // The spinner blocks the form until one of the two callbacks hides it.
            showSpinner(getString(R.string.spinner_message));
            dS.login(cred, new Async.Observer<UserProtocol.SessionIDResponse>() {

                @Override
                public void onResult(UserProtocol.SessionIDResponse sessionResponse) {
                    hideSpinner();

                    Intent goGetStarted = new Intent(LoginStep2Activity.this,MainActivity.class);


                    // With both flags an existing main activity is reused and everything above it
                    // is cleared, and finish() then removes this login screen so back does not
                    // return to it.
                    goGetStarted.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Bring the main activity to the top of the stack if it already exists.
                    goGetStarted.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(goGetStarted);
                    finish();

                }

                @Override
                public void onError(Throwable ex) {
                    // The spinner is hidden before the error is shown so the user can retry.
                    hideSpinner();
                    showError(ex);
                }
            });
        }
    }

    @Inject.Listener
    public void forgotPassword_OnClick(View v){

        // The dialog message puts the typed email in place of the ##EMAIL## marker, so the user
        // sees which address the reset goes to.
        showChoice(getString(R.string.login_step2_passager_btn_tittle),
                getString(R.string.login_step2_passager_dialog_message).replace("##EMAIL##", mEmail.getText().toString()),
                getString(R.string.login_step2_passager_dialog_positive_btn),
                getString(R.string.login_step2_passager_dialog_negative_btn),
                new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // The reset is sent only when showChoice reports id 1; any other button id
                        // closes the dialog without a request.
                        if (id == 1) {
                            showSpinner(getString(R.string.spinner_message));
                            // The email is read again at click time, so edits made while the
                            // dialog was open are used.
                            dS.forgotPassword(  mEmail.getText().toString(), Settings.COMPANY.getRtaxi(LoginStep2Activity.this), new Async.Observer<Session>() {

                                @Override
                                public void onResult(Session result) {
                                    hideSpinner();
                                    // On success only an info message is shown; the returned
                                    // session is not stored.
                                    showInfo(getString(R.string.login_step2_passager_dialog_success_recover));
                                }

                                @Override
                                public void onError(Throwable ex) {
                                    hideSpinner();
                                    showError(ex);
                                }
                            });

                        }

                    }

                }
        );
    }
}
