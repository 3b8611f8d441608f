/*
 * Runnable that shows dialog 2 with only what the AudioItem itself holds: its title and
 * description, with artist, album, year and Shoutcast fields blank. It first removes dialog 3,
 * clears the pending track-info request and prepares the dialog before setting the fields and
 * refreshing them.
 */
package com.mivorio.dev535138.app780636;

final class Radio226947TrackInfoFallback implements Runnable {
  final Radio226947 activity;
  
  final AudioItem item;
  
  Radio226947TrackInfoFallback(Radio226947 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.clearTrackInfoPending();
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoFields();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
