/*
 * Pins InputValidator's rules by example. Passwords must be 8 to 20 characters and mix letters
 * with digits. Usernames must start with a letter, hold no inner space and not look like a phone
 * number. PHONE_PATTERN accepts exactly 11 digits that begin with 1.
 */
package auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InputValidatorTest {

  @Test
  public void passwordNeedsLettersAndDigitsWithinEightToTwenty() {
    assertTrue(InputValidator.isValidPassword("abcd1234"));
    assertFalse(InputValidator.isValidPassword("abcdefgh"));
    assertFalse(InputValidator.isValidPassword("12345678"));
    // Both letters and digits are present, but six characters is below the minimum, so length
    // alone rejects it.
    assertFalse(InputValidator.isValidPassword("abc123"));
    // Twenty-one characters, one past the upper bound.
    assertFalse(InputValidator.isValidPassword("abcdefghij1234567890x"));
    assertFalse(InputValidator.isValidPassword(null));
  }

  @Test
  public void usernameStartsWithALetterAndIsNoPhoneNumber() {
    // Leading and trailing spaces do not make a name invalid, unlike the inner space checked
    // below.
    assertTrue(InputValidator.isValidUsername(" abc1 "));
    assertTrue(InputValidator.isValidUsername("user_name.2"));
    assertFalse(InputValidator.isValidUsername("1abc"));
    // Starts with a letter yet is rejected, so a three-character name does not pass.
    assertFalse(InputValidator.isValidUsername("abc"));
    assertFalse(InputValidator.isValidUsername("ab c1"));
    // An 11-digit phone number is refused as a username.
    assertFalse(InputValidator.isValidUsername("13800000000"));
    assertFalse(InputValidator.isValidUsername(null));
  }

  @Test
  public void phoneIsElevenDigitsStartingWithOne() {
    assertTrue(InputValidator.PHONE_PATTERN.matcher("13800000000").matches());
    assertFalse(InputValidator.PHONE_PATTERN.matcher("23800000000").matches());
    // Ten digits, one short of the required eleven.
    assertFalse(InputValidator.PHONE_PATTERN.matcher("1380000000").matches());
  }
}
