package com.mivorio.dev535138.app780636;

final class Radio226948$16 implements TrackInfoCallback {
  final Radio226948 this$0;
  
  final AudioItem val$item;
  
  Radio226948$16(Radio226948 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoPending();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    // The Shoutcast field is always cleared here, whatever the lookup returned.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
