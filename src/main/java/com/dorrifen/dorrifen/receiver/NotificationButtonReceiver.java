/*
 * Broadcast receiver that ignores the intent's contents and posts a new NotificationButtonEvent to
 * the default EventBus for every broadcast it receives.
 */
package com.dorrifen.dorrifen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorrifen.dorrifen.event.NotificationButtonEvent;

import de.greenrobot.event.EventBus;

public class NotificationButtonReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    EventBus.getDefault().post(new NotificationButtonEvent());
  }
}
