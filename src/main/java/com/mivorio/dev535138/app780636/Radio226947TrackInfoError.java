/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev535138.app780636;

import android.widget.Toast;

final class Radio226947TrackInfoError implements Runnable {
  final Radio226947 activity;
  
  Radio226947TrackInfoError(Radio226947 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
