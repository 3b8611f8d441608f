/*
 * Receives a track's tags and shows them in dialog 2. It removes dialog 3, clears the pending
 * request, copies the item's title and description plus any tags into the activity's fields,
 * refreshes the fields, marks the info as showing, then prepares and shows the dialog.
 */
package com.mivorio.dev535138.app780636;

final class Radio226948TrackTagsCallback implements TrackInfoCallback {
  final Radio226948 activity;
  
  final AudioItem item;
  
  Radio226948TrackTagsCallback(Radio226948 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.clearTrackInfoPending();
    activity.trackInfoTitle = item.title;
    // Null means no tags could be read; the fields are set to empty strings so tags left from an
    // earlier track are not shown.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    } 
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoFields();
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
