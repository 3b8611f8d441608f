/*
 * Runs playlist work on IntentService's single worker thread: LOAD reads a playlist file, EXPAND
 * builds a larger playlist from the current one plus string-array resources, and SAVE writes the
 * current playlist to a file. Each step records its progress through setStatus, which keeps a
 * field and also commits it to SharedPreferences so the static query helpers can read it from
 * other components. Outcomes go out as local broadcasts, with ERROR carrying the status name. The
 * loaded or expanded playlist is kept in a static field, so EXPAND and SAVE need an earlier
 * successful LOAD or EXPAND, or a call to setCurrentPlaylist. CANCEL is handled on the main thread
 * in onStartCommand and reaches the worker through the volatile fields.
 */
package com.mivorio.dev535138.app780636;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio226947_PlaylistManager extends IntentService {
  private LocalBroadcastManager broadcastManager;
  
  /**
   * In-memory copy of the last status passed to setStatus; volatile because onDestroy reads it on
   * the main thread while the worker writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Set only by CANCEL and never cleared in this class, so any LOAD or EXPAND this instance
   * handles afterwards ends as cancelled.
   */
  private volatile boolean cancelled;
  
  /**
   * Replaced by every loadPlaylist and savePlaylist call, so it always refers to the most recent
   * load or save.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Static so it outlives a single service instance; LOAD success, EXPAND success and
   * setCurrentPlaylist all overwrite it.
   */
  private static Playlist currentPlaylist;
  
  public Radio226947_PlaylistManager() {
    super("Radio226947_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which applies only to positive
   * ages; without this extra, onHandleIntent would default to one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.action.LOAD", null, context, Radio226947_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  public static String getKeyPrefix() {
    return "com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.";
  }
  
  /**
   * Returns UNKNOWN when no status has been committed yet; otherwise the stored name must match a
   * PlaylistStatus constant, or valueOf throws IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    return playlistStatus;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * commit writes synchronously, so a getStatus call made right after this returns sees the new
   * value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", this.status.name());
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
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = (intent != null) ? intent.getAction() : null;
    // CANCEL must be handled here rather than queued, because onHandleIntent runs one intent at a
    // time and would only see it after the current job ends; super is still called, so the intent
    // is also queued, but no branch in onHandleIntent matches it.
    if (intent != null && "com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.action.CANCEL".equals(action)) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
      if (this.expander != null)
        this.expander.cancel(); 
      stopSelf();
    } 
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onDestroy() {
    // The loader is left alone while status is SAVING, so only a running or pending load is marked
    // cancelled.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && 
      (this.loader.isRunning() || this.loader.isPending()))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
      this.expander.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return; 
    String action = intent.getAction();
    if ("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME");
      // Defaults to one day when the extra is absent; for example, createLoadIntent sends 0, which
      // disables the age limit.
      long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      } 
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      // A loaded playlist counts only if none of the three cancellation sources is set; a null
      // result with no cancellation falls through to PLAYLIST_NOT_LOADED.
      if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
        if (playlist != null) {
          if (playlist != null) {
            Intent notification = new Intent();
            notification.setAction("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.PLAYLIST_LOADED");
            notification.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            notification.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME", filename);
            notification.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(notification);
          }
          return;
        } 
        // Its status is the one loadPlaylist left behind, such as NOT_FOUND, STALE or
        // ERROR_LOADING.
        Intent notification = new Intent();
        notification.setAction("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.STATUS", this.status.name());
        notification.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(notification);
        return;
      } 
      // Reached when any cancellation source was set, even if a playlist had already been built.
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
      return;
    } 
    if ("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Takes the static playlist once, so the rest of the job works on one playlist even if
      // another caller replaces it meanwhile.
      Playlist loadedPlaylist = currentPlaylist;
      if (loadedPlaylist != null) {
        String loadedPlaylistId = loadedPlaylist.id;
        // All four ids must be supplied, because a missing extra gives 0 and getStringArray(0)
        // throws Resources.NotFoundException.
        int filesResId = intent.getIntExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME");
        // A null filename passes the empty-string test, but savePlaylist then rejects it with
        // ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist expandedPlaylist = null;
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, loadedPlaylist.id);
        } else if (loadedPlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
            if (this.expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = this.expander;
              // carry the source playlist's attributes over to the expanded one
              playlistExpander.artist = loadedPlaylist.artist;
              playlistExpander.artwork = loadedPlaylist.artwork;
              playlistExpander.album = loadedPlaylist.album;
              playlistExpander.genre = loadedPlaylist.genre;
              playlistExpander.ownerClassName = loadedPlaylist.ownerClassName;
              expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            } 
          } 
        } 
        // CANCEL can reach the expander from the main thread during addTracks or build, so this
        // check comes after the work is done.
        if (this.expander != null && this.expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, loadedPlaylistId);
          return;
        } 
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before the broadcast goes out and before the static playlist is
          // replaced.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent notification = new Intent();
            notification.setAction("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            notification.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            notification.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(notification);
          } 
          // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING and then to
          // SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, filename); 
        } else if (!this.cancelled) {
          // Skipped when cancelled, because the cancelled case has already reported
          // CANCELLED_EXPANDING.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, loadedPlaylistId);
        } 
        return;
      } 
      // No current playlist exists, so neither a filename nor a playlist id can be reported.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    } 
    if ("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves the static current playlist; if it is null, or the filename is null or empty, the
      // result is ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME"));
    } 
  }
  
  /**
   * Returns null after a cancel, a failure, a stale file, a missing file or an I/O error, setting
   * the matching status each time except on cancel, where LOADING stays. Age is measured from the
   * time before load: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms earlier, the
   * age exceeds the limit and the result is STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try {
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING); 
        if (this.loader.isCancelled() || this.loader.isFailed())
          return null; 
        long age = now - this.loader.timestamp;
        // a positive max age marks older (or future-dated) playlists as stale
        if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        } 
        Playlist playlist = this.loader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } catch (FileNotFoundException fnf) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      } 
    return null;
  }
  
  /**
   * A new loader wraps the playlist and replaces the field, and because status is SAVING first,
   * onDestroy will not mark it cancelled mid-write.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    } 
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return; 
    try {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } 
  }
  
  /**
   * Reports the current status name; filename and playlist id are added only when non-null, so
   * receivers must treat both as optional.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev535138.app780636.Radio226947.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.FILENAME", filename); 
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev535138.app780636.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * These helpers read the committed status rather than the field, so they work without a service
   * instance and return the last value written, which stays in place after the service stops.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }
}
