// Stand-in for SoLoader, which loads React Native's native libraries (built for Android devices
// only): init and loadLibrary do nothing.
package stubs.react;

import android.content.Context;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, int flags) {}

  @Implementation
  protected static void init(Context context, boolean nativeExopackage) {}

  @Implementation
  protected static boolean loadLibrary(String shortName) {
    return true;
  }

  @Implementation
  protected static boolean loadLibrary(String shortName, int loadFlags) {
    return true;
  }
}
