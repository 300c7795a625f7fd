// Stand-in for a React Native app that hosts the AudioPlayer module, under Robolectric: the
// ReactApplication, a ReactApplicationContext whose JS side is a recorder that prints the events it
// receives, promises as JS holds them, the device's audio files (Robolectric's media shadows), and
// Android's part in creating, binding, starting, unbinding and stopping MediaService.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import net.dorrifen.audioplayer.AudioPlayerPackage;
import net.dorrifen.audioplayer.module.AudioPlayerModule;
import net.dorrifen.audioplayer.service.MediaService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

public final class ReactHost {
  /** The host app's Application: a ReactApplication whose packages are AudioPlayerPackage. */
  public static class App extends Application implements ReactApplication {
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
      @Override
      public boolean getUseDeveloperSupport() {
        return false;
      }

      @Override
      protected List<ReactPackage> getPackages() {
        return Collections.singletonList(new AudioPlayerPackage());
      }
    };

    /** Android's part when the service is stopped, done at once so that a later bind gets the next one. */
    Runnable onServiceStopped = () -> {};

    @Override
    public ReactNativeHost getReactNativeHost() {
      return reactNativeHost;
    }

    @Override
    public boolean stopService(Intent intent) {
      boolean stopped = super.stopService(intent);
      onServiceStopped.run();
      return stopped;
    }
  }

  /** An event the JS side received through RCTDeviceEventEmitter.emit. */
  public static final class Event {
    public final String name;
    public final Object data;

    Event(String name, Object data) {
      this.name = name;
      this.data = data;
    }

    @Override
    public String toString() {
      return data == null ? name : name + " " + data;
    }
  }

  /**
   * A promise as JS holds it: what it settled with, printed when it settles. A rejection's error
   * map is a native map (empty here), so its code and message are kept as PromiseImpl gets them.
   */
  public static final class JsPromise {
    public final String call;
    public final PromiseImpl promise;
    public volatile boolean resolved;
    /** The resolved value. */
    public volatile Object value;
    public volatile String code;
    public volatile String message;
    private final CountDownLatch settled = new CountDownLatch(1);

    JsPromise(String call) {
      this.call = call;
      this.promise = new PromiseImpl(args -> settle(true, args), args -> settle(false, args)) {
        @Override
        public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
          JsPromise.this.code = code;
          JsPromise.this.message = message;
          super.reject(code, message, throwable, userInfo);
        }
      };
    }

    private void settle(boolean resolved, Object[] args) {
      this.resolved = resolved;
      this.value = resolved && args.length > 0 ? args[0] : null;
      System.out.println("  " + call + (resolved ? " resolved: " + value : " rejected: " + code + " " + message));
      settled.countDown();
    }
  }

  public static final int SAMPLE_RATE = 8000;

  public final Application app = RuntimeEnvironment.getApplication();
  /** Every event the JS side received, in order. */
  public final List<Event> events = Collections.synchronizedList(new ArrayList<>());
  public final ReactApplicationContext reactContext = new ReactApplicationContext(app);
  public final AudioPlayerModule module;
  /** The service Android created for the module's binding; a new one after each destroy. */
  public ServiceController<MediaService> service;
  private int startId;
  private boolean bound;

  public ReactHost() {
    reactContext.initializeWithInstance(jsSide());
    // The host's React instance runs on this context (HeadlessJsTaskService starts its task there).
    try {
      Field current = ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
      current.setAccessible(true);
      current.set(((ReactApplication) app).getReactNativeHost().getReactInstanceManager(), reactContext);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    module = (AudioPlayerModule) new AudioPlayerPackage().createNativeModules(reactContext).get(0);
    createService();
    // The module unbinds before it stops the service, which Android then destroys.
    ((App) app).onServiceStopped = () -> {
      service.unbind().destroy();
      createService();
    };
  }

  /** Calls the module as JS does, with a new promise, and waits until the promise settles. */
  public JsPromise call(String call, Consumer<Promise> method) {
    System.out.println("JS -> " + AudioPlayerModule.NAME + "." + call);
    JsPromise promise = new JsPromise(call);
    method.accept(promise.promise);
    long end = System.currentTimeMillis() + 20_000;
    try {
      while (!promise.settled.await(5, TimeUnit.MILLISECONDS)) {
        idle();
        if (System.currentTimeMillis() > end) {
          throw new AssertionError(call + " never settled");
        }
      }
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    idle();
    return promise;
  }

  /**
   * Runs what is due on the main thread, then does Android's part: delivers the intents started
   * with startService/startForegroundService to onStartCommand.
   */
  public void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    // Robolectric lists a bind among the started services too; Android starts nothing for it.
    boolean nowBound = shadowOf(app).getBoundServiceConnections().contains(module);
    if (nowBound && !bound) {
      shadowOf(app).getNextStartedService();
    }
    bound = nowBound;
    Intent started;
    while ((started = shadowOf(app).getNextStartedService()) != null) {
      service.withIntent(started).startCommand(0, ++startId);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Android creates the service on a bind: built here, its binder handed to bindService. */
  private void createService() {
    service = Robolectric.buildService(MediaService.class).create();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, MediaService.class), service.get().onBind(null));
  }

  /**
   * The device's audio files: count short tones given to Robolectric's MediaExtractor (pair i and
   * i + 10 differ in length); returns their URIs.
   */
  public static ArrayList<String> addTracks(Context context, int count) {
    ArrayList<String> uris = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      uris.add(addTrack(context, "file:///sdcard/Music/stem_" + i + ".pcm", 400 + 40 * (i % 10) + (i >= 10 ? 100 : 0)));
    }
    return uris;
  }

  /** One audio file of the device at uri: a mono 16-bit 440 Hz tone of ms milliseconds. */
  public static String addTrack(Context context, String uri, long ms) {
    MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, SAMPLE_RATE, 1);
    format.setLong(MediaFormat.KEY_DURATION, ms * 1000);
    byte[] samples = new byte[(int) (SAMPLE_RATE * ms / 1000) * 2];
    for (int n = 0; n < samples.length / 2; n++) {
      short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / SAMPLE_RATE));
      samples[2 * n] = (byte) v;
      samples[2 * n + 1] = (byte) (v >> 8);
    }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, Uri.parse(uri), null), format, samples);
    return uri;
  }

  /**
   * The JS side: a CatalystInstance whose queues run tasks at once and whose JS modules record
   * and print every call (RCTDeviceEventEmitter.emit is kept in events).
   */
  private CatalystInstance jsSide() {
    MessageQueueThread queue = proxy(MessageQueueThread.class, (p, m, a) -> {
      switch (m.getName()) {
        case "runOnQueue":
          ((Runnable) a[0]).run();
          return true;
        case "callOnQueue":
          FutureTask<?> task = new FutureTask<>((Callable<?>) a[0]);
          task.run();
          return task;
        case "isOnThread":
        case "isIdle":
          return true;
        default:
          return null;
      }
    });
    ReactQueueConfiguration queues = proxy(ReactQueueConfiguration.class, (p, m, a) -> queue);
    return proxy(CatalystInstance.class, (p, m, a) -> {
      switch (m.getName()) {
        case "getReactQueueConfiguration":
          return queues;
        case "getJSModule":
          return jsModule((Class<?>) a[0]);
        default:
          return null;
      }
    });
  }

  private Object jsModule(Class<?> jsInterface) {
    return proxy(jsInterface, (p, m, a) -> {
      if (m.getName().equals("emit")) {
        events.add(new Event((String) a[0], a[1]));
      }
      System.out.println("  JS <- " + jsInterface.getSimpleName() + "." + m.getName() + Arrays.toString(a));
      return null;
    });
  }

  /** A proxy of an interface; a null answer to a method that returns a primitive becomes its zero. */
  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
      if (m.getDeclaringClass() == Object.class) {
        return objectMethod(type, p, m, a);
      }
      Object result = handler.invoke(p, m, a);
      return result == null ? zero(m.getReturnType()) : result;
    });
  }

  private static Object objectMethod(Class<?> type, Object proxy, Method m, Object[] a) {
    switch (m.getName()) {
      case "equals":
        return proxy == a[0];
      case "hashCode":
        return System.identityHashCode(proxy);
      default:
        return "JS " + type.getSimpleName();
    }
  }

  private static Object zero(Class<?> type) {
    if (type == boolean.class) return false;
    if (type == int.class) return 0;
    if (type == long.class) return 0L;
    if (type == double.class) return 0.0;
    if (type == float.class) return 0f;
    return null;
  }
}
