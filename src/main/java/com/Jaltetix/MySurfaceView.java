/*
 * Loads a photo, rotates it, scales it and centre-crops it to a width and height read from shared
 * preferences, then searches it for a face to place two eye markers and a centre point. On
 * request, makeOld crops the face region, warps it through a fixed 15 by 15 vertex mesh sized from
 * the eye distance, and pastes it back into a second bitmap. A render thread, started by the
 * constructor and restarted on resume, keeps redrawing either the plain photo with its markers or
 * the warped result. The same thread writes a JPEG, and can open a share chooser, when the save
 * flag is set. Touches move the eye markers, and releasing recomputes the centre and eye distance
 * that makeOld reads. The UI thread, the face-search thread and the render thread all share these
 * fields, and next must run before any touch, because onTouchEvent reads mBitmap directly.
 */
package com.Jaltetix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.FaceDetector;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class MySurfaceView extends SurfaceView implements Runnable {
    //options
    Context context;
    /**
     * Plays the click when the flag corner is tapped; next releases the old player and creates a
     * new one.
     */
    MediaPlayer mp;

    //general vars
    Point pEye1 = new Point();
    Point pEye2 = new Point();
    /**
     * The point between the eyes; makeOld anchors its crop on it.
     */
    Point pCenter = new Point();
    /**
     * Horizontal pixel distance between the eyes; makeOld divides it by 160 to get the mesh scale.
     */
    float eyeDist;
    boolean moveEyeLeft = false;
    boolean moveEyeRight = false;
    boolean moveChin = false;
    /**
     * When true, the render thread writes mBitmapOld to a JPEG on its next frame and clears the
     * flag.
     */
    boolean save = false;
    /**
     * Read only while a save is in progress; if set, a share chooser is opened for the saved file.
     */
    boolean share = false;
    /**
     * Picks the bitmap that run draws; makeOld sets it and a tap on the flag corner clears it.
     */
    boolean showOld = false;
    /**
     * Holds 450 floats, the x,y pairs of the 225 mesh vertices; getMatrix replaces the array.
     */
    float[] matrixVertsMoved = new float[450];
    /**
     * The last path that decoded; next falls back to it when called with an empty name, for
     * example to rotate again.
     */
    String fullPath;

    Bitmap eyeBitL, eyeBitR, chinBit, mBitmap, mBitmapOld, icoOld, icoYoung;

    Thread thread = null;
    /**
     * Written by the UI thread and polled by the render loop; volatile so the loop sees the change
     * made in onPauseMySurfaceView.
     */
    volatile boolean running = false;
    SurfaceHolder surfaceHolder;
    //mesh vars
    static final int WIDTH = 14;
    static final int HEIGHT = 14;
    /**
     * 15 by 15 vertices, so 225, which is 450 floats when doubled for x and y.
     */
    static final int COUNT = (WIDTH + 1) * (HEIGHT + 1);
    /**
     * Running rotation total; next adds its argument, so two calls with 90 leave the newly decoded
     * photo turned 180 degrees.
     */
    int deg = 0;

    public MySurfaceView(Context context) {
        super(context);
        this.context = context;
        surfaceHolder = getHolder();
        // The render loop starts at once; it draws nothing until the surface becomes valid.
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    //==============================================================================================
    //decodes a file, downsampling large images
    private Bitmap decodeFile(String nameFile) {
        try {
            //decode image size
            File f = new File(nameFile);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Reads only the image size into outWidth and outHeight, without loading any pixels.
            o.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(f);
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            //find the correct scale
            final int IMAGE_MIN_SIZE = 750;
            int scale = 1;
            // Doubles the scale while both halved sides stay at least 750. For a 4000 by 3000
            // photo: scale 1 gives 2000 by 1500, which passes, so 2; that gives 1000 by 750, which
            // passes, so 4; that gives 500 by 375, which stops. The photo is decoded at 1000 by
            // 750.
            while(o.outWidth / scale / 2 >= IMAGE_MIN_SIZE && o.outHeight / scale / 2 >= IMAGE_MIN_SIZE) {
                scale *= 2;
            }

            //decode with the inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            in = new FileInputStream(f);
            try {
                // The finally block closes the second stream even if decoding throws; an
                // IOException makes the method return null.
                return BitmapFactory.decodeStream(in, null, o2);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e("error 1", e.toString());
        }
        return null;
    }

    //==============================================================================================

    public void next(String nameFile, int rotate) {
        // Kept so that a failed decode can restore fullPath.
        String lastPath = fullPath;
        // A real path is remembered, an empty name reuses fullPath, and "load_sample" loads the
        // bundled image without touching fullPath.
        if(nameFile != "" && !nameFile.equals("load_sample")) {
            fullPath = nameFile;
        }
        if(nameFile == "") {
            nameFile = fullPath;
        }
        //get picture

        if(!nameFile.equals("load_sample")) {
            Bitmap decoded = decodeFile(nameFile);
            if(decoded == null) { //not a picture or not readable: the shown one stays
                Log.e("error 5", "cannot decode " + nameFile);
                fullPath = lastPath;
                return;
            }
            mBitmap = decoded;
        } else {
            mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sample);
        }

        // A new player is created on every call to next, and the previous one released.
        if(mp != null) {
            mp.release();
        }
        mp = MediaPlayer.create(context, R.raw.click);

        //init photos
        icoOld = BitmapFactory.decodeResource(getResources(), R.drawable.flag_fat1);
        icoYoung = BitmapFactory.decodeResource(getResources(), R.drawable.flag_fat2);
        chinBit = BitmapFactory.decodeResource(getResources(), R.drawable.ico_mouth);
        eyeBitL = BitmapFactory.decodeResource(getResources(), R.drawable.ico_eye);
        eyeBitR = BitmapFactory.decodeResource(getResources(), R.drawable.ico_eye);


        //rotate img

        deg += rotate;
        Matrix matrix = new Matrix();
        matrix.postRotate(deg);
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);

        //get a desired height&width and cnv to it
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The target output size; 50 by 50 is used when nothing is stored.
        int w = settings.getInt("w", 50); //default values
        int h = settings.getInt("h", 50);

        boolean portrait = true;
        // A square image takes the landscape branch.
        if(mBitmap.getWidth() >= mBitmap.getHeight()) {
            portrait = false;
        }

        if(portrait) {
            // Portrait: scales to width w and then cuts the centre band of height h. A 600 by 900
            // photo with w=h=500 gives scL 0.833, scales to 500 by 750, and crops from
            // y=(750-500)/2=125 to give 500 by 500.
            float scL = (float) w / mBitmap.getWidth();
            int width = Math.round(mBitmap.getWidth() * scL);
            int height = Math.round(mBitmap.getHeight() * scL);

            if(height >= h) {
                mBitmap = Bitmap.createScaledBitmap(mBitmap, width, height, false);
            }
            try {
                // If the bitmap is smaller than w by h, createBitmap throws, and the catch keeps
                // the bitmap uncropped.
                mBitmap = Bitmap.createBitmap(mBitmap, 0, (mBitmap.getHeight() - h) / 2, w, h);
            } catch(Exception e) {
                Log.e("error 2", e.toString());
            }
        } else {
            // Landscape mirrors the portrait case: scale to height h, then crop a centred strip of
            // width w.
            float scL = (float) h / mBitmap.getHeight();
            Log.e("scL", String.valueOf(scL));
            int width = Math.round(mBitmap.getWidth() * scL);
            int height = Math.round(mBitmap.getHeight() * scL);

            if(width >= w) {
                mBitmap = Bitmap.createScaledBitmap(mBitmap, width, height, false);
            }
            try {
                mBitmap = Bitmap.createBitmap(mBitmap, (mBitmap.getWidth() - w) / 2, 0, w, h);
            } catch(Exception e) {
                Log.e("error 3", e.toString());
            }
        }
        //Init default-eye-positions
        pEye1.x = mBitmap.getWidth() / 2 - 40;
        pEye1.y = mBitmap.getHeight() / 2;
        pEye2.x = mBitmap.getWidth() / 2 + 40;
        pEye2.y = mBitmap.getHeight() / 2;
        pCenter.x = mBitmap.getWidth() / 2;
        pCenter.y = mBitmap.getHeight() / 2;
        eyeDist = 80f;
        // Returns at once; the markers move later, when the search thread finishes.
        detectFace(); //it sets new eye-positions and eyeDistance
    }

    //==============================================================================================
    //detect face and sets new positions for eyes and center-nose-point 
    public void detectFace() {
        // The dialog is shown on the calling thread and dismissed by the worker once the search
        // ends, whether or not a face is found.
        final ProgressDialog dialog = ProgressDialog.show(context, "", "Detecting Face...");
        final Thread t1 = new Thread() {
            @Override
            public void run() {
                // An array of length 1 limits the search to one face; a slot with no match stays
                // null.
                FaceDetector.Face[] faces = new FaceDetector.Face[1]; //sets max faces
                Bitmap bit565 = mBitmap.copy(Bitmap.Config.RGB_565, false); //the face finder reads RGB_565 only
                FaceDetector faceDetector = new FaceDetector(bit565.getWidth(), bit565.getHeight(), faces.length);
                faceDetector.findFaces(bit565, faces);

                FaceDetector.Face face1 = faces[0];
                // With no face found, the earlier positions and eyeDist are left as they were.
                if(face1 != null) {
                    //face detect into variable
                    PointF midpoint = new PointF();
                    face1.getMidPoint(midpoint);
                    eyeDist = face1.eyesDistance();

                    //update pCenter
                    pCenter.x = (int)midpoint.x;
                    pCenter.y = (int)midpoint.y;
                    // Both eyes go on the midpoint's row, half the eye distance to each side, so a
                    // tilted face is treated as level.
                    pEye1.x = (int) (midpoint.x - eyeDist / 2f);
                    pEye1.y = (int) midpoint.y;
                    pEye2.x = (int) (midpoint.x + eyeDist / 2f);
                    pEye2.y = (int) midpoint.y;
                }
                dialog.dismiss();
            }
        };
        t1.start();
    }

    //==============================================================================================
    public void makeOld() {
        //general variables
        Paint paint = new Paint(); //for filters
        float eyeScale; //eye distance scale

        //use matrix to make picture old
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(1.1f);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(filter);

        // Scales the mesh to the face. eyeScale is 1 when the eyes are 160 px apart. With eyeDist 80,
        // eyeScale is 0.5, so the crop is 224 by 288 and starts 112 px left of and 103 px above
        // pCenter.
        eyeScale = eyeDist / 160;
        // mBitmapOld starts as a filtered copy of the whole photo, and the warped face is laid
        // over it later.
        mBitmapOld = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), mBitmap.getConfig());
        Canvas cnv = new Canvas(mBitmapOld);
        cnv.drawBitmap(mBitmap, new Matrix(), paint);
        paint.setColorFilter(null); //turn filter off

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)); //Paint enable blend

        //crop rect with shadow and make it fat
        paint.setXfermode(null);
        // The base crop of 448 by 577 is scaled by eyeScale, and its origin sits 224 and 207
        // scaled px left of and above pCenter.
        int reNewW = (int) (448 * eyeScale);
        int reNewH = (int) (577 * eyeScale);

        int originX = (int) (pCenter.x - 224 * eyeScale);
        int originY = (int) (pCenter.y - 207 * eyeScale);

        // The origin is clamped to 0, and the size is then cut so that the crop fits. With
        // pCenter.x 50 and eyeScale 0.5, originX is -62, which becomes 0.
        originX = originX < 0 ? 0 : originX;
        originY = originY < 0 ? 0 : originY;
        reNewW = originX + reNewW > mBitmapOld.getWidth() ? mBitmapOld.getWidth() - originX : reNewW; //to exclude crop-error
        reNewH = originY + reNewH > mBitmapOld.getHeight() ? mBitmapOld.getHeight() - originY : reNewH; //to exclude crop-error

        // croppedBit is the unwarped face region; its real size goes to getMatrix so that the
        // vertices stay inside it.
        Bitmap croppedBit = Bitmap.createBitmap(mBitmapOld, originX, originY, reNewW, reNewH);
        // A full copy used as the mesh target; the mesh coordinates start at 0, so the warp lands
        // in its top-left corner.
        Bitmap mBitmapOldClone = Bitmap.createBitmap(mBitmapOld); //include shadow-picture

        Canvas cnv2 = new Canvas(mBitmapOldClone); //include shadow-picture
        matrixVertsMoved = getMatrix(eyeScale, croppedBit.getWidth(), croppedBit.getHeight());
        //make distortion
        cnv2.drawBitmapMesh(croppedBit, WIDTH, HEIGHT, matrixVertsMoved, 0, null, 0, paint);

        //convert croppedBit
        Canvas cnv3 = new Canvas(croppedBit); //cropped new twin
        // Copies the clone's top-left area, which holds the warped face, over croppedBit, so
        // croppedBit becomes the warped region.
        cnv3.drawBitmap(mBitmapOldClone, 0, 0, paint); //covert shadow to rectangle cropped twin

        //combine original to the cropped
        Canvas cnv4 = new Canvas(mBitmapOld);
        // Pastes the warped region back at the crop origin, over the face in the filtered copy.
        cnv4.drawBitmap(croppedBit, originX, originY, paint);
        showOld = true;
    }

    //==============================================================================================

    @Override
    public void run() {
        while(running) {
            // Frames are skipped while the surface is invalid; the loop keeps polling until it
            // becomes valid or running turns false.
            if(surfaceHolder.getSurface().isValid()) {
                Canvas canvas = surfaceHolder.lockCanvas();
                if(canvas == null) {
                    Log.e("null", "n");
                    // Nothing was locked, so the loop skips unlockCanvasAndPost.
                    continue; //else error
                }
                canvas.drawColor(Color.GRAY);
                // mBitmap stays null until next runs, and only the grey fill is posted until then.
                if(mBitmap != null) {

                    //init bg
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setDither(true);
                    if(!showOld) {
                        canvas.drawBitmap(mBitmap, 0, 0, paint);

                        //draw eye point
                        paint.setColor(0x99FFFFFF);
                        canvas.drawCircle(pEye1.x, pEye1.y, 3, paint);
                        canvas.drawCircle(pEye2.x, pEye2.y, 3, paint);

                        //draw outer circles of eyes
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(3);
                        // Rings of radius 35 px; the grab area in onTouchEvent reaches 60 px from
                        // each eye.
                        canvas.drawCircle(pEye1.x, pEye1.y, 35, paint);
                        canvas.drawCircle(pEye2.x, pEye2.y, 35, paint);

                        //draw make old flag
                        paint.setColor(Color.WHITE);
                        // The flag sits at the top right of the photo, 10 px down, inside the
                        // corner that onTouchEvent tests (x above width minus 100, y below 90).
                        canvas.drawBitmap(icoOld, mBitmap.getWidth() - icoOld.getWidth(), 10, paint);
                    } else {
                        //draw pic with mesh
                        canvas.drawBitmap(mBitmapOld, 0, 0, paint);
                        canvas.drawBitmap(icoYoung, mBitmap.getWidth() - icoOld.getWidth(), 10, paint);
                    }
                }
                // Saving runs on the render thread between lock and post, so this frame is not
                // posted until the file is written.
                if(save) {
                    //save pic
                    long t = System.currentTimeMillis();
                    // Each file is named by the current time in milliseconds, inside a folder
                    // under external storage; mkdir does nothing if the folder exists.
                    File path = new File(Environment.getExternalStorageDirectory(), "FatMaker");
                    path.mkdir();
                    File file = new File(path, t + ".jpg");

                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        Bitmap bit1 = Bitmap.createBitmap(mBitmapOld.getWidth(), mBitmapOld.getHeight(), Bitmap.Config.ARGB_8888);

                        Canvas cn = new Canvas(bit1);
                        // The JPEG keeps no alpha, so the black fill makes any transparent pixel
                        // of mBitmapOld come out black.
                        cn.drawColor(Color.BLACK); //necessary to make desostroyed background black

                        //cutout view
                        cn.drawBitmap(mBitmapOld, 0, 0, null);

                        cn.setBitmap(bit1);
                        bit1.compress(Bitmap.CompressFormat.JPEG, 100, out);

                        //share pic through intent
                        if(share) {
                            share = false;
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("image/jpg");
                            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Created in FatMaker");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "Distortionist");
                            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            context.startActivity(Intent.createChooser(emailIntent, "Share via..."));
                        }
                        out.flush();
                        out.close();
                        Log.e("r", file.getPath());
                    } catch(Exception e) {
                        Log.e("error 4", e.toString());
                        try {
                            if(out != null) out.close();
                        } catch(IOException e2) {
                            //the failure is logged above
                        }
                    }
                    save = false;
                }
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    //==============================================================================================

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //get if eye is moved by otherFinger
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // Each new press clears the drag flags left by the previous gesture.
            moveEyeLeft = false;
            moveEyeRight = false;
            moveChin = false;

            // Tapping the flag corner switches back to the photo if the warp is shown, otherwise
            // it builds the warp with makeOld.
            if(event.getX() > mBitmap.getWidth() - 100 && event.getY() < 90) { //flag button toggles the old photo
                mp.start();
                if(showOld) {
                    showOld = false;
                } else {
                    makeOld();
                }
            }
            // A 120 px square around each eye; the left eye is tested first, so where the two
            // squares overlap the press grabs pEye1.
            if(event.getX() > pEye1.x - 60 & event.getX() < pEye1.x + 60 & event.getY() > pEye1.y - 60 & event.getY() < pEye1.y + 60) {
                moveEyeLeft = true;
                moveEyeRight = false;
                moveChin = false;
            } else if(event.getX() > pEye2.x - 60 & event.getX() < pEye2.x + 60 & event.getY() > pEye2.y - 60 & event.getY() < pEye2.y + 60) {
                moveEyeLeft = false;
                moveEyeRight = true;
                moveChin = false;
            }
        }

        //get movement => should be seperated extra! due to mesh change only when finger up
        if(event.getAction() == MotionEvent.ACTION_MOVE) {
            if(moveEyeLeft) {
                // The marker is placed 60 px above the finger so that the finger does not hide it.
                pEye1.x = (int) event.getX();
                pEye1.y = (int) event.getY() - 60;
            } else if(moveEyeRight) {
                pEye2.x = (int) event.getX();
                pEye2.y = (int) event.getY() - 60;
            }
        }

        if(event.getAction() == MotionEvent.ACTION_UP) {
            // Runs on every release: the centre is the midpoint and eyeDist the absolute x gap, so
            // eyes at x 100 and 180 give a centre of 140 and eyeDist 80. A warp already shown is
            // not rebuilt until makeOld runs again.
            pCenter.x = (pEye1.x + pEye2.x) / 2;
            pCenter.y = (pEye1.y + pEye2.y) / 2;
            eyeDist = pEye1.x - pEye2.x;
            if(pEye2.x > pEye1.x) {
                eyeDist = pEye2.x - pEye1.x;
            }
            moveEyeLeft = false;
            moveEyeRight = false;
            moveChin = false;
        }
        // Returning true keeps MOVE and UP events coming for this gesture.
        return true;
    }

    //==============================================================================================
    public void onResumeMySurfaceView() {
        running = true;
        // A finished Thread cannot be started again, so every resume creates a new one.
        thread = new Thread(this);
        thread.start();
    }

    public void onPauseMySurfaceView() {
        boolean retry = true;
        // Clearing running first lets the loop exit; join then waits for it and tries again if
        // interrupted.
        running = false;
        while(retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
                Log.e("error 6", e.toString());
            }
        }
    }

    //==============================================================================================
    public float[] getMatrix(float eyeScale, int maxW, int maxH) {
        // A 15 by 15 grid of x,y pairs, row by row: 225 vertices, 450 floats. Its unwarped
        // rectangle is 448 by 577, the same base size makeOld crops before scaling by eyeScale.
        final String verts = "0.0,0.0,32.0,0.0,64.0,0.0,96.0,0.0,128.0,0.0,160.0,0.0,192.0,0.0,224.0,0.0,256.0,0.0,288.0,0.0,320.0,0.0,352.0,0.0,384.0,0.0,416.0,0.0,448.0,0.0,0.0,41.0,32.0,41.0,64.0,41.0,96.0,41.0,128.0,41.0,160.0,41.0,192.0,41.0,224.0,41.0,256.0,41.0,288.0,41.0,320.0,41.0,352.0,41.0,384.0,41.0,416.0,41.0,448.0,41.0,0.0,82.0,32.0,82.0,64.0,82.0,96.0,82.0,128.0,82.0,160.0,82.0,192.0,82.0,224.0,82.0,256.0,82.0,288.0109,82.05209,319.9935,82.079636,351.9964,82.00968,384.0,82.0,416.0,82.0,448.0,82.0,0.0,123.0,32.0,123.0,64.02615,123.027145,96.32126,123.56049,128.26114,124.42757,159.71182,124.39005,191.69823,123.505005,224.03702,123.06177,256.66437,123.83349,288.74704,125.24115,319.6609,125.59983,351.12485,124.4728,383.74564,123.24042,416.0,123.0,448.0,123.0,0.0,164.0,32.00401,164.00148,64.82746,164.36269,98.17244,165.47897,129.27898,166.62775,158.75598,167.00734,189.67859,165.93747,224.04732,164.63377,258.83463,165.44308,290.1611,166.60944,319.18988,166.83122,349.07156,166.0545,382.23297,164.67776,415.8951,164.02797,448.0,164.0,-0.007434155,206.00137,31.140345,205.83405,61.480026,204.37465,94.94114,202.48596,128.71811,202.29427,159.71114,203.68391,189.31451,205.2383,223.52809,205.58464,259.75354,205.13518,291.928,204.42075,322.2102,203.81444,353.0025,204.41263,384.81506,205.67139,416.4522,206.1924,448.0258,206.01913,-0.7997282,247.00787,25.033377,246.60991,48.81062,245.18027,81.116615,242.42422,122.17153,240.65364,159.73376,241.86009,191.08937,242.85632,223.69283,243.42912,259.88266,243.57181,293.71494,243.13902,329.7131,243.99655,366.50775,247.1121,396.25186,248.90396,421.07053,248.68933,448.78336,247.52463,-2.4213252,287.9625,19.791857,287.8176,42.236095,287.19324,75.07196,286.7738,118.61975,288.5981,157.69502,289.9895,190.08557,287.09326,223.91966,285.80515,259.9056,287.11826,295.18768,292.901,335.03018,296.06027,375.09793,294.61542,403.53064,293.07196,425.17316,291.21622,449.7252,289.04416,-2.8449337,328.83267,19.133873,328.791,41.830982,329.2423,74.64118,332.31906,121.99117,341.14938,159.52814,351.0677,186.89087,353.42142,223.18063,348.29553,261.97513,346.9604,291.7899,349.74606,331.52478,347.84796,375.12433,342.18713,404.70505,335.5658,426.40857,331.3986,449.7992,329.4379,-3.0667377,370.19107,19.480099,371.89673,42.04734,377.30206,73.30454,384.78253,123.78316,386.63043,164.63184,387.92065,190.96365,391.07047,223.10524,393.99387,256.91278,392.17343,288.27783,392.14438,333.3556,395.69287,377.29166,392.49063,404.50397,381.09625,426.07446,372.33524,449.80176,370.0772,-1.9146957,412.49796,21.533215,416.64786,43.181484,427.26944,68.89363,439.27872,110.19838,439.16263,159.71385,427.04224,198.32797,424.2038,231.69946,428.9213,261.29968,434.48505,298.79858,444.77945,341.77615,448.39355,378.61655,441.4907,402.90613,427.68033,423.68805,415.97986,448.89536,412.3268,-0.3900183,453.16745,27.217026,456.7083,51.420246,466.87543,77.33697,479.3082,111.70465,487.96317,153.40231,494.36414,195.59297,496.56454,233.14877,495.75818,266.5819,491.5565,302.08737,489.8479,338.12598,485.94278,369.99075,476.56226,395.5824,464.78308,419.19852,455.6152,448.03183,453.03195,0.0,494.0,31.202663,495.0579,59.57453,500.66855,87.615685,509.89716,119.950714,519.0415,157.07262,526.17804,194.14317,528.92786,229.71886,527.5907,263.60245,522.1775,296.55786,516.98175,329.45972,512.3573,360.03146,505.88034,387.8989,498.73236,416.44125,494.55402,448.0,494.0,0.0,535.0,31.994772,535.0162,63.669216,535.6979,94.365204,538.4917,125.88051,542.55585,159.30675,546.50525,192.55397,548.9891,225.45642,549.1356,258.42896,546.0916,290.69205,542.2964,322.29105,539.4987,353.08258,536.868,384.1479,535.23804,416.0,535.0,448.0,535.0,0.0,577.0,32.0,577.0,64.0,577.0,96.0,577.0,127.98191,577.06647,159.9781,577.3893,192.00998,577.92737,223.95749,578.21985,256.05255,578.027,288.16107,577.5187,320.0419,577.0685,352.0,577.0,384.0,577.0,416.0,577.0,448.0,577.0";
        // The table is parsed again on every call, so each call returns a new array of 450 floats,
        // the length drawBitmapMesh needs for 14 by 14 cells.
        String vertsSplit[] = verts.split(",");
        float[] vertsf = new float[vertsSplit.length];
        for(int i = 0; i < vertsSplit.length; i++) {
            vertsf[i] = Float.valueOf(vertsSplit[i]);
            // Each coordinate is scaled by eyeScale, the same factor makeOld applies to its crop
            // size.
            vertsf[i] = vertsf[i] * eyeScale;
            // Even indexes are x and odd are y. Each is clamped to 0 to maxW or 0 to maxH so the
            // mesh stays inside the crop. With eyeScale 0.5, the corner 448,577 becomes 224,288.5, and
            // y is cut to 288 when the crop is 288 high.
            vertsf[i] = vertsf[i] < 0 ? 0 : vertsf[i]; //exclude crop-error
            if (i%2 == 0 && vertsf[i] > maxW) {
                vertsf[i] = maxW;
            }
            if (i%2 != 0 && vertsf[i] > maxH) {
                vertsf[i] = maxH;
            }
        }
        return vertsf;
    }
}
