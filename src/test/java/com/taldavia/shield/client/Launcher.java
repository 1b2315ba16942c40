package com.taldavia.shield.client;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): installs the app on Robolectric's device as a phone would, starts
 * it through its launcher intent, writes the first screen to target/screen.png and prints the
 * screen's visible texts. It plays the host's part only and drives no job.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Host.install();
        System.out.println("Backend replacement serving at " + Host.backend().getUrl());
        Activity activity = Host.launch(null).get();
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and drawing it into a bitmap relies on
        // the native graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved against the directory the test runs in.
        File file = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("First screen written to " + file.getAbsolutePath());
        System.out.println("Visible texts: " + Host.visibleTexts(screen));
    }
}
