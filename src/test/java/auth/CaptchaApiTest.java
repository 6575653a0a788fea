/*
 * Starts the shared ApiServer, then drives CaptchaApi against it. A new captcha must have a
 * 300-wide background, a slider that fits vertically and a slider image that decodes from Base64.
 * Verifying offset -1 must give null, and an SMS request with an unissued captcha id must fail
 * with code 3007.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CaptchaApiTest {

  @Test
  public void theStandInServerAnswersTheAppsCaptchaClient() throws Exception {
    // The returned instance is unused; the call only makes sure the server is running before
    // CaptchaApi is built.
    ApiServer.shared();
    CaptchaApi api = new CaptchaApi(RuntimeEnvironment.getApplication());
    CaptchaData captcha = api.generateCaptcha();
    assertEquals(300, captcha.bgWidth);
    // The slider's top plus a height of 50 must stay inside the background, e.g. bgHeight 150
    // allows sliderY from 0 to 100.
    assertTrue(captcha.sliderY >= 0 && captcha.sliderY + 50 <= captcha.bgHeight);
    assertTrue(android.util.Base64.decode(captcha.sliderImage, android.util.Base64.DEFAULT).length > 0);
    assertNull(api.verifyCaptcha(-1, captcha.captchaId));
    assertEquals(3007, api.requestSms("13800000000", "no-captcha").code);
  }
}
