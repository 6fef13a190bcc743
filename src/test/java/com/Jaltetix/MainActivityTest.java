/*
 * Robolectric tests that drive MainActivity through button clicks, touch events and activity
 * results, then check MySurfaceView's fields, its bitmaps and the frames posted to the display
 * shadow. Each test starts from a freshly set-up activity and reads back the display size that
 * onCreate stored. @After pauses the activity, so its drawing thread is stopped between tests. The
 * first group of tests covers the user-facing jobs, and the second pins the sizing, mesh and
 * hit-area rules those jobs rest on. Because drawing runs on its own thread, helpers fake gallery
 * and camera results with PNG files on media store rows, build black pictures with a white
 * top-left rectangle, and poll conditions.
 */
package com.Jaltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MySurfaceView view;
    private int w, h;

    @Before
    public void start() {
        // Every data source gets empty media info, so Robolectric's MediaPlayer accepts the click
        // sound the view plays.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = activity.mySurfaceView;
        // With Robolectric's default display these are 320 by 470, the numbers the rule tests
        // below work with.
        w = PreferenceManager.getDefaultSharedPreferences(activity).getInt("w", 0);
        h = PreferenceManager.getDefaultSharedPreferences(activity).getInt("h", 0);
    }

    @After
    public void pause() {
        controller.pause();
    }

    // ---- one test a job ----

    @Test
    public void startShowsSampleWithEyeMarksAndFlag() throws Exception {
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, w);
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, h);
        assertSize(w, h, view.mBitmap);
        assertNull(view.fullPath);
        // The sample starts with its eye marks 40 pixels left and right of the display's centre.
        assertEquals(new Point(w / 2 - 40, h / 2), view.pEye1);
        assertEquals(new Point(w / 2 + 40, h / 2), view.pEye2);

        // The shadow's screen field holds a copy of the last frame the view posted.
        ShadowDisplaySurfaceView display = Shadow.extract(view);
        waitFor(() -> display.screen != null);
        // Pausing stops the drawing thread, so the frame holds still while pixels are compared;
        // the resume at the end leaves the activity running for @After.
        controller.pause();
        // The flag icon sits flush with the right edge, so its middle column is w minus half its
        // width, and its row 40 lands on screen row 50.
        int flagX = w - view.icoOld.getWidth() / 2;
        assertEquals(view.icoOld.getPixel(view.icoOld.getWidth() / 2, 40), display.screen.getPixel(flagX, 50));
        assertEquals(view.mBitmap.getPixel(w / 2, h / 2), display.screen.getPixel(w / 2, h / 2));
        // The eye marks are drawn over the picture, so the pixel under an eye differs from the
        // bitmap's.
        assertNotEquals(view.mBitmap.getPixel(view.pEye1.x, view.pEye1.y), display.screen.getPixel(view.pEye1.x, view.pEye1.y));
        controller.resume();
    }

    @Test
    @Config(shadows = DeviceFaceDetector.class)
    public void galleryPictureIsLoadedAtDisplaySize() throws Exception {
        String path = loadFromGallery(picture(600, 1000, 600, 1000));
        assertEquals(path, view.fullPath);
        assertSize(w, h, view.mBitmap);
        assertEquals(Color.WHITE, view.mBitmap.getPixel(w / 2, h / 2));
        // The main looper is idled on each poll so the dismissal of the loading dialog can run;
        // the test passes only once that dialog is closed.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !ShadowDialog.getLatestDialog().isShowing();
        });
    }

    @Test
    public void cameraPictureIsLoadedAndCancelKeepsPicture() throws Exception {
        Bitmap sample = view.mBitmap;
        Intent capture = click(R.id.linLayBtnCam);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A cancelled result must leave the same sample bitmap object in place.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertSame(sample, view.mBitmap);

        capture = click(R.id.linLayBtnCam);
        // The picture goes to the row the activity inserted, as the camera would write it.
        String path = write((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), picture(600, 1000, 600, 1000));
        // The result data is null, as a camera may return it, so the activity has to use its own
        // cameraUri.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(path, view.fullPath);
        assertSize(w, h, view.mBitmap);
        assertEquals(Color.WHITE, view.mBitmap.getPixel(w / 2, h / 2));
    }

    @Test
    public void rotateTurnsPicture() throws Exception {
        loadFromGallery(picture(940, 940, 470, 940)); // left half white
        assertEquals(Color.WHITE, view.mBitmap.getPixel(0, h / 2));
        assertEquals(Color.BLACK, view.mBitmap.getPixel(w - 1, h / 2));
        click(R.id.linLayBtnRotate);
        assertSize(w, h, view.mBitmap);
        // After a quarter turn clockwise, the white left half ends up on top.
        assertEquals(Color.WHITE, view.mBitmap.getPixel(w / 2, 0));
        assertEquals(Color.BLACK, view.mBitmap.getPixel(w / 2, h - 1));
    }

    @Test
    public void rotateTurnsSample() {
        Bitmap before = view.mBitmap;
        click(R.id.linLayBtnRotate);
        // With fullPath still null, the sample is reloaded and turned by 90 degrees.
        assertEquals(90, view.deg);
        assertNull(view.fullPath);
        assertSize(w, h, view.mBitmap);
        assertFalse(before.sameAs(view.mBitmap));
    }

    @Test
    public void eyeFollowsFingerAndCenterIsRebuilt() {
        // A copy is kept because pEye2 is a live field that touch handling could change.
        Point right = new Point(view.pEye2);
        touch(MotionEvent.ACTION_DOWN, view.pEye1.x, view.pEye1.y);
        touch(MotionEvent.ACTION_MOVE, 50, 300);
        assertEquals(new Point(50, 240), view.pEye1);
        touch(MotionEvent.ACTION_UP, 50, 300);
        assertEquals(right, view.pEye2);
        // On lift the centre is rebuilt as the integer midpoint of the eyes, and eyeDist as their
        // horizontal distance.
        assertEquals(new Point((50 + right.x) / 2, (240 + right.y) / 2), view.pCenter);
        assertEquals(right.x - 50, view.eyeDist, 0);
    }

    @Test
    public void flagWarpsFaceAndSecondTapShowsPlainPicture() throws Exception {
        loadFromGallery(picture(w, h, 110, h)); // grey only: the colour filter leaves it as it is
        // A tap on the flag builds the warped mBitmapOld and switches showOld on.
        tapFlag();
        assertTrue(view.showOld);
        assertNotNull(view.mBitmapOld);
        assertFalse(view.mBitmapOld.sameAs(view.mBitmap));
        ShadowDisplaySurfaceView display = Shadow.extract(view);
        int flagX = w - view.icoOld.getWidth() / 2;
        // While the warped picture shows, the flag spot carries the icoYoung icon instead of
        // icoOld.
        waitFor(() -> display.screen != null && display.screen.getPixel(flagX, 50) == view.icoYoung.getPixel(view.icoYoung.getWidth() / 2, 40));

        // A second tap switches showOld off again.
        tapFlag();
        assertFalse(view.showOld);
    }

    @Test
    public void saveWritesWarpedPictureAsJpeg() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "FatMaker");
        click(R.id.linLayBtnSave);
        waitFor(() -> !view.save);
        // Before the flag has been tapped, a save leaves only empty files in the folder.
        for(File file : folder.listFiles()) {
            assertEquals(0, file.length());
        }

        tapFlag();
        click(R.id.linLayBtnSave);
        waitFor(() -> !view.save);
        // After the flag, exactly one non-empty file appears, and it decodes to the warped
        // bitmap's size.
        File[] pictures = folder.listFiles(file -> file.length() > 0);
        assertEquals(1, pictures.length);
        assertSize(view.mBitmapOld.getWidth(), view.mBitmapOld.getHeight(), BitmapFactory.decodeStream(new FileInputStream(pictures[0])));
    }

    @Test
    public void shareOpensChooserForSavedFile() throws Exception {
        tapFlag();
        click(R.id.linLayBtnShare);
        ShadowActivity shadow = shadowOf(activity);
        // The chooser starts off the test thread once saving is done, so the test polls for it.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "FatMaker"), file.getParentFile());
        assertNotNull(BitmapFactory.decodeStream(new FileInputStream(file)));
    }

    @Test
    public void pauseStopsDrawingAndResumeStartsOneLoop() throws Exception {
        // After 100 ms still exactly one loop must run, which catches a second thread started by
        // resume while the constructor's loop is alive.
        waitFor(() -> drawingLoops() > 0);
        Thread.sleep(100);
        assertEquals(1, drawingLoops());
        controller.pause();
        // Pause is expected to end the loop before it returns.
        assertEquals(0, drawingLoops());
        controller.resume();
        waitFor(() -> drawingLoops() > 0);
        Thread.sleep(100);
        assertEquals(1, drawingLoops());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void decodeFileHalvesWhileBothSidesStayAt750() throws Exception {
        // decodeFile is private, so it is reached by reflection.
        Method decodeFile = MySurfaceView.class.getDeclaredMethod("decodeFile", String.class);
        decodeFile.setAccessible(true);
        // 3000 by 2000 halves to 1500 by 1000, and another halving would bring the height to 500,
        // under 750, so decoding stops there. For 1400 by 3000 a halving would bring the width to
        // 700, so no halving is done.
        assertSize(1500, 1000, (Bitmap) decodeFile.invoke(view, file(picture(3000, 2000, 0, 0))));
        assertSize(1400, 3000, (Bitmap) decodeFile.invoke(view, file(picture(1400, 3000, 0, 0))));
    }

    @Test
    public void nextFitsAndCropsTheMiddle() throws Exception {
        // portrait 640 by 1200: width to w = 320 gives 320 by 600, cut from y = 65; the white top 260 rows become 130
        view.next(file(picture(640, 1200, 640, 260)), 0);
        assertSize(320, 470, view.mBitmap);
        assertEquals(Color.WHITE, view.mBitmap.getPixel(0, 64));
        assertEquals(Color.BLACK, view.mBitmap.getPixel(0, 66));
        // landscape 1600 by 940: height to h = 470 gives 800 by 470, cut from x = 240; the white left 600 columns become 300
        view.next(file(picture(1600, 940, 600, 940)), 0);
        assertSize(320, 470, view.mBitmap);
        assertEquals(Color.WHITE, view.mBitmap.getPixel(59, 0));
        assertEquals(Color.BLACK, view.mBitmap.getPixel(61, 0));
        // 800 by 800: 800 * (470f / 800) comes out a hair under 470, and is rounded to it
        view.next(file(picture(800, 800, 0, 0)), 0);
        assertSize(320, 470, view.mBitmap);
        // too short once fitted: neither scaled nor cut
        view.next(file(picture(320, 400, 0, 0)), 0);
        assertSize(320, 400, view.mBitmap);
    }

    @Test
    public void getMatrixScalesByEcoAndClampsToCrop() {
        // The 450 floats are 225 x,y pairs, each scaled by eco (0.5) and then clamped into 0..maxW
        // and 0..maxH; for example the last y is 577 * 0.5 = 288.5, cut to 288.
        float[] verts = view.getMatrix(0.5f, 224, 288);
        assertEquals(450, verts.length);
        assertEquals(16f, verts[2], 0.001f);      // 32 * 0.5
        assertEquals(0f, verts[150], 0);           // -0.0074 * 0.5, below zero
        assertEquals(103.0007f, verts[151], 0.001f);
        assertEquals(224f, verts[268], 0);         // 449.7992 * 0.5, past maxW
        assertEquals(224f, verts[448], 0);
        assertEquals(288f, verts[449], 0);         // 577 * 0.5, past maxH
    }

    @Test
    public void eyeHitAreas() {
        // The centre lies in both eye areas, and the left eye is checked first.
        touch(MotionEvent.ACTION_DOWN, view.pCenter.x, view.pCenter.y); // in both: the left eye wins
        assertTrue(view.moveEyeLeft);
        assertFalse(view.moveEyeRight);
        // Offsets of 50 on both axes still hit the right eye, but 60 on x alone does not, which
        // pins the edge of the area between 50 and 60 pixels along x.
        touch(MotionEvent.ACTION_DOWN, view.pEye2.x + 50, view.pEye2.y - 50);
        assertFalse(view.moveEyeLeft);
        assertTrue(view.moveEyeRight);
        touch(MotionEvent.ACTION_DOWN, view.pEye2.x + 60, view.pEye2.y);
        assertFalse(view.moveEyeLeft);
        assertFalse(view.moveEyeRight);
    }

    // ---- helpers ----

    // as on a device, the face finder takes RGB_565 bitmaps only; Robolectric's takes any and finds nothing
    @Implements(FaceDetector.class)
    public static class DeviceFaceDetector {
        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
            if(bitmap.getConfig() != Bitmap.Config.RGB_565) {
                throw new IllegalArgumentException("Only RGB_565 is supported");
            }
            return 0;
        }
    }

    private Intent click(int id) {
        activity.findViewById(id).performClick();
        // Returns the intent the click started, or null when it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // The event goes straight to onTouchEvent, bypassing window dispatch; a meta state of 0
        // means no modifier keys.
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tapFlag() {
        // The flag's hit point is 50 pixels in from the bitmap's right edge and 45 down.
        touch(MotionEvent.ACTION_DOWN, view.mBitmap.getWidth() - 50, 45);
        touch(MotionEvent.ACTION_UP, view.mBitmap.getWidth() - 50, 45);
    }

    // plays the gallery: a new media store row holds the picture, and the pick answers with it
    private String loadFromGallery(Bitmap picture) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picture.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri row = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        String path = write(row, picture);
        Intent pick = click(R.id.linLayBtnLoadPic);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The row is returned as the result's data, which the activity reads with getData.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(row));
        return path;
    }

    // writes the picture at the DATA path of a media store row
    private String write(Uri row, Bitmap picture) throws IOException {
        // The file path is resolved the same way the activity resolves it, and its folder is
        // created because the row's directory may not exist yet.
        Cursor cursor = activity.getContentResolver().query(row, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        file.getParentFile().mkdirs();
        return write(file, picture);
    }

    private String file(Bitmap picture) throws IOException {
        return write(File.createTempFile("picture", ".png", activity.getCacheDir()), picture);
    }

    private static String write(File file, Bitmap picture) throws IOException {
        try(FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the exact black and white pixels survive for the colour checks;
            // the quality value does not affect PNG.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    // black, with a white rectangle at the top left
    private static Bitmap picture(int width, int height, int whiteWidth, int whiteHeight) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        Canvas canvas = new Canvas(picture);
        // The clip confines drawColor to the rectangle, so a width or height of 0 leaves the
        // picture all black.
        canvas.clipRect(0, 0, whiteWidth, whiteHeight);
        canvas.drawColor(Color.WHITE);
        return picture;
    }

    private static int drawingLoops() {
        int loops = 0;
        for(StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for(StackTraceElement frame : stack) {
                // Each thread is counted once, as soon as any frame on its stack is
                // MySurfaceView.run.
                if(frame.getClassName().equals(MySurfaceView.class.getName()) && frame.getMethodName().equals("run")) {
                    loops++;
                    break;
                }
            }
        }
        return loops;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times 50 ms, about 10 seconds, and the final assert reports a timeout
        // as a failure.
        for(int i = 0; !condition.getAsBoolean() && i < 200; i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Sizes are compared as strings so a failure shows both dimensions.
        assertEquals(width + " by " + height, bitmap.getWidth() + " by " + bitmap.getHeight());
    }
}
