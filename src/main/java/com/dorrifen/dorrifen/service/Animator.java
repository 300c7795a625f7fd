/*
 * Background thread that drifts the current generator player's equaliser toward random targets. It
 * reads the starting bands once; on each framesPerRandom-th frame it picks a target from them,
 * computes per-frame increments and posts an AnimateRandomChosenEvent. On the other frames it adds
 * those increments and writes the bands back to the player. It sleeps 50 ms per frame and stops
 * once interrupted.
 */
package com.dorrifen.dorrifen.service;

import android.util.Log;

import com.dorrifen.dorrifen.event.AnimateRandomChosenEvent;
import com.dorrifen.dorrifen.service.audio.api.AudioManager;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.Random;

public class Animator extends Thread {
  private static final String TAG = "MN.Animator";
  private final AudioManager audioServiceImpl;
  private final Random rnd;
  private long fps = 20; // frames per second
  private final int framesPerRandom;
  private float period;

  public Animator(AudioManager audioServiceImpl, float period) {
    this.audioServiceImpl = audioServiceImpl;
    this.period = period;
    this.rnd = new Random();
    // With fps 20 and period 3 this is 60; a period under 0.05 gives 0, so the first modulo in run
    // throws and the loop ends.
    framesPerRandom = (int) (fps * period);
  }

  @Override
  public void run() {
    try {
      int frame = 0;
      float[] initEq = audioServiceImpl.getCurrentPlayer().getGeneratorPlayer().getEqualiser();
      float[] current = Arrays.copyOf(initEq, initEq.length);
      float[] steps = null;

      do {
        try {
          if (frame % framesPerRandom == 0) {
            frame = 0;

            float[] target = newTarget(initEq);
            steps = calcSteps(target, current);
            EventBus.getDefault().post(new AnimateRandomChosenEvent(period, current, target));
          } else {
            for (int i = 0; i < steps.length; i++) {
              current[i] += steps[i];
            }
            audioServiceImpl.getCurrentPlayer().getGeneratorPlayer().setEqualiser(current);
          }

          Thread.sleep(1000 / fps);
          frame++;
        } catch (Exception ex) {
          Log.e(TAG, "problem animating", ex);
          // Catching InterruptedException clears the interrupt flag; setting it again lets the
          // while condition end the loop, and any other error ends it the same way.
          Thread.currentThread().interrupt();
        }
      } while (!Thread.currentThread().isInterrupted());
    } catch (Exception ex) {
      Log.e(TAG, "problem running", ex);
    }
  }

  /** Choose a random destination for EQ */
  private float[] newTarget(float[] initEq) {
    float[] random = new float[initEq.length];
    for (int i = 0; i < initEq.length; i++) {
      // Each band becomes a random share of up to 1.5 times its starting value, clamped to 0..1; a
      // start of 0.8 can reach 1.2, which is stored as 1.
      random[i] = Math.min(1f, Math.max(0f, (rnd.nextFloat() * initEq[i] * 1.5f)));
    }
    return random;
  }

  /** Calculate the per-frame step from current towards target */
  private float[] calcSteps(float[] target, float[] current) {
    float[] calc = new float[target.length];
    for (int i = 0; i < calc.length; i++) {
      calc[i] = (target[i] - current[i]) / framesPerRandom;
    }

    return calc;
  }
}
