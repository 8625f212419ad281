/*
 * Lets the signed-in passenger edit first and last name and profile photo, and log out. onCreate
 * fills the form from the session held in dS and shows the photo cached on the credentials or
 * fetches it. A new photo comes from the camera or gallery through selectImage and
 * onActivityResult, is shrunk, shown, stored in the session by saveImage and uploaded at once. It
 * is also kept in the static image field. saveSettings then persists the form, sends the names
 * and, once that succeeds, uploads that image again before closing the screen.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.model.passenger.UserSettings;
import com.zenvobex.backend.service.PassengerService;
import com.oblania.common.view.EditTextWithTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;
import me.android.tools.ui.CircleImageView;

public class SettingsActivity extends UserFragmentActivity {
  
  public static boolean running = false;
  public static boolean showing = false;

  @Inject.Content public EditTextWithTextView mFirstName;
  @Inject.Content public EditTextWithTextView mLastName;
  @Inject.Content public EditTextWithTextView mPhone;
  @Inject.Content public EditTextWithTextView mEmail;
  @Inject.Content public CircleImageView profilePic;
  @Inject.Content public ImageView rotate;
  /**
   * Last bitmap passed to saveImage. It is static, so it outlives an activity instance that is
   * recreated, and saveSettings uploads it when it is non-null; it is cleared when the screen is
   * left.
   */
  private static Bitmap image = null;


  private TripDataSource datasource;
  /**
   * Request codes passed to startActivityForResult and checked again in onActivityResult to tell
   * camera results from gallery results.
   */
  private final int REQUEST_CAMERA = 0;
  private final int SELECT_FILE = 1;
  protected PassengerService uS;


  /**
   * {@inheritDoc}
   * 
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The session must be restored before credentials() and settings() are read below.
    // setContentView must come before Inject.into so the annotated view fields can be bound from
    // the settings layout.
    dS.restoreSession();
    setContentView(R.layout.settings);
    
    Inject.into(this);
    
    running = true;
    
    Credentials storedCreds = dS.credentials();
    UserSettings userSettings = dS.settings();
    // Without stored credentials the form stays empty. Name and phone are filled only when
    // settings also exist.
    if (storedCreds != null) {
      mEmail.setText(storedCreds.email);
      if (userSettings != null) {
        mFirstName.setText(userSettings.firstName);
        mLastName.setText(userSettings.lastName);
        mPhone.setText(userSettings.phone);
      }
      if (storedCreds.getPicture() != null) {
        profilePic.setImageBitmap(storedCreds.getPicture());
      } else {
        // No cached picture, so it is fetched asynchronously. A non-null result is shown, reveals
        // the rotate button and is cached on the credentials. Errors are ignored and the default
        // image stays.
        dS.getPhoto(new Async.Observer<Bitmap>() {

          @Override
          public void onError(Throwable error) {
          }

          @Override
          public void onResult(Bitmap result) {
            if (result != null) {
              rotate.setVisibility(View.VISIBLE);
              profilePic.setImageBitmap(result);
              storedCreds.setPicture(result);
            }
          }
          
        });
      }
    }

    mActivityTitleId = R.string.sherlock_menu_name_settings;
  }

  public void setImage(View view) {
    selectImage();
  }
  
  @Inject.Listener
  public void rotate_OnClick(View v) {
    // Rotates what is currently displayed, not a source file. The drawing cache is rebuilt so it
    // matches the current drawable, then copied with a 90-degree clockwise turn. The result only
    // goes through saveImage, so it is stored locally and sent later by saveSettings.
    if (profilePic != null && profilePic.getDrawable() != null) {
      Matrix matrix = new Matrix();
      matrix.preRotate(90);
      profilePic.destroyDrawingCache();
      profilePic.buildDrawingCache();
      Bitmap bmap = profilePic.getDrawingCache();
      Bitmap rotatedBitmap = Bitmap.createBitmap(bmap, 0, 0, bmap.getWidth(), bmap.getHeight(), matrix, true);
      saveImage(rotatedBitmap);
    } else {
      showInfo(getString(R.string.settings_add_photo_no_image));
    }
  }

  private void selectImage() {
    final CharSequence[] items = {getString(R.string.settings_add_photo_take_photo), getString(R.string.settings_add_photo_from_gallery), getString(R.string.settings_add_photo_cancel)};

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.settings_add_photo_title));
    builder.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        // The tapped entry is identified by comparing its label text, so the three labels must
        // differ.
        if (items[item].equals(getString(R.string.settings_add_photo_take_photo))) {
          Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          // The camera writes its full-size photo to temp.jpg at the external storage root, and
          // onActivityResult looks it up there by that name.
          intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
          startActivityForResult(intent, REQUEST_CAMERA);
        } else if (items[item].equals(getString(R.string.settings_add_photo_from_gallery))) {
          Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
          intent.setType("image/*");
          startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
        } else if (items[item].equals(getString(R.string.settings_add_photo_cancel))) {
          dialog.dismiss();
        }
      }
    });
    builder.show();
  }

  @Override
  protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled or failed picks change nothing. The rotate button is shown for either source.
    if (resultCode == RESULT_OK) {
      rotate.setVisibility(View.VISIBLE);
      if (requestCode == REQUEST_CAMERA) {

        // se crea la ruta al directorio
        File f = new File(Environment.getExternalStorageDirectory().toString());

        // Scans the storage root for temp.jpg. If it is absent, f keeps pointing at the directory
        // itself.
        for (File temp : f.listFiles()) {

          if (temp.getName().equals("temp.jpg")) {
            f = temp;

            break;
          }
        }

        try {
          BitmapFactory.Options btmapOptions = new BitmapFactory.Options();

          /*
           * OPTIONS DE TRATAMIENTO DE IMAGENES DEL BITMAP
           */
          btmapOptions.inDither = false;
          btmapOptions.inPurgeable = true;
          btmapOptions.inInputShareable = true;
          btmapOptions.inTempStorage = new byte[32 * 1024];
          // Decoding subsamples the image while reading it, which keeps memory low for
          // camera-sized photos before the resize below.
          btmapOptions.inSampleSize = 3;

          Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);

          // Shrinks to 300x300, then uploadPhoto shows the image, stores it in the session and
          // starts the upload.
          bm = resizeA(bm);

          uploadPhoto(bm);

          String path = Environment.getExternalStorageDirectory() + File.separator
              + "Phoenix" + File.separator + "default";
          // The temp file is deleted only after decoding. The shrunk bitmap is then written as a
          // JPEG at quality 85 to a file named by the current time in milliseconds under the path
          // built above. Any failure is reported to BugSense and logged.
          f.delete();
          OutputStream fOut = null;
          File file = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");
          try {
            fOut = new FileOutputStream(file);

            bm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
            fOut.flush();

            fOut.close();

          } catch (FileNotFoundException e) {
            BugSenseHandler.sendException(e);
            e.printStackTrace();
          } catch (IOException e) {
            BugSenseHandler.sendException(e);
            e.printStackTrace();
          } catch (Exception e) {
            BugSenseHandler.sendException(e);
            e.printStackTrace();
          }
        } catch (Exception e) {
          BugSenseHandler.sendException(e);
          e.printStackTrace();
        }
      } else if (requestCode == SELECT_FILE) {

        // getPath turns the content URI into a file path through the media DATA column so
        // BitmapFactory can decode it from disk.
        Uri selectedImageUri = data.getData();

        String tempPath = getPath(selectedImageUri, SettingsActivity.this);

        BitmapFactory.Options btmapOptions = new BitmapFactory.Options();

        /*
         * OPTIONS DE TRATAMIENTO DE IMAGENES DEL BITMAP
         */
        btmapOptions.inDither = false;
        btmapOptions.inPurgeable = true;
        btmapOptions.inInputShareable = true;
        btmapOptions.inTempStorage = new byte[32 * 1024];
        btmapOptions.inSampleSize = 3;

        Bitmap bm = BitmapFactory.decodeFile(tempPath, btmapOptions);

        bm = resizeA(bm);
        
        // Gallery images get more steps than camera ones: 300x300, then 200x200, then a 90-degree
        // counterclockwise turn. For example, a 1200x900 file is decoded subsampled, becomes
        // 300x300, then 200x200, and stays 200x200 after the square rotation.
        Matrix matrix = new Matrix();
        matrix.preRotate(-90);
        bm = Bitmap.createScaledBitmap(bm, 200, 200, true);
        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

        uploadPhoto(bm);
      }
    }
  }

  /**
   * Shows the bitmap, remembers it in the static image for saveSettings, and persists it on the
   * session credentials. Nothing is sent to the server here.
   */
  private void saveImage(Bitmap upload) {
    profilePic.setImageBitmap(upload);
    image = upload;
    Credentials cred = dS.credentials();
    cred.setPicture(upload);
    dS.setCredentials(cred);
    dS.saveSession();

  }

  /**
   * Saves locally first so the picture appears immediately, then starts an upload. Success is
   * silent; a failure hides the spinner and shows the error message.
   */
  private void uploadPhoto(Bitmap upload) {
    saveImage(upload);
    dS.uploadPhoto(upload, new Async.Observer<Void>() {

      @Override
      public void onError(Throwable error) {
        hideSpinner();
        showInfo(getString(R.string.settings_add_photo_error));
      }

      @Override
      public void onResult(Void result) {
      }
    });
  }

  /**
   * Realiza el resize de un bitmap a 300x300
   * 
   * @param bitmap_Source
   */
  private Bitmap resizeA(Bitmap bitmap_Source) {
    // Scales each axis on its own to fill 300x300, so the aspect ratio is not kept. A 600x400
    // source gives factorW 0.5 and factorH 0.75, and 600*0.5 by 400*0.75 is 300x300. Filtering is
    // off.
    int w = 300;
    int h = 300;
    float factorH, factorW;
    factorH = (h / (float) bitmap_Source.getHeight());
    factorW = (w / (float) bitmap_Source.getWidth());

    return Bitmap.createScaledBitmap(bitmap_Source, (int) (bitmap_Source.getWidth() * factorW), (int) (bitmap_Source.getHeight() * factorH), false);
  }

  public void saveSettings(View view) {
    final Credentials creds = dS.credentials();
    // Without user settings in the session, they start from the credentials' values.
    UserSettings userSettings = dS.settings() != null ? dS.settings() : new UserSettings(creds.firstName, creds.lastName, creds.phone);
    final String name = mFirstName.getText().toString();
    final String lastname = mLastName.getText().toString();
    // Changes are detected against the names stored on the credentials but written into the user
    // settings. The server call below sends the field text either way.
    if (name != null && !name.equals(creds.firstName)) {
      userSettings.setFirstName(name);
    }
    if (lastname != null && !lastname.equals(creds.lastName)) {
      userSettings.setLastName(lastname);
    }
    // Whatever the view currently displays is captured from its drawing cache and stored as the
    // credentials picture.
    if (profilePic != null) {
      profilePic.buildDrawingCache();
      Bitmap bmap = profilePic.getDrawingCache();
      creds.setPicture(bmap);
    }
    // The session is saved before the request, so local edits remain even if the server call
    // fails.
    dS.setSettings(userSettings);
    dS.setCredentials(creds);
    dS.saveSession();

    showSpinner();
    // mPhone's text is not read; the phone already in the session settings is resent. On success
    // the pending static image, if any, is uploaded before finishing. Every path that finishes or
    // fails hides the spinner first.
    dS.editSettings(name, lastname, dS.settings().phone, new Async.Observer<Void>() {

      @Override
      public void onError(Throwable error) {
        hideSpinner();
        showInfo(getString(R.string.settings_add_photo_error));
      }

      @Override
      public void onResult(Void result) {
        if (SettingsActivity.image != null) {
          dS.uploadPhoto(SettingsActivity.image, new Async.Observer<Void>() {

            @Override
            public void onError(Throwable error) {
              hideSpinner();
              showInfo(getString(R.string.settings_add_photo_error));
            }

            @Override
            public void onResult(Void result) {
              hideSpinner();
              finish();
            }
          });
        } else {
          hideSpinner();
          finish();
        }
      }
    });

  }

  /**
   * Queries the DATA column of the given content URI and returns the first row's value, the file
   * path. managedQuery ties the cursor to this activity's lifecycle.
   */
  public String getPath(Uri uri, Activity activity) {
    String[] projection = {MediaStore.MediaColumns.DATA};
    Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
    int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
    cursor.moveToFirst();
    return cursor.getString(column_index);
  }

  /**
   * Returns the ORIENTATION column of the single matching row, or -1 when the query returns no
   * rows or more than one.
   */
  public static int getOrientation(Context context, Uri photoUri) {
    Cursor cursor = context.getContentResolver().query(photoUri, new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

    try {
      if (cursor.getCount() != 1) {
        return -1;
      }

      cursor.moveToFirst();
      return cursor.getInt(0);
    } finally {
      cursor.close();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The picture waiting for saveSettings belongs to this visit: leaving the screen drops it.
    if (isFinishing()) {
      image = null;
    }
  }

  interface NOTIF {
    final int NEW_TRIP = 1;
  }

  interface DIALOG {
    final int TRIP = 1;
  }

  interface MENU {
    final int LOGOUT = 1;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.settings_action_bar, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_logout) {
      // Logout asks for confirmation first. When the listener gets id 1, it removes all stored
      // trips, clears the session, disconnects the message connection, and opens LoginActivity
      // with FLAG_ACTIVITY_CLEAR_TOP before closing this screen.
      datasource = new TripDataSource(getApplicationContext());

      showChoice(getString(R.string.settings_menu_dialog_tittle), getString(R.string.settings_menu_dialog_message), getString(R.string.settings_menu_dialog_positive_btn), getString(R.string.settings_menu_dialog_negative_btn),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              if (id == 1) {
                datasource.open();
                datasource.removeAll();
                datasource.close();
                dS.clearSession();
                PassengerMessageHandler.mConnection.disconnect();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
              }
            }
          });

      // Consumes the item right away; the logout itself happens only in the dialog callback.
      return true;
    }
    return super.onOptionsItemSelected(item);
  }


}
