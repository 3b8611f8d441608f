package com.mivorio.dev535138.app780636;

/**
 * Connects one item's stream-statistics lookup to the activity.
 */
final class Radio226947TrackInfoListener implements StreamStatsListener {
  final Radio226947 activity;
  
  final AudioItem item;
  
  Radio226947TrackInfoListener(Radio226947 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResolved(ResolvedStream resolvedStream) {
    activity.showTrackInfo(item, resolvedStream);
  }
  
  @Override
  public final void onError(String html, int code) {
    // Codes -3 and -1 keep the failing payload in lastBad7Html; every other code is ignored and
    // leaves the previous value in place.
    switch (code) {
      case -3:
      case -1:
        activity.lastBad7Html = html;
      // Codes -3 and -1 reach this return by fall-through after the assignment. A case added
      // between them and default would change that.
      default:
        return;
    } 
  }
}
