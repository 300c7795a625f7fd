/*
 * Streams one audio file through MediaExtractor and MediaCodec into a streaming AudioTrack,
 * looping it with optional silence before the first pass and between passes. load picks the first
 * audio track, creates the decoder, pre-queues compressed input and builds the track. play then
 * hands decoding to a thread-pool task running loadSamples(true), which writes decoded 16-bit PCM
 * until playState leaves PLAYING or the thread is interrupted. play and stop fade through a
 * VolumeShaper whose cleanup runs on a Timer thread, so playState, the shaper and the timer are
 * shared by the caller, the timer thread and the loader thread. mediaDecoderState tracks the
 * codec's lifecycle so the codec can be configured again after each stop.
 */
package net.dorrifen.audioplayer.player

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.VolumeShaper
import android.net.Uri
import android.util.Log
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("NewApi")
class StreamPlayer(private val context: Context,
                   private val id: Int,
                   private val lowBatteryConsumption: Boolean = false) : Player {

    /**
     * Body of the loader task that play submits to the thread pool; it runs the decode-and-write
     * loop with output to the track enabled.
     */
    inner class PlayRunnable : Runnable {
        override fun run() {
            loadSamples(true)
        }
    }

    companion object {
        const val TAG = "AudioPlayer"
        /**
         * Wait passed to each dequeueInputBuffer and dequeueOutputBuffer call, in microseconds, so
         * 1 ms.
         */
        const val TIMEOUT_US: Long = 1000
        /**
         * Exponent between the volume callers see and the track gain: a volume of 0.5 becomes a
         * gain of 0.25, and the volume getter takes the square root back to 0.5.
         */
        const val VOLUME_RATIO = 2.0

        @Retention(AnnotationRetention.SOURCE)
        annotation class PlayState {
            /**
             * UNINITIALIZED before a successful load and after close, STOPPED once loaded or
             * stopped, PLAYING from play until stop or close.
             */
            companion object {
                const val UNINITIALIZED = -1
                const val STOPPED = 0
                const val PLAYING = 2
            }
        }

        @Retention(AnnotationRetention.SOURCE)
        annotation class CodecState {
            /**
             * Mirror of the MediaCodec lifecycle as this class drives it; stopMediaDecoder returns
             * the codec to UNINITIALIZED, so each restart configures it again.
             */
            companion object {
                const val ERROR = -1
                const val UNINITIALIZED = 0
                const val CONFIGURED = 1
                const val EXECUTING = 2
                const val RELEASED = 3
            }
        }

        /**
         * Thread.interrupted clears the flag as it reads it. Without doPlay (the priming pass in
         * load) only an interrupt ends the loop; with it, leaving PLAYING does too.
         */
        private fun shouldInterruptPlay(doPlay: Boolean, player: StreamPlayer): Boolean {
            return Thread.interrupted() || doPlay && player.playState != PlayState.PLAYING
        }
    }

    /**
     * Written by play, stop, close and the fade timer thread and polled by the loader thread,
     * hence volatile.
     */
    @Volatile
    @PlayState
    private var playState = PlayState.UNINITIALIZED
    @Volatile
    @CodecState
    private var mediaDecoderState = CodecState.UNINITIALIZED
    private lateinit var extractor: MediaExtractor
    private lateinit var mediaDecoder: MediaCodec
    private var mediaFormat: MediaFormat? = null
    /**
     * The fallbacks of 1 channel and 44100 Hz apply only while no audio format is known.
     */
    private val channels: Int
        get() = mediaFormat?.run { getInteger(MediaFormat.KEY_CHANNEL_COUNT) } ?: 1
    private val sampleRate: Int
        get() = mediaFormat?.run { getInteger(MediaFormat.KEY_SAMPLE_RATE) } ?: 44100
    /**
     * KEY_DURATION is in microseconds, so dividing by 1000 gives milliseconds; 0 before a load and
     * after close.
     */
    override val duration: Long
        get() = if (mediaFormat != null) mediaFormat!!.getLong(MediaFormat.KEY_DURATION) / 1000 else 0L

    /**
     * The setter goes through setVolume on scope, so a read right after a write can still return
     * the old value until the coroutine has run.
     */
    override var volume: Float
        get() = Math.pow(_volume.toDouble(), 1.0 / VOLUME_RATIO).toFloat()
        set(value) {
            setVolume(value, true)
        }
    /**
     * Twice AudioTrack's minimum buffer, set in load; also the largest chunk of silence written
     * per call.
     */
    private var writeBuffSizeInBytes = 0
    private val playRun = PlayRunnable()
    private lateinit var audioTrack: AudioTrack
    /**
     * play and setVolume launch on this IO scope and return at once.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Non-null while a fade is in progress; the timer tasks close and clear it once the fade is
     * over.
     */
    private var volumeShaper: VolumeShaper? = null
    private var volumeTimer: Timer? = null
    /**
     * Future of the loader task last submitted; play waits on it before submitting another.
     */
    private var loader: Future<*>? = null
    /**
     * Milliseconds of silence written ahead of the first pass; read by the loader thread.
     */
    @Volatile
    private var _startDelay: Long = 0
    override var startDelay: Long
        get() = _startDelay
        set(value) {
            _startDelay = value
        }
    /**
     * Milliseconds of silence between passes; read at each wrap, so a change applies from the next
     * loop.
     */
    @Volatile
    private var _loopingDelay: Long = 0
    override var loopingDelay: Long
        get() = _loopingDelay
        set(value) {
            _loopingDelay = value
        }
    /**
     * close leaves audioTrack assigned, so playState is what makes this false afterwards.
     */
    override val isLoaded: Boolean
        get() = ::audioTrack.isInitialized && playState != PlayState.UNINITIALIZED
    override val isPlaying: Boolean
        get() = playState == PlayState.PLAYING
    override val isStopped: Boolean
        get() = playState == PlayState.STOPPED

    /**
     * Track gain, already raised to VOLUME_RATIO, not the value callers pass.
     */
    private var _volume = 1f

    /**
     * On any exception the extractor is still stored, but mediaFormat stays null, which makes load
     * close and return.
     */
    private fun createExtractor(context: Context, uri: Uri) {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)
            val trackCount = extractor.trackCount
            // Selects the first track whose MIME contains "audio/". mediaFormat keeps that
            // track's format, and stays null without one.
            for (i in 0 until trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME)
                if (mime != null && mime.contains("audio/")) {
                    extractor.selectTrack(i)
                    mediaFormat = format
                    break
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception", e)
        }
        this.extractor = extractor
    }

    /**
     * A format without a MIME type is thrown into the catch, so mediaDecoder stays unassigned and
     * load treats that as failure.
     */
    private fun createMediaDecoder() {
        try {
            if (::extractor.isInitialized) {
                val mime = mediaFormat?.getString(MediaFormat.KEY_MIME)
                            ?: throw Exception("Media mime type cannot be infered: $mediaFormat")
                mediaDecoder = MediaCodec.createDecoderByType(mime)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception", e)
        }
    }

    /**
     * Brings the decoder to EXECUTING from whatever state it is in and returns true only when it
     * gets there; a decoder that was never created returns false.
     */
    private fun startMediaDecoder(): Boolean {
        return if (!::mediaDecoder.isInitialized) {
            mediaDecoderState = CodecState.UNINITIALIZED
            false
        } else {
            when (mediaDecoderState) {
                CodecState.CONFIGURED -> {
                    try {
                        mediaDecoder.start()
                        mediaDecoderState = CodecState.EXECUTING
                    } catch (e: IllegalStateException) {
                        mediaDecoderState = CodecState.ERROR
                        Log.e(TAG, "Exception", e)
                        return false
                    }
                    true
                }
                CodecState.EXECUTING -> true
                CodecState.UNINITIALIZED -> {
                    try {
                        mediaDecoder.configure(mediaFormat, null, null, 0)
                        mediaDecoderState = CodecState.CONFIGURED
                    } catch (e: IllegalStateException) {
                        mediaDecoderState = CodecState.ERROR
                        Log.e(TAG, "Exception", e)
                        return false
                    }
                    // The decoder goes from UNINITIALIZED to CONFIGURED here, and this call then
                    // starts it. ERROR resets to UNINITIALIZED and retries the same way, once: a
                    // configure that fails again returns false. RELEASED falls to the else branch
                    // and returns false.
                    startMediaDecoder()
                }
                // reset returns the codec to its uninitialized state so configure can run again.
                CodecState.ERROR -> {
                    mediaDecoder.reset()
                    mediaDecoderState = CodecState.UNINITIALIZED
                    startMediaDecoder()
                }
                else -> false
            }
        }
    }

    /**
     * With seek, stops the decoder and rewinds the extractor to the start of the file, so the next
     * loadSamples configures it again and plays from the beginning. A failed stop is recorded as
     * ERROR, which startMediaDecoder recovers from with reset.
     */
    private fun stopMediaDecoder(seek: Boolean = false) {
        if (!::mediaDecoder.isInitialized) {
            return
        }
        if (seek) {
            stopMediaDecoder()
            extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        } else if (mediaDecoderState == CodecState.EXECUTING) {
            mediaDecoderState = try {
                mediaDecoder.stop()
                CodecState.UNINITIALIZED
            } catch (e: IllegalStateException) {
                CodecState.ERROR
            }
        }
    }

    /**
     * After release the state is RELEASED, which startMediaDecoder refuses; clearing mediaFormat
     * makes duration read 0.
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
     * Builds a streaming track of 16-bit PCM; lowBatteryConsumption selects the power-saving
     * performance mode.
     */
    private fun createAudioTrack(buffSize: Int, channelConfig: Int, sampleRate: Int) {
        audioTrack = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(channelConfig)
                        .build())
                .setBufferSizeInBytes(buffSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setPerformanceMode(if (lowBatteryConsumption) AudioTrack.PERFORMANCE_MODE_POWER_SAVING else AudioTrack.PERFORMANCE_MODE_NONE)
                .build()
    }

    /**
     * Leaves the player UNINITIALIZED; a loader thread still running then meets the released
     * decoder, and the IllegalStateException that follows is caught in loadSamples.
     */
    override fun close() {
        try {
            // A pending fade timer would stop the released track.
            removeVolumeTimerIfExists()
            if (::audioTrack.isInitialized) {
                stopMediaDecoder()
                // stop throws on a track that never initialized, which must still be released.
                if (audioTrack.state != AudioTrack.STATE_UNINITIALIZED) audioTrack.stop()
                audioTrack.release()
            }
            playState = PlayState.UNINITIALIZED
            releaseMediaDecoder()
        } catch (e: Exception) {
            Log.e(TAG, "Exception", e)
        }
    }

    /**
     * Order matters: the decoder needs the extractor's format, and loadSamples(false) can run
     * before the track exists because it only feeds input. Any failure closes, leaving playState
     * UNINITIALIZED.
     */
    override fun load(uri: Uri, volume : Float) {
        createExtractor(context, uri)
        createMediaDecoder()
        if (!::mediaDecoder.isInitialized || mediaFormat == null) {
            close()
            return
        }
        // Primes the decoder: starts it and queues compressed samples until no input buffer frees
        // within TIMEOUT_US or the stream ends, without draining any output.
        loadSamples(false)
        // Any channel count other than 1 maps to stereo.
        val channelConfig = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        // Example: a minimum of 4000 bytes gives an 8000-byte track buffer and silence chunks of
        // up to 8000 bytes.
        writeBuffSizeInBytes = 2 * AudioTrack.getMinBufferSize(sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT)
        createAudioTrack(writeBuffSizeInBytes, channelConfig, sampleRate)
        if (!::audioTrack.isInitialized || audioTrack.state == AudioTrack.STATE_UNINITIALIZED) {
            close()
            return
        }
        // The volume passed to load goes through setVolume, so it is squared into the track gain.
        setVolume(volume)

        // STOPPED is the state play requires before it will start.
        playState = PlayState.STOPPED
    }

    private fun removeVolumeTimerIfExists() {
        // Read once: a fade task on the timer thread may clear the field meanwhile.
        volumeTimer?.cancel()
        volumeTimer = null
    }

    /**
     * Returns the launched Job, so the call is asynchronous. duration is the fade-in length in
     * milliseconds; 0 or less starts at full gain. Nothing happens unless loaded and STOPPED.
     */
    fun play(threadPool: ThreadPoolExecutor, duration : Double) = scope.launch {
        // One call at a time, so two plays in quick succession cannot both pass the check.
        synchronized(this@StreamPlayer) {
            if (::audioTrack.isInitialized && playState == PlayState.STOPPED) {
                removeVolumeTimerIfExists()
                // A loader thread still ending after a stop finishes first, so that two never
                // share the decoder, extractor and track.
                loader?.get()
                // initialized, and stop state only: ready to play
                playState = PlayState.PLAYING
                audioTrack.play()
                // playState is already PLAYING here; if the task started earlier, its first check
                // would see STOPPED and it would exit at once.
                loader = threadPool.submit(playRun)
                if (duration > 0) {
                    // The shaper scales the track's gain (_volume), so its curve ends at 1.
                    val volumeShaperConfig = VolumeShaper.Configuration.Builder()
                            .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                            .setCurve(floatArrayOf(0f, 1f),
                                    floatArrayOf(0f, 1f))
                            .setDuration(duration.toLong())
                            .build()
                    // A shaper left from an unfinished fade is replaced in place and joins from
                    // its current volume instead of jumping.
                    if (volumeShaper == null) {
                        volumeShaper = audioTrack.createVolumeShaper(volumeShaperConfig)
                        volumeShaper!!.apply(VolumeShaper.Operation.PLAY)
                    } else {
                        volumeShaper!!.replace(volumeShaperConfig, VolumeShaper.Operation.PLAY, true)
                    }
                    // The fade plus 100 ms later the timer thread discards the shaper, so the next
                    // fade creates a fresh one.
                    volumeTimer = Timer()
                    volumeTimer!!.schedule(object : TimerTask() {
                        override fun run() {
                            volumeShaper?.close()
                            volumeShaper = null
                            volumeTimer = null
                        }
                    }, duration.toLong() + 100)
                }
            }
        }
    }

    /**
     * duration is the fade-out length in milliseconds. With a fade, playState stays PLAYING until
     * the timer fires, so the loader keeps writing while the gain falls; without one, STOPPED is
     * set at once and the loader finishes the stop on its next check.
     */
    override fun stop(duration: Double) {
        if (::audioTrack.isInitialized && playState == PlayState.PLAYING) {
            removeVolumeTimerIfExists()
            if (duration > 0) {
                val volumeShaperConfig = VolumeShaper.Configuration.Builder()
                        .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                        .setCurve(floatArrayOf(0f, 1f),
                                floatArrayOf(1f, 0f))
                        .setDuration(duration.toLong())
                        .build()
                if (volumeShaper == null) {
                    volumeShaper = audioTrack.createVolumeShaper(volumeShaperConfig)
                    volumeShaper!!.apply(VolumeShaper.Operation.PLAY)
                } else {
                    volumeShaper!!.replace(volumeShaperConfig, VolumeShaper.Operation.PLAY, true)
                }
                // Example: stop(500.0) stops the track on the timer thread 600 ms later.
                volumeTimer = Timer()
                volumeTimer!!.schedule(object : TimerTask() {
                    override fun run() {
                        playState = PlayState.STOPPED
                        audioTrack.stop()
                        // Closed, or its zero volume would stay applied to the next play.
                        volumeShaper?.close()
                        volumeShaper = null
                        volumeTimer = null
                    }
                }, duration.toLong() + 100)
            } else {
                playState = PlayState.STOPPED
                audioTrack.stop()
            }
        }
    }

    /**
     * Returns a Job. The gain applied is volume raised to VOLUME_RATIO, e.g. 0.5 gives 0.25. With
     * update false only the track changes, so the volume getter and the restore after a stop keep
     * the old gain.
     */
    override fun setVolume(volume : Float, update : Boolean) = scope.launch {
        if (::audioTrack.isInitialized) {
            audioTrack.setVolume(Math.pow(volume.toDouble(), VOLUME_RATIO).toFloat())
            if (update) {
                _volume = Math.pow(volume.toDouble(), VOLUME_RATIO).toFloat()
            }
        }
    }

    /**
     * Runs on a pool thread when doPlay, and on the caller of load otherwise. Feeds extractor
     * samples to the decoder and, with doPlay, writes decoded PCM to the track, rewinding at each
     * end of stream to loop until interrupted or no longer PLAYING.
     */
    private fun loadSamples(doPlay: Boolean) {
        try {
            if (!startMediaDecoder()) {
                return
            }
            var bufferInfo: MediaCodec.BufferInfo
            var doneDecode = false
            var doneRead = false
            val channels = mediaFormat?.getInteger(MediaFormat.KEY_CHANNEL_COUNT) ?: 1
            val sampleRate = mediaFormat?.getInteger(MediaFormat.KEY_SAMPLE_RATE) ?: 44100
            bufferInfo = MediaCodec.BufferInfo()
            if (doPlay) {
                // Silence in bytes is rate times seconds times 2 bytes per 16-bit sample times
                // channels: 44100 Hz, 500 ms and stereo give 88200 bytes, written as zero-filled
                // chunks.
                var byteCount = (sampleRate * (_startDelay.toDouble() / 1000) * 2
                        * channels).toInt()
                while (byteCount > 0 && !shouldInterruptPlay(doPlay, this)) {
                    val k = min(writeBuffSizeInBytes, byteCount)
                    audioTrack.write(ByteArray(k), 0, k, AudioTrack.WRITE_BLOCKING)
                    // Subtracting the full chunk size matters only after the last, shorter chunk,
                    // where it drives byteCount to zero or below and ends the loop.
                    byteCount -= writeBuffSizeInBytes
                }
            }
            // In load the loop ends once doneRead is set; during play it ends only through
            // shouldInterruptPlay or an exception.
            while ((doPlay || !doneRead) && !shouldInterruptPlay(doPlay, this)) {
                if (!doneRead) {
                    val inputIndex = mediaDecoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val buffer = mediaDecoder.getInputBuffer(inputIndex) ?: continue
                        var sampleSize = extractor.readSampleData(buffer, 0)
                        var presentationTimeUs: Long = 0
                        // A negative size means the extractor has no more samples; an empty buffer
                        // flagged END_OF_STREAM is queued so the decoder marks its last output.
                        if (sampleSize < 0) {
                            doneRead = true
                            sampleSize = 0
                        } else {
                            presentationTimeUs = extractor.sampleTime
                        }
                        mediaDecoder.queueInputBuffer(inputIndex,
                                0,
                                sampleSize,
                                presentationTimeUs,
                                if (doneRead) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                        if (!doneRead) {
                            extractor.advance()
                        }
                    } else if (!doPlay) {
                        doneRead = true
                    }
                }
                // Checked between stages so a stop or interrupt ends the loop before more blocking
                // work.
                if (shouldInterruptPlay(doPlay, this)) {
                    break
                }
                if (doPlay) {
                    val outputIndex = mediaDecoder.dequeueOutputBuffer(bufferInfo,
                            TIMEOUT_US)
                    if (outputIndex >= 0) {
                        val buffer = mediaDecoder.getOutputBuffer(outputIndex) ?: continue
                        // Copies bufferInfo.size bytes of PCM out; WRITE_BLOCKING holds this
                        // thread until the track accepts them, which paces decoding to playback.
                        val outData = ByteArray(bufferInfo.size)
                        buffer.get(outData)
                        buffer.clear()
                        if (outData.isNotEmpty()) {
                            audioTrack.write(outData, 0, outData.size, AudioTrack.WRITE_BLOCKING)
                        }
                        mediaDecoder.releaseOutputBuffer(outputIndex, false)
                        // End of stream on output means the last PCM of this pass has been
                        // written, which triggers the rewind below.
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            doneDecode = true
                        }
                    }
                }
                if (shouldInterruptPlay(doPlay, this)) {
                    break
                }
                if (doneDecode) { // we need to loop
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                    mediaDecoder.flush() // will loose remaining frames
                    doneDecode = false
                    doneRead = false
                    bufferInfo = MediaCodec.BufferInfo()

                    // looping delay
                    var byteCount = (sampleRate * (_loopingDelay.toDouble() / 1000) * 2
                            * channels).toInt()
                    while (byteCount > 0 && !shouldInterruptPlay(doPlay, this)) {
                        val k = min(writeBuffSizeInBytes, byteCount)
                        audioTrack.write(ByteArray(k), 0, k, AudioTrack.WRITE_BLOCKING)
                        byteCount -= writeBuffSizeInBytes
                    }
                }
            }
            // Reached when the loop ended because playState left PLAYING rather than by an
            // interrupt. The track and decoder are stopped and the extractor rewound, so the next
            // play starts from the beginning; a pending fade timer is cancelled and the gain put
            // back to _volume.
            if (doPlay && playState != PlayState.PLAYING) {
                audioTrack.stop()
                mediaDecoder.flush()
                stopMediaDecoder(true)
                if (volumeTimer != null) {
                    volumeTimer!!.cancel()
                    volumeTimer = null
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
}
