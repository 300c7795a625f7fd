/*
 * Loads twenty sounds as Player objects in parallel and pairs index i with index i+10, one pair
 * per stem. From the loaded lengths and each stem's stretch factor it works out every player's
 * start delay and the gap between its loops. Call prepare before play, stop or the volume methods,
 * because players starts empty and the three state checks are vacuously true on an empty array.
 * Playback runs on one shared 20-thread pool, which release shuts down after closing every player.
 */
package com.britetec.player

import android.content.Context
import android.net.Uri
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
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
    private val volumes: Array<Float>
) {
    private val TAG = "AudioPlayer"
    private var players: Array<Player> = arrayOf()
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Core and maximum size are both 20 and the queue is unbounded, so at most 20 tasks run at
     * once and later ones wait in the queue.
     */
    private val playThreadPool = ThreadPoolExecutor(
        20, 20,
        2L, TimeUnit.SECONDS,

        // 作業待ち行列が満杯になることはない。
        LinkedBlockingQueue<Runnable>(),
        SoundThreadFactory()
    )

    fun init() {
        prepare()
    }

    val isPlaying: Boolean
        get() = players.all { player -> player.isPlaying() }

    val isLoaded: Boolean
        get() = players.all { player -> player.isLoaded() }

    val isStopped: Boolean
        get() = players.all { player -> player.isStopped() }

    fun prepare(): Boolean {
        runBlocking {
            // すべての音を読み込む。
            players = assets.mapIndexed { idx, uri ->
                scope.async {
                    // Only the first ten entries of volumes are used, shared by each pair through
                    // idx % 10.
                    Player(context, idx).also { player ->
                        player.load(uri, volumes[idx % 10])
                    }
                }
            }.awaitAll().toTypedArray()

            // durations は読み込んだ音の長さ
            // 端数は8の倍数に丸める。
            val durations = players.map { player ->
                val duration = player.duration.toDouble() / 8
                // Lengths are rounded to the nearest multiple of 8; for example, 1003 gives
                // 125.375, which rounds to 125 and then to 1000.
                Math.round(duration) * 8
            }
            Log.d(TAG, durations.toString())

            // 対になる音との長さの平均を伸縮し、自分の長さを引いた分がループ間の待ち時間。
            val deltas: List<Int> = (durations.indices).map { idx ->
                var otherIdx: Int = idx
                // otherIdx は対になる音のインデックス。
                if (idx < 10) {
                    // +10
                    otherIdx += 10
                } else {
                    // -10
                    otherIdx -= 10
                }
                // 最小値は0。
                max(
                    ((durations[otherIdx] + durations[idx]) * 0.5)
                            * stretchs[idx % 10] -
                            durations[idx],
                    0.0
                ).toInt()
            }
            Log.d(TAG, deltas.toString())

            // 最初の10個は0をつめてすぐに始め、その後の10個は前半の音の長さの半分だけ遅らせる。
            val startDeltas: MutableList<Int> = mutableListOf(
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
            )
            // For example, a first-half length of 1000 with stretch 1.5 delays the second player
            // of the pair by 750.
            val phaseFirsts = (0..9).map { idx ->
                (durations[idx].toFloat() * 0.5F * stretchs[idx]).toInt()
            }
            startDeltas.addAll(phaseFirsts)
            Log.d(TAG, startDeltas.toString())

            // playerに時間を付ける。
            players.forEachIndexed { idx, player ->
                player.startDelay = startDeltas[idx]
                player.loopingDelay = deltas[idx]
            }
        }
        return true
    }

    fun play(duration: Double): Boolean {
        // Playback starts only if every player reports stopped, so a pool where only some players
        // are playing is refused as a whole.
        if (this.isStopped) {
            players.forEach { player ->
                player.play(playThreadPool, duration)
            }
            return true
        }
        Log.i(TAG, "Sound is already playing or not loaded.")
        return false
    }

    fun stop(duration: Double): Boolean {
        // Stop also requires every player to be playing.
        if (this.isPlaying) {
            players.forEach { player ->
                player.stop(duration)
            }
            return true
        }
        Log.i(TAG, "Sound is already paused or not loaded.")
        return false
    }

    /**
     * Volume is set on the stem and its partner at stem + 10, so stem must be 0 to 9. The change
     * runs asynchronously and is silently skipped unless all players are loaded; join the returned
     * Job to wait for it.
     */
    fun setVolume(stem: Int, volume: Float): Job {
        return scope.launch {
            if (this@PlayerPool.isLoaded) {
                players[stem].setVolume(volume)
                players[stem + 10].setVolume(volume)
            }
        }
    }

    fun getVolume(stem: Int): Float {
        // Only the first player of the pair is read, which matches its partner after setVolume.
        return players[stem].volume
    }

    fun getVolume(): Array<Float> {
        // Returns one value per stem, taken from the first ten players.
        return players.take(10).map {
            it.volume
        }.toTypedArray()
    }

    @Throws(InterruptedException::class)
    fun release(): Boolean {
        // All players are closed in parallel and awaited before the pool shuts down; shutdown
        // accepts no new tasks but lets queued ones finish.
        runBlocking {
            players.map { player ->
                scope.async {
                    player.close()
                }
            }.awaitAll()
            playThreadPool.shutdown()
        }
        return true
    }

    private class SoundThreadFactory : ThreadFactory {
        /** スレッドグループ */
        private val group: ThreadGroup

        /** スレッド識別子 */
        private val threadNumber = AtomicInteger(1)
        /** スレッドファクトリ数（名称の一部となる） */
        companion object {
            // Shared by every factory instance, so each factory gets its own thread-name prefix.
            private val POOL_NUMBER = AtomicInteger(1)
        }

        /** スレッド名称の接頭辞 */
        private val namePrefix: String

        /**
         * コンストラクタ
         */
        init {
            val securityManager = System.getSecurityManager()
            group = if (securityManager == null) {
                Thread.currentThread().threadGroup
            } else {
                securityManager.threadGroup
            }
            namePrefix = "pool-" + POOL_NUMBER.getAndIncrement() +
                    "-thread-"
        }

        /**
         * スレッドの新規生成
         * @param r   runnable
         * @return スレッド
         */
        override fun newThread(r: Runnable): Thread {
            // A stack size of 0 tells the Thread constructor to ignore this parameter.
            val thread = Thread(
                group,
                r,
                namePrefix + threadNumber.getAndIncrement(),
                0
            )

            // 独立スレッドに
            if (thread.isDaemon) {
                thread.isDaemon = false
            }

            // 優先度を最大に
            if (thread.priority != Thread.MAX_PRIORITY) {
                thread.priority = Thread.MAX_PRIORITY
            }

            return thread
        }
    }
}
