// Stand-in for ReactBridge.staticInit, which loads React Native's native bridge library
// (reactnativejni, built for Android devices only): it does nothing.
package stubs.react;

import com.facebook.react.bridge.ReactBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactBridge.class)
public class ShadowReactBridge {
  @Implementation
  protected static void staticInit() {}
}
