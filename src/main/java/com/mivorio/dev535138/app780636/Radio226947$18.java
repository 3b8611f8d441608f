package com.mivorio.dev535138.app780636;

import android.widget.Toast;

final class Radio226947$18 implements Runnable {
  final Radio226947 this$0;
  
  Radio226947$18(Radio226947 this$0) {
    this.this$0 = this$0;
  }
  
  @Override
  public final void run() {
    // Dismisses the progress dialog first so the failure toast is not hidden behind it.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
