package bus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.lifecycle.Observer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveDataBusTest {

  @Test
  public void deliversNewValuesOnlyAndNoReplay() throws Exception {
    List<Object> early = new ArrayList<>();
    List<Object> late = new ArrayList<>();
    LiveDataBus.INSTANCE.with("k").observeForever((Observer<Object>) early::add);
    LiveDataBus.INSTANCE.with("k").post("a");
    Observer<Object> lateObserver = late::add;
    LiveDataBus.INSTANCE.with("k").observeForever(lateObserver);
    assertEquals(List.of("a"), early);
    assertEquals(List.of(), late);

    Thread worker = new Thread(() -> LiveDataBus.INSTANCE.with("k").post("b"));
    worker.start();
    worker.join();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("a", "b"), early);
    assertEquals(List.of("b"), late);

    LiveDataBus.INSTANCE.with("k").removeObserver(lateObserver);
    LiveDataBus.INSTANCE.with("k").post("c");
    assertEquals(List.of("b"), late);
  }

  @Test
  public void resetAfterHandlingStillLetsTheNextEventThrough() {
    List<Object> seen = new ArrayList<>();
    LiveDataBus.INSTANCE.with("r").observeForever(new Observer<Object>() {
      @Override
      public void onChanged(Object v) {
        seen.add(v);
        if (Boolean.TRUE.equals(v)) LiveDataBus.INSTANCE.with("r").post(false);
      }
    });
    LiveDataBus.INSTANCE.with("r").post(true);
    LiveDataBus.INSTANCE.with("r").post(true);
    assertEquals(List.of(true, false, true, false), seen);
  }
}
