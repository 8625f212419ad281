/*
 * Collects a new passenger's sign-up details, validates them on the device and then against the
 * backend's email check, and only then sends a signup request. On success it opens MainActivity.
 * On creation it pre-fills the email, stores an area code and shows a country flag cropped from a
 * sprite sheet. The flag's country comes from the SIM, then from the company's configured country,
 * then from the CountryCodes entry numbered 1. Tapping the flag lists the countries built from the
 * same CountryCodes array and the flag_indexes JSON, and the one picked replaces the stored area.
 * signUp_OnClick calls createAccount, which signs up only from validateForm's success callback.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.backend.service.UserProtocol;
import com.elvavo.Exceptions;
import com.elvavo.Format;
import com.oblania.common.users.Session;
import com.oblania.common.view.EditTextWithTextView;

import java.io.IOException;
import java.io.InputStream;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends UserFragmentActivity {
	@Inject.Content public EditTextWithTextView mEmail;
	@Inject.Content public EditText phone;
	@Inject.Content public EditTextWithTextView name;
	@Inject.Content public EditTextWithTextView password;
	@Inject.Content public EditTextWithTextView lastName;
	@Inject.Content public Button signUp;
	@Inject.Content public ImageView flagArea;
	/**
	 * Dialing area for the phone number; first set from GetCountryZipCode, then replaced whenever
	 * a country is picked in the flag dialog.
	 */
	private Integer area;
	/** The phone with its area prefix, built once the email check passes; the signup sends it. */
	private String phoneNumber;
	/**
	 * Set once the signup request is sent and cleared only when it fails; while it is true
	 * createAccount does nothing.
	 */
	private boolean mCreatingAccount;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.create_account_passager);
		Inject.into(this);
		mEmail.setText(getOwnerEmail());
		this.area =  GetCountryZipCode();
		try{
			TelephonyManager tm = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
			// getSimCountryIso gives an empty string when the SIM reports no country, which starts
			// the fallback chain below.
			String countryCode = tm.getSimCountryIso();
			if (countryCode.length() == 0)
				countryCode = Settings.COMPANY.getCountry(this);
			if (countryCode.length() == 0)
				countryCode = this.getCountryName( 1);
			showFlag(flagArea,countryCode);
		}catch (JSONException e) {
			BugSenseHandler.sendException(e);
			e.printStackTrace();
		}
		mActivityTitleId = R.string.sherlock_menu_registration_tittle;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_bar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Inject.Listener
	public void flagArea_OnClick(View v) throws JSONException {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Declared final so the click listener below can read the chosen item from the same
		// adapter.
		final ArrayAdapter<Country> AVAILABLE_COUNTRIES = availableCountries();
		builder.setAdapter(AVAILABLE_COUNTRIES,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int selectedItem) {
					dialog.dismiss();
					Country selectedCountry = AVAILABLE_COUNTRIES.getItem(selectedItem);
					// The area is stored before the flag is drawn, so it stays changed even if the
					// flag lookup throws.
					area = selectedCountry.getArea();
					try {
						showFlag(flagArea,selectedCountry.getShortName());
					} catch (JSONException e) {
						BugSenseHandler.sendException(e);
						e.printStackTrace();
					}
				}
		});
		builder.create();
		builder.show();
	}

	/**
	 * Sizes the buffer from available(), reads the resource in one call and parses it as a UTF-8
	 * JSON object. It returns null on IOException and throws JSONException if the text is not a
	 * JSON object.
	 */
	public JSONObject loadJSONFromRaw(int resourceId) throws JSONException {
		String json = null;
		try {
			InputStream is = getResources().openRawResource(resourceId);
	        int size = is.available();
	        byte[] buffer = new byte[size];
	        is.read(buffer);
	        is.close();
	        json = new String(buffer, "UTF-8");
	    } catch (IOException ex) {
			BugSenseHandler.sendException(ex);
	    	ex.printStackTrace();
			return null;
	    }
		return new JSONObject(json);
	} 

	/**
	 * Each CountryCodes entry is comma separated: numeric area, short name, then a display name.
	 * For example, "7,XX,Name" gives area 7, short name XX and the sprite offset stored under key
	 * "xx". An entry with a non-numeric area or no sprite key is reported to BugSense and left
	 * out, so the list can be shorter than the array.
	 */
	public ArrayAdapter<Country> availableCountries() throws JSONException{
		JSONObject sprite = loadJSONFromRaw(R.raw.flag_indexes);		
		String[] countries_file = this.getResources().getStringArray(R.array.CountryCodes);
		ArrayAdapter<Country> countries = new ArrayAdapter<Country>(this, android.R.layout.simple_spinner_dropdown_item);
		for(int i = 0; i < countries_file.length; i++)
		{
			String[] splitted_country = countries_file[i].split(",");
			try{
				countries.add(new Country(sprite.getInt(splitted_country[1].toLowerCase()), splitted_country[2],splitted_country[1], Integer.valueOf(splitted_country[0]) ));
			}catch(NumberFormatException e)
			{
				BugSenseHandler.sendException(e);
				e.printStackTrace();
			}
			catch(JSONException e)
			{
				BugSenseHandler.sendException(e);
				e.printStackTrace();
			}catch(NullPointerException e)
			{
				BugSenseHandler.sendException(e);
				e.printStackTrace();
			}
		}
		return countries;
	}
	
	/**
	 * Linear scan over CountryCodes. It returns the second field of the first entry whose first
	 * field equals countryCode, or null when none match.
	 */
	public String getCountryName(int countryCode){
		String[] countryCodes = this.getResources().getStringArray(R.array.CountryCodes);
		for(int i = 0; i < countryCodes.length; i++)
		{
			String[] currentCode = countryCodes[i].split(",");
			// Integer.valueOf is unboxed here, so this compares numbers, not references.
			if(Integer.valueOf(currentCode[0]) == countryCode){
				return currentCode[1];
			}
		}
		return null;
	}
	
	/**
	 * flag_indexes maps a lower-cased short name to a vertical pixel offset in the flags sheet.
	 * Every flag is a 16x16 tile at x 0, so an offset of 32 crops rows 32 to 47.
	 */
	public void showFlag(ImageView imageView, String shortName) throws JSONException{
		JSONObject sprite = this.loadJSONFromRaw(R.raw.flag_indexes);
		showSpriteSheet(imageView, R.drawable.flags, 0, sprite.getInt(shortName.toLowerCase()), 16, 16);
	}

	// Crops one tile out of the sprite sheet and shows it scaled to 32x32
	public void showSpriteSheet(ImageView imageView, int drawable, 
			int X, int Y, int W, int H) 
	{
		// The whole sheet is decoded on every call, before one tile is cut out of it.
		InputStream img = getResources().openRawResource(drawable);
		Bitmap bmImg = BitmapFactory.decodeStream(img);
		try {
			img.close();
		} catch (IOException e) {
		}
		Bitmap croppedImage = Bitmap.createBitmap(bmImg, X, Y, W, H);
		Bitmap resizedImg = Bitmap.createScaledBitmap(croppedImage, 32,32, true);		
		imageView.setImageBitmap(resizedImg);
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, which marks and focuses that
	 * field. Only when all of them pass is the backend asked about the email, and callback runs
	 * only when that call succeeds.
	 */
	public void validateForm(final Runnable callback){
		String email = this.mEmail.getText().toString();
		String pwd = this.password.getText().toString();
		String phoneNum = this.phone.getText().toString();
		String firstname = this.name.getText().toString();
		String lastname = this.lastName.getText().toString();
		// When every field is empty, one general message is shown instead of a field error.
		if ((firstname.length() == 0 ) && (lastname.length() == 0) && (email.length()==0)
				&& (pwd.length() == 0) && (phoneNum.length()==0))
			showInfo(
					getString(R.string.from_error_empty_fields));
		else if (email.length() == 0) {
			mEmail.setError(getString(R.string.form_error_empty_email));
			mEmail.requestFocus();
		} else if (!email.matches("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$")) {
			mEmail.setError(getString(R.string.form_error_invalid_email));
			mEmail.requestFocus();
		} else if (pwd.toString().length() < 5) {
			password.setError(getString(R.string.error_password_size));
			password.requestFocus();
		}else if( phoneNum.toString().length() == 0){
			phone.setError(getString(R.string.create_account_form_phone_is_empty));
			phone.requestFocus();
		}
		else if(phoneNum.toString().length() < 5)
		{
			phone.setError(getString(R.string.create_account_form_phone_is_tooshort));
			phone.requestFocus();
		}
		else if (firstname.length() == 0) {
			name.setError(getString(R.string.form_error_empty_name));
			name.requestFocus();
		} else if (lastname.length() == 0) {
			lastName.setError(getString(R.string.form_error_empty_last_name));
			lastName.requestFocus();
		}else {
			showSpinner(getString(R.string.validate_message));
			// The spinner shown here is hidden in both the result and the error path.
			dS.checkMail(this.mEmail.getText().toString(), Settings.COMPANY.getRtaxi(this), new Async.Observer<Session>() {
				public void onResult(Session session) {
					hideSpinner();
					phoneNumber = "+" + area.toString() + CreateAccountActivity.this.phone.getText().toString();
					String mail = mEmail.getText().toString();
					callback.run();
				}
				public void onError(Throwable error) {
					hideSpinner();
					if (error instanceof Exceptions.ResponseStatusException) {
						switch (((Exceptions.ResponseStatusException) error).status) {
						// Status 109 becomes the form_error_invalid_email_exist message on the
						// email field; every other status goes to showError.
						case 109:
							mEmail.setError(
									getString(R.string.form_error_invalid_email_exist));
							mEmail.requestFocus();
							break;
						default:
							showError(error);
							break;
						}
					} else {
						showError(error);
					}
				}
			});
		}
	}

	public void createAccount() {
		if( !mCreatingAccount){
			validateForm(new Runnable() {
				public void run() {
					// The request is built from the field values at callback time, after the email
					// check returns, not at the moment of the tap; a second check answering while
					// a signup is pending sends nothing.
					if (mCreatingAccount) return;
					UserProtocol.SignupRequest info = new UserProtocol.SignupRequest();
					info.email = mEmail.getText().toString();
					// The phone is sent with the chosen country's area prefix.
					info.phone = phoneNumber;
					info.password = password.getText().toString();
					info.name = name.getText().toString();
					info.lastName = lastName.getText().toString();
					info.rtaxi = Settings.COMPANY.getRtaxi(CreateAccountActivity.this);
					try {
						info.processAndValidate();
					} catch (Format.ValidationException e) {
						BugSenseHandler.sendException(e);
						// ERR_MESSAGES maps validation codes to string resources; a null
						// description falls back to the generic form error.
						String description = getString(ERR_MESSAGES.get(e.code));
						if (description == null) {
							description = getString(R.string.create_account_form_error);
						}
						showInfo(description);
						return;
					}

					showSpinner(getString(R.string.create_account_spinner));
					// Set only after local validation passes, so a validation failure leaves the
					// form usable.
					mCreatingAccount = true;
					dS.signup(info, new Async.Observer<Session>() {
						public void onResult(Session result) {
							hideSpinner();
							Intent intent = new Intent(CreateAccountActivity.this, MainActivity.class);
							// CLEAR_TOP together with finish() keeps the user from returning to
							// this form with Back.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
						public void onError(Throwable ex) {
							// Cleared on failure so the user can submit again.
							mCreatingAccount = false;
							hideSpinner();
							showError(ex);
						}
					});
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		showChoice(getString(R.string.create_account_cancel_popup_tittle),
				getString(R.string.create_account_cancel_popup_message),
				getString(R.string.create_account_cancel_popup_success),
				getString(R.string.create_account_cancel_popup_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Only choice id 1 finishes the screen; any other choice leaves the form
						// open.
						if (id == 1) {
							finish();
						}
					}
				});
	}

	@Inject.Listener
	public void signUp_OnClick(View v) { createAccount(); }
}
