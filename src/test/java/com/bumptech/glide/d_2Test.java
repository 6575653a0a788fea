package com.bumptech.glide;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import app.archive.PreferenceStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class d_2Test {

  @Test
  public void photosTodayCountAndRestartOnANewDay() {
    Context ctx = RuntimeEnvironment.getApplication();
    int before = d_2.z(ctx);
    d_2.countPhoto(ctx);
    d_2.countPhoto(ctx);
    assertEquals(before + 2, d_2.z(ctx));

    PreferenceStore.getInstance(ctx).putString("PHOTO_COUNT_DAY", "20000101");
    assertEquals(0, d_2.z(ctx));
    d_2.countPhoto(ctx);
    assertEquals(1, d_2.z(ctx));
  }

  @Test
  public void formatsMillisAsMinutesAndSeconds() {
    assertEquals("00:00", d_2.n(0));
    assertEquals("01:05", d_2.n(65_999));
    assertEquals("12:00", d_2.n(720_000));
  }
}
