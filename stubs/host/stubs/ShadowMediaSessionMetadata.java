// Stand-in for the device's media session service, which Robolectric leaves out: the metadata a
// MediaSession sets is kept by its token, for its controllers to read (ShadowMediaControllerMetadata).
package stubs;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;

@Implements(MediaSession.class)
public class ShadowMediaSessionMetadata extends ShadowMediaSession {
  static final Map<MediaSession.Token, MediaMetadata> METADATA = Collections.synchronizedMap(new HashMap<>());

  @RealObject private MediaSession session;

  @Implementation
  protected void setMetadata(MediaMetadata metadata) {
    METADATA.put(session.getSessionToken(), metadata);
  }

  @Resetter
  public static void reset() {
    ShadowMediaSession.reset();
    METADATA.clear();
  }
}
