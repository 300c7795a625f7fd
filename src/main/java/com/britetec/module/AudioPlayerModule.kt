/*
 * Exposes a bound media service to JavaScript as a React Native module. load turns the JS map into
 * a Sound and binds the service. onServiceConnected then prepares that sound, starts the service
 * in the foreground and resolves the stored load promise. Playback and volume calls run on the
 * main scope and reject until isServiceBound is true. The IO-scope getters, and getCode on the
 * main scope, resolve false or null instead. release and invalidate both unbind and stop the
 * service, and load does the same before rebinding.
 */
package com.britetec.module

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder

import com.britetec.player.PlayerPool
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

/**
 * The module passes itself to bindService, so the service's connect and disconnect callbacks
 * arrive here.
 */
class AudioPlayerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), ServiceConnection {

  private val TAG = "AudioPlayer"

  // Main vars
  private val context: ReactApplicationContext

  /**
   * Assigned by load before bindService, so onServiceConnected can read it.
   */
  private lateinit var sound: Sound
  private var mediaService: MediaService? = null
  /**
   * The same intent is used to bind, start and stop the service, so teardown needs the one that
   * load created.
   */
  private lateinit var serviceIntent: Intent // From/To the service
  /**
   * Resolved only on the first connection after a load, when mediaService is still null.
   */
  private var loadPromise: Promise? = null

  private var playerPool: PlayerPool? = null
  /**
   * Gate read by verifyServiceBoundOrReject and the getters. It becomes true on every connection,
   * even when mediaService was already set.
   */
  private var isServiceBound = false

  /**
   * Main-dispatcher coroutines run one at a time, so load, the connection callbacks and release
   * change the service fields in order.
   */
  private val scope = MainScope()

  // Scope for GETTERS operations on IO thread
  private val getScope = CoroutineScope(Dispatchers.IO)

  init {
    this.context = reactContext
  }

  // Service Connection
  override fun onServiceConnected(name: ComponentName, service: IBinder) {
    // The binder callback is moved onto the main scope to keep the field updates in that same
    // order.
    scope.launch {
      // -- Impossible to set/load sound twice (can lead to silent error) -- //
      if (this@AudioPlayerModule.mediaService == null) {
        val binder = service as MediaService.MediaBinder
        // Builds a new instance of the module class from the other package on the same context.
        this@AudioPlayerModule.mediaService = binder.getService(net.dorrifen.audioplayer.module.AudioPlayerModule(context))
        this@AudioPlayerModule.mediaService?.prepare(sound, false, false, false)

        // Starting the bound service also makes it a started service. That is why each teardown
        // path calls both unbindService and stopService.
        this@AudioPlayerModule.context.startForegroundService(this@AudioPlayerModule.serviceIntent)
        this@AudioPlayerModule.loadPromise?.resolve(null)
      }

      this@AudioPlayerModule.isServiceBound = true
    }
  }

  override fun onServiceDisconnected(name: ComponentName) {
    scope.launch {
      this@AudioPlayerModule.isServiceBound = false
    }
  }

  // Utils
  private fun verifyServiceBoundOrReject(promise: Promise): Boolean {
    // Returns true when it has already rejected, so callers just return. Before any load, play
    // rejects with player_not_initialized.
    return if (!this@AudioPlayerModule.isServiceBound) {
      promise.reject("player_not_initialized", "The player is not initialized. Call AudioPlayer.load first.")
      true
    } else {
      false
    }
  }

  @ReactMethod
  fun load(data: ReadableMap, promise: Promise) = scope.launch {
    // Reading sound properties (ReadableMap -> Bundle)
    val soundBundle: Bundle = Arguments.toBundle(data)
      ?: return@launch promise.reject("internal_error", "load arguments are not a Bundle.")

    // Sound instantiation (and init)
    this@AudioPlayerModule.sound = Sound(this@AudioPlayerModule.context, soundBundle)

    // A sound already loaded is released, so that the new one is prepared on a new binding.
    if (mediaService != null) {
      // The old binding is dropped first, so the new bind goes through onServiceConnected with a
      // null mediaService and prepares the new sound.
      this@AudioPlayerModule.context.unbindService(this@AudioPlayerModule)
      this@AudioPlayerModule.context.stopService(this@AudioPlayerModule.serviceIntent)
      mediaService = null
      isServiceBound = false
    }

    // load's promise, resolved once the service is connected
    this@AudioPlayerModule.loadPromise = promise

    // Media Service binding
    this@AudioPlayerModule.serviceIntent = Intent(this@AudioPlayerModule.context, MediaService::class.java)
    // BIND_AUTO_CREATE creates the service if needed. The promise resolves later, in
    // onServiceConnected, not when this coroutine ends.
    this@AudioPlayerModule.context.bindService(
      this@AudioPlayerModule.serviceIntent,
      this@AudioPlayerModule,
      Context.BIND_AUTO_CREATE)
  }

  @ReactMethod
  fun play(duration: Double, promise: Promise) = scope.launch {
    // Service bound verification
    if (verifyServiceBoundOrReject(promise)) return@launch

    mediaService?.play(duration)
    promise.resolve(null)
  }

  @ReactMethod
  fun stop(duration: Double, promise: Promise) = scope.launch {
    // Service bound verification
    if (verifyServiceBoundOrReject(promise)) return@launch

    mediaService?.stop(duration)
    promise.resolve(null)
  }

  @ReactMethod
  fun release(promise: Promise) = scope.launch {
    // Service bound verification
    if (verifyServiceBoundOrReject(promise)) return@launch

    this@AudioPlayerModule.context.unbindService(this@AudioPlayerModule)
    this@AudioPlayerModule.context.stopService(this@AudioPlayerModule.serviceIntent)

    mediaService = null
    isServiceBound = false

    promise.resolve(null)
  }

  // Called when the React instance is torn down: the bound and started service goes with it.
  override fun invalidate() {
    // serviceIntent is lateinit and set only by load. A non-null mediaService means a load has run
    // and a binding exists to undo.
    if (mediaService != null) {
      context.unbindService(this)
      context.stopService(serviceIntent)
    }
    scope.cancel()
    getScope.cancel()
  }

  // SOUND MODIFICATION
  @ReactMethod
  fun setVolume(stem: Double, volume: Double, promise: Promise) = scope.launch {
    // Service bound verification
    if (verifyServiceBoundOrReject(promise)) return@launch

    // JS numbers arrive as Double. The stem index is truncated, so 2.9 becomes stem 2.
    mediaService?.setVolume(stem.toInt(), volume.toFloat())
    promise.resolve(null)
  }

  @ReactMethod
  fun getVolumes(promise: Promise) = getScope.launch {
    // Service bound verification
    if (verifyServiceBoundOrReject(promise)) return@launch

    // Each Float volume is widened to Double for the bridge array.
    promise.resolve(Arguments.fromList(mediaService?.getVolume()?.map { it.toDouble() }))
  }

  // GETTERS
  @ReactMethod
  fun isPlaying(promise: Promise) = getScope.launch {
    // Not bound yet: report not playing instead of rejecting
    if (!this@AudioPlayerModule.isServiceBound) {
      promise.resolve(false)
      return@launch
    }

    // Resolves null if the service reference is gone while the flag is still set.
    promise.resolve(mediaService?.isPlaying())
  }

  @ReactMethod
  fun getSound(promise: Promise) = getScope.launch {
    if (!this@AudioPlayerModule.isServiceBound) {
      promise.resolve(null)
      return@launch
    }

    // The service's current Sound bundle is converted back into a JS map.
    promise.resolve(Arguments.fromBundle(mediaService?.getSound()?.bundle))
  }

  @ReactMethod
  fun getCode(promise: Promise) = scope.launch {
    if (!this@AudioPlayerModule.isServiceBound) {
      promise.resolve(null)
      return@launch
    }

    // Unlike the other getters, this one runs on the main scope.
    promise.resolve(mediaService?.getSound()?.code)
  }

  /**
   * The name JavaScript uses to find this module.
   */
  override fun getName(): String = NAME

  companion object {
    const val NAME = "AudioPlayer"
  }
}
