/*
 * Decodes the first audio track of a Uri with MediaExtractor and MediaCodec and streams the 16-bit
 * PCM output into an AudioTrack, looping the sound with optional silence before the start and
 * between loops. load() must run first: it builds the extractor, decoder and track, primes the
 * decoder and leaves playState at STOPPED. play() runs on an IO coroutine, starts the track and
 * submits PlayRunnable to the caller's thread pool, where loadSamples(true) decodes until
 * playState leaves PLAYING, the player is closed or the thread is interrupted. stop() and the fade
 * timers only change playState and volume, and the playback thread notices this and resets the
 * track, decoder and extractor itself. playState and _isClosed are volatile because callers, timer
 * threads and the playback thread all read and write them.
 */
package com.britetec.player

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.VolumeShaper
import android.net.Uri
import android.util.Log

import java.io.Closeable
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor

import kotlin.annotation.AnnotationRetention
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Util class to read and decode compressed audio.
 */
class Player(private val context: Context, private val id: Int) : Closeable {
  private val TAG = "AudioPlayer"
  /**
   * One runnable is reused for every play() call.
   */
  private val playRun = PlayRunnable()
  /**
   * play() and setVolume() each launch a new coroutine here, so calls made one after another carry
   * no ordering guarantee.
   */
  private val scope = CoroutineScope(Dispatchers.IO)
  private lateinit var extractor: MediaExtractor
  private var mediaFormat: MediaFormat? = null
  private lateinit var mediaDecoder: MediaCodec
  /**
   * Holds one of the CodecState values and is changed only by startMediaDecoder, stopMediaDecoder
   * and releaseMediaDecoder. startMediaDecoder reads it to choose the next lifecycle step.
   */
  @CodecState @Volatile private var mediaDecoderState = 0
  private lateinit var audioTrack: AudioTrack
  /**
   * Set in load(). It sizes the track and is also the largest chunk of silence written in a single
   * call.
   */
  private var writeBuffSizeInBytes = 0
  private var audioBuffer: ByteArray = byteArrayOf()
  private var bufferSize = 0
  private var volumeShaper: VolumeShaper? = null
  /**
   * In milliseconds, because KEY_DURATION gives microseconds and createExtractor divides by 1000.
   */
  private var _duration: Long = 0
  /**
   * Stores the gain after squaring, as passed to the track. For example, setVolume(0.5f) stores
   * 0.25.
   */
  private var _volume: Float = 1f
  /**
   * Start and looping delays are in milliseconds and are turned into bytes of silence by
   * loadSamples on the playback thread.
   */
  @Volatile private var _startDelay: Int = 0
  @Volatile private var _loopingDelay: Int = 0
  @Volatile private var _isClosed = false
  /**
   * Written by load, play, stop, the fade-out timer and close, and polled by the playback thread
   * through shouldInterruptPlay.
   */
  @PlayState @Volatile internal var playState = PlayState.UNINITIALIZED
  /**
   * Fade timer. play() and stop() replace it, and it clears itself after its last step.
   */
  internal var timer: Timer? = null
  private var playing: Future<*>? = null
  val duration: Long
    get() = _duration

  val volume: Float
    get() = (_volume.toDouble().pow(1 / VOLUME_RATIO)).toFloat()

  var startDelay: Int
    get() = _startDelay
    set(delay) {
      _startDelay = delay
    }

  var loopingDelay: Int
    get() = _loopingDelay
    set(delay) {
      _loopingDelay = delay
    }

  val isClosed: Boolean
    get() = _isClosed

  fun isLoaded(): Boolean {
    // Both conditions are needed, because close() leaves audioTrack initialized but resets
    // playState.
    return ::audioTrack.isInitialized && playState != PlayState.UNINITIALIZED
  }

  fun isPlaying(): Boolean {
    return playState == PlayState.PLAYING
  }

  fun isStopped(): Boolean {
    return playState == PlayState.STOPPED
  }

  /**
   * Errors are logged, not thrown. The extractor is still stored, so releaseMediaDecoder can
   * release it, and load() detects the failure through a null mediaFormat.
   */
  private fun createExtractor(context: Context, uri: Uri) {
    val extractor = MediaExtractor()
    try {
      extractor.setDataSource(context, uri, null)
      val nTracks = extractor.trackCount

      // Only the first track whose mime contains "audio/" is selected and kept. Without one,
      // mediaFormat stays null.
      for (i in 0 until nTracks) {
        val format = extractor.getTrackFormat(i)
        val mime = format.getString(MediaFormat.KEY_MIME)
        if (mime != null) {
          if (mime.contains("audio/")) {
            extractor.selectTrack(i)
            mediaFormat = format
            _duration = mediaFormat?.getLong(MediaFormat.KEY_DURATION)?.div(1000) ?: 0
            break
          }
        }
      }
    } catch (e: Exception) {
      Log.e(TAG, "Exception", e)
    }
    this.extractor = extractor
  }

  /**
   * Leaves mediaDecoder uninitialized when no audio format was found or creation fails. load()
   * checks for that.
   */
  private fun createMediaDecoder() {
    try {
      if (::extractor.isInitialized) {
        val mime = mediaFormat?.getString(MediaFormat.KEY_MIME)
        if (mime != null) {
          mediaDecoder = MediaCodec.createDecoderByType(mime)
        } else {
          throw Exception("Media mime type cannot be infered: $mediaFormat")
        }
      }
    } catch (e: Exception) {
      Log.e(TAG, "Exception", e)
    }
  }

  private fun startMediaDecoder(): Boolean {
    if (::mediaDecoder.isInitialized) {
      // Walks the codec forward through reset, configure and start until EXECUTING. It returns
      // false when there is no decoder or configure() or start() throws.
      when (mediaDecoderState) {
        // Example: from ERROR one call goes through reset, configure and start and returns true. A
        // RELEASED decoder matches no branch and yields false.
        CodecState.ERROR -> {
          this.mediaDecoder.reset()
          this.mediaDecoderState = CodecState.UNINITIALIZED
          return startMediaDecoder()
        }
        CodecState.UNINITIALIZED -> {
          try {
            mediaDecoder.configure(mediaFormat, null, null, 0)
            this.mediaDecoderState = CodecState.CONFIGURED
            return startMediaDecoder()
          } catch (e: IllegalStateException) {
            // Left in ERROR: the next call resets and tries once more.
            this.mediaDecoderState = CodecState.ERROR
            Log.e(TAG, "Exception", e)
          }
        }
        CodecState.CONFIGURED -> {
          try {
            mediaDecoder.start()
            this.mediaDecoderState = CodecState.EXECUTING
            return true
          } catch (e: IllegalStateException) {
            this.mediaDecoderState = CodecState.ERROR
            Log.e(TAG, "Exception", e)
          }
        }
        CodecState.EXECUTING -> {
          return true
        }
      }
    } else {
      // Without a decoder the recorded state is set back so it cannot mislead later calls.
      this.mediaDecoderState = CodecState.UNINITIALIZED
    }
    return false
  }

  /**
   * With seek set, the decoder is stopped and the extractor is rewound to the start. Stopping from
   * EXECUTING sets the state to UNINITIALIZED, so the next startMediaDecoder configures the codec
   * again.
   */
  private fun stopMediaDecoder(seek: Boolean = false) {
    if (::mediaDecoder.isInitialized) {
      if (seek) {
        stopMediaDecoder()
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
      } else if (mediaDecoderState == CodecState.EXECUTING) {
        try {
          mediaDecoder.stop()
          mediaDecoderState = CodecState.UNINITIALIZED
        } catch (e: IllegalStateException) {
          this.mediaDecoderState = CodecState.ERROR
        }
      }
    }
  }

  /**
   * After this the state is RELEASED, so startMediaDecoder returns false and no later decode runs
   * on the freed codec.
   */
  private fun releaseMediaDecoder() {
    if (::mediaDecoder.isInitialized) {
      stopMediaDecoder()
      mediaDecoder.release()
      mediaDecoderState = CodecState.RELEASED
    }
    if (::extractor.isInitialized) {
      extractor.release()
    }
    mediaFormat = null
  }

  /**
   * The track takes 16-bit PCM in stream mode, so loadSamples feeds it with blocking writes, and
   * its buffer size comes from load().
   */
  private fun createAudioTrack(writeBuffSizeInBytes: Int, channelConfiguration: Int, sampleRate: Int) {
    // Create AudioTrack with automatic session id allocation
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
      .setTransferMode(AudioTrack.MODE_STREAM)
      .setSessionId(AudioManager.AUDIO_SESSION_ID_GENERATE)
      .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
      .build()
  }

  override fun close() {
    try {
      // Set first, so the playback thread stops at its next shouldInterruptPlay check.
      _isClosed = true
      if (::audioTrack.isInitialized) {
        stopMediaDecoder()
        // stop throws on a track that never initialized, which must still be released.
        if (audioTrack.state != AudioTrack.STATE_UNINITIALIZED) audioTrack.stop()
        audioTrack.release()
      }
      // With this state isLoaded() is false and play() does nothing.
      playState = PlayState.UNINITIALIZED
      releaseMediaDecoder()
    } catch (e: Exception) {
      Log.e(TAG, "Exception", e)
    }
  }

  /**
   * Steps run in order: extractor, decoder, priming with loadSamples(false), then a track sized
   * from the format. Any failure closes the player and returns without throwing.
   */
  fun load(uri: Uri, volume: Float) {
    createExtractor(context, uri)
    createMediaDecoder()

    if (!::mediaDecoder.isInitialized || mediaFormat == null) {
      close()
      return
    }
    // Covers a close() that arrives while the extractor and decoder are being created.
    if (this._isClosed) {
      close()
      return
    }

    // Queues compressed samples into the decoder until it has no free input buffer or the input
    // ends. No output is drained here.
    loadSamples(false)

    val channelCount = mediaFormat?.getInteger(MediaFormat.KEY_CHANNEL_COUNT) ?: 1
    val sampleRateInHz = mediaFormat?.getInteger(MediaFormat.KEY_SAMPLE_RATE) ?: 44100
    // Two bytes per 16-bit sample for each channel, so stereo gives 4 bytes per frame.
    val bytesPerSample = 2 * channelCount
    // Any channel count other than 1 is sent to the track as stereo.
    val channelConfiguration = if (channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
    val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val framesPerBuffer = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)?.toIntOrNull() ?: 256
    val minBufferSize = framesPerBuffer * bytesPerSample
    // Example: if getMinBufferSize returns 3528, then 3528 × 8 = 28224 bytes, which beats 256
    // frames × 4 bytes = 1024, so 28224 is used.
    writeBuffSizeInBytes = max(
      AudioTrack.getMinBufferSize(
        sampleRateInHz,
        channelConfiguration,
        AudioFormat.ENCODING_PCM_16BIT
      ) * 8,
      minBufferSize
    )
    createAudioTrack(writeBuffSizeInBytes, channelConfiguration, sampleRateInHz)
    when {
      !::audioTrack.isInitialized -> {
        close()
        return
      }
      // A track that failed to initialize is treated like a failed build.
      audioTrack.state == AudioTrack.STATE_UNINITIALIZED -> {
        close()
        return
      }
      else -> {
        setVolume(volume)
        // Only from STOPPED will play() start.
        playState = PlayState.STOPPED
      }
    }
  }

  /**
   * Returns the launched Job. The call does nothing unless the player is loaded and stopped.
   * duration is a fade-in length in milliseconds, and 0 or less starts at full level.
   */
  fun play(threadPool: ThreadPoolExecutor, duration: Double): Job {
    return scope.launch {
      if (::audioTrack.isInitialized && playState == PlayState.STOPPED) {
        // A playback thread still ending after a stop finishes first, so that two never share the
        // decoder, extractor and track.
        playing?.get()
        playState = PlayState.PLAYING
        if (duration > 0) {
          // A fade starts silent, and the timer below raises the level.
          audioTrack.setVolume(0f)
        } else {
          timer?.cancel()
          timer = null
          // The track takes the squared level, as setVolume gives it.
          audioTrack.setVolume(_volume)
        }
        audioTrack.play()
        // The Future is kept, so the next play() can wait for this thread to end.
        playing = threadPool.submit(playRun)
        if (duration > 0) {
          // Fade in with one volume step every 25 ms
          val steps = ceil(duration / 25.0).toInt()
          var currentStep = 0
          timer = Timer()
          val timerTask = object : TimerTask() {
            override fun run() {
              val factor = currentStep.toFloat() / steps
              setVolume(volume * factor, false)
              currentStep++
              if (currentStep > steps) {
                setVolume(volume, false)
                timer?.cancel()
                timer = null
              }
            }
          }
          timer?.schedule(timerTask, 25L, 25L)
        }
      }
    }
  }

  /**
   * Playback keeps running during a fade. The thread stops only once playState becomes STOPPED.
   */
  fun stop(duration: Double) {
    if (::audioTrack.isInitialized && playState == PlayState.PLAYING) {
      if (duration > 0) {
        // Fade out with one volume step every 25 ms; a fade-in still running is cancelled first.
        val steps = ceil(duration / 25.0).toInt()
        var currentStep = 0
        timer?.cancel()
        timer = Timer()
        val timerTask = object : TimerTask() {
          override fun run() {
            val factor = currentStep.toFloat() / steps
            setVolume(volume * (1 - factor), false)
            currentStep++
            if (currentStep > steps) {
              setVolume(0f, false)
              playState = PlayState.STOPPED
              timer?.cancel()
              timer = null
            }
          }
        }
        timer?.schedule(timerTask, 25L, 25L)
      } else {
        // The playback thread sees this at its next check and stops and flushes the track.
        playState = PlayState.STOPPED
      }
    }
  }

  /**
   * Runs asynchronously. update=false is used by the fades, so the stored level survives them.
   */
  fun setVolume(volume: Float, update: Boolean = true): Job {
    return scope.launch {
      if (::audioTrack.isInitialized) {
        audioTrack.setVolume(volume.toDouble().pow(VOLUME_RATIO).toFloat())
        if (update) {
          _volume = volume.toDouble().pow(VOLUME_RATIO).toFloat()
        }
      }
    }
  }

  private fun shouldInterruptPlay(doPlay: Boolean): Boolean {
    // Thread.interrupted() clears the flag, so an interrupt is seen by only the first check that
    // reads it. In priming mode (doPlay false) only an interrupt or close() counts.
    return Thread.interrupted() || this.isClosed || (doPlay && this.playState != PlayState.PLAYING)
  }

  /**
   * With doPlay false it only primes the decoder's input. With doPlay true it writes the start
   * delay and then decodes into the track until interrupted.
   */
  fun loadSamples(doPlay: Boolean) {
    try {
      if (!startMediaDecoder()) {
        return
      }

      var sawInputEOS = false
      var sawOutputEOS = false
      var info = MediaCodec.BufferInfo()

      val channelCount = mediaFormat?.getInteger(MediaFormat.KEY_CHANNEL_COUNT) ?: 1
      val sampleRateInHz = mediaFormat?.getInteger(MediaFormat.KEY_SAMPLE_RATE) ?: 44100

      if (doPlay) {
        // Example: 44100 Hz, a 500 ms delay and stereo give 44100 × 0.5 × 2 × 2 = 88200 bytes of
        // zeros, written in chunks of at most writeBuffSizeInBytes.
        var delayRest = (sampleRateInHz * (_startDelay / 1000.0) * 2 * channelCount).toInt()
        while (delayRest > 0 && !shouldInterruptPlay(doPlay)) {
          audioBuffer = ByteArray(min(writeBuffSizeInBytes, delayRest))
          audioTrack.write(audioBuffer, 0, audioBuffer.size, AudioTrack.WRITE_BLOCKING)
          delayRest -= writeBuffSizeInBytes
        }
      }

      // Priming stops at sawInputEOS, while playback ignores it and ends only through
      // shouldInterruptPlay.
      while ((doPlay || !sawInputEOS) && !shouldInterruptPlay(doPlay)) {
        if (!sawInputEOS) {
          val inputBufferId = mediaDecoder.dequeueInputBuffer(Player.TIMEOUT_US)
          if (inputBufferId >= 0) {
            val inputBuffer = mediaDecoder.getInputBuffer(inputBufferId)
            inputBuffer ?: continue

            var sampleSize = extractor.readSampleData(inputBuffer, 0)
            var presentationTimeUs = 0L
            // A negative size means the extractor is exhausted, so an empty buffer carrying the
            // end-of-stream flag is queued.
            if (sampleSize < 0) {
              sawInputEOS = true
              sampleSize = 0
            } else {
              presentationTimeUs = extractor.sampleTime
            }
            mediaDecoder.queueInputBuffer(
              inputBufferId,
              0,
              sampleSize,
              presentationTimeUs,
              if (sawInputEOS) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
            )
            if (!sawInputEOS) {
              extractor.advance()
            }
          } else if (!doPlay && inputBufferId < 0) {
            sawInputEOS = true
          }
        }
        if (this.shouldInterruptPlay(doPlay)) {
          break
        }
        val outputBufferId: Int
        if (doPlay) {
          // Negative ids, such as a timeout or a format change, are skipped, and the loop tries
          // again.
          outputBufferId = mediaDecoder.dequeueOutputBuffer(info, Player.TIMEOUT_US)
          if (outputBufferId >= 0) {
            val outputBuffer = mediaDecoder.getOutputBuffer(outputBufferId)
            outputBuffer ?: continue

            // The PCM is copied out before the codec buffer is returned. The blocking write holds
            // decoding to the track's playback rate.
            audioBuffer = ByteArray(info.size)
            outputBuffer.get(audioBuffer)
            outputBuffer.clear()
            if (audioBuffer.isNotEmpty()) {
              audioTrack.write(audioBuffer, 0, audioBuffer.size, AudioTrack.WRITE_BLOCKING)
            }
            mediaDecoder.releaseOutputBuffer(outputBufferId, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
              sawOutputEOS = true
            }
          }
        }
        if (this.shouldInterruptPlay(doPlay)) {
          break
        }
        // At end of output the stream loops. The extractor rewinds, the decoder is flushed and
        // loopingDelay of silence is written. Playback only ends through shouldInterruptPlay.
        if (sawOutputEOS) {
          sawInputEOS = false
          sawOutputEOS = false
          extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
          mediaDecoder.flush()
          // A fresh BufferInfo keeps flags from the previous pass from carrying over.
          info = MediaCodec.BufferInfo()

          var delayRest = (sampleRateInHz * (_loopingDelay / 1000.0) * 2 * channelCount).toInt()
          while (delayRest > 0 && !shouldInterruptPlay(doPlay)) {
            audioBuffer = ByteArray(min(writeBuffSizeInBytes, delayRest))
            audioTrack.write(audioBuffer, 0, audioBuffer.size, AudioTrack.WRITE_BLOCKING)
            delayRest -= writeBuffSizeInBytes
          }
        }
      }

      // Also true after close(), which sets UNINITIALIZED. In the stop case the decoder ends
      // stopped with the extractor rewound, so the next play configures it again and starts from
      // the beginning.
      if (doPlay && playState != PlayState.PLAYING) {
        // Stopped first: flush drops the buffered audio only from a stopped track.
        audioTrack.stop()
        audioTrack.flush()
        mediaDecoder.flush()
        stopMediaDecoder(true)
        // Any fade still running is cancelled, and the track gets the stored level back for the
        // next play.
        if (timer != null) {
          timer?.cancel()
          timer = null
          audioTrack.setVolume(_volume)
        }
      }
    } catch (e: IllegalStateException) {
      Log.i(TAG, "Audio decoder has been released before thread was interrupt.")
    } catch (e: InterruptedException) {
      Log.i(TAG, "Thread has been interrupted during the sleep.")
    } catch (e: Exception) {
      Log.e(TAG, "Exception", e)
    }
  }

  /**
   * Task submitted to the thread pool by play(). It runs the playback loop on the pool thread.
   */
  inner class PlayRunnable : Runnable {
    override fun run() {
      loadSamples(true)
    }
  }

  companion object {
    /**
     * Timeout in microseconds for dequeuing codec buffers. It stays short so the loop rechecks
     * shouldInterruptPlay often.
     */
    const val TIMEOUT_US = 1000L
    /**
     * Exponent between the public volume and the track gain: 0.5 becomes 0.25, and volume takes
     * the square root back.
     */
    const val VOLUME_RATIO = 2.0

    /**
     * Constants only, retained in source. Nothing checks at runtime that mediaDecoderState holds
     * one of these values.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class CodecState {
      companion object {
        const val ERROR = -1
        const val UNINITIALIZED = 0
        const val CONFIGURED = 1
        const val EXECUTING = 2
        const val RELEASED = 3
      }
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class PlayState {
      companion object {
        const val UNINITIALIZED = -1
        const val STOPPED = 0
        const val PLAYING = 2
      }
    }
  }
}
