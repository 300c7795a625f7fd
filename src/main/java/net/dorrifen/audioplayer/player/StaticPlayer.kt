/*
 * Plays a sound fully decoded into memory through a static AudioTrack, looping it with timers and
 * fading it with VolumeShaper. load decodes the whole source with the Decoder, sizes the track to
 * the sample byte count and writes the samples once, leaving the player STOPPED; after that, play
 * and stop only move the playback head and change the volume. play starts a fixed-rate Timer that
 * rewinds and restarts the track each period, and it may add a fade-in. stop cancels that timer
 * and may fade out before stopping. playState, the timers and the shaper are shared between the
 * caller's thread, the IO coroutines and the Timer threads, and close returns everything to
 * UNINITIALIZED.
 */
package net.dorrifen.audioplayer.player

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.VolumeShaper
import android.net.Uri
import android.util.Log
import java.util.Timer
import java.util.TimerTask
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class StaticPlayer(
    private val context: Context,
    private val id: Int,
    private val lowBatteryConsumption: Boolean = false
) : Player {

    companion object {
        const val TAG = "AudioPlayer"
        /**
         * Exponent between the public volume and the track gain: setVolume squares the value and
         * the volume getter takes the square root, so 0.5 becomes a gain of 0.25 and reads back as
         * 0.5.
         */
        const val VOLUME_RATIO = 2.0

        /**
         * Source-only marker for the Int values playState may hold; it is not kept at runtime.
         */
        @Retention(AnnotationRetention.SOURCE)
        annotation class PlayState {
            companion object {
                const val UNINITIALIZED = -1
                const val STOPPED = 0
                const val PLAYING = 2
            }
        }
    }

    /**
     * Background scope on which play and setVolume run; each call launches its own coroutine and
     * returns its Job.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val decoder = Decoder()

    /**
     * Milliseconds before the looping timer first starts the track; play reads it only when it
     * builds the timer.
     */
    override var startDelay: Long = 0L

    /**
     * Silence added after each pass, because the restart period is the sound's duration plus this
     * value.
     */
    override var loopingDelay: Long = 0L

    override var volume: Float
        get() = _volume.toDouble().pow(1.0/VOLUME_RATIO).toFloat()
        set(value) { setVolume(value, true) }

    /**
     * Squared gain last applied with update set; the track's real gain may differ after a
     * setVolume call with update false.
     */
    private var _volume = 1.0f

    /**
     * playingTimer restarts the loop and volumeTimer ends a fade; removeTimersIfExists cancels and
     * clears both.
     */
    private var playingTimer: Timer? = null
    private var volumeTimer: Timer? = null

    /**
     * Volatile because Timer threads and IO coroutines write it while callers read it.
     */
    @PlayState
    @Volatile private var playState: Int = PlayState.UNINITIALIZED

    internal lateinit var audioTrack: AudioTrack
    /**
     * Non-null only while a fade is running or waiting for volumeTimer to close it.
     */
    internal var volumeShaper: VolumeShaper? = null

    override val duration: Long
        get() = decoder.duration

    /**
     * True if the player has been loaded with an audio file and is not closed.
     */
    override val isLoaded: Boolean
        get() = this::audioTrack.isInitialized && playState != PlayState.UNINITIALIZED

    /**
     * True if a playback is ongoing.
     */
    override val isPlaying: Boolean
        get() = playState == PlayState.PLAYING

    /**
     * True if the player has been loaded with an audio file and is now stopped.
     */
    override val isStopped: Boolean
        get() = playState == PlayState.STOPPED

    /**
     * Create an AudioTrack ready to be filled with audio data from an Uri.
     */
    @Suppress("DEPRECATION")
    private fun createAudioTrack(writeBuffSizeInBytes: Int, channelConfiguration: Int, sampleRate: Int) {
        // The buffer size is the whole decoded sound, since static mode holds all the data, which
        // load writes once.
        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(channelConfiguration)
                    .build()
            )
            .setBufferSizeInBytes(writeBuffSizeInBytes)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setSessionId(AudioManager.AUDIO_SESSION_ID_GENERATE)
            .setPerformanceMode(if (lowBatteryConsumption) AudioTrack.PERFORMANCE_MODE_POWER_SAVING
                                else AudioTrack.PERFORMANCE_MODE_NONE)
            .build()
    }

    /**
     * Stop the player and release resources.
     * The player cannot be used afterwards without initializing it once again.
     */
    override fun close() {
        try {
            removeTimersIfExists()

            // A successful load has already closed the decoder, so it is closed here only when the
            // player never reached a loaded state.
            if (!isLoaded) { decoder.close() }
            if (this::audioTrack.isInitialized) {
                // stop throws on a track that never initialized, which must still be released.
                if (audioTrack.state != AudioTrack.STATE_UNINITIALIZED) audioTrack.stop()
                audioTrack.release()
            }
            // Set even when no track exists, so isLoaded is false afterwards.
            playState = PlayState.UNINITIALIZED
        } catch (e: Exception) {
            Log.e(TAG, "Exception", e)
        }
    }

    /**
     * Load an audio file in the player from a given URI.
     */
    override fun load(uri: Uri, volume: Float) {
        Log.d(TAG, "StaticPlayer.load()")
        decoder.setDataSource(context, uri)
        decoder.start()

        // The track is built even if decoding gave no samples; the check below then closes it.
        createAudioTrack(decoder.size, decoder.channelConfiguration, decoder.sampleRate)
        decoder.samples?.let { audioTrack.write(it, 0, decoder.size) }

        // Failure path: close releases the track and the decoder, leaving the player
        // UNINITIALIZED.
        if (!this::audioTrack.isInitialized || audioTrack.state == AudioTrack.STATE_UNINITIALIZED || decoder.samples == null) {
            close()
        } else {
            setVolume(volume)
            playState = PlayState.STOPPED
            // The samples now live in the track, so playback no longer needs the decoder.
            decoder.close()
        }
    }

    /**
     * Cancelling stops future runs; a task already running on a Timer thread may still finish.
     */
    private fun removeTimersIfExists() {
        volumeTimer?.cancel()
        volumeTimer = null

        playingTimer?.cancel()
        playingTimer = null
    }

    fun play(duration: Double) = scope.launch {
        // Only a loaded, stopped player starts. A call made while a fade-out is pending is
        // ignored, because playState is still PLAYING.
        if (!this@StaticPlayer::audioTrack.isInitialized || playState != PlayState.STOPPED) return@launch
        removeTimersIfExists()

        playState = PlayState.PLAYING

        // The track is not started here: the first pass begins when the timer first fires after
        // startDelay. With a duration of 2000 and a loopingDelay of 500, passes start at
        // startDelay, then 2500 and 5000 ms later, and so on.
        playingTimer = Timer().apply {
            // Restart the track once per sound length plus the looping delay
            val period = this@StaticPlayer.duration + loopingDelay
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    audioTrack.pause()
                    audioTrack.playbackHeadPosition = 0
                    audioTrack.play()
                }
            }, startDelay, period)
        }

        if (duration > 0.0) {
            // Fades in linearly from 0 to the track's gain (_volume) over duration milliseconds:
            // the shaper scales that gain, so its curve ends at 1.
            val volumeShaperConfig = VolumeShaper.Configuration.Builder()
                .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                .setCurve(
                    floatArrayOf(0F, 1F),
                    floatArrayOf(0F, 1F)
                )
                .setDuration(duration.toLong())
                .build()

            // replace with join set to true starts the new ramp from the shaper's current volume
            // instead of jumping to the curve's first point.
            if (volumeShaper == null) {
                volumeShaper = audioTrack.createVolumeShaper(volumeShaperConfig)
                volumeShaper?.apply(VolumeShaper.Operation.PLAY)
            } else {
                volumeShaper?.replace(volumeShaperConfig, VolumeShaper.Operation.PLAY, true)
            }

            // Drops the shaper 100 ms after its ramp ends, once it sits at full scale, so later
            // gain comes from the track volume alone.
            volumeTimer = Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        volumeShaper?.close()
                        volumeShaper = null
                    }
                }, (duration + 100).toLong())
            }
        }
    }

    override fun stop(duration: Double) {
        // Stopping an already stopped or unloaded player does nothing.
        if (!this::audioTrack.isInitialized || playState != PlayState.PLAYING) return
        // Cancelling playingTimer ends the looping, so no restart interrupts the fade. A second
        // stop during a fade also cancels the first one's pending stop and starts a new ramp.
        removeTimersIfExists()

        if (duration > 0.0) {
            // Ramps linearly from full scale to silence over duration milliseconds.
            val volumeShaperConfig = VolumeShaper.Configuration.Builder()
                .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                .setCurve(
                    floatArrayOf(0F, 1F),
                    floatArrayOf(1F, 0F)
                )
                .setDuration(duration.toLong())
                .build()

            if (volumeShaper == null) {
                volumeShaper = audioTrack.createVolumeShaper(volumeShaperConfig)
                volumeShaper?.apply(VolumeShaper.Operation.PLAY)
            } else {
                volumeShaper?.replace(volumeShaperConfig, VolumeShaper.Operation.PLAY, true)
            }

            // The state stays PLAYING until this task runs, 100 ms after the ramp ends.
            volumeTimer = Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        audioTrack.stop()
                        playState = PlayState.STOPPED
                        // Closed, or its zero volume would stay applied to the next play.
                        volumeShaper?.close()
                        volumeShaper = null
                    }
                }, (duration + 100).toLong())
            }
        } else {
            // No fade: the track stops at once at its current gain.
            audioTrack.stop()
            playState = PlayState.STOPPED
        }
    }

    /**
     * Runs on the IO scope, so the gain is applied after this call returns; before a track exists
     * it does nothing.
     */
    override fun setVolume(volume: Float, update: Boolean) = scope.launch {
        if (this@StaticPlayer::audioTrack.isInitialized) {
            audioTrack.setVolume(volume.toDouble().pow(VOLUME_RATIO).toFloat())
            // With update false only the track gain changes, so the volume getter still reports
            // the earlier value.
            if (update) _volume = volume.toDouble().pow(VOLUME_RATIO).toFloat()
        }
    }
}
