/*
 * Drives FeedbackActivity under Robolectric against the shared ApiServer and checks what reaches
 * its feedback list. Each submission builds a new activity through submit, which fills the form
 * and taps the button. The tests then wait for the screen to finish or for a dialog to appear.
 * Stored entries are read by index from a size recorded first, not from zero, so entries already
 * on the server do not matter.
 */
package com.solmenix.archiveshot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import device.DeviceIdProvider;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.ApiServer;
import testsupport.Account;
import testsupport.Fresh;

/** Feedback against the API stand-in: stored with the install id, the local limit and the server's 9002. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
  private ApiServer server;
  private Application app;

  @Before
  public void setUp() throws Exception {
    server = ApiServer.shared();
    Fresh.install();
    app = RuntimeEnvironment.getApplication();
  }

  /**
   * Builds a new activity to the resumed state and picks spinner item 1, which the first test
   * expects to be stored as SUGGESTION. It types the content and a contact padded with spaces. It
   * returns right after the click without waiting, so each caller waits for finishing or for a
   * dialog itself.
   */
  private FeedbackActivity submit(String content) {
    FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    ((Spinner) f.findViewById(R.id.sp_feedback_category)).setSelection(1);
    ((EditText) f.findViewById(R.id.et_feedback_content)).setText(content);
    ((EditText) f.findViewById(R.id.et_feedback_contact)).setText(" me@mail.example ");
    f.findViewById(R.id.btn_feedback_submit).performClick();
    return f;
  }

  private static String message(Dialog d) {
    // Reads the dialog body from the platform message view, android.R.id.message.
    return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
  }

  @Test
  public void feedbackIsStoredWithTheInstallIdAndTheThirdInTwoDaysGoesToEmail() throws Exception {
    // Offset of this test's first entry in the server's list, so the get(before) below finds it
    // even when entries are already stored.
    int before = server.feedback.size();
    FeedbackActivity first = submit("Grid lines are too faint");
    Account.waitFor(first::isFinishing);
    assertEquals(first.getString(R.string.feedback_submit_success), ShadowToast.getTextOfLatestToast());
    JSONObject stored = server.feedback.get(before);
    assertEquals("SUGGESTION", stored.getString("category"));
    assertEquals("Grid lines are too faint", stored.getString("content"));
    // The spaces typed around the contact in submit are gone in the stored value.
    assertEquals("me@mail.example", stored.getString("contact"));
    assertEquals(DeviceIdProvider.getDeviceId(app), stored.getString("deviceId"));
    // The second submission is waited on so that exactly two are stored before the third is made.
    FeedbackActivity second = submit("Second note");
    Account.waitFor(second::isFinishing);

    FeedbackActivity third = submit("Third note");
    // No waiting here: the local limit dialog is expected right on the click. The size check below
    // shows the third note never reached the server.
    Dialog limit = ShadowDialog.getLatestDialog();
    String email = third.getString(R.string.support_email_value);
    assertEquals(third.getString(R.string.feedback_local_limit_message, email), message(limit));
    assertEquals(before + 2, server.feedback.size());
    // button2 is the dialog's negative button. After the looper is idled, it is expected to have
    // copied the support address to the clipboard.
    limit.findViewById(android.R.id.button2).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(email, clip.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void theServersRateLimit9002OffersTheSupportEmail() throws Exception {
    // Lowers the server's daily allowance to one, so the second submission is refused by the
    // server itself. The finally block puts 3 back for the other tests.
    server.feedbackPerDay = 1;
    try {
      Account.waitFor(submit("Accepted")::isFinishing);
      int stored = server.feedback.size();
      FeedbackActivity f = submit("Refused");
      // Unlike the local limit, this dialog only appears once the server has answered, so the test
      // polls for it.
      Account.waitFor(() -> ShadowDialog.getLatestDialog() != null);
      String email = f.getString(R.string.support_email_value);
      assertEquals(f.getString(R.string.feedback_rate_limited_message, email), message(ShadowDialog.getLatestDialog()));
      assertEquals(stored, server.feedback.size());
      // button1, the positive button, is expected to start an ACTION_SENDTO intent whose
      // scheme-specific part is the support address.
      ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      Intent mail = shadowOf(f).getNextStartedActivity();
      assertEquals(Intent.ACTION_SENDTO, mail.getAction());
      assertEquals(email, mail.getData().getSchemeSpecificPart());
    } finally {
      server.feedbackPerDay = 3;
    }
  }
}
