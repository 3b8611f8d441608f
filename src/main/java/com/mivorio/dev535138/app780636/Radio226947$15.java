package com.mivorio.dev535138.app780636;

final class Radio226947$15 implements DownloadListener2 {
  final Radio226947 this$0;
  
  final AudioItem val$item;
  
  Radio226947$15(Radio226947 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onResolved(ResolvedStream paramResolvedStream) {
    this.this$0.showTrackInfo(this.val$item, paramResolvedStream);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Codes -3 and -1 keep the failing payload in lastBad7Html; every other code is ignored and
    // leaves the previous value in place.
    switch (paramInt) {
      case -3:
      case -1:
        this.this$0.lastBad7Html = paramString;
      default:
        return;
    } 
  }
}
