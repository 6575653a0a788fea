/*
 * Launches whichever activity the manifest marks as launcher, after starting the shared ApiServer
 * and resetting storage. It then saves PNGs of the consent dialog and the home screen. The
 * launcher class comes from the package's launch intent and is loaded by name, so a change of
 * launcher needs no edit here. Agreeing to consent and idling lets the first screen start its
 * successor, and that intent is then used to build MainActivity.
 */
package com.solmenix.archiveshot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import standin.ApiServer;
import testsupport.Fresh;

/**
 * Starts the app as its users do: the API stand-in on 127.0.0.1 (the base-URL setting points the
 * app at it), then the manifest's launcher activity under Robolectric with native graphics. Saves
 * a PNG of each screen it reaches under target/. Not a *Test: run it with
 * {@code mvn -q test -Dtest=AppLauncher}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

  @Test
  public void launch() throws Exception {
    // The server is started before Fresh.install and before any activity, so the base URL the app
    // reads already answers.
    ApiServer server = ApiServer.shared();
    System.out.println("API stand-in at " + server.baseUrl());
    Fresh.install();
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> cls =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // visible() attaches the window, so the decor view has a real size to draw.
    Activity first = Robolectric.buildActivity(cls, intent).setup().visible().get();
    Dialog consent = ShadowDialog.getLatestDialog();
    save(first, consent, "target/screen-1-consent.png");
    consent.findViewById(R.id.btn_cmp_agree).performClick();
    // Fifteen seconds of looper time cover delayed navigation after agreeing;
    // getNextStartedActivity then returns the intent the first screen fired.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    Intent next = shadowOf(first).getNextStartedActivity();
    Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    save(main, null, "target/screen-2-home.png");
  }

  /**
   * Draws the activity's decor view into an ARGB_8888 bitmap the size of the window, lays the
   * dialog over its centre when one is given, and writes a lossless PNG. target/ must already
   * exist, since FileOutputStream does not create folders.
   */
  private static void save(Activity activity, Dialog dialog, String path) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    root.draw(canvas);
    if (dialog != null) {
      View d = dialog.getWindow().getDecorView();
      // Centres the dialog: a 300-wide dialog on a 1080-wide window shifts by (1080 - 300) / 2 =
      // 390.
      canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
      d.draw(canvas);
    }
    File out = new File(path);
    try (OutputStream o = new FileOutputStream(out)) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
    }
    System.out.println(activity.getClass().getSimpleName() + (dialog != null ? " with its dialog" : "")
        + ": saved " + out.getAbsolutePath() + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
  }
}
