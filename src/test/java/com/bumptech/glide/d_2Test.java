/*
 * Checks that d_2.formatTime shows milliseconds as zero-padded mm:ss and drops partial seconds:
 * 65,999 ms gives "01:05".
 */
package com.bumptech.glide;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class d_2Test {

  @Test
  public void formatsMillisAsMinutesAndSeconds() {
    assertEquals("00:00", d_2.formatTime(0));
    assertEquals("01:05", d_2.formatTime(65_999));
    assertEquals("12:00", d_2.formatTime(720_000));
  }
}
