/*
 * Exercises TabFirstFragment, page 0 of MainActivity's pager, through its rows, buttons and
 * dialogs, and checks the results on disk under the project folder of FileArchiveManager's storage
 * root. start builds the activity after Fresh.install() and keeps the controller, activity,
 * fragment and project folder in fields the helpers share. settle idles the main looper in short
 * rounds, so background file work and the UI updates it posts finish before assertions. row lays
 * the RecyclerView out itself when it has no height, then finds a row by its displayed name. open,
 * select and click build on row or on view ids, and each ends with settle. The tall w360dp-h2000dp
 * screen qualifier gives the page room to lay out its rows.
 */
package fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import app.archive.FileArchiveManager;
import app.archive.FileUtils;
import app.gallery.FileViewHolder;
import com.solmenix.archiveshot.MainActivity;
import com.solmenix.archiveshot.PhotoViewActivity;
import com.solmenix.archiveshot.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import testsupport.Fresh;

/** The home page jobs (TabFirstFragment on page 0 of MainActivity), driven through its buttons and dialogs. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h2000dp")
public class HomePageTest {
  ActivityController<MainActivity> ctl;
  MainActivity a;
  TabFirstFragment f;
  /**
   * The project folder under the storage root. The home list shows its contents at the top level,
   * which is where the back presses in the browse test end up.
   */
  File projects;

  @Before
  public void start() throws Exception {
    Fresh.install();
    ctl = Robolectric.buildActivity(MainActivity.class).setup();
    a = ctl.get();
    // find settles first, so the fragment added during setup is present in the fragment manager.
    f = find(TabFirstFragment.class);
    projects = new File(FileArchiveManager.getStorageRoot(a), "project");
  }

  <T> T find(Class<T> c) {
    // Returns the first attached fragment of the given class, or null when none is attached.
    settle();
    for (Fragment x : a.getSupportFragmentManager().getFragments()) if (c.isInstance(x)) return c.cast(x);
    return null;
  }

  static void settle() {
    // Eight rounds of idling plus a 30 ms sleep, about 240 ms in all, let work on other threads
    // post its results back to the main looper, where the next idle runs them.
    for (int i = 0; i < 8; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try { Thread.sleep(30); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  static File jpeg(File dir, String name) throws Exception {
    // Creates the folder first. The file is a real 8x8 JPEG, so the app sees a decodable image.
    dir.mkdirs();
    File f = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(f)) {
      Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return f;
  }

  FileViewHolder row(String name) {
    RecyclerView rv = f.recyclerView;
    // Up to 20 attempts, each settling first, because the list is filled in asynchronously.
    for (int k = 0; k < 20; k++) {
      settle();
      // Under Robolectric the list may never have been laid out. Measuring and laying it out at
      // 1000 by 3000 pixels makes the adapter bind rows, so children exist to search.
      if (rv.getHeight() == 0) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 3000);
      }
      for (int i = 0; i < rv.getChildCount(); i++) {
        RecyclerView.ViewHolder h = rv.getChildViewHolder(rv.getChildAt(i));
        // Matching is on the displayed name, so if two rows show the same name, the first bound
        // one is returned.
        if (h instanceof FileViewHolder && ((FileViewHolder) h).nameText.getText().toString().equals(name)) return (FileViewHolder) h;
      }
    }
    // The message gives the number of bound rows, to help when the name never appears.
    throw new AssertionError("no row " + name + " in " + rv.getChildCount());
  }

  void open(String... names) {
    // Names are clicked in order, so open("P", "s1") descends two levels.
    for (String n : names) row(n).itemView.performClick();
    settle();
  }

  void select(String name) {
    // A long click enters selection mode with that row selected.
    row(name).itemView.performLongClick();
    settle();
  }

  void click(int id) {
    f.requireView().findViewById(id).performClick();
    settle();
  }

  static void confirmName(String name) {
    // Works on the latest dialog and its et_name field. It is shared by the new-folder and rename
    // dialogs and by TemplatesAndGalleryTest.
    Dialog d = ShadowDialog.getLatestDialog();
    ((EditText) d.findViewById(R.id.et_name)).setText(name);
    d.findViewById(R.id.btn_dialog_confirm).performClick();
    settle();
  }

  void reload() {
    // back_root returns the list to the top and reloads it, picking up files a test wrote after
    // start.
    click(R.id.back_root);
  }

  @Test
  public void browseOpenAPhotoAndGoBackUpThenLeave() throws Exception {
    File sub = new File(projects, "P/s1");
    File photo = jpeg(sub, "a.jpg");
    // The photo is written after start, so the list is reloaded before it is browsed.
    reload();
    open("P", "s1");
    assertEquals(sub, f.currentDir);
    // The path bar joins folder names relative to the project folder with " > ".
    assertEquals("P > s1", f.pathText.getText().toString().trim());
    row("a.jpg").itemView.performClick();
    Intent viewer = shadowOf(a).getNextStartedActivity();
    assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
    // The viewer receives the folder's image paths, which here is just the one photo.
    assertEquals(Arrays.asList(photo.getPath()), viewer.getStringArrayListExtra("IMAGE_PATHS"));
    // a photo deleted and one added on another screen: the list follows when the page resumes
    photo.delete();
    jpeg(sub, "b.jpg");
    // Pause and resume alone must rebuild the list: b.jpg appears, the deleted a.jpg is gone, and
    // one entry remains.
    ctl.pause().resume();
    row("b.jpg");
    assertEquals(1, f.fileAdapter.differ.getCurrentList().size());
    // Two back presses climb from s1 to P and then to the project folder. Only the third, at the
    // top, finishes the activity.
    a.getOnBackPressedDispatcher().onBackPressed();
    a.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(projects, f.currentDir);
    assertFalse(a.isFinishing());
    a.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test
  public void selectSelectAllSortModesAndCustomOrderPerFolder() throws Exception {
    jpeg(new File(projects, "P/s1"), "b.jpg");
    jpeg(new File(projects, "P/s1"), "a.jpg");
    new File(projects, "P/s2").mkdirs();
    reload();
    open("P", "s1");
    select("b.jpg");
    // selectedPaths holds full paths, not bare names.
    assertEquals(Arrays.asList(new File(f.currentDir, "b.jpg").getPath()), f.selectedPaths);
    // Select all toggles: the first press selects both photos and the second clears them.
    click(R.id.tab_first_btn_choose_all);
    assertEquals(2, f.selectedPaths.size());
    click(R.id.tab_first_btn_choose_all);
    assertTrue(f.selectedPaths.isEmpty());
    // A plain click toggles b.jpg back on.
    row("b.jpg").itemView.performClick();
    // Moving b.jpg to the front leaves this folder with sort mode 3.
    click(R.id.tab_first_btn_move_up);
    assertEquals("b.jpg", f.currentFiles[0].getName());
    assertEquals(3, FileUtils.readSortConfig(f.currentDir).sortMode);
    // After these two back presses the list shows P, where s2 is opened.
    a.getOnBackPressedDispatcher().onBackPressed();
    a.getOnBackPressedDispatcher().onBackPressed();
    open("s2");
    // s2 was never reordered and stays at mode 1, so the sort config is kept per folder.
    assertEquals(1, FileUtils.readSortConfig(f.currentDir).sortMode);
    click(R.id.back);
    open("s1");
    // Returning to s1 keeps its own order, with b.jpg still first.
    assertEquals("b.jpg", f.currentFiles[0].getName());
    // Tapping the path opens a menu whose item 0 sets mode 1. Under that mode a.jpg sorts ahead of
    // b.jpg.
    click(R.id.tv_filepath);
    shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    settle();
    assertEquals(1, FileUtils.readSortConfig(f.currentDir).sortMode);
    assertEquals("a.jpg", f.currentFiles[0].getName());
  }

  @Test
  public void newFolderRenameAndDelete() throws Exception {
    new File(projects, "P").mkdirs();
    reload();
    open("P");
    // Inside a project folder, this button asks only for a folder name through the dialog that
    // confirmName fills.
    click(R.id.frag_first_btnnew);
    confirmName("N1");
    assertTrue(new File(projects, "P/N1").isDirectory());
    select("N1");
    click(R.id.tab_first_btn_rename);
    // The rename dialog shows after a short delay, so the looper is advanced 100 ms before it is
    // filled.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    confirmName("N2");
    assertTrue(new File(projects, "P/N2").isDirectory());
    assertFalse(new File(projects, "P/N1").exists());
    select("N2");
    click(R.id.btnDelete);
    // Deleting needs a confirmation, and afterwards the page leaves selection mode.
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
    settle();
    assertFalse(new File(projects, "P/N2").exists());
    assertFalse(f.selectionMode);
  }

  @Test
  public void renameRefusesAnExistingNameAndIllegalCharacters() throws Exception {
    File dir = new File(projects, "P");
    jpeg(dir, "p.jpg");
    jpeg(dir, "q.jpg");
    reload();
    open("P");
    // Each case pairs a name with the string resource name of the toast it should raise. q clashes
    // with the existing q.jpg, and a:b contains a colon.
    for (String[] c : new String[][] {{"q", "ADM_duplicate_photo_name"}, {"a:b", "ADM_invalid_photo_name_chars"}}) {
      select("p.jpg");
      click(R.id.tab_first_btn_rename);
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
      confirmName(c[0]);
      // The expected toast is resolved from its resource name. Both photos must still be on disk
      // with their names unchanged.
      assertEquals(a.getString(a.getResources().getIdentifier(c[1], "string", a.getPackageName())), ShadowToast.getTextOfLatestToast());
      assertEquals(2, dir.list((d, n) -> n.endsWith(".jpg")).length);
      // Back ends the selection, so the next pass selects p.jpg from a plain list.
      a.getOnBackPressedDispatcher().onBackPressed();
    }
  }

  @Test
  public void zipAFolderAndShareToApps() throws Exception {
    jpeg(new File(projects, "P/s1/deep"), "a.jpg");
    jpeg(new File(projects, "P/s1"), "b.jpg");
    reload();
    open("P");
    select("s1");
    // Zipping the selected folder s1 writes the archive into P.
    click(R.id.im_fold_compress);
    // The archive is written off the main thread, so this waits up to 40 steps of 100 ms of looper
    // time for a zip to appear.
    for (int i = 0; i < 40 && zips().length == 0; i++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    File[] zips = zips();
    assertEquals(1, zips.length);
    ArrayList<String> names = new ArrayList<>();
    try (ZipFile z = new ZipFile(zips[0])) { z.stream().forEach(e -> names.add(e.getName())); }
    // Entry names are relative to the zipped folder: b.jpg at the top and deep/a.jpg under its
    // subfolder.
    assertTrue(names.toString(), names.contains("b.jpg") && names.contains("deep/a.jpg"));

    open("s1");
    select("b.jpg");
    // A registered activity that accepts ACTION_SEND for any type gives the share chooser a
    // target.
    android.content.ComponentName app = new android.content.ComponentName("other.app", "other.app.Send");
    android.content.IntentFilter send = new android.content.IntentFilter(Intent.ACTION_SEND);
    send.addCategory(Intent.CATEGORY_DEFAULT);
    send.addDataType("*/*");
    shadowOf(a.getPackageManager()).addActivityIfNotPresent(app);
    shadowOf(a.getPackageManager()).addIntentFilterForActivity(app, send);
    click(R.id.im_zip_share);
    // Confirming the share dialog without changing its choice shares to apps.
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The file is shared as a content URI under the app's fileprovider authority, not as a file
    // path.
    Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", uri.getScheme());
    assertEquals(a.getPackageName() + ".fileprovider", uri.getAuthority());
    click(R.id.im_zip_share);
    // Picking the LAN option starts LanShareActivity with the selected paths under zip_paths.
    Dialog lan = ShadowDialog.getLatestDialog();
    ((RadioButton) lan.findViewById(R.id.radio_share_lan)).setChecked(true);
    lan.findViewById(R.id.btn_dialog_confirm).performClick();
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(com.solmenix.archiveshot.LanShareActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(f.selectedPaths, next.getStringArrayListExtra("zip_paths"));
  }

  File[] zips() {
    // listFiles returns null when P cannot be listed. That case is reported as no zips.
    File[] z = new File(projects, "P").listFiles((d, n) -> n.endsWith(".zip"));
    return z == null ? new File[0] : z;
  }

  @Test
  public void exportToThePublicGalleryUnderTheProjectPathThenReplaceOrSkip() throws Exception {
    // In FakeMediaStore rows, index 1 holds the relative path and index 3 a file path. Index 0 is
    // the value compared after replace or skip.
    testsupport.FakeMediaStore media = testsupport.FakeMediaStore.install();
    File photo = jpeg(new File(projects, "P/s1"), "a.jpg");
    reload();
    open("P", "s1");
    select("a.jpg");
    click(R.id.btnexport);
    assertEquals(1, media.rows.size());
    // The relative path ends in the photo's own folders, P/s1, below the fixed Pictures prefix.
    assertEquals("Pictures/FolderTreeCam/P/s1/", media.rows.get(0)[1]);
    assertEquals(photo.length(), new File((String) media.rows.get(0)[3]).length());
    // A second export finds the existing entry and asks. The negative button skips, so row 0 keeps
    // 1 at index 0.
    click(R.id.btnexport);
    android.app.AlertDialog conflict = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    conflict.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
    settle();
    assertEquals(1L, media.rows.get(0)[0]);
    // The positive button replaces: there is still one row, and index 0 is now 2.
    click(R.id.btnexport);
    ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    settle();
    assertEquals(1, media.rows.size());
    assertEquals(2L, media.rows.get(0)[0]);
  }

  @Test
  public void batchRenamePhotosByNumberThenByDateWithoutOverwriting() throws Exception {
    File s1 = new File(projects, "P/s1");
    // All three photos get the same modified time, so the date option gives them one stamp.
    for (String n : new String[] {"a.jpg", "b.jpg", "s1_0001.jpg"}) jpeg(s1, n).setLastModified(1577934245000L);
    reload();
    open("P");
    // option2 runs first and option1 second, each time on the s1 folder.
    for (int option : new int[] {R.id.photo_rename_dialog_option2, R.id.photo_rename_dialog_option1}) {
      select("s1");
      click(R.id.im_batch_naming);
      PhotoBatchRenameDialogFragment d = find(PhotoBatchRenameDialogFragment.class);
      ((RadioButton) d.requireView().findViewById(option)).setChecked(true);
      d.requireView().findViewById(R.id.photo_rename_dialog_okButton).performClick();
      // Renaming runs off the main thread, and three seconds of looper time let it finish.
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
      settle();
      String[] names = s1.list((dir, n) -> n.endsWith(".jpg"));
      Arrays.sort(names);
      // The stamp is formatted with the JVM's default time zone, in the same pattern the expected
      // names use.
      String stamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date(1577934245000L));
      // By number, the existing s1_0001.jpg is not overwritten: one photo gets s1_0001(1).jpg and
      // the others get 0002 and 0003. By date, all three share one stamp, so two of them gain (1)
      // and (2).
      assertEquals(option == R.id.photo_rename_dialog_option2
          ? Arrays.asList("s1_0001(1).jpg", "s1_0002.jpg", "s1_0003.jpg")
          : Arrays.asList("s1_" + stamp + "(1).jpg", "s1_" + stamp + "(2).jpg", "s1_" + stamp + ".jpg"), Arrays.asList(names));
    }
  }

  @Test
  public void rewardedAdRowAsksForAdConsentThenShowsTheNoFillFailure() {
    // Waiting for the template project row ensures the list and its footer are bound.
    row(a.getString(R.string.main_template_project));
    assertTrue(f.fileAdapter.hasFooter);
    // The footer is the last child of the laid-out list.
    View footer = f.recyclerView.getChildAt(f.recyclerView.getChildCount() - 1);
    // Without ad consent, tapping the footer only opens a dialog asking for it.
    footer.performClick();
    settle();
    assertTrue(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
        .equals(a.getString(R.string.cmp_need_ads_for_reward)));
    // Once consent is PERSONALIZED and the ad manager is initialized, the tap tries to load an ad
    // and reports the load failure.
    app.archive.PrivacyManager.getInstance(a).setPrivacyMode(app.archive.ConsentState.PERSONALIZED);
    com.solmenix.archiveshot.CsjAdManager.getInstance().initialize(a, app.archive.ConsentState.PERSONALIZED);
    settle();
    footer.performClick();
    settle();
    // The toast is matched by prefix: the format string with an empty argument, trimmed.
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.rewarded_ad_load_fail_toast, "").trim()));
    // A failed load grants no reward credit.
    assertEquals(0, app.archive.TypedHolder.getInstance(a).getRewardCredits());
  }

  @Test
  public void newProjectCopiesTheTemplateAndRefusesEmptyOrDuplicateNames() {
    // At the top level, the new button opens ProjectBuildDialogFragment.
    click(R.id.frag_first_btnnew);
    ProjectBuildDialogFragment d = find(ProjectBuildDialogFragment.class);
    // The template chosen is whatever the spinner selects by default.
    String template = (String) ((android.widget.Spinner) d.requireView().findViewById(R.id.project_build_dialog_spinner)).getSelectedItem();
    EditText name = d.requireView().findViewById(R.id.project_build_dialog_inputEditText);
    // A blank name must only raise a toast.
    name.setText(" ");
    d.requireView().findViewById(R.id.project_build_dialog_okButton).performClick();
    assertNotNull(ShadowToast.getTextOfLatestToast());
    // A name equal to an existing project raises the duplicate toast.
    name.setText(a.getString(R.string.main_template_project));
    d.requireView().findViewById(R.id.project_build_dialog_okButton).performClick();
    assertEquals(a.getString(R.string.project_name_duplicate), ShadowToast.getTextOfLatestToast());
    name.setText("Job1");
    d.requireView().findViewById(R.id.project_build_dialog_okButton).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    settle();
    // Every entry of the chosen template under mould must be copied into the new project, and the
    // project must appear in the list.
    File mould = new File(FileArchiveManager.getStorageRoot(a), "mould/" + template);
    String[] stages = mould.list();
    assertTrue(stages.length > 0);
    for (String s : stages) assertTrue(s, new File(projects, "Job1/" + s).exists());
    row("Job1");
  }

  @Test
  public void moveAndCopyViaTheFolderPickerAndNoReplayOnRecreate() throws Exception {
    File from = new File(projects, "P/s1");
    jpeg(from, "m.jpg");
    jpeg(from, "c.jpg");
    new File(projects, "Q/t").mkdirs();
    reload();
    open("P", "s1");
    select("m.jpg");
    // btnMove switches the pager to page 1, the folder picker.
    click(R.id.btnMove);
    ViewPager2 pager = a.findViewById(R.id.vp_content);
    assertEquals(1, pager.getCurrentItem());
    FloderFragment picker = find(FloderFragment.class);
    // The picker is entered into Q and backed out of once, to check its back handling, before Q/t
    // is picked.
    pick(picker, "Q");
    a.getOnBackPressedDispatcher().onBackPressed();
    settle();
    pick(picker, "Q");
    pick(picker, "t");
    // Moving removes m.jpg from s1 and returns the pager to page 0.
    picker.requireView().findViewById(R.id.ff_btnMove).performClick();
    waitFor(new File(projects, "Q/t/m.jpg"));
    assertFalse(new File(from, "m.jpg").exists());
    assertEquals(0, pager.getCurrentItem());

    select("c.jpg");
    click(R.id.btnMove);
    pick(picker, "Q");
    pick(picker, "t");
    // Copying leaves the source c.jpg in place.
    picker.requireView().findViewById(R.id.ff_btncopy).performClick();
    waitFor(new File(projects, "Q/t/c.jpg"));
    assertTrue(new File(from, "c.jpg").exists());

    // Moving c.jpg into its own folder must leave the file unchanged, with the same length.
    long size = new File(from, "c.jpg").length();
    select("c.jpg");
    click(R.id.btnMove);
    pick(picker, "P");
    pick(picker, "s1");
    picker.requireView().findViewById(R.id.ff_btnMove).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    assertEquals(size, new File(from, "c.jpg").length());

    // With the copy deleted, recreating the activity must not repeat the earlier copy, so
    // Q/t/c.jpg stays absent.
    new File(projects, "Q/t/c.jpg").delete();
    ctl.recreate();
    a = ctl.get();
    settle();
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    assertFalse(new File(projects, "Q/t/c.jpg").exists());
  }

  @Test
  public void withoutMountedStorageThePickerButtonsOnlyGoBack() {
    // Storage is unmounted and the activity recreated, so the pages are built in that state.
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
    ctl.recreate();
    a = ctl.get();
    ViewPager2 pager = a.findViewById(R.id.vp_content);
    pager.setCurrentItem(1, false);
    FloderFragment picker = find(FloderFragment.class);
    // With no storage, the copy button only returns the pager to page 0.
    picker.requireView().findViewById(R.id.ff_btncopy).performClick();
    settle();
    assertEquals(0, pager.getCurrentItem());
  }

  static void pick(FloderFragment picker, String name) {
    android.widget.ListView lv = picker.requireView().findViewById(R.id.ff_lv_file);
    settle();
    for (int i = 0; i < lv.getAdapter().getCount(); i++) {
      // Each list item is a map, with the folder name under the filename key.
      if (String.valueOf(((java.util.Map<?, ?>) lv.getAdapter().getItem(i)).get("filename")).equals(name)) {
        // The child at the adapter index is used, which holds only while the list is not scrolled.
        lv.performItemClick(lv.getChildAt(i), i, i);
        settle();
        return;
      }
    }
    throw new AssertionError("no folder " + name);
  }

  static void waitFor(File f) {
    // Waits up to 4 s of looper time for the file, then idles 2 s more so the follow-up UI work,
    // such as switching pages, runs before asserting.
    for (int i = 0; i < 40 && !f.exists(); i++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    assertTrue(f.getPath(), f.exists());
  }
}
