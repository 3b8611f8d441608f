/*
 * Passes resolved stream statistics, together with its AudioItem, to the activity's showTrackInfo.
 */
package com.mivorio.dev535138.app780636;

final class Radio226948TrackInfoListener implements StreamStatsListener {
  final Radio226948 activity;
  
  final AudioItem item;
  
  Radio226948TrackInfoListener(Radio226948 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResolved(ResolvedStream resolvedStream) {
    activity.showTrackInfo(item, resolvedStream);
  }
  
  @Override
  public final void onError(String html, int code) {
    // Codes -3 and -1 keep the failing payload in lastBadHtml; every other code returns at once
    // and leaves the earlier value in place.
    switch (code) {
      case -3:
      case -1:
        activity.lastBadHtml = html;
      default:
        return;
    } 
  }
}
