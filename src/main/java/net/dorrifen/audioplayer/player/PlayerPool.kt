/*
 * Loads one player per asset in parallel, treats player i and player i+10 as a pair for stem i,
 * and derives each player's start and loop delays from the pair's rounded durations. `prepare`
 * must run before any other call, since every other method reads the `players` array it fills.
 * `play` and `stop` act only when every player is in the matching state. `startAnimation` drives
 * random volume drift for the first ten stems through two levels of timers, whose fields
 * `stopAnimation` and the timer tasks guard by locking the pool.
 */
package net.dorrifen.audioplayer.player

import android.content.Context
import android.net.Uri
import android.util.Log
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class PlayerPool(
  private val context: Context,
  private val assets: Array<Uri>,
  private val stretchs: Array<Float>,
  private val volumes: Array<Float>,
  private val lowBatteryConsumption: Boolean,
  private val staticLoad: Boolean
) {
  private val scope = CoroutineScope(Dispatchers.IO)

  /**
   * Core and maximum sizes are equal and the queue is unbounded, so extra stream tasks wait in the
   * queue instead of adding threads beyond 20.
   */
  private val playThreadPool: ThreadPoolExecutor = ThreadPoolExecutor(
    20,
    20,
    2,
    TimeUnit.SECONDS,
    LinkedBlockingQueue(),
    SoundThreadFactory()
  )

  private var players: Array<Player> = emptyArray()

  private var animateTimer: Timer? = null
  private var animateTimers: Array<Timer?> = arrayOfNulls(10)

  val isAnimated: Boolean
    get() = animateTimer != null

  val isPlaying: Boolean
    get() = players.all { it.isPlaying }

  val isLoaded: Boolean
    get() = players.all { it.isLoaded }

  val isStopped: Boolean
    get() = players.all { it.isStopped }

  fun prepare(): Boolean = runBlocking {
    val players = assets.mapIndexed { index, url ->
      scope.async {
        val player = if(staticLoad) StaticPlayer(context, index, lowBatteryConsumption)  else StreamPlayer(context, index, lowBatteryConsumption)
        // Both players of a pair start with the same volume, taken from the stem's slot `index %
        // 10`.
        player.load(url, volumes[index % 10])
        player
      }
    }.awaitAll().toTypedArray()

    this@PlayerPool.players = players

    // Round durations to multiples of 8
    val durations = players.map { (((it.duration.toDouble())/8).roundToInt() * 8) }
    Log.d(TAG, durations.toString())

    // Calculate loop delay
    val loopingDelays = durations.mapIndexed{ i, duration ->
      val loopingDelay = (durations[if (i<10) i+10 else i-10] + duration) * .5 * stretchs[i % 10] - duration
      loopingDelay.coerceAtLeast(0.0).toInt()
    }
    Log.d(TAG, loopingDelays.toString())

    // Calculate start delay
    val startDelays = (List(10){0}) +
      durations.slice(0..9).mapIndexed { index, duration -> (duration*.5f*stretchs[index]).toInt() }
    Log.d(TAG, startDelays.toString())

    // Apply calculated delays to players
    players.forEachIndexed { index, it->
      it.startDelay = startDelays[index].toLong()
      it.loopingDelay = loopingDelays[index].toLong()
    }
    true
  }

  /**
   * `StreamPlayer` runs on the shared thread pool, while `StaticPlayer` plays without it.
   */
  fun play(duration: Double) : Boolean {
    if (isStopped) {
      players.forEach {
        if(it is StaticPlayer) { it.play(duration) }
        if(it is StreamPlayer) { it.play(playThreadPool, duration) }
      }
      return true
    } else {
      Log.i(TAG, "Sound is already playing or not loaded.")
      return false
    }
  }

  fun stop(duration: Double) : Boolean {
    if (isPlaying) {
      players.forEach { it.stop(duration) }
      return true
    } else {
      Log.i(TAG, "Sound is already paused or not loaded.")
      return false
    }
  }

  /**
   * Runs only if no animation is active and every player is playing. The volume bounds are fixed
   * from each stem's volume at start. For example, volume .5 with depths .5 and 1.5 gives a range
   * of .25 to .75, clamped to .01 and .99.
   */
  fun startAnimation(speed: Double, fromDepth: Double, toDepth: Double, emitEvent: (Int, Float) -> Unit) {
    if(animateTimer == null && isPlaying) {
      animateTimer = Timer()

      for (stem in 0..9) {
        // Stems that are silent at start are never animated.
        if (players[stem].volume.toDouble() != .0) {
          animateTimer?.let {

            val lowestVolume = max(.01, players[stem].volume * fromDepth)
            val highestVolume = min(.99, players[stem].volume * toDepth)

            it.scheduleAtFixedRate(object: TimerTask() {
              override fun run() {
                synchronized(this@PlayerPool) {
                  // A pick still running when the animation stops starts no stepper.
                  if (animateTimer !== it) return
                  // Cancels the previous stepper so that only one stepper per stem moves the
                  // volume.
                  animateTimers[stem]?.cancel()
                  val targetVolume = Math.random() * (highestVolume - lowestVolume) + lowestVolume
                  // One step per 250 ms tick of the stem timer
                  val steps = ceil(speed / 250)
                  val increaseVolume = (targetVolume - players[stem].volume) / steps

                  Log.d(TAG, "Animate(stem=$stem, currentVolume=${players[stem].volume}, targetVolume=$targetVolume, steps=${steps}, increaseVolume=$increaseVolume)")

                  animateTimers[stem] = Timer()
                  animateTimers[stem]?.scheduleAtFixedRate(object: TimerTask() {
                    override fun run() {
                      animateTimers[stem]?.let {
                        // Stops at the target, should this timer tick again before the next pick
                        // cancels it.
                        val stemVolume = (players[stem].volume + increaseVolume.toFloat()).let {
                          // Clamps to the target, so a step never overshoots it in either
                          // direction.
                          if (increaseVolume > 0) min(it, targetVolume.toFloat()) else max(it, targetVolume.toFloat())
                        }
                        setVolume(stem, stemVolume)
                        emitEvent(stem, stemVolume)
                      }
                    }
                  }, 0, 250)
                }
              }
            }, 0, speed.toLong())
          }
        }
      }
    } else {
      Log.i(TAG, "Sound is already animated.")
    }
  }

  /**
   * Takes the same lock as the pick tasks, so no pick can install a new stepper after this cancels
   * them.
   */
  fun stopAnimation() {
    synchronized(this) {
      animateTimer?.let {
        it.cancel()
        animateTimer = null
        animateTimers.forEach { it?.cancel() }
        animateTimers = arrayOfNulls(10)
      } ?: Log.i(TAG, "Sound is not animated.")
    }
  }

  /**
   * Runs asynchronously and does nothing until every player is loaded. It sets both players of the
   * pair, so stem must lie in 0..9.
   */
  fun setVolume(stem: Int, volume: Float): Job {
    return scope.launch {
      if(isLoaded) {
        players[stem].volume = volume.coerceIn(0f, 1f)
        players[stem + 10].volume = volume.coerceIn(0f, 1f)
      }
    }
  }

  fun getVolume(stem: Int): Float {
    return players[stem].volume
  }

  /**
   * Returns one volume per stem, read from the first player of each pair.
   */
  fun getVolume(): Array<Float> {
    return players.take(10).map { it.volume }.toTypedArray()
  }

  @Throws(InterruptedException::class)
  fun release() = runBlocking {
    stopAnimation()
    players.map{
      scope.async {
        it.close()
      }
    }.awaitAll()
    // Ends the pool's threads.
    playThreadPool.shutdown()
    true
  }

  companion object {
    const val TAG = "AudioPlayer"
  }

  /**
   * Builds non-daemon threads at maximum priority, named with a per-factory prefix and a running
   * count, e.g. "player-1-thread1".
   */
  private class SoundThreadFactory : ThreadFactory {
    companion object{
      /**
       * Shared by every factory, so each new factory takes the next pool number for its prefix.
       */
      private val POOL_NUMBER = AtomicInteger(1)
    }

    private val group: ThreadGroup?
    private val threadNumber = AtomicInteger(1)
    private val namePrefix: String

    init {
      val securityManager = System.getSecurityManager()
      group = if (securityManager != null) securityManager.threadGroup else Thread.currentThread().threadGroup
      namePrefix = "player-" + POOL_NUMBER.getAndIncrement() + "-thread"
    }

    override fun newThread(runnable: Runnable): Thread {
      val thread = Thread(group, runnable, namePrefix + threadNumber.getAndIncrement(), 0)
      if (thread.isDaemon) {
        thread.isDaemon = false
      }

      if (thread.priority != Thread.MAX_PRIORITY) {
        thread.priority = Thread.MAX_PRIORITY
      }

      return thread
    }
  }
}
