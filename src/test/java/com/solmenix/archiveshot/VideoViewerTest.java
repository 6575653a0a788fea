/*
 * Checks VideoViewActivity opened at index 0 on two empty .mp4 files in project/P under the app's
 * external files directory. page() reaches the VideoView of a pager position through ViewPager2's
 * inner RecyclerView. ShadowVideoView lets the tests set a duration, fire the prepared callback
 * and read the play state. The tests cover the time labels, play and pause with pager swiping, the
 * tap toggle on the controls overlay, the share chooser, and deletion through the confirm dialog,
 * which also posts a value on LiveDataBus.
 */
package com.solmenix.archiveshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import app.gallery.VideoPageViewHolder;
import bus.LiveDataBus;
import java.io.File;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import testsupport.Fresh;

/** The video viewer: play, pause, seek and times; controls on tap; share; delete. */
@RunWith(RobolectricTestRunner.class)
public class VideoViewerTest {
  private VideoViewActivity a;
  /**
   * Holds the paths in the order v1, v2. The same list is passed as VIDEO_PATHS and used to check
   * the player's path and the deleted file.
   */
  private final ArrayList<String> paths = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    Fresh.install();
    File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "project/P");
    dir.mkdirs();
    for (String n : new String[] {"v1.mp4", "v2.mp4"}) {
      File f = new File(dir, n);
      // The files only need to exist. The duration and the prepared event come from
      // ShadowVideoView and are set by hand.
      f.createNewFile();
      paths.add(f.getPath());
    }
    a = Robolectric.buildActivity(VideoViewActivity.class,
        new Intent().putStringArrayListExtra("VIDEO_PATHS", paths).putExtra("CURRENT_VIDEO_INDEX", 0)).setup().get();
    // Idling lets the pager bind page 0 before page(0) looks up its holder.
    shadowOf(Looper.getMainLooper()).idle();
  }

  VideoView page(int i) {
    // ViewPager2 keeps its pages in a RecyclerView as its first child.
    // findViewHolderForAdapterPosition gives null for a position that is not laid out, so only
    // bound pages can be reached.
    RecyclerView rv = (RecyclerView) ((ViewPager2) a.findViewById(R.id.video_pager)).getChildAt(0);
    return ((VideoPageViewHolder) rv.findViewHolderForAdapterPosition(i)).videoView;
  }

  String text(int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void playPauseAndSeekDriveTheVideoAndShowItsTimes() {
    VideoView v = page(0);
    ShadowVideoView player = shadowOf(v);
    assertEquals(paths.get(0), player.getVideoPath());
    // 65_000 ms is 65 s, which is 1 min 5 s, so the total shows "01:05".
    player.setDuration(65_000);
    // The viewer's prepared listener is called directly with a null MediaPlayer, which makes it
    // read the duration set just above.
    player.getOnPreparedListener().onPrepared(null);
    assertEquals("01:05", text(R.id.tv_total_time));
    assertEquals("00:00", text(R.id.tv_current_time));

    a.findViewById(R.id.iv_center_play).performClick();
    assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    assertEquals(View.GONE, a.findViewById(R.id.iv_center_play).getVisibility());
    assertEquals(a.getString(R.string.video_pause), text(R.id.tv_play_pause_label));
    // While a video plays, swiping the pager is turned off. Pausing turns it back on, which is
    // checked at the end of this test.
    assertFalse(((ViewPager2) a.findViewById(R.id.video_pager)).isUserInputEnabled());

    SeekBar bar = a.findViewById(R.id.seekbar_progress);
    // Calls the listener directly with fromUser true, as a drag would. 30_000 ms moves the video
    // there and shows "00:30".
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30_000, true);
    assertEquals(30_000, v.getCurrentPosition());
    assertEquals("00:30", text(R.id.tv_current_time));

    a.findViewById(R.id.btn_play_pause).performClick();
    assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
    assertEquals(a.getString(R.string.video_play), text(R.id.tv_play_pause_label));
    assertTrue(((ViewPager2) a.findViewById(R.id.video_pager)).isUserInputEnabled());
  }

  @Test
  public void tappingTheVideoTogglesTheControls() {
    View controls = a.findViewById(R.id.video_controls_overlay);
    // The overlay starts visible, so the first tap hides it and the second shows it again.
    page(0).performClick();
    assertEquals(View.GONE, controls.getVisibility());
    page(0).performClick();
    assertEquals(View.VISIBLE, controls.getVisibility());
  }

  @Test
  public void shareOffersTheVideoThroughAChooserWithAFileProviderUri() {
    a.findViewById(R.id.btn_share).performClick();
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", uri.getScheme());
    // The authority is the package name plus ".fileprovider". It must match a declared
    // FileProvider for the content URI to resolve.
    assertEquals("com.solmenix.archiveshot.fileprovider", uri.getAuthority());
    // Without the read grant, the app chosen in the chooser could not open the content URI.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void deleteAfterConfirmationRemovesTheFileAndThePageAndClosesWhenNoneAreLeft() {
    ArrayList<Object> posted = new ArrayList<>();
    Observer<Object> home = posted::add;
    // The key is used exactly as spelled. The observer collects every value posted under it.
    LiveDataBus.INSTANCE.with("PhotoViewActivity_onDestory").observeForever(home);
    File first = new File(paths.get(0)); // the viewer holds this same list
    // Playback is started first so that, after the delete, the replacement page can be checked for
    // being reset to not playing with swiping on.
    a.findViewById(R.id.iv_center_play).performClick();
    a.findViewById(R.id.btn_delete).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // Cancelling with the negative button must leave the file in place.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    assertTrue(first.exists());

    a.findViewById(R.id.btn_delete).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling lets the pager rebind after the deleted item is removed.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(first.exists());
    assertEquals(1, ((ViewPager2) a.findViewById(R.id.video_pager)).getAdapter().getItemCount());
    assertEquals("v2.mp4", text(R.id.tv_video_name));
    // the next video took the deleted one's place: it is not playing and the pager swipes again
    assertEquals(a.getString(R.string.video_play), text(R.id.tv_play_pause_label));
    assertTrue(((ViewPager2) a.findViewById(R.id.video_pager)).isUserInputEnabled());
    // The delete posted true on the bus. The observer is removed right after, so it does not
    // outlive this test.
    assertTrue(posted.contains(true));
    LiveDataBus.INSTANCE.with("PhotoViewActivity_onDestory").removeObserver(home);

    // Deleting the one video left finishes the viewer.
    a.findViewById(R.id.btn_delete).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(a.isFinishing());
  }
}
