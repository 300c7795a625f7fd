package com.dorrifen.dorrifen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorrifen.dorrifen.event.StopGeneratorEvent;

import de.greenrobot.event.EventBus;

public class AlarmStopBroadcastReceiver extends BroadcastReceiver {
  /**
   * The intent is not read; every broadcast becomes one StopGeneratorEvent.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    EventBus.getDefault().post(new StopGeneratorEvent());
  }
}
