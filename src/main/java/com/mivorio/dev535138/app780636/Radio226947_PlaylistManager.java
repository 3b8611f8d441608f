package com.mivorio.dev535138.app780636;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread; CANCEL is handled
 * on the main thread in onStartCommand.
 */
public class Radio226947_PlaylistManager extends IntentService {
  private LocalBroadcastManager broadcastManager;
  
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  private volatile boolean cancelled;
  
  private volatile Playlist.PlaylistLoader loader;
  
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Static, so the loaded or expanded playlist outlives this service instance and is read by
   * getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  
  public Radio226947_PlaylistManager() {
    super("Radio226947_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString) {
    Intent intent = new Intent("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.action.LOAD", null, paramContext, Radio226947_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME", paramString);
    // A zero max age turns off the staleness check in loadPlaylist, so requests built here accept
    // a cached playlist of any age.
    intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  public static String getPrefsName() {
    return "com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.";
  }
  
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager", 0);
    // A stored name that no longer matches a constant makes valueOf throw
    // IllegalArgumentException.
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    return playlistStatus;
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist) {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * The status is written to shared preferences so other components can read it through getStatus
   * after this service stops.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus) {
    this.status = paramPlaylistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", this.status.name());
        // commit writes synchronously, so a getStatus call made right after sees the new value.
        editor.commit();
      } 
    } 
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
    String str = (paramIntent != null) ? paramIntent.getAction() : null;
    // CANCEL must be caught here, before queuing, because the worker thread is busy with the
    // running intent; flags are set for it to see.
    if (paramIntent != null && "com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.action.CANCEL".equals(str)) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
      if (this.expander != null)
        this.expander.cancel(); 
      stopSelf();
    } 
    // The CANCEL intent is still queued after stopSelf; onHandleIntent matches no branch for it,
    // so it does nothing.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  @Override
  public void onDestroy() {
    // A save in progress is not cancelled on destroy, so a partly written file is not left behind.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && 
      (this.loader.isRunning() || this.loader.isPending()))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
      this.expander.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent) {
    if (paramIntent == null)
      return; 
    String str = paramIntent.getAction();
    if ("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.action.LOAD".equals(str)) {
      setStatus(PlaylistStatus.LOADING);
      String str1 = paramIntent.getStringExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME");
      // With no extra the default is one day (86400000 ms); createLoadIntent always sends 0, which
      // turns the check off.
      long l1 = paramIntent.getLongExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if (str1 == null || "".equals(str1)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str1, null);
        return;
      } 
      Playlist playlist1 = loadPlaylist(str1, l1);
      // Cancellation is checked after loading because the loader may have been cancelled from the
      // main thread while it ran.
      if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
        if (playlist1 != null) {
          if (playlist1 != null) {
            Intent intent2 = new Intent();
            intent2.setAction("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent2.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist1;
            intent2.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME", str1);
            intent2.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.PLAYLIST_ID", playlist1.id);
            this.broadcastManager.sendBroadcast(intent2);
          }
          return;
        } 
        // A null result without cancellation means not found, stale or failed; the receiver reads
        // which one from the STATUS extra.
        Intent intent1 = new Intent();
        intent1.setAction("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent1.addCategory("android.intent.category.DEFAULT");
        intent1.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.STATUS", this.status.name());
        intent1.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME", str1);
        this.broadcastManager.sendBroadcast(intent1);
        return;
      } 
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(str1, null);
      return;
    } 
    if ("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.action.EXPAND".equals(str)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist != null) {
        String str2 = playlist.id;
        int i = paramIntent.getIntExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str5 = paramIntent.getStringExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME");
        // Saving needs a non-empty file name and the flag; a missing file name makes equals false,
        // so savePlaylist then reports ERROR_SAVING.
        boolean bool1 = !"".equals(str5)
            && paramIntent.getBooleanExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist playlist1 = null;
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
        } else if (playlist != null) {
          Resources resources1 = getResources();
          if (resources1 != null) {
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (this.expander != null) {
              String[] arrayOfString1 = resources1.getStringArray(i);
              String[] arrayOfString2 = resources1.getStringArray(j);
              String[] arrayOfString3 = resources1.getStringArray(k);
              String[] arrayOfString4 = resources1.getStringArray(m);
              Playlist.PlaylistExpander playlistExpander = this.expander;
              // carry the source playlist's attributes over to the expanded one
              playlistExpander.artist = playlist.artist;
              playlistExpander.artwork = playlist.artwork;
              playlistExpander.album = playlist.album;
              playlistExpander.genre = playlist.genre;
              playlistExpander.ownerClassName = playlist.ownerClassName;
              playlist1 = playlistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            } 
          } 
        } 
        // Cancellation is checked before the result so a cancelled expansion never replaces
        // currentPlaylist.
        if (this.expander != null && this.expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str2);
          return;
        } 
        if (playlist1 != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist1);
          if (playlist1 != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist1;
            intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.PLAYLIST_ID", playlist1.id);
            this.broadcastManager.sendBroadcast(intent);
          } 
          // Saving comes after the EXPANDED broadcast, so receivers may use the playlist before it
          // is on disk.
          if (bool1)
            savePlaylist(playlist1, str5); 
        } else if (!this.cancelled) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str2);
        } 
        return;
      } 
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    } 
    if ("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.action.SAVE".equals(str)) {
      setStatus(PlaylistStatus.SAVING);
      // A null currentPlaylist or missing file name is reported as ERROR_SAVING by savePlaylist.
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME"));
    } 
  }
  
  private Playlist loadPlaylist(String paramString, long paramLong) {
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try {
        // The time is read before loading, so a slow load does not add to the measured age.
        long l = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING); 
        if (this.loader.isCancelled() || this.loader.isFailed())
          return null; 
        // Age is now minus the saved timestamp, e.g. 90000000 - 0 with max age 86400000 gives
        // 90000000 > 86400000, so stale.
        long l1 = l - this.loader.timestamp;
        // a positive max age marks older (or future-dated) playlists as stale
        if (paramLong > 0L && (l1 < 0L || l1 > paramLong)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        } 
        // Only a fresh playlist is converted and passed on; stale, cancelled or failed loads
        // return null.
        Playlist playlist = this.loader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } catch (FileNotFoundException fileNotFoundException) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException iOException) {
        iOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      } 
    return null;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString) {
    if (paramPlaylist == null || paramString == null || "".equals(paramString)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    } 
    setStatus(PlaylistStatus.SAVING);
    // Replacing the loader also means a later CANCEL targets this save rather than an earlier
    // load.
    this.loader = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.loader == null)
      return; 
    try {
      this.loader.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME", paramString);
      this.broadcastManager.sendBroadcast(intent);
    } catch (IOException iOException) {
      iOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    } 
  }
  
  /**
   * The file name and playlist ID are added only when known; STATUS is always present so receivers
   * can tell the cause.
   */
  private void broadcastError(String paramString1, String paramString2) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME", paramString1); 
    if (paramString2 != null)
      intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.PLAYLIST_ID", paramString2); 
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * These checks read the persisted status, so they work from any component while the service
   * runs.
   */
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus playlistStatus = getStatus(paramContextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus playlistStatus = getStatus(paramContextWrapper);
    return (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus playlistStatus = getStatus(paramContextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }
}
