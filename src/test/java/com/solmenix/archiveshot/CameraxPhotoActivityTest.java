/*
 * Drives CameraxPhotoActivity under native graphics and checks the output on disk: photos and
 * videos land in the storage root's "project" tree, and their pixels, sizes and EXIF are read
 * back. Static helpers do the plumbing. shoot presses the shutter and waits for its toast, files
 * lists output by extension and count measures a colour in a region. pick and choose select from
 * menus, and visit opens a settings screen, acts on it and resumes the camera. Quota, credits and
 * first page are seeded or read straight from PreferenceStore keys.
 */
package com.solmenix.archiveshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.content.DialogInterface;
import android.media.ExifInterface;
import android.media.MediaActionSound;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import app.archive.FileArchiveManager;
import app.archive.PreferenceStore;
import com.bumptech.glide.d_2;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowToast;
import testsupport.Fresh;

/** The camera jobs: folder menu, shutter, watermark, quota gate, flash, video. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraxPhotoActivityTest {
  private Application app;
  private File projects;

  @Before
  public void setUp() throws Exception {
    Fresh.install();
    app = RuntimeEnvironment.getApplication();
    // Computed after Fresh.install, so it points into the freshly reset storage; its subfolders
    // are the levels the camera's menus list.
    projects = new File(FileArchiveManager.getStorageRoot(app), "project");
  }

  static void idle() {
    // Runs tasks already posted to the main looper without moving its clock forward.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Presses the shutter and returns the message the screen shows. */
  static String shoot(Activity camera) throws InterruptedException {
    // Clears old toasts, so the loop below waits for this shot's message only.
    ShadowToast.reset();
    assertTrue(camera.findViewById(R.id.iv_photo).isEnabled());
    camera.findViewById(R.id.iv_photo).performClick();
    // The save finishes off the main thread, so the loop polls up to 400 × 25 ms = 10 s, idling
    // each time to deliver posted work. A further 200 ms of looper time lets trailing tasks
    // finish. If no toast appears, null is returned.
    for (int i = 0; i < 400 && ShadowToast.getLatestToast() == null; i++) {
      Thread.sleep(25);
      idle();
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    return ShadowToast.getTextOfLatestToast();
  }

  static File[] files(File dir, String ext) {
    File[] f = dir.listFiles((d, n) -> n.endsWith(ext));
    // listFiles gives null for a missing folder; an empty array lets callers count regardless.
    return f == null ? new File[0] : f;
  }

  static void rm(File f) {
    File[] k = f.listFiles();
    // Children go first, because File.delete does not remove a non-empty folder.
    if (k != null) for (File x : k) rm(x);
    f.delete();
  }

  static Bitmap decode(File f) {
    return BitmapFactory.decodeFile(f.getPath());
  }

  /** Pixels of the given colour (within a small tolerance) in the box. */
  static int count(Bitmap b, int color, float x0, float x1, float y0, float y1) {
    // Bounds are fractions of the width and height, and a pixel matches when its summed RGB
    // difference is under 60, ignoring alpha. On 1080×1920, x0=0, x1=0.5, y0=0.9, y1=1 scans
    // columns 0 to 539 and rows 1728 to 1919.
    int w = b.getWidth(), h = b.getHeight(), n = 0;
    int[] px = new int[w * h];
    b.getPixels(px, 0, w, 0, 0, w, h);
    for (int y = (int) (y0 * h); y < y1 * h; y++)
      for (int x = (int) (x0 * w); x < x1 * w; x++) {
        int c = px[y * w + x];
        if (Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color))
            + Math.abs(Color.blue(c) - Color.blue(color)) < 60) n++;
      }
    return n;
  }

  static void pick(Activity camera, int button, int list, String name) {
    // Opens the level's menu and clicks every row whose item equals name; no row view is needed
    // for performItemClick.
    camera.findViewById(button).performClick();
    ListView lv = camera.findViewById(list);
    for (int i = 0; i < lv.getAdapter().getCount(); i++)
      if (name.equals(lv.getAdapter().getItem(i))) lv.performItemClick(null, i, i);
  }

  @Test
  public void homeCameraButtonAsksForCameraThenShootsIntoThePickedFolderAndBackReturns() throws Exception {
    File north = new File(projects, "Bridge/Piers/North");
    north.mkdirs();
    new File(projects, "Bridge/Deck").mkdirs();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.iv_photo).performClick();
    idle();
    // Without the permission, the click asks for CAMERA, which Robolectric records as a
    // started-for-result REQUEST_PERMISSIONS activity.
    ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
    assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
    assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
        shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    // Result 0 is PERMISSION_GRANTED, so the activity goes on to start the camera for a result.
    main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {0});
    Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(CameraxPhotoActivity.class.getName(), intent.getComponent().getClassName());

    CameraxPhotoActivity camera = Robolectric.buildActivity(CameraxPhotoActivity.class, intent).setup().get();
    camera.findViewById(R.id.iv_menu_button).performClick();
    pick(camera, R.id.menu_first, R.id.listView_first, "Bridge");
    pick(camera, R.id.menu_sec, R.id.listView_sec, "Piers");
    pick(camera, R.id.menu_third, R.id.listView_third, "North");
    // A chosen level is shown with a ">" prefix.
    assertEquals(">North", camera.bt_menu_third.getText().toString());

    assertEquals(camera.getString(R.string.CameraXView_photo_cropped_saved), shoot(camera));
    // No shutter click plays with default settings; the settings test below gets one after
    // choosing sound option 0.
    assertEquals(0, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    File[] photos = files(north, ".jpg");
    assertEquals(1, photos.length);
    assertNotNull(new ExifInterface(photos[0].getPath()).getAttribute(ExifInterface.TAG_DATETIME));
    Bitmap photo = decode(photos[0]);
    // The full frame at default settings is 1080×1920.
    assertEquals(1080, photo.getWidth());
    assertEquals(1920, photo.getHeight());
    // the first-open watermark: white, bottom left
    assertNotEquals(0, count(photo, Color.WHITE, 0, 0.5f, 0.9f, 1));
    // No white to the right of centre or in the top 90% keeps the watermark inside the bottom-left
    // box.
    assertEquals(0, count(photo, Color.WHITE, 0.5f, 1, 0, 1) + count(photo, Color.WHITE, 0, 1, 0, 0.9f));

    // crop on: the centred half-size rectangle of the preview
    camera.findViewById(R.id.iv_trim).performClick();
    shoot(camera);
    photos = files(north, ".jpg");
    assertEquals(2, photos.length);
    // The test relies on file names sorting in capture order, so index 1 is the cropped shot.
    Arrays.sort(photos);
    // A delta of 5 allows for rounding of the half-size rectangle: 1080/2 = 540 and 1920/2 = 960.
    assertEquals(540, decode(photos[1]).getWidth(), 5);
    assertEquals(960, decode(photos[1]).getHeight(), 5);

    // a new project resets the deeper levels: photos go into the project itself
    pick(camera, R.id.menu_first, R.id.listView_first, camera.getString(R.string.camerax_temp_project));
    // Picking a new first level resets the second level to its placeholder label.
    assertEquals(">" + camera.getString(R.string.camerax_select_folder), camera.bt_menu_sec.getText().toString());
    pick(camera, R.id.menu_first, R.id.listView_first, "Bridge");
    pick(camera, R.id.menu_sec, R.id.listView_sec, "Deck");
    camera.findViewById(R.id.camera_back).performClick();
    assertTrue(camera.isFinishing());
    // Back finishes the camera with RESULT_OK.
    assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

    // the chosen folder is kept for the next visit
    CameraxPhotoActivity again = Robolectric.buildActivity(CameraxPhotoActivity.class).setup().get();
    assertEquals(">Deck", again.bt_menu_sec.getText().toString());
    shoot(again);
    assertEquals(1, files(new File(projects, "Bridge/Deck"), ".jpg").length);
  }

  @Test
  public void quotaGateFiftyADayThenRewardedCreditThenTheNextDay() throws Exception {
    PreferenceStore prefs = PreferenceStore.getInstance(app);
    CameraxPhotoActivity camera = Robolectric.buildActivity(CameraxPhotoActivity.class).setup().get();
    File dir = new File(projects, camera.getString(R.string.camerax_temp_project));
    // Today's date in the stored yyyyMMdd form plus a count of 49 make the next shot the 50th,
    // which is allowed; the one after hits the limit.
    prefs.putString("PHOTO_COUNT_DAY", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    prefs.putInt(49, "PHOTO_COUNT_TODAY");
    String saved = camera.getString(R.string.CameraXView_photo_cropped_saved);
    String exceeded = camera.getString(R.string.photo_quota_exceeded, 50);

    assertEquals(saved, shoot(camera));
    assertEquals(50, d_2.z(app));
    assertEquals(exceeded, shoot(camera));
    // The refused shot writes no file.
    assertEquals(1, files(dir, ".jpg").length);

    // a rewarded credit turns into an 8-hour unlock on the next shot
    prefs.putInt(1, "REWARDED_AD_CREDIT_COUNT");
    // The first shot uses up the credit and the second passes under the unlock. Both are still
    // counted, so the count reaches 52 with three files.
    assertEquals(saved, shoot(camera));
    assertEquals(0, (int) prefs.getInt("REWARDED_AD_CREDIT_COUNT"));
    assertEquals(saved, shoot(camera));
    assertEquals(3, files(dir, ".jpg").length);
    assertEquals(52, d_2.z(app));
    // Moving the unlock back 9 hours (9 × 3,600,000 ms) puts it outside the 8-hour window, so the
    // limit applies again.
    prefs.putString("REWARDED_AD_LAST_UNLOCK_TIME", String.valueOf(System.currentTimeMillis() - 9 * 3600_000L));
    assertEquals(exceeded, shoot(camera));

    // the next day the count starts again
    prefs.putString("PHOTO_COUNT_DAY", "20000101");
    assertEquals(saved, shoot(camera));
    // A stored day that is not today restarts the count, so this shot makes it 1.
    assertEquals(1, d_2.z(app));
    assertEquals(4, files(dir, ".jpg").length);

    // a photo that cannot be written is reported and not counted
    rm(dir);
    // With the folder removed the write fails, the failure toast shows and the count stays at 1.
    assertEquals(camera.getString(R.string.CameraXView_photo_processed_failed), shoot(camera));
    assertEquals(1, d_2.z(app));
  }

  @Test
  public void flashCyclesAndTheTorchComesBackAfterAPause() {
    ActivityController<CameraxPhotoActivity> c = Robolectric.buildActivity(CameraxPhotoActivity.class).setup();
    CameraxPhotoActivity camera = c.get();
    // The flash cycles on, off, torch, auto from the default; three more clicks from auto land on
    // torch.
    int[] seen = {R.string.camerax_flash_on, R.string.camerax_flash_off, R.string.camerax_flash_torch,
        R.string.camerax_flash_auto};
    for (int s : seen) {
      camera.findViewById(R.id.camera_flash_lamp).performClick();
      assertEquals(camera.getString(s), ShadowToast.getTextOfLatestToast());
    }
    camera.findViewById(R.id.camera_flash_lamp).performClick();
    camera.findViewById(R.id.camera_flash_lamp).performClick();
    camera.findViewById(R.id.camera_flash_lamp).performClick();
    assertTrue(camera.cxv_preview.isTorchOn());
    // Pausing turns the torch off; after resuming, one second of looper time brings it back.
    c.pause();
    assertFalse(camera.cxv_preview.isTorchOn());
    c.resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(camera.cxv_preview.isTorchOn());
  }

  @Test
  public void videoRecordsIntoTheFolderWithoutSoundWhenRefusedAndStopsOnLowMemory() throws Exception {
    android.app.ActivityManager am = (android.app.ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE);
    // One MemoryInfo object is reused and handed to the shadow whenever availMem changes. None has
    // been set yet at the first record attempt, which the test expects to be refused.
    android.app.ActivityManager.MemoryInfo mem = new android.app.ActivityManager.MemoryInfo();
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    CameraxPhotoActivity camera = Robolectric.buildActivity(CameraxPhotoActivity.class).setup().get();
    File dir = new File(projects, camera.getString(R.string.camerax_temp_project));
    camera.findViewById(R.id.iv_mode_switch).performClick();
    // Video mode disables the crop button.
    assertFalse(camera.iv_trim.isEnabled());
    // under 500 MB free no recording starts
    camera.findViewById(R.id.iv_photo).performClick();
    idle();
    assertEquals(camera.getString(R.string.camera_memory_low), ShadowToast.getTextOfLatestToast());
    assertFalse(camera.isRecording);
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    // 2048L << 20 is 2048 MB, well above the 500 MB threshold; 100L << 20 below is 100 MB.
    mem.availMem = 2048L << 20;
    shadowOf(am).setMemoryInfo(mem);
    camera.findViewById(R.id.iv_photo).performClick();
    idle();
    ShadowActivity.PermissionsRequest ask = shadowOf(camera).getLastRequestedPermission();
    assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions[0]);
    // Result -1 is PERMISSION_DENIED, yet recording still starts, only without sound.
    camera.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {-1});
    idle();
    assertTrue(camera.isRecording);
    assertEquals(0, camera.recordingInfoLayout.getVisibility());
    // Both real time and looper time are advanced before the timer is expected to read 00:01.
    Thread.sleep(1100);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("00:01", ((android.widget.TextView) camera.findViewById(R.id.tv_recording_time)).getText().toString());
    camera.findViewById(R.id.iv_switch).performClick();
    // Switching cameras is refused while recording.
    assertEquals("录制中无法切换摄像头", ShadowToast.getTextOfLatestToast());
    camera.findViewById(R.id.iv_photo).performClick();
    idle();
    assertFalse(camera.isRecording);
    assertEquals(camera.getString(R.string.camera_video_saved), ShadowToast.getTextOfLatestToast());
    File[] videos = files(dir, ".mp4");
    assertEquals(1, videos.length);
    // The video's bytes contain "sound" only when audio was recorded; this one must not.
    assertFalse(new String(java.nio.file.Files.readAllBytes(videos[0].toPath())).contains("sound"));

    // with RECORD_AUDIO; low memory stops the recording
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    camera.findViewById(R.id.iv_photo).performClick();
    idle();
    assertTrue(camera.isRecording);
    mem.availMem = 100L << 20;
    shadowOf(am).setMemoryInfo(mem);
    // At 100 MB, three seconds of looper time let the memory check stop the recording and show the
    // warning view (visibility 0 is VISIBLE).
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertFalse(camera.isRecording);
    assertEquals(0, camera.tvMemoryWarning.getVisibility());
    videos = files(dir, ".mp4");
    assertEquals(2, videos.length);
    Arrays.sort(videos);
    // This second video was recorded with RECORD_AUDIO granted, so it does contain "sound".
    assertTrue(new String(java.nio.file.Files.readAllBytes(videos[1].toPath())).contains("sound"));
    assertTrue(ShadowToast.showedToast(camera.getString(R.string.camera_memory_low_warning)));

    // back while recording stops the recording first, then leaves
    mem.availMem = 2048L << 20;
    shadowOf(am).setMemoryInfo(mem);
    camera.findViewById(R.id.iv_photo).performClick();
    idle();
    assertTrue(camera.isRecording);
    // Back while recording stops it, writing a third video, and then finishes.
    camera.getOnBackPressedDispatcher().onBackPressed();
    idle();
    assertTrue(camera.isFinishing());
    assertEquals(3, files(dir, ".mp4").length);
  }

  /** Picks a row of the popup list that the button opens. */
  static void choose(Activity screen, int button, int row) {
    screen.findViewById(button).performClick();
    // The list is found in the latest PopupWindow the application shadow tracked; the row is
    // passed as both position and id.
    ListView lv = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow()
        .getContentView().findViewById(R.id.listView);
    lv.performItemClick(null, row, row);
  }

  /** Opens a settings screen from the camera's button, lets the user act on it, then comes back. */
  static <T extends Activity> void visit(ActivityController<CameraxPhotoActivity> camera, int button, Class<T> screen,
      java.util.function.Consumer<T> user) {
    camera.get().findViewById(button).performClick();
    // The settings screen is built from the intent the camera actually fired.
    Intent intent = shadowOf(camera.get()).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    // The camera is paused while the settings screen is in front and resumed only after that
    // screen is destroyed, so its onResume reads the stored settings.
    camera.pause();
    ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
    idle();
    user.accept(c.get());
    // The screen's back button must finish it.
    assertTrue(c.get().isFinishing());
    c.pause().stop().destroy();
    camera.resume();
    idle();
  }

  @Test
  public void watermarkSettingsAreStoredAndTheCameraUsesThemOnResume() throws Exception {
    ActivityController<CameraxPhotoActivity> c = Robolectric.buildActivity(CameraxPhotoActivity.class).setup();
    File dir = new File(projects, c.get().getString(R.string.camerax_temp_project));
    visit(c, R.id.camera_water_mark, WatermarkSettings.class, ws -> {
      choose(ws, R.id.water_mark_position, 1);
      choose(ws, R.id.water_mark_text_size, 0);
      choose(ws, R.id.water_mark_text_color, 2);
      choose(ws, R.id.water_mark2_spinner, 0);
      choose(ws, R.id.water_mark3_spinner, 0);
      choose(ws, R.id.water_mark1_spinner, 4);
      // Choosing row 4 of the first watermark line opens a dialog whose custom view holds the text
      // field.
      AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
      ((EditText) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Site A");
      d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      idle();
      ws.findViewById(R.id.water_mark_setting_back).performClick();
    });
    shoot(c.get());
    // only the custom text is left: large, red, bottom right
    Bitmap photo = decode(files(dir, ".jpg")[0]);
    // Red text must appear in the bottom-right box and nowhere else.
    assertNotEquals(0, count(photo, Color.RED, 0.5f, 1, 0.9f, 1));
    assertEquals(0, count(photo, Color.RED, 0, 0.5f, 0, 1) + count(photo, Color.RED, 0, 1, 0, 0.9f));

    visit(c, R.id.camera_water_mark, WatermarkSettings.class, ws -> {
      // The stored custom text is shown again when the screen reopens.
      assertEquals("Site A", ((TextView) ws.findViewById(R.id.water_mark1_spinner)).getText().toString());
      // Turning the watermark switch off leaves the next photo with no red at all.
      ws.findViewById(R.id.water_mark_switch).performClick();
      ws.findViewById(R.id.water_mark_setting_back).performClick();
    });
    shoot(c.get());
    File[] photos = files(dir, ".jpg");
    Arrays.sort(photos);
    assertEquals(0, count(decode(photos[1]), Color.RED, 0, 1, 0, 1));
  }

  @Test
  public void cameraSettingsAreStoredAndReadBackWhereTheyAreUsed() throws Exception {
    ActivityController<CameraxPhotoActivity> c = Robolectric.buildActivity(CameraxPhotoActivity.class).setup();
    File dir = new File(projects, c.get().getString(R.string.camerax_temp_project));
    // a stored first page out of range is shown and kept as the project page, also on leaving
    PreferenceStore prefs = PreferenceStore.getInstance(app);
    // Index 7 is outside the options the first-page setting offers.
    prefs.putInt(7, "APP_FIRST_PAGE_INDEX");
    visit(c, R.id.camera_setting, CameraSetting.class, cs -> cs.findViewById(R.id.camera_setting_back).performClick());
    // Leaving the settings screen wrote 0 back to the key.
    assertEquals(0, (int) prefs.getInt("APP_FIRST_PAGE_INDEX"));
    visit(c, R.id.camera_setting, CameraSetting.class, cs -> {
      // First-page option 1 makes the home screen open the camera; sound option 0 plays the
      // shutter; resolution option 1 gives 1080×1440 photos.
      choose(cs, R.id.app_first_page, 1);
      choose(cs, R.id.camera_sound, 0);
      choose(cs, R.id.resolution_selector, 1);
      cs.findViewById(R.id.camera_setting_back).performClick();
    });
    shoot(c.get());
    assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    Bitmap photo = decode(files(dir, ".jpg")[0]);
    assertEquals(1080, photo.getWidth());
    assertEquals(1440, photo.getHeight());

    // the home page now opens the camera by itself
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    // With CAMERA granted, MainActivity starts the camera during its own setup.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(CameraxPhotoActivity.class.getName(),
        shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
  }
}
