package com.dorrifen.dorrifen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorrifen.dorrifen.event.PlayCurrentlySelectedGeneratorEvent;

import de.greenrobot.event.EventBus;

public class AlarmStartBroadcastReceiver extends BroadcastReceiver {
  /**
   * The generator code is the last path segment of the data URI that AudioManagerBase sets.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    EventBus.getDefault().post(new PlayCurrentlySelectedGeneratorEvent(intent.getData().getLastPathSegment()));
  }
}
