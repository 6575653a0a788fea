package bus;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.Map;

// The app's one event bus: a channel per key; an observer only gets values posted after it subscribed.
public final class LiveDataBus {
    public static final LiveDataBus INSTANCE = new LiveDataBus();
    private final Map<String, Channel> channels = new HashMap<>();

    public synchronized Channel with(String key) {
        Channel c = channels.get(key);
        if (c == null) channels.put(key, c = new Channel());
        return c;
    }

    public static final class Channel<T> extends MutableLiveData<T> {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Map<Observer, Observer> wrappers = new HashMap<>();
        private int version;

        public void post(Object value) {
            if (Looper.myLooper() == Looper.getMainLooper()) setValue((T) value);
            else main.post(() -> setValue((T) value));
        }

        @Override
        public void setValue(T value) {
            version++;
            super.setValue(value);
        }

        @Override
        public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
            super.observe(owner, wrap(observer));
        }

        @Override
        public void observeForever(@NonNull Observer<? super T> observer) {
            super.observeForever(wrap(observer));
        }

        @Override
        public void removeObserver(@NonNull Observer<? super T> observer) {
            Observer w = wrappers.remove(observer);
            if (w == null) wrappers.values().remove(w = observer);
            super.removeObserver(w);
        }

        private Observer<T> wrap(Observer<? super T> observer) {
            int start = version;
            Observer<T> w = v -> { if (version > start) observer.onChanged(v); };
            wrappers.put(observer, w);
            return w;
        }
    }
}
