package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.SeekBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import auth.AuthApiClient;
import auth.AuthRepository;
import auth.AuthManager;
import com.solmenix.archiveshot.BuildConfig;
import com.solmenix.archiveshot.R;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;
import standin.ApiServer;

/** Account test helpers: wait on the main looper, pass the slider captcha, sign in a user of the stand-in. */
public final class Account {
  private Account() {}

  /**
   * "139" plus eight zero-padded digits: 42 gives "13900000042", always 11 digits.
   */
  public static String newPhone() {
    return "139" + String.format("%08d", new Random().nextInt(100_000_000));
  }

  /** Runs the main looper (and its clock) until the app's worker threads have answered. */
  public static void waitFor(BooleanSupplier done) throws InterruptedException {
    // At most 300 rounds of 50 ms looper time plus 10 ms of real sleep, so worker threads get to
    // run: about 15 s of looper time and 3 s of wall time.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(10);
    }
    // Fails the test if the condition never came true.
    assertTrue(done.getAsBoolean());
  }

  /** Drags the captcha shown under {@code tag} to {@code offset} px from its gap and lets it go. */
  public static DialogFragment dragCaptcha(FragmentManager fm, String tag, int offset) throws Exception {
    ApiServer server = ApiServer.shared();
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment captcha = (DialogFragment) fm.findFragmentByTag(tag);
    SeekBar bar = captcha.requireView().findViewById(R.id.sb_captcha_slider);
    // Exactly one captcha must be issued, so its stored gap can be read unambiguously.
    waitFor(() -> bar.isEnabled() && server.captchas.size() == 1);
    // The gap from the server plus offset; offset 0 lands on it exactly.
    bar.setProgress(server.captchas.values().iterator().next() + offset);
    // setProgress does not fire the release, so it is called by hand.
    shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    return captcha;
  }

  /** Passes the captcha: the dialog closes and hands its token on. */
  public static void passCaptcha(FragmentManager fm, String tag) throws Exception {
    DialogFragment captcha = dragCaptcha(fm, tag, 0);
    // The dialog is gone once it has been dismissed.
    waitFor(() -> captcha.getDialog() == null);
  }

  /** Signs the user in on this install through the app's own client and repository. */
  public static void signIn(Context context, String identifier, String password) throws Exception {
    AuthRepository repository = AuthManager.getInstance(context).repository;
    repository.saveLoginResponse(repository.apiClient.postJson(BuildConfig.API_BASE_URL + "/auth/login/password",
        AuthApiClient.buildJsonBody("identifier", identifier, "password", password)));
  }
}
