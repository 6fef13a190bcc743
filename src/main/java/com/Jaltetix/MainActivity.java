/*
 * Shows a picture in a MySurfaceView and turns five buttons into work for it. Camera capture and
 * gallery pick go out through startActivityForResult, and onActivityResult turns the returned
 * media store row into a file path through its DATA column before handing it to next. Rotate calls
 * next again with 90 degrees, while save and share only raise flags on the view. The display size
 * is stored under "w" and "h" before the view is built, and pause and resume are passed on to the
 * view.
 */
package com.Jaltetix;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * These codes tell onActivityResult where the picture's Uri comes from: cameraUri for the
     * camera, the result intent's data for the gallery.
     */
    static final int REQUEST_CAMERA = 1;
    static final int REQUEST_GALLERY = 2;

    MySurfaceView mySurfaceView;
    Uri cameraUri; //media store row that the camera writes its picture to

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        //the picture is fitted to the display
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // commit() writes synchronously, so the size is stored before the view is constructed
        // below.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt("w", dm.widthPixels).putInt("h", dm.heightPixels).commit();

        mySurfaceView = new MySurfaceView(this);
        ((ViewGroup) findViewById(R.id.linLaySurfView)).addView(mySurfaceView);
        // Starts on the sample at 0 degrees; "load_sample" is a marker that next takes in place of
        // a file path.
        mySurfaceView.next("load_sample", 0);

        // All five buttons share this listener, and onClick tells them apart by view id.
        int[] buttons = {R.id.linLayBtnCam, R.id.linLayBtnLoadPic, R.id.linLayBtnSave, R.id.linLayBtnRotate, R.id.linLayBtnShare};
        for(int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.linLayBtnCam) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The empty media store row is created first so the camera has somewhere to write
            // through EXTRA_OUTPUT, and its DATA path can be read later without relying on the
            // result intent.
            cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            startActivityForResult(intent, REQUEST_CAMERA);
        } else if(id == R.id.linLayBtnLoadPic) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
        } else if(id == R.id.linLayBtnRotate) {
            //fullPath stays null while the sample is shown
            mySurfaceView.next(mySurfaceView.fullPath == null ? "load_sample" : "", 90);
        } else if(id == R.id.linLayBtnSave) {
            mySurfaceView.save = true;
        } else if(id == R.id.linLayBtnShare) {
            // Share also raises save, because sharing sends the saved file (the share test finds
            // the chooser's stream in the save folder).
            mySurfaceView.share = true;
            mySurfaceView.save = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick returns here, so the picture on screen stays as it is.
        if(resultCode != RESULT_OK) {
            return;
        }
        // The camera result may carry no intent at all, so its Uri is taken from the row inserted
        // in onClick.
        Uri uri = requestCode == REQUEST_CAMERA ? cameraUri : data.getData();
        Cursor cursor = getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(0);
        cursor.close();
        // Each newly loaded picture starts at 0 degrees.
        mySurfaceView.next(path, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mySurfaceView.onPauseMySurfaceView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //the constructor already started the first drawing thread
        if(!mySurfaceView.running) {
            mySurfaceView.onResumeMySurfaceView();
        }
    }
}
