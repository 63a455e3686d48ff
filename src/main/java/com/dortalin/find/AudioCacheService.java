/*
 * Manages a cache of downloaded audio files whose per-key records live in an AudioCacheMap tied to
 * a named cache file. It runs as an Android service that hands slow work to other services and
 * hears back through local broadcasts. download starts FileDownloader, and the downloader's
 * broadcasts update item status, drive a progress notification and, for downloads made for another
 * cache file, start AudioCacheUpdater. Loads and saves go through AudioCacheLoader and
 * AudioCacheSaver, with maps passed by name through a static registry. A count of active downloads
 * keeps the service in the foreground; at zero the map is saved if it changed since the last save
 * began.
 */
package com.dortalin.find;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dortalin.find.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLoader {

  /**
   * Name of the cache file whose map is in cacheMap; an empty string means no file has been chosen
   * yet, which setCurrentFile treats specially.
   */
  private String currentFileName = "";
  /**
   * Name of the file whose save is in flight, or empty when idle; startSave uses it to skip a
   * second save of the same file, and the saver receiver only acts on results that match it.
   */
  private String savingFileName;
  /**
   * Name of the file whose load is in flight, or empty when idle; loadFile skips a repeat request
   * for the same name until a loader result clears it.
   */
  private String loadingFileName;
  private String queuedFileName = "";
  /**
   * A status change sets lastChangeTime and a finished save sets lastSaveTime to saveStartTime,
   * when it started. hasChanged is true only when a change came after the last save started.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  private long saveStartTime;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Keys handed to FileDownloader by this service and not yet finished; kept null rather than
   * empty, so every removal site resets it to null when the last key goes.
   */
  private Set<String> pendingDownloads;
  private StatusListener listener;
  /**
   * Number of downloads handed off that have not reported an end; the service stays in the
   * foreground while it is above zero, and each end path clamps it at zero before saving and
   * leaving the foreground.
   */
  private int activeDownloads;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Handles results from AudioCacheSaver; only a result for the file named in savingFileName is
   * acted on, so late results for an older save are dropped.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    public AudioCacheSaverReceiver() {}

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.dortalin.find.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if (fileName != null && fileName.equals(savingFileName)) {
          // After this, hasChanged is false unless a status changed while the save ran.
          lastSaveTime = saveStartTime;
          broadcastFileSaved(fileName);
          // Clearing the name lets the next startSave for the same file go ahead.
          savingFileName = "";
          // Load any queued file.
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      } else if ("com.dortalin.find.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";
          // Load any queued file.
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      } else if ("com.dortalin.find.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          // Load any queued file.
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles FileDownloader progress and results for keys tracked in the current map, and for any
   * download tagged with the current cache file name.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    public FileDownloaderReceiver() {}

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      final String cacheFileName = intent.getStringExtra("com.dortalin.find.extra.AUDIO_CACHE_FILENAME");
      // True when the download was started while the current cache file was in use, since download
      // tags each request with currentFileName.
      final boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);
      if ("com.dortalin.find.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          // A download belonging to another cache file whose key this map does not track is not
          // reported here.
          if (!isCurrent && !cacheMap.contains(fromUri)) {
            return;
          }
          final String toPath = intent.getStringExtra("com.dortalin.find.extra.TO_PATH");
          cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
          // Adds the key to the pending set here too, so a download started elsewhere but tracked
          // in this map is counted as pending when it ends.
          addPending(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      } else if ("com.dortalin.find.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cacheMap.contains(fromUri)) {
            final String toPath = intent.getStringExtra("com.dortalin.find.extra.TO_PATH");
            cacheMap.setCached(fromUri, true);
            cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
            // The autoplay intent travels with the download request, so playback can start from
            // the downloader's result without the caller waiting on it.
            if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
              final PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
              if (pi != null) {
                try {
                  pi.send();
                } catch (PendingIntent.CanceledException e) {
                  // Ignored.
                }
              }
            }
            // Read before the key is removed below, because the removal would otherwise make every
            // finished download look not pending and the active count would never drop.
            final boolean isPending = isCurrent || isPending(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(fromUri, toPath);
            // Only downloads this service counted are subtracted; when the last one ends, the map
            // is saved if it changed and the foreground notification is removed.
            if (isPending) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // The download was made for a different cache file, so that file's stored map must be
          // updated by AudioCacheUpdater rather than this in-memory map; this runs even when this
          // map also tracks the key.
          if (!isCurrent) {
            // Download to a different file. Place a request for AudioCacheUpdater to update that
            // file with the just downloaded file.
            // Make sure all the parameters necessary to do the update are there before doing it.
            final String key = intent.getStringExtra(EXTRA_FROM_URI);
            final String path = intent.getStringExtra("com.dortalin.find.extra.TO_PATH");
            if (cacheFileName != null && !cacheFileName.isEmpty()) {
              if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                  Intent i = new Intent("com.dortalin.find.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                      getApplicationContext(), AudioCacheUpdater.class);
                  if (intent != null) {
                    // Copies all of the download's extras, including any autoplay extras, into the
                    // updater request before the three required ones are set explicitly.
                    i.putExtras(intent.getExtras());
                  }
                  i.putExtra("com.dortalin.find.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                  i.putExtra("com.dortalin.find.extra.KEY", key);
                  i.putExtra("com.dortalin.find.extra.PATH", path);
                  ContextCompat.startForegroundService(AudioCacheService.this, i);
                }
              }
            }
          }
        }
      } else if ("com.dortalin.find.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cacheMap.contains(fromUri)) {
            final long progressBytes = intent.getLongExtra("com.dortalin.find.extra.PROGRESS_BYTES", 0);
            final long totalBytes = intent.getLongExtra("com.dortalin.find.extra.TOTAL_BYTES", 0);
            final String toPath = intent.getStringExtra("com.dortalin.find.extra.TO_PATH");
            // Shows only the file name part of the target path: "/data/audio/a1.mp3" gives
            // "a1.mp3"; a path with no separator is shown whole, and a null path shows an empty
            // text.
            String file = "";
            if (toPath != null) {
              file = toPath;
              int i = file.lastIndexOf('/');
              if (i < 0) {
                i = toPath.lastIndexOf('\\');
              }
              if (i >= 0) {
                file = file.substring(i + 1);
              }
            }
            // The same builder is reused for every update, so only the text and progress change;
            // the notification id matches the one used by startForeground in download, replacing
            // the foreground notification in place.
            Notification notification = getNotificationBuilder().setContentText(file).setProgress((int) totalBytes, (int) progressBytes, false).build();
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.dortalin.find.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cacheMap.contains(fromUri)) {
            // A cancel ends the download the same way as a finish for the pending set and the
            // active count, but the item is not marked cached.
            cacheMap.setStatus(fromUri, CacheState.CANCELLED);
            if (isCurrent || isPending(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.dortalin.find.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cacheMap.contains(fromUri)) {
            cacheMap.setStatus(fromUri, CacheState.ERROR);
            final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            // A message from the downloader is passed on; otherwise a generic error broadcast is
            // sent.
            if (message != null && message.length() > 0) {
              broadcastErrorMessage(message);
            } else {
              broadcastError();
            }
            if (isCurrent || isPending(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader results, both for ordinary loads started by loadFile and for
   * merge-and-delete loads started by mergeAndDelete, which carry the MERGE_AND_DELETE extra.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    public AudioCacheLoaderReceiver() {}

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.dortalin.find.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if (fileName != null && fileName.length() > 0) {
          // Merge-and-delete: the loaded map of an older cache file is combined with the current
          // one and then the older file is removed.
          if (intent.getBooleanExtra("com.dortalin.find.extra.MERGE_AND_DELETE", false)) {
            boolean foundMap = false;
            if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
              // The loaded map is looked up by name in the static registry; when none is
              // registered under that name, nothing is merged, deleted or announced.
              AudioCacheMap map = getCacheMap(fileName);
              if (map != null) {
                // Merge the two maps data.
                if (map != null) {
                  map.deleteListener = mapListener;
                  map.statusListener = stateListener;
                  if (map != cacheMap && cacheMap != null) {
                    // The current map is merged into the loaded map, which then replaces it and is
                    // registered under the current file name, so later saves write the combined
                    // data to the current file.
                    map.merge(cacheMap);
                  }
                  cacheMap = map;
                  putCacheMap(currentFileName, cacheMap);
                }
                // Delete the cache file.
                File path = getFileStreamPath(fileName);
                final String filePath = path.getAbsolutePath();
                if (path.exists()) {
                  FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(final boolean result) {
                      // Ignored.
                    }
                  });
                  // The old cache file is deleted in the background and the outcome is not
                  // reported.
                  task.execute(filePath);
                }
                // Flags the old file as gone in preferences, so a later mergeAndDelete for the
                // same name does nothing.
                markNotFound(AudioCacheService.this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                  cacheMaps.remove(fileName);
                }
                foundMap = true;
              }
            }
            if (foundMap) {
              // Counting the merge as a change makes the next saveIfChanged write the combined
              // map.
              lastChangeTime = System.currentTimeMillis();
              broadcastFileLoaded(fileName);
            }
          } else {
            // An ordinary load is only applied if its file is still the current one; a load that
            // finishes after the current file changed only clears loadingFileName.
            if (fileName.equals(currentFileName)) {
              // Switch to the loaded map, merging the current one into it.
              switchCacheFile(fileName, true);
              if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
              }
              lastChangeTime = System.currentTimeMillis();
              broadcastFileLoaded(fileName);
              loadingFileName = "";
            } else if (fileName.equals(loadingFileName)) {
              loadingFileName = "";
            }
          }
        }
      } else if ("com.dortalin.find.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      } else if ("com.dortalin.find.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing file in merge-and-delete mode is flagged so it is not requested again; in
        // ordinary mode it is reported only if it is the load still in flight.
        if (intent.getBooleanExtra("com.dortalin.find.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, fileName);
        } else if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      } else if ("com.dortalin.find.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Errors from merge-and-delete loads are ignored; only an ordinary load still in flight
        // reports them.
        if (!intent.getBooleanExtra("com.dortalin.find.extra.MERGE_AND_DELETE", false)) {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater results for downloads that were made for another cache file.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    public AudioCacheUpdaterReceiver() {}

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.dortalin.find.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String key = intent.getStringExtra("com.dortalin.find.extra.KEY");
        if (key != null && key.length() > 0) {
          final String path = intent.getStringExtra("com.dortalin.find.extra.PATH");
          // Autoplay extras here come from the download extras copied into the updater request by
          // the downloader receiver.
          if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
            final PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (pi != null) {
              try {
                pi.send();
              } catch (PendingIntent.CanceledException e) {
                // Ignored.
              }
            }
          }
          // Only a key still pending is counted off; when the downloader receiver has already
          // removed it, only the downloaded broadcast is sent and the count is left alone.
          if (isPending(key)) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
            broadcastDownloaded(key, path);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.dortalin.find.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String key = intent.getStringExtra("com.dortalin.find.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.dortalin.find.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra("com.dortalin.find.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  public static final String ACTION_SAVE_CACHE = "com.dortalin.find.AudioCache.action.SAVE_CACHE";
  public static final String ACTION_LOAD_CACHE = "com.dortalin.find.AudioCache.action.LOAD_CACHE";
  public static final String ACTION_SET_ITEM = "com.dortalin.find.AudioCache.action.SET_ITEM";
  public static final String ACTION_DOWNLOAD = "com.dortalin.find.AudioCache.action.DOWNLOAD";
  public static final String ACTION_DELETE = "com.dortalin.find.AudioCache.action.DELETE";

  public static final String EXTRA_FROM_URI = "com.dortalin.find.extra.FROM_URI";
  public static final String EXTRA_AUTOPLAY = "com.dortalin.find.extra.AUTOPLAY";
  public static final String EXTRA_FILENAME = "com.dortalin.find.extra.FILENAME";
  public static final String EXTRA_ONLY_IF_CHANGED = "com.dortalin.find.extra.ONLY_IF_CHANGED";
  public static final String EXTRA_FILE = "com.dortalin.find.extra.FILE";
  public static final String EXTRA_ERROR_MESSAGE = "com.dortalin.find.extra.ERROR_MESSAGE";
  public static final String EXTRA_STATUS = "com.dortalin.find.extra.STATUS";
  public static final String EXTRA_AUTOPLAY_INTENT = "com.dortalin.find.extra.AUTOPLAY_INTENT";
  public static final String EXTRA_OVERWRITE = "com.dortalin.find.extra.OVERWRITE";
  public static final String BROADCAST_ACTION_ERROR = "com.dortalin.find.AudioCache.broadcast.ERROR";
  public static final String BROADCAST_ACTION_SAVED = "com.dortalin.find.AudioCache.broadcast.SAVED";
  public static final String BROADCAST_ACTION_LOADED = "com.dortalin.find.AudioCache.broadcast.LOADED";
  public static final String BROADCAST_ACTION_CANCELLED = "com.dortalin.find.AudioCache.broadcast.CANCELLED";
  public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.dortalin.find.AudioCache.broadcast.ALREADY_IN_CACHE";
  public static final String BROADCAST_ACTION_DOWNLOADED = "com.dortalin.find.AudioCache.broadcast.DOWNLOADED";
  public static final String BROADCAST_ACTION_DOWNLOADING = "com.dortalin.find.AudioCache.broadcast.DOWNLOADING";
  public static final String BROADCAST_ACTION_DELETED = "com.dortalin.find.AudioCache.broadcast.DELETED";
  public static final String BROADCAST_ACTION_STATUS_CHANGE = "com.dortalin.find.AudioCache.broadcast.STATUS_CHANGE";
  /**
   * Process-wide registry of maps by cache file name; it is how a map is handed to the saver and
   * loader by name, and it is static so it is shared by every instance of this service.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Receives delete results from the map and reports them as a deleted broadcast or as an error
   * naming the path.
   */
  private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
    @Override
    public void onFileDeleted(final String key, final String path, final boolean result) {
      if (result) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
  /**
   * Every status change in the attached map marks the map as changed for saveIfChanged, is
   * broadcast, and is passed to the listener when one is set.
   */
  private StatusListener stateListener = new StatusListener() {
    @Override
    public void onStatusChanged(final String cacheKey, final CacheState status) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChanged(cacheKey, status);
      if (listener != null) {
        listener.onStatusChanged(cacheKey, status);
      }
    }
  };
  /**
   * Assigned in onCreate; every broadcast helper uses it, so none can be called before the service
   * is created.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Lazily creates the registry; an empty or null name is ignored, and a null map removes the
   * entry for that name.
   */
  public static void putCacheMap(String currentFileName, AudioCacheMap cache) {
    if (currentFileName != null && currentFileName.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (cache != null) {
          cacheMaps.put(currentFileName, cache);
        } else {
          cacheMaps.remove(currentFileName);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty key, before anything has been registered, or when the name
   * has no entry.
   */
  public static AudioCacheMap getCacheMap(String key) {
    AudioCacheMap result = null;
    if (key != null && key.length() > 0 && cacheMaps != null) {
      result = cacheMaps.get(key);
    }
    return result;
  }

  /**
   * Saves the current map under the current file name only when a status change came after the
   * last save started.
   */
  private void saveIfChanged() {
    if (hasChanged()) {
      startSave(currentFileName, cacheMap);
    }
  }

  /**
   * Records in private preferences, under "notfound_" plus the name, that a cache file is missing
   * or already merged; apply writes it in the background.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
          Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Returns false for a null or empty name or when no flag was stored.
   */
  private static boolean isMarked(Context context, String fileName) {
    boolean result = false;
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
          Context.MODE_PRIVATE);
      if (prefs != null) {
        result = prefs.getBoolean("notfound_" + fileName, false);
      }
    }
    return result;
  }

  /**
   * Does nothing for an empty name, a null map, or a file already being saved. The map is
   * registered under the name first, since the saver request carries only the name; the start time
   * is kept for hasChanged.
   */
  private void startSave(String fileName, AudioCacheMap cache) {
    if (fileName != null && fileName.length() > 0) {
      if (cache != null) {
        if (!fileName.equals(savingFileName)) {
          Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
          putCacheMap(fileName, cache);
          i.putExtra(EXTRA_FILENAME, fileName);
          savingFileName = fileName;
          saveStartTime = System.currentTimeMillis();
          ContextCompat.startForegroundService(AudioCacheService.this, i);
        }
      }
    }
  }

  /**
   * If no map is registered under the name, the map in memory (with restoreOldMapFromFile) or a
   * new empty map is registered and filled from the file. Otherwise the registered map is reused,
   * with this service's listeners attached again. currentFileName changes only after cacheMap is
   * set.
   */
  private void switchCacheFile(String fileName, final boolean restoreOldMapFromFile) {
    // Looks up a map already registered under the new name.
    AudioCacheMap map = getCacheMap(fileName);
    if (map == null) {
      if (!restoreOldMapFromFile || cacheMap == null) {
        cacheMap = new AudioCacheMap(mapListener);
      }
      cacheMap.statusListener = stateListener;
      putCacheMap(fileName, cacheMap);
      // The load result arrives later in AudioCacheLoaderReceiver, which merges into the map
      // registered under this name.
      loadFile(fileName);
    } else {
      map.deleteListener = mapListener;
      map.statusListener = stateListener;
      if (restoreOldMapFromFile && cacheMap != null) {
        if (map != cacheMap) {
          map.merge(cacheMap);
        }
      }
      cacheMap = map;
    }
    currentFileName = fileName;
  }

  private void saveFile(String fileName) {
    // Always saves the in-memory map, whatever name is given.
    startSave(fileName, cacheMap);
  }

  private boolean hasChanged() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Built once and reused; the channel id "audio_cache" is the one created in onCreate on Android
   * O and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
          "audio_cache")
                  .setContentTitle(getString(R.string.status_downloading))
                  .setCategory(Notification.CATEGORY_SERVICE)
                  .setSmallIcon(android.R.drawable.stat_sys_download)
                  .setTicker("")
                  .setOnlyAlertOnce(true)
                  .setOngoing(true)
                  .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Uses a set, so adding a key twice keeps one entry.
   */
  private void addPending(String key) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(key);
  }

  final boolean isPending(String key) {
    return pendingDownloads != null && key != null && pendingDownloads.contains(key);
  }

  /**
   * All broadcast helpers send through LocalBroadcastManager, so only receivers in this process
   * get them.
   */
  final void broadcastFileLoaded(String fileName) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ACTION_LOADED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(i);
  }

  final void broadcastDownloading(String fromUri, String toPath) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ACTION_DOWNLOADING);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FROM_URI, fromUri);
    i.putExtra("com.dortalin.find.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(i);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ACTION_DOWNLOADED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FROM_URI, fromUri);
    i.putExtra("com.dortalin.find.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(i);
  }

  final void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FROM_URI, fromUri);
    i.putExtra("com.dortalin.find.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(i);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ACTION_DELETED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FROM_URI, fromUri);
    i.putExtra("com.dortalin.find.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(i);
  }

  final void broadcastFileSaved(String fileName) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ACTION_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Error without detail: the file extra is an empty string.
   */
  final void broadcastError() {
    Intent i = new Intent();
    i.setAction(BROADCAST_ACTION_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILE, "");
    broadcastManager.sendBroadcast(i);
  }

  /**
   * The one-argument form carries the text under EXTRA_FILE, while the two-argument form below
   * uses EXTRA_ERROR_MESSAGE for the text and EXTRA_FILE for the key.
   */
  final void broadcastErrorMessage(String message) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ACTION_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILE, message);
    broadcastManager.sendBroadcast(i);
  }

  final void broadcastErrorMessage(String file, String message) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ACTION_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_ERROR_MESSAGE, message);
    i.putExtra(EXTRA_FILE, file);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * The status is sent by its enum name, so status must not be null.
   */
  final void broadcastStatusChanged(String file, CacheState status) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ACTION_STATUS_CHANGE);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    i.putExtra(EXTRA_FILE, file);
    broadcastManager.sendBroadcast(i);
  }

  final void broadcastCancelled(String fileName) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ACTION_CANCELLED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(i);
  }

  public boolean isTracked(String key) {
    boolean result = false;
    if (cacheMap != null) {
      result = cacheMap.contains(key);
    }
    return result;
  }

  /**
   * Returns CacheItem.empty() only when there is no map, which is the case after onDestroy;
   * otherwise whatever the map returns for the key.
   */
  public CacheItem getItem(String key) {
    CacheItem result = null;
    if (cacheMap != null) {
      result = cacheMap.getItem(key);
    } else {
      result = CacheItem.empty();
    }
    return result;
  }

  public void setProgress(String key, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, progress);
    }
  }

  public void setStatus(String key, CacheState status) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, status);
    }
  }

  public void setCached(String key, boolean value) {
    if (cacheMap != null) {
      cacheMap.setCached(key, value);
    }
  }

  /**
   * fileName must not be null; an empty name is ignored. Choosing a file for the first time keeps
   * what is already tracked in memory by merging it, while changing from one file to another first
   * registers and saves the old map under its own name and then switches without merging. With no
   * map, the switch happens directly.
   */
  public void setCurrentFile(String fileName) {
    if (fileName.length() > 0) {
      if (cacheMap != null) {
        if (fileName.equals(currentFileName)) {
          // Do nothing.
          return;
        }
        if (currentFileName == null || currentFileName.length() <= 0) {
          switchCacheFile(fileName, true);
          return;
        }
        putCacheMap(currentFileName, cacheMap);
        startSave(currentFileName, cacheMap);
      }
      switchCacheFile(fileName, false);
    }
  }

  public boolean hasCachedFile(final String key) {
    boolean hasFile = false;
    if (cacheMap != null) {
      hasFile = cacheMap.isCached(key);
    }
    return hasFile;
  }

  /**
   * A plain download: no forced re-download and no autoplay.
   */
  public boolean downloadFile(final String key) {
    return download(key, false, false, null);
  }

  public String getCachePath(final String key) {
    String path = "";
    if (cacheMap != null) {
      path = cacheMap.getPath(key);
    }
    return path;
  }

  /**
   * Returns true when the key is already pending, already cached with its file present, or handed
   * off to FileDownloader; false for a null or empty key, no map, or no network. A cached entry
   * whose file no longer exists is downloaded again.
   */
  public boolean download(final String key, boolean force, final boolean autoplay,
      final PendingIntent autoplayIntent) {
    if (isPending(key)) {
      // File is already being downloaded.
      return true;
    }
    if (cacheMap != null && key != null && key.length() > 0) {
      if (!force && cacheMap.isCached(key)) {
        String path = cacheMap.getPath(key);
        if (new File(path).exists()) {
          cacheMap.setStatus(key, CacheState.READY);
          broadcastAlreadyInCache(key, path);
          return true;
        }
      }
      if (NetworkState.isAvailable()) {
        cacheMap.setStatus(key, CacheState.QUEUED);
        // Creates the cache directory before the target path is chosen, so the downloader can
        // write into it.
        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();
        String toPath = cacheMap.createPath(key);
        cacheMap.setPath(key, toPath);
        Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
        i.putExtra(EXTRA_FROM_URI, key);
        i.putExtra("com.dortalin.find.extra.TO_PATH", cacheMap.getPath(key));
        i.putExtra("com.dortalin.find.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the request with the file now current, so results can be matched to this map later
        // even if the current file changes in the meantime.
        i.putExtra("com.dortalin.find.extra.AUDIO_CACHE_FILENAME", currentFileName);
        final long timestamp = System.currentTimeMillis();
        i.putExtra("com.dortalin.find.extra.TIMESTAMP", timestamp);
        if (autoplayIntent != null) {
          i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        i.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> types = new ArrayList<String>();
        // Responses of type text/html are refused.
        types.add("text/html"); // Don't download html.
        i.putStringArrayListExtra("com.dortalin.find.extra.UNACCEPTABLE_MIME_TYPES", types);
        // The service enters the foreground with the download notification as the work is handed
        // off, so only a download handed off is counted.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Counted before the download starts and matched by exactly one decrement when a finish,
        // cancel or error result arrives.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        startService(i);
        addPending(key);
        return true;
      }
    }
    return false;
  }

  /**
   * Only a queued or running download is cancelled; the pending set and the active count are
   * updated when the downloader's cancelled broadcast arrives, not here.
   */
  public void cancelDownload(final String key) {
    if (cacheMap != null && key != null && key.length() > 0) {
      CacheState downloadState = cacheMap.getStatus(key);
      if (downloadState == CacheState.QUEUED ||
          downloadState == CacheState.DOWNLOADING) {
        final Intent i = new Intent("com.dortalin.find.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        i.putExtra(EXTRA_FROM_URI, key);
        final long timestamp = System.currentTimeMillis();
        i.putExtra("com.dortalin.find.extra.TIMESTAMP", timestamp);
        i.putExtra("com.dortalin.find.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(i);
      }
    }
  }

  /**
   * Returns true when a delete was started or a stale entry reset, false when the key is empty,
   * there is no map, the network is unavailable or the key is not cached. When the file is already
   * gone, the entry is reset without any broadcast.
   */
  public boolean deleteCachedFile(final String key) {
    if (cacheMap != null && key != null && key.length() > 0) {
      if (NetworkState.isAvailable()) {
        if (cacheMap.isCached(key)) {
          final String path = cacheMap.getPath(key);
          if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
              FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(final boolean result) {
                  if (result) {
                    // Runs after the background delete, so the entry is only marked uncached once
                    // the file is really removed.
                    cacheMap.setCached(key, false);
                    cacheMap.setStatus(key, CacheState.READY);
                    broadcastDeleted(key, path);
                  } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                  }
                }
              });
              task.execute(path);
              return true;
            } else {
              cacheMap.setCached(key, false);
              cacheMap.setStatus(key, CacheState.READY);
            }
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * cacheFileName must not be null. The loader is started with the merge flag; merging and
   * deleting happen when its result reaches AudioCacheLoaderReceiver. The current file and names
   * already flagged missing are skipped.
   */
  public void mergeAndDelete(String cacheFileName) {
    if (cacheFileName.length() > 0) {
      // Skip cache files already known to be missing.
      if (!isMarked(this, cacheFileName)) {
        if (!cacheFileName.equals(currentFileName)) {
          Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
          i.putExtra(EXTRA_FILENAME, cacheFileName);
          i.putExtra("com.dortalin.find.extra.MERGE_AND_DELETE", true);
          startService(i);
        }
      }
    }
  }

  @Override
  public IBinder onBind(final Intent intent) {
    // Gives bound clients this instance, so they can call its public methods directly.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(
        Context.NOTIFICATION_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Create the notification channel for the download notification.
      NotificationChannel channel = new NotificationChannel(
          "audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // A fresh map replaces the shared empty map so that listeners can be attached without touching
    // it.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
      cacheMap = new AudioCacheMap(mapListener);
    }
    // Attaching the status listener here makes every status change mark the map as changed and
    // broadcast it.
    cacheMap.statusListener = stateListener;
    if (downloaderReceiver == null) {
      final IntentFilter downloaderFilter = new IntentFilter("com.dortalin.find.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.dortalin.find.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.dortalin.find.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.dortalin.find.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.dortalin.find.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
      }
    }
    if (saverReceiver == null) {
      final IntentFilter saverFilter = new IntentFilter("com.dortalin.find.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.dortalin.find.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.dortalin.find.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, saverFilter);
        // The in-flight names start empty so the first save and load are not skipped as repeats.
        savingFileName = "";
      }
    }
    if (loaderReceiver == null) {
      final IntentFilter loaderFilter = new IntentFilter("com.dortalin.find.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.dortalin.find.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.dortalin.find.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.dortalin.find.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null) {
      final IntentFilter updaterFilter = new IntentFilter("com.dortalin.find.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.dortalin.find.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.dortalin.find.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first, so no result arrives after the map is detached below.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Runs while cacheMap is still set, since startSave needs the map; the saver's result is no
    // longer received by this instance.
    saveIfChanged();
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    // After this, public methods that check cacheMap do nothing or return defaults.
    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    // The intent and its action must not be null.
    final String action = intent.getAction();
    if (action.equals("com.dortalin.find.AudioCache.action.START")) {
      // Nothing to do.
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // An empty or missing name falls back to the current file.
      if ((fileName == null || fileName.length() == 0) &&
          currentFileName != null && currentFileName.length() > 0) {
        fileName = currentFileName;
      }
      final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
      // With EXTRA_ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
      // save started.
      if (!onlyIfChanged || hasChanged()) {
        saveFile(fileName);
      }
    } else if (action.equals(ACTION_LOAD_CACHE)) {
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      if ((fileName == null || fileName.length() == 0) &&
          currentFileName != null && currentFileName.length() > 0) {
        fileName = currentFileName;
      }
      loadFile(fileName);
    } else if (action.equals(ACTION_SET_ITEM)) {
      // Nothing to do.
    } else if (action.equals(ACTION_DOWNLOAD)) {
      download(intent.getStringExtra(EXTRA_FROM_URI),
          intent.getBooleanExtra(EXTRA_OVERWRITE, false),
          intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
          intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
    } else if (action.equals(ACTION_DELETE)) {
      deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
    }
    // The service is not restarted by the system after being killed.
    return Service.START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(final Intent intent) {
    // Returning true makes the system call onRebind when a client binds again.
    return true;
  }

  final void loadFile(String fileName) {
    if (fileName != null && fileName.length() > 0) {
      // A repeat request for the file already loading is ignored until a loader result clears
      // loadingFileName.
      if (!fileName.equals(loadingFileName)) {
        Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        loadingFileName = fileName;
        startService(i);

        if (fileName.equals(queuedFileName)) {
          queuedFileName = "";
        }
      }
    }
  }
}
