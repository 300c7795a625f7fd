/*
 * Contract for a closeable sound player: load a URI at a given volume, control delays and volume,
 * stop over a duration, and report its state.
 */
package net.dorrifen.audioplayer.player

import android.net.Uri
import kotlinx.coroutines.Job
import java.io.Closeable

interface Player : Closeable {
  var volume: Float
  var startDelay: Long
  var loopingDelay: Long
  val duration: Long

  val isLoaded: Boolean
  val isPlaying: Boolean
  val isStopped: Boolean

  override fun close()

  fun load(uri: Uri, volume: Float)

  fun stop(duration: Double)
  fun setVolume(volume: Float, update: Boolean = true): Job
}
