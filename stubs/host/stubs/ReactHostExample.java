// Stand-in for a React Native app using the AudioPlayer module (its bridge and JS engine cannot run
// here): the host's part only, printing each step. Run it with
// mvn -B test -Dtest=ReactHostExample -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReactHost.App.class)
public class ReactHostExample {
  @Test
  public void run() throws InterruptedException {
    ReactHost host = new ReactHost();
    JavaOnlyMap sound = JavaOnlyMap.of(
        "code", "rain",
        "title", "Rain",
        "category", "Nature",
        "artwork", "file:///sdcard/Pictures/rain.png",
        "assets", JavaOnlyArray.from(ReactHost.addTracks(host.app, 20)),
        "stretchs", JavaOnlyArray.of(1, 1, 1, 1, 1, 1.5, 1.5, 1.5, 1.5, 1.5),
        "volumes", JavaOnlyArray.of(1, 0.9, 0.8, 0.7, 0.6, 0.5, 0.4, 0.3, 0.2, 0.1));

    host.call("load(sound)", p -> host.module.load(sound, p));
    host.call("play(200)", p -> host.module.play(200.0, p));
    host.call("isPlaying()", p -> host.module.isPlaying(p));
    host.call("setVolume(2, 0.5)", p -> host.module.setVolume(2.0, 0.5, p));
    host.call("getVolumes()", p -> host.module.getVolumes(p));
    host.call("stop(200)", p -> host.module.stop(200.0, p));
    Thread.sleep(400);
    host.call("isPlaying()", p -> host.module.isPlaying(p));
    host.call("release()", p -> host.module.release(p));
  }
}
