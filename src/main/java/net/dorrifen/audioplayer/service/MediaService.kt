/*
 * Runs audio playback as a foreground service that a React Native module binds to. The module
 * binds, gets the service through MediaBinder.getService (which also stores the module), then
 * calls prepare to build a PlayerPool, a media session, the notification channel and a foreground
 * notification. Calls such as play, stop and setVolume go to the pool and are reported to
 * JavaScript through emit as device events. The notification's single play or pause button sends
 * an intent back to this service, and onStartCommand turns it into play or stop before starting
 * the headless JS task. onUnbind releases the pool and session so that a later bind starts over.
 */
package net.dorrifen.audioplayer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.os.bundleOf

import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.views.imagehelper.ResourceDrawableIdHelper

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.dorrifen.audioplayer.model.Sound
import net.dorrifen.audioplayer.module.AudioPlayerModule
import net.dorrifen.audioplayer.player.PlayerPool

class MediaService : HeadlessJsTaskService() {

  /**
   * Handed out by onBind. The binding module must call getService, because emit and loadArtwork
   * read the module that it stores.
   */
  inner class MediaBinder : Binder() {
    fun getService(module: AudioPlayerModule): MediaService {
      this@MediaService.module = module
      return this@MediaService
    }
  }

  companion object {
    const val TASK_KEY = "AudioPlayer"
    const val EVENT_PLAY = "EVENT_PLAY"
    const val EVENT_PAUSE = "EVENT_PAUSE"
    const val EVENT_STOP = "EVENT_STOP"
    const val EVENT_VOLUME = "EVENT_VOLUME"
    const val EVENT_SOUND_LOADED = "EVENT_SOUND_LOADED"
    const val EVENT_SOUND_RELEASED = "EVENT_SOUND_RELEASED"

    const val NOTIFICATION_ACTION_PLAY = "ACTION_PLAY"
    const val NOTIFICATION_ACTION_PAUSE = "ACTION_PAUSE"
  }

  private val TAG = "AudioPlayer"
  private val binder = MediaBinder()
  private val scope = MainScope()
  private var module: AudioPlayerModule? = null
  private var playerPool: PlayerPool? = null
  /**
   * Set by prepare. When true, removing the app's task leaves the sound and the service running
   * (see onTaskRemoved).
   */
  private var keepSound = false
  private var mediaSession: MediaSessionCompat? = null
  private val channelId = "audio_player_channel"
  val notificationId = 1
  /**
   * Replaced on every build. It is the object passed to startForeground and to notify under
   * notificationId.
   */
  lateinit var notification: Notification
  var notificationManager: NotificationManager? = null
  /**
   * Assigned only in prepare, so calling getSound before the first prepare throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var sessionSound : Sound
  // The state the notification's button shows, set at each play and stop while the players still
  // start or stop on their own threads.
  private var notificationPlaying = false

  /**
   *  Get the sound of the current session
   */
  fun getSound(): Sound {
    return sessionSound
  }



  /**
   * Prepares the audio player
   *
   */
  fun prepare(sound: Sound, lowBatteryConsumption: Boolean, staticLoad: Boolean, keepSound: Boolean) {
    // Only the first prepare after creation, or after onUnbind, does anything. While a pool
    // exists, later calls are ignored, including their keepSound value.
    if (playerPool == null) {
      playerPool = PlayerPool(
        this,
        sound.assets,
        sound.stretchs,
        sound.volumes,
        lowBatteryConsumption,
        staticLoad
      )
      this.keepSound = keepSound
      playerPool?.prepare()
      emit(EVENT_SOUND_LOADED, bundleOf("sound" to sound.bundle))
      sessionSound = sound
      // The session must exist before startForegrounding, since buildNotification writes metadata
      // to it and uses its token.
      mediaSession = MediaSessionCompat(this, "AudioMediaService").apply {
        isActive = true
      }
      // The channel is created first because that step also sets notificationManager.
      // showNotification dereferences notificationManager with !!, and the channel must exist
      // before anything is posted on it.
      createNotificationChannel()
      startForegrounding(sound)
    }
  }

  /**
   *  Start playback
   */
  fun play(duration: Double) {
    // Without a prepared pool, the call does nothing and emits no event.
    playerPool?.let {
      it.play(duration)
      updateNotificationPlaying(true)
      emit(EVENT_PLAY)
    }
  }

  private fun startForegrounding(sound: Sound) {
    showNotification(sound.title, sound.category, sound.artwork)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From Android Q on, the media-playback service type is passed explicitly; older versions
      // use the two-argument form.
      startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    } else {
      startForeground(notificationId, notification)
    }
  }

  // Helper to load the artwork
  private fun loadArtwork(artworkUri: String): Bitmap? {
    return try {
      // Any URI starting with http, https included, is fetched over the network. This runs on the
      // IO dispatcher from showNotification.
      if (artworkUri.startsWith("http")) {
        val connection = URL(artworkUri).openConnection()
        connection.connect()
        val inputStream = connection.getInputStream()
        val bitmap = BitmapFactory.decodeStream(inputStream)
        inputStream.close()
        bitmap
      } else {
        // Get the drawable resource, or fall back to a local file
        val resourceDrawable: Drawable? = ResourceDrawableIdHelper.getInstance().getResourceDrawable(
          module!!.context,
          artworkUri
        )
        if (resourceDrawable is BitmapDrawable) {
          resourceDrawable.bitmap
        } else {
          BitmapFactory.decodeFile(artworkUri.replace("file://", ""))
        }
      }
    } catch (e: Exception) {
      // Every failure ends here and yields null, including a module that was never set for the
      // resource lookup. The notification then stays without artwork.
      Log.w(TAG, "Could not load the artwork", e)
      null
    }
  }
  // Helper function to update notification when playback starts
  private fun updateNotificationPlaying(isPlaying: Boolean) {
    // The shown state is recorded first, so an artwork load that finishes later rebuilds the
    // notification with this button.
    notificationPlaying = isPlaying
    // Get the current metadata from the media session
    val metadata = mediaSession!!.controller.metadata
    // Title, category and artwork are read back from the session metadata stored by the last
    // buildNotification. The rebuilt notification keeps them, and only the button changes.
    val title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
    val category = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM) // Or use a category key
    val artwork = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART)

    // We can safely update the notification without a null check
    // since we know metadata cannot be null at this point
    this.notification = this.buildNotification(
      title,
      category,
      isPlaying,
      artwork,
    )
    notificationManager!!.notify(notificationId, notification)
  }

  /**
   * Show the media notification
   */
  private fun showNotification(title: String, category: String, artworkUri: Uri, isPlaying: Boolean = false) {
    notificationPlaying = isPlaying
    // Build initial notification with no artwork
    this.notification = this.buildNotification(
      title,
      category,
      isPlaying,
    )
    // This first notify shows the text and the button at once, without waiting for the artwork.
    notificationManager!!.notify(notificationId, this.notification)

    // Asynchronously load and update artwork if available
    // If it loads fine, it will update the notification to display it
    scope.launch(Dispatchers.IO) {
      // The load runs under MainScope's job, which onDestroy cancels. The rebuild and the notify
      // switch back to Main.
      try {
        val artwork = loadArtwork(artworkUri.toString())
        withContext(Dispatchers.Main) {
          // The button keeps the state it shows: a play or stop may have come meanwhile.
          this@MediaService.notification = this@MediaService.buildNotification(
            title,
            category,
            notificationPlaying,
            artwork,
          )
          notificationManager!!.notify(notificationId, this@MediaService.notification)
        }
      } catch (e: Exception) {
        Log.e(TAG, "Error loading artwork", e)
      }
    }
  }

  /**
   * Create a specific notification action button
   */
  private fun createAction(icon: Int, title: String, actionCode: Long): NotificationCompat.Action {
    // The request code is the action code as an Int, which keeps the play and pause PendingIntents
    // distinct. FLAG_CANCEL_CURRENT then replaces only the intent with the same code.
    return NotificationCompat.Action.Builder(
      icon,
        title,
      PendingIntent.getService(this, actionCode.toInt(), Intent(this, MediaService::class.java).apply {
        // The intent action is the string that onStartCommand matches. Any other code leaves it
        // null, and onStartCommand ignores a null action.
        action = when(actionCode) {
          PlaybackStateCompat.ACTION_PLAY -> NOTIFICATION_ACTION_PLAY
          PlaybackStateCompat.ACTION_PAUSE -> NOTIFICATION_ACTION_PAUSE
          else -> null
        }
      }, PLAY_NOTIFICATION_FLAGS)
    ).build()
  }

  /**
   * Create a new media notification
   */
  fun buildNotification(title: String, category: String, isPlaying: Boolean, artwork: Bitmap? = null): Notification {
    // Prepare Metadata
    val metadata = MediaMetadataCompat.Builder()
      .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
      .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, category) // optional
      .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork)
      .build()
    // Storing the metadata on the session is a side effect; updateNotificationPlaying relies on it
    // to rebuild the notification later.
    mediaSession!!.setMetadata(metadata)

    // Play / Pause actions
    val actionPlay = createAction(android.R.drawable.ic_media_play, "Play", PlaybackStateCompat.ACTION_PLAY)
    val actionPause = createAction(android.R.drawable.ic_media_pause, "Pause", PlaybackStateCompat.ACTION_PAUSE)
    // Only one action is added: pause while playing, play otherwise.
    val action = if (isPlaying) actionPause else actionPlay

    // getLaunchIntentForPackage can return null. The flags reuse an existing activity instance on
    // tap instead of starting another.
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      this.action = Intent.ACTION_VIEW
    }
    // Open the app when the notification is tapped
    val pendingIntent =  PendingIntent.getActivity(this, 0, launchIntent, PLAY_NOTIFICATION_FLAGS)

    val builder = NotificationCompat.Builder(this, channelId)
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle(title)
      .setContentText(category)
      .setLargeIcon(artwork)

    // Create the style for the MediaSession
    val style = androidx.media.app.NotificationCompat.MediaStyle()
      .setMediaSession(mediaSession!!.sessionToken)
    // Index 0 is the single action added below, so the play or pause button also shows in the
    // compact view.
    style.setShowActionsInCompactView(0)

    builder.addAction(action)
      .setStyle(style)
      .setSilent(true)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setCategory(Notification.CATEGORY_SERVICE)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setContentIntent(pendingIntent)
      .setOngoing(false)
      .setFullScreenIntent(null, false)

    return builder.build()
  }

  /**
   * Set internal player volume
   */
  fun setVolume (stem: Int, volume: Float) = scope.launch {
    playerPool?.let {
      it.setVolume(stem, volume)
      emit(EVENT_VOLUME, bundleOf(
        "stem" to stem,
        "volume" to volume
      ))
    }
  }

  /**
   * Get internal player volume
   */
  fun getVolume(): Array<Float>? {
    // Returns null when no pool is prepared.
    playerPool?.let {
      return it.getVolume()
    }
    return null
  }

  /**
   * Stop internal player
   */
  fun stop(duration: Double) {
    // As with play, nothing happens before prepare. After a stop, the button switches to play.
    playerPool?.let {
      it.stop(duration)

      updateNotificationPlaying(false)
      emit(EVENT_STOP)
    }
  }

  /**
   * Detect if the player is currently playing back sound
   */
  fun isPlaying(): Boolean {
    return playerPool?.isPlaying ?: false
  }

  fun startAnimation(speed: Double, fromDepth: Double, toDepth: Double) {
    // Each volume change the pool reports during the animation is forwarded to JavaScript as an
    // EVENT_VOLUME event with its stem index.
    playerPool?.startAnimation(speed, fromDepth, toDepth) { stem, volume ->
      emit(EVENT_VOLUME, bundleOf("stem" to stem, "volume" to volume))
    }
  }

  fun stopAnimation() {
    playerPool?.stopAnimation()
  }

  fun isAnimated(): Boolean {
    return playerPool?.isAnimated ?: false
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    Log.d(TAG, "onStartCommand(${intent?.action})")

    // Intents from the notification buttons arrive here with the action strings set in
    // createAction. A start without a matching action only runs the task.
    when (intent?.action) {
        NOTIFICATION_ACTION_PLAY -> {
            play(0.0)
        }
        NOTIFICATION_ACTION_PAUSE -> {
            stop(0.0)
        }
    }

    // Start the service
    startTask(getTaskConfig(intent))
    // START_STICKY asks the system to recreate the service after it is killed. The intent may then
    // be null, and both the when and getTaskConfig accept that.
    return START_STICKY
  }

  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    val extras = Arguments.createMap()
    // The task gets empty extras, a timeout of 0, and permission to run while the app is in the
    // foreground.
    return HeadlessJsTaskConfig(
      TASK_KEY,
      extras,
      0,
      true
    )
  }

  private fun createNotificationChannel() {
    // Creating a channel with an id that already exists updates that channel instead of adding
    // another, so preparing again after onUnbind reuses it.
    val channel = NotificationChannel(
      channelId,
      "MediaChannel",
      NotificationManager.IMPORTANCE_HIGH // Set importance to high
    )

    channel.description = "Media playback controls"
    channel.setShowBadge(false)
    channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC

    this.notificationManager = getSystemService(NotificationManager::class.java)
    this.notificationManager!!.createNotificationChannel(channel)
  }

  private fun emit(eventName: String, data: Bundle? = null) {
      // Events are dropped while no module is bound or its context is null. A Bundle is converted
      // to a JS map with Arguments.fromBundle.
      module?.context?.let { context ->
          val emitter = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          emitter?.emit(eventName, data?.let { Arguments.fromBundle(it) })
      }
  }

  private val PLAY_NOTIFICATION_FLAGS get(): Int {
    // FLAG_IMMUTABLE supplies the mutability flag that Android 12 and later require.
    // FLAG_CANCEL_CURRENT makes each rebuild replace the previous intent with the same request
    // code.
    return PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
  }

  override fun onHeadlessJsTaskFinish(taskId: Int) {
      // Nothing to do when the headless task finishes
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    super.onTaskRemoved(rootIntent)
    // Without keepSound, the sound and the service end with the app's task.
    if (!keepSound) {
      stop(0.0)
      stopSelf()
    }
  }

  override fun onDestroy() {
    // A pending artwork load ends with the service.
    scope.cancel()
    super.onDestroy()
  }

    override fun onBind(intent: Intent?): IBinder {
        // Every bind receives the same binder instance.
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        try {
          // Teardown mirrors prepare: pool, notification, session, foreground state, then the
          // event to JavaScript.
          playerPool?.release()
          // Cleared so that a later bind prepares a new pool and session.
          playerPool = null
          notificationManager?.cancel(notificationId)
          mediaSession?.let {
            it.isActive = false
            it.release()
          }
          mediaSession = null
          stopForeground(STOP_FOREGROUND_REMOVE)
          emit(EVENT_SOUND_RELEASED)
          // Returning true asks the system to call onRebind on a later bind. Any exception during
          // teardown is logged, and the method returns false.
          return true
        } catch (e: Exception) {
          Log.e(TAG, "Exception", e)
          return false
        }

    }
}
