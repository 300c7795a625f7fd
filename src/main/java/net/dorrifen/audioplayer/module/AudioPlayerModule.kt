/*
 * Bridges a React Native JavaScript API to a bound Android MediaService that holds one sound at a
 * time. load turns the JavaScript map into a Sound, stores it with three flags and binds the
 * service. onServiceConnected then prepares that sound, starts the service in the foreground and
 * resolves the stored load promise. Commands reject until a binding is marked, while isPlaying,
 * isAnimated, getSound and getCode resolve false or null instead. destroy, reached from load,
 * release and invalidate, unbinds and stops the service and clears the binding state that every
 * call checks.
 */
package net.dorrifen.audioplayer.module

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import net.dorrifen.audioplayer.model.Sound
import net.dorrifen.audioplayer.service.MediaService

class AudioPlayerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), ServiceConnection {
  val context: ReactApplicationContext = reactContext
  private lateinit var serviceIntent: Intent
  private lateinit var sound: Sound
  private var mediaService: MediaService? = null
  /**
   * Held from load until the first onServiceConnected resolves it.
   */
  private var loadPromise: Promise? = null
  /**
   * Set true on every connection and false on disconnection or destroy; it decides whether each
   * bridge call reaches the service.
   */
  private var isServiceBound = false
  private var lowBatteryConsumption = false
  private var staticLoad = false
  private var keepSound = false

  override fun getName(): String {
    return NAME
  }

  /**
   * Commands and getCode run on the main dispatcher; four getters use getScope on the IO
   * dispatcher; invalidate cancels both scopes.
   */
  private val scope = MainScope()
  private val getScope = CoroutineScope(Dispatchers.IO)

  override fun onServiceConnected(name: ComponentName, service: IBinder) {
    // Work is posted to the main scope, so it runs after any load coroutine already running there.
    scope.launch {
      // Only the first connection prepares the sound and resolves the pending load
      if (mediaService == null) {
        val binder = service as MediaService.MediaBinder
        mediaService = binder.getService(this@AudioPlayerModule)
        mediaService?.prepare(sound, lowBatteryConsumption, staticLoad, keepSound)
        context.startForegroundService(serviceIntent)
        loadPromise?.resolve(null)
      }
      // Set outside the null check, so a reconnection marks the binding again without preparing
      // the sound a second time.
      isServiceBound = true
    }
  }

  override fun onServiceDisconnected(name: ComponentName) {
    scope.launch {
      isServiceBound = false
    }
  }

  /**
   * Returns true when it has rejected, so callers return at once. For example, play before load
   * rejects with player_not_initialized and never touches mediaService.
   */
  private fun verifyServiceBoundOrReject(promise: Promise): Boolean {
    if (!isServiceBound) {
      promise.reject(
        "player_not_initialized",
        "The player is not initialized. Call AudioPlayer.load first."
      )
      return true
    }
    return false
  }

  @ReactMethod
  fun load(data: ReadableMap, promise: Promise) = scope.launch {
    val soundBundle = Arguments.toBundle(data)
    if (soundBundle != null) {
      // sound and serviceIntent must be set before bindService, because onServiceConnected reads
      // them. A sound that lacks a required key rejects the promise.
      sound = try {
        Sound(context, soundBundle)
      } catch (e: Exception) {
        promise.reject("internal_error", e.message, e)
        return@launch
      }
      // A sound already loaded is released, so that the new one is prepared on a new binding.
      if (mediaService != null) destroy()
      // Bundle.getBoolean yields false for a missing key, so each flag is optional.
      lowBatteryConsumption = soundBundle.getBoolean("lowBatteryConsumption")
      staticLoad = soundBundle.getBoolean("staticLoad")
      keepSound = soundBundle.getBoolean("keepSound")
      loadPromise = promise
      serviceIntent = Intent(context, MediaService::class.java)
      // BIND_AUTO_CREATE creates the service if needed; the load promise stays pending until
      // onServiceConnected runs.
      context.bindService(serviceIntent, this@AudioPlayerModule, Context.BIND_AUTO_CREATE)
    } else {
      promise.reject("internal_error", "load arguments are not a Bundle.")
    }
  }

  @ReactMethod
  fun play(duration: Double, promise: Promise) = scope.launch {
    if (verifyServiceBoundOrReject(promise)) return@launch
    mediaService?.play(duration)
    promise.resolve(null)
  }

  @ReactMethod
  fun stop(duration: Double, promise: Promise) = scope.launch {
    if (verifyServiceBoundOrReject(promise)) return@launch
    mediaService?.stop(duration)
    promise.resolve(null)
  }

  /**
   * Callers check mediaService first, which is only set after a connection, so serviceIntent is
   * initialized when this runs.
   */
  fun destroy() {
    // Unbinding and stopping both happen because the service was bound and also started in the
    // foreground.
    context.unbindService(this)
    context.stopService(serviceIntent)
    mediaService = null
    isServiceBound = false
  }

  /** Called when the React instance is torn down: the bound and started service goes with it. */
  override fun invalidate() {
    if (mediaService != null) destroy()
    scope.cancel()
    getScope.cancel()
  }

  @ReactMethod
  fun release(promise: Promise) = scope.launch {
    if (verifyServiceBoundOrReject(promise)) return@launch
    destroy()
    promise.resolve(null)
  }

  @ReactMethod
  fun startAnimation(speed: Double, fromDepth: Double, toDepth: Double, promise: Promise) =
    scope.launch {
      if (verifyServiceBoundOrReject(promise)) return@launch
      mediaService?.startAnimation(speed, fromDepth, toDepth)
      promise.resolve(null)
    }

  @ReactMethod
  fun stopAnimation(promise: Promise) = scope.launch {
    if (verifyServiceBoundOrReject(promise)) return@launch
    mediaService?.stopAnimation()
    promise.resolve(null)
  }

  @ReactMethod
  fun setVolume(stem: Double, volume: Double, promise: Promise) = scope.launch {
    if (verifyServiceBoundOrReject(promise)) return@launch
    // JavaScript numbers arrive as Double: the stem is truncated, so 1.9 becomes stem 1, and the
    // volume is narrowed to Float.
    mediaService?.setVolume(stem.toInt(), volume.toFloat())
    promise.resolve(null)
  }

  @ReactMethod
  fun getVolumes(promise: Promise) = getScope.launch {
    if (verifyServiceBoundOrReject(promise)) return@launch
    // Each Float volume is widened to Double for the JavaScript array.
    promise.resolve(Arguments.fromList(mediaService?.getVolume()?.map { it.toDouble() }))
  }

  @ReactMethod
  fun isPlaying(promise: Promise) = getScope.launch {
    // A query before load resolves false instead of rejecting.
    if (!isServiceBound) {
      promise.resolve(false)
      return@launch
    }
    promise.resolve(mediaService?.isPlaying())
  }

  @ReactMethod
  fun isAnimated(promise: Promise) = getScope.launch {
    if (!isServiceBound) {
      promise.resolve(false)
      return@launch
    }
    promise.resolve(mediaService?.isAnimated())
  }

  @ReactMethod
  fun getSound(promise: Promise) = getScope.launch {
    if (!isServiceBound) {
      promise.resolve(null)
      return@launch
    }
    // The sound's Bundle is converted back into a JavaScript map.
    promise.resolve(Arguments.fromBundle(mediaService?.getSound()?.bundle))
  }

  @ReactMethod
  fun getCode(promise: Promise) = scope.launch {
    if (!isServiceBound) {
      promise.resolve(null)
      return@launch
    }
    // Unlike the other getters, this one runs on the main scope.
    promise.resolve(mediaService?.getSound()?.code)
  }

  companion object {
    const val NAME = "AudioPlayer"
    const val TAG = "AudioPlayer"
  }
}
