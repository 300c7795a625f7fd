// Stand-in for the device's media session service, which Robolectric leaves out: a MediaController
// reads the metadata its session last set (ShadowMediaSessionMetadata), unless a test set its own.
package stubs;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;

@Implements(MediaController.class)
public class ShadowMediaControllerMetadata extends ShadowMediaController {
  @RealObject private MediaController controller;

  @Implementation
  @Override
  protected MediaMetadata getMetadata() {
    MediaMetadata metadata = super.getMetadata();
    return metadata != null ? metadata : ShadowMediaSessionMetadata.METADATA.get(controller.getSessionToken());
  }
}
