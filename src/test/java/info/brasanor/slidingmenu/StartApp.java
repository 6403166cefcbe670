/*
 * Starts the app's launcher activity under Robolectric against a freshly reset stub server and
 * renders its window into a PNG file. start resolves the launcher and builds the activity, and
 * screenshot lays the window out at a fixed size and draws it into a bitmap.
 */
package info.brasanor.slidingmenu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): starts the stub server, launches the manifest's launcher activity,
 * ActivitySignin, in its host Robolectric and writes the screen to target/screens/signin.png.
 * Not part of the test run; started alone with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0).activityInfo.name;
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are drawn.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher).asSubclass(Activity.class), main).setup().get();
        // The screens.dir property overrides the directory; the default is relative to the working
        // directory.
        File png = new File(System.getProperty("screens.dir", "target/screens"), "signin.png");
        screenshot(activity, png);
        System.out.println("Started " + launcher + " against " + System.getProperty("pos.server")
                + "; screen written to " + png.getAbsolutePath());
    }

    static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Until it is measured and laid out, the decor view has no size, so it would draw nothing.
        // EXACTLY fixes it at 480 by 800 pixels, the same size as the bitmap below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // With NATIVE graphics mode the canvas produces real pixels.
        root.draw(new Canvas(bitmap));
        // Creates the screens directory on the first run and does nothing when it already exists.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
