/*
 * Start of the app where no device is: launches MainActivity under Robolectric as Android would,
 * waits for the first picture on the display stand-in, and writes what it shows to target/screen.png.
 * Run: mvn -B test -Dtest=StartApp
 */
package com.Jaltetix;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Robolectric's MediaPlayer plays only data sources that it is told of: the click sound
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowDisplaySurfaceView display = Shadow.extract(controller.get().mySurfaceView);
        for(int i = 0; display.screen == null && i < 200; i++) {
            Thread.sleep(50);
        }
        controller.pause(); // the drawing thread ends its frame and stops
        try(FileOutputStream out = new FileOutputStream("target/screen.png")) {
            display.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
