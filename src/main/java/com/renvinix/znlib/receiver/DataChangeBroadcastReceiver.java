/*
 * A broadcast receiver that passes each intent's integer "tag" extra, together with the whole
 * extras bundle, to one listener held in a field.
 */
package com.renvinix.znlib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the data-change broadcast (com.renvinix.datachange.broadcast.BroadcastAction) and hands
 * its "tag" extra and the extras bundle to the listener.
 */
public class DataChangeBroadcastReceiver extends BroadcastReceiver {

  private OnDataChangeListener onDataChangeListener;

  public void setOnDataChangeListener(OnDataChangeListener listener) {
    onDataChangeListener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle bundle = intent.getExtras();
    // The listener must be set and the intent must carry extras before a broadcast arrives. A
    // missing "tag" key reads as 0, Bundle.getInt's default.
    onDataChangeListener.onDataChange(bundle.getInt("tag"), bundle);
  }

  public interface OnDataChangeListener {
    void onDataChange(int tag, Bundle bundle);
  }
}
