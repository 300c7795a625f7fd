/*
 * Decodes a whole audio file into raw PCM bytes held in memory. setDataSource must run first: it
 * opens a MediaExtractor on the first audio track, creates a MediaCodec decoder for that track's
 * MIME type, and allocates the sample array. start then moves decoderState from ERROR or
 * UNINITIALIZED through CONFIGURED to EXECUTING and, on reaching EXECUTING, decodes the entire
 * stream before it returns. decodeSamples fills the array and releases the codec and extractor,
 * and close frees whatever is still held.
 */
package net.dorrifen.audioplayer.player

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import java.io.Closeable
import kotlin.math.ceil

class Decoder : Closeable {
  companion object {
    const val TAG = "AudioPlayer"
    /**
     * Wait, in microseconds, for each input or output buffer dequeue, so one loop pass blocks for
     * at most about 5 ms per call.
     */
    const val TIMEOUT_US: Long = 5000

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
  }

  private var context: Context? = null
  private var uri: Uri? = null

  private lateinit var extractor: MediaExtractor
  private var mediaFormat: MediaFormat? = null
  private lateinit var decoder: MediaCodec

  @CodecState
  private var decoderState: Int = 0

  private var decodedSamples: ByteArray? = null
  /**
   * Write offset into decodedSamples: the number of bytes already copied from decoder output.
   */
  private var decodedSize: Int = 0

  val size get() = decodedSamples?.size ?: 0
  val samples get() = decodedSamples
  /**
   * Any channel count other than 1 is reported as stereo.
   */
  val channelConfiguration get() = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
  val channels get() = mediaFormat?.getInteger(MediaFormat.KEY_CHANNEL_COUNT) ?: 1
  val sampleRate get() = mediaFormat?.getInteger(MediaFormat.KEY_SAMPLE_RATE) ?: 44100
  /**
   * KEY_DURATION is in microseconds, so this value is in milliseconds, and 0 when no audio track
   * was found.
   */
  val duration get() = mediaFormat?.let { it.getLong(MediaFormat.KEY_DURATION) / 1000 } ?: 0L

  fun setDataSource(context: Context, uri: Uri) {
    this.context = context
    this.uri = uri

    createExtractor()
    createDecoder()

    // Sized for 2 bytes per sample, with the duration rounded up to whole seconds. For example,
    // stereo at 44100 Hz and 2300 ms gives 2 * 3 * 44100 * 2 = 529200 bytes.
    decodedSamples = ByteArray((channels * ceil(duration / 1000.0) * sampleRate * 2).toInt())
  }

  private fun createExtractor() {
    val ctx = context
    val uri = uri
    if (uri != null && ctx != null) {
      val mediaExtractor = MediaExtractor()
      try {
        mediaExtractor.setDataSource(ctx, uri, null)
        // Selects the first audio track and keeps its format; with none, mediaFormat stays null.
        for (i in 0 until mediaExtractor.trackCount) {
          val format = mediaExtractor.getTrackFormat(i)
          val mime = format.getString(MediaFormat.KEY_MIME)
          if (mime != null && mime.contains("audio/")) {
            mediaExtractor.selectTrack(i)
            mediaFormat = format
            break
          }
        }
      } catch (e: Exception) {
        Log.e(TAG, "Exception", e)
      }
      extractor = mediaExtractor
    } else {
      Log.e(TAG, "Call setDataSource(context: Context, uri: Uri) before starting the MediaExtractor.")
    }
  }

  private fun createDecoder() {
    try {
      // Errors here are only logged, so decoder can stay uninitialized, and start then returns
      // false.
      if (!this::extractor.isInitialized) throw Exception("MediaExtractor needs to be initialized before the decoder.")
      val mime = mediaFormat?.getString(MediaFormat.KEY_MIME) ?: throw Exception("Media mime type cannot be inferred: $mediaFormat")
      decoder = MediaCodec.createDecoderByType(mime)
    } catch (e: Exception) {
      Log.e(TAG, "Exception", e)
    }
  }

  fun start(): Boolean {
    var started = false

    // With no decoder, for example when the file had no audio track, start reports false.
    if (!this::decoder.isInitialized) {
      decoderState = CodecState.UNINITIALIZED
    } else {
      // States are advanced by recursive calls. A fresh decoder goes UNINITIALIZED, then
      // CONFIGURED, then EXECUTING, and decodes in the last step. RELEASED matches no branch, so a
      // start after decoding has finished returns false.
      when (decoderState) {
        CodecState.ERROR -> {
          decoder.reset()
          decoderState = CodecState.UNINITIALIZED
          started = start()
        }
        CodecState.UNINITIALIZED -> {
          try {
            decoder.configure(mediaFormat, null, null, 0)
            decoderState = CodecState.CONFIGURED
            started = start()
          } catch (e: IllegalStateException) {
            // Left in ERROR: the next start resets and tries once more.
            decoderState = CodecState.ERROR
            Log.e(TAG, "Exception", e)
          }
        }
        CodecState.CONFIGURED -> try {
          decoder.start()
          decoderState = CodecState.EXECUTING
          started = true
          decodeSamples()
        } catch (e: IllegalStateException) {
          decoderState = CodecState.ERROR
          Log.e(TAG, "Exception", e)
        }
        CodecState.EXECUTING -> {
          started = true
        }
      }
    }

    return started
  }

  /**
   * If stop or release throws, decoderState becomes ERROR instead of RELEASED.
   */
  override fun close() {
    decodedSamples = null
    if (this::extractor.isInitialized) extractor.release()
    if (this::decoder.isInitialized && decoderState != CodecState.RELEASED) {
      var closedState = CodecState.ERROR
      try {
        decoder.stop()
        decoder.release()
        closedState = CodecState.RELEASED
      } catch (e: IllegalStateException) {        /* do nothing */
      }
      decoderState = closedState
    }
  }

  /**
   * Runs synchronously. Each pass feeds at most one extractor sample, or the end-of-stream flag
   * once the extractor returns a negative size. It then copies at most one output buffer to
   * decodedSamples at decodedSize. Negative output ids, such as a timeout or format change, are
   * skipped. The loop ends when an output buffer carries the end-of-stream flag.
   */
  fun decodeSamples() {
    try {
      val bufferInfo = MediaCodec.BufferInfo()
      var sawInputEOS = false

      do {

        // send data to the decoder, as well as the EOS flag (in a separate input buffer) when needed
        if (!sawInputEOS) {
          val inputBufferId = decoder.dequeueInputBuffer(TIMEOUT_US)

          if (inputBufferId >= 0) {
            val inputBuffer = decoder.getInputBuffer(inputBufferId) ?: return
            val sampleSize = extractor.readSampleData(inputBuffer, 0)
            if (sampleSize < 0) {
              decoder.queueInputBuffer(inputBufferId, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              sawInputEOS = true
            } else {
              decoder.queueInputBuffer(inputBufferId, 0, sampleSize, extractor.sampleTime, 0)
              extractor.advance()
            }
          }
        }

        // store the samples the decoder just churned out
        val outputBufferId = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)

        if (outputBufferId >= 0) {
          val outputBuffer = decoder.getOutputBuffer(outputBufferId) ?: return
          // Returns early if close has already cleared the array.
          decodedSamples?.let { outputBuffer.get(it, decodedSize, bufferInfo.size) } ?: return
          decodedSize += bufferInfo.size
          outputBuffer.clear()
          decoder.releaseOutputBuffer(outputBufferId, false)
        }

      } while (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0)

      // all decoded frames have been rendered; clean up
      decoder.release()
      decoderState = CodecState.RELEASED
      extractor.release()
    } catch (e: Exception) {
      Log.e(TAG, "Exception", e)
    }
  }
}
