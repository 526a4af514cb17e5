/*
 * Runs the podcast track list: it builds or loads a Playlist, shows it through TrackListAdapter
 * and drives the bound AudioService and AudioCacheService. Commands go out as startService intents
 * built from the service's action getters, and state comes back through four local broadcast
 * receivers registered in onStart and unregistered in onStop. Expandable playlists come from
 * Podcast12302_PlaylistManager, which passes its result through a static pending-playlist slot
 * before its LOADED or EXPANDED broadcast. The playlist and both service fields are shared by the
 * UI callbacks, the receivers and the background CacheSyncTask, and a context menu and a track
 * info dialog act on single tracks.
 */
package com.mivorio.dev476632.app473538;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the adapter's click and context menu callbacks itself, so refreshAdapter passes this
 * same instance three times to the TrackListAdapter constructor.
 */
public class Podcast12302 extends MivorioActivity
	implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

	/**
	 * Static, so shared by every instance of the screen; when false, the context menu leaves out
	 * the download entries of groups 11 and 12.
	 */
	private static boolean cacheDownloadEnabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Components
	int parentClassIndex = -1;
	/**
	 * Group id (1 ringtone, 2 notification, 3 alarm) and list position parked while a permission
	 * dialog, a permission request or the write-settings screen is pending. Both go back to -1
	 * once the flow ends, and onActivityResult only resumes when neither is -1.
	 */
	private int pendingGroupId = -1;
	private int pendingItemId = -1;
	/**
	 * The list shown on screen. onServiceConnected can replace it with the service's own instance
	 * when both are the same playlist, and PlaylistManagerReceiver replaces it with the manager's
	 * result.
	 */
	private Playlist playlist;
	private AudioCacheContract cacheContract;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy; nearly every
	 * control path checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set in cacheConnection and cleared in onStop; while it is null, download and delete requests
	 * go to the cache service as intents instead of direct calls.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	// Track information and options menu
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView trackTitleText;
	private TextView currentTimeText;
	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied in
	 * onPrepareDialog; reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog (id 2); applyTrackInfo or the tag listener fills them,
	 * and they survive recreation through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last status or error text, kept so onCreate can put it back on the track title view after
	 * recreation.
	 */
	private String statusText;

	private Toast toast = null;
	private int pendingSeekPosition = -0x20000001;
	private int lastSeekPosition = -0x20000001;
	private boolean audioServiceBound = false;
	private boolean audioBindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean contextShareEnabled = true;
	private boolean optionsShareEnabled = true;
	/**
	 * Refresh menu item; set only when needRefreshAction was true when the menu was created.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner was asked for before the menu existed, so onCreateOptionsMenu
	 * expands the item later.
	 */
	private boolean refreshPending;
	/**
	 * True for expandable playlists; decides whether the refresh item stays in the options menu.
	 */
	private boolean needRefreshAction;
	private boolean statusBlinkOn = false;

	// posts the track info dialog updates to the UI thread
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the current time view between visible and invisible, which makes it blink;
	 * AudioServiceReceiver starts the timer on Paused and stops it on Playing or Stopped.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	// updates the seek bar and the current time once a second while playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			// The runnable reschedules itself every 1000 ms only while the service reports
			// playing, so the chain ends on its own after a pause or stop. A position of -1 shows
			// 0:00 as the time.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast12302.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	// track info dialog state
	AudioItem pendingTrackItem;
	/**
	 * The running tag or metadata task for the dialog; the progress dialog's cancel listener and
	 * onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Saved and restored under the key LastBad7Html; isNewBadHtml compares a stream uri against it
	 * to decide whether stream metadata is fetched.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is up; its OK button or cancel clears it, and a restored
	 * true makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	private int displayRotation = -1;
	/**
	 * Result of Playlist.isExpandable. Expandable playlists go through the manager service, are
	 * saved in onStop and are refreshed in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshAdapter or the service connection plays track 0 once both a playlist and
	 * the service exist.
	 */
	private boolean playlistLoadPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
	 * refreshAdapter or onServiceConnected first finds both playlist and service uses it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean retainedInstance;
	private View trackInfoView;
	private int toolbarSwatchColor;

	/**
	 * A distinct request code from the caller matters: with flags 0, an existing PendingIntent
	 * whose intent matches apart from its extras would be returned with its old extras, which
	 * would start the wrong track.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int startingTrack, String titleToSpeak, int requestCode) {
		Intent playIntent = createPlayIntent(context, playlist, startingTrack, titleToSpeak);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * The play intent carries the track index, the playlist id when a playlist is given, the
	 * manager prefix and an optional title. It also carries a nested PendingIntent for the
	 * manager's load of Podcast12302_playlist.json, which the service receives under
	 * PLAYLIST_LOAD_INTENT.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int startingTrack, String titleToSpeak) {
		Intent playIntent = new Intent("com.mivorio.dev476632.app473538.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev476632.app473538.extra.TRACK_INDEX", startingTrack);
		playIntent.putExtra("com.mivorio.dev476632.app473538.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev476632.app473538.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev476632.app473538.extra.PLAYLIST_MANAGER_PREFIX", Podcast12302_PlaylistManager.getPrefix());
		if (titleToSpeak != null && !titleToSpeak.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev476632.app473538.extra.TITLE", titleToSpeak);
		}
		Intent loadIntent = Podcast12302_PlaylistManager.createLoadIntent(context, "Podcast12302_playlist.json");
		// IdGenerator.next gives the nested PendingIntent its own request code, so it does not
		// collide with the outer one.
		PendingIntent playlistIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
		playIntent.putExtra("com.mivorio.dev476632.app473538.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
		return playIntent;
	}

	/**
	 * Builds the share text: the title, then a parenthesised list of whichever of album, artist
	 * and date are non-empty, then the uri. Example: title "Ep 1", artist "Ann", no album or date
	 * and uri "u" give "Ep 1 (Ann) u" inside the listening_to string. With no title only the uri
	 * is used, and a null track, or an empty title with an empty uri, gives "".
	 */
	private String buildNowPlayingText(AudioItem track) {
		String message = "";
		if (track != null) {
			String title = track.title;
			if (title == null || title.length() <= 0) {
				if (track.uri != null && track.uri.length() > 0) {
					message = track.uri;
				}
			} else {
				message = title;
				String album = track.album;
				String artist = track.artist;
				String year = track.date;
				boolean hasAlbum = album != null && !album.isEmpty();
				boolean hasArtist = artist != null && !artist.isEmpty();
				boolean hasYear = year != null && !year.isEmpty();
				if (hasAlbum || hasArtist || hasYear) {
					message = message + " (";
					if (hasAlbum) {
						message = message + album;
						if (hasArtist) {
							message = message + ", " + artist;
						}
						if (hasYear) {
							// DateParser reads the date string, which is then shown as an
							// abbreviated date; the artist-only and date-only branches below
							// format it the same way.
							Date fromDate = DateParser.parse(year);
							message = message + ", " + DateUtils.formatDateTime(this, fromDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						message = message + artist;
						if (hasYear) {
							Date fromDate = DateParser.parse(year);
							message = message + ", " + DateUtils.formatDateTime(this, fromDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date fromDate = DateParser.parse(year);
						message = message + DateUtils.formatDateTime(this, fromDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					message = message + ")";
				}
				if (message.length() > 0) {
					message = message + " ";
				}
				message = message + track.uri;
			}
		}
		// An empty text stays empty, so the callers fall back to the app's title.
		return (message.length() > 0) ? getString(R.string.listening_to, message) : "";
	}

	/**
	 * Stores the request first so the dialog callbacks and onRequestPermissionsResult can find it.
	 * Without WRITE_EXTERNAL_STORAGE it shows a rationale dialog or asks at once, using the group
	 * id as the request code. With the permission granted it calls setAsRingtone with the matching
	 * RingtoneManager type and clears the parked pair; a group id outside 1 to 3 only clears the
	 * pair.
	 */
	private void handleStoragePermission(int permissionType, int itemId) {
		pendingGroupId = permissionType;
		pendingItemId = itemId;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the parked group id, which
										// onRequestPermissionsResult maps back to a ringtone type.
										ActivityCompat.requestPermissions(Podcast12302.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroupId);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel, or any other button, abandons the parked
										// request.
										pendingGroupId = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingGroupId = -1;
								pendingItemId = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		} else {
			switch (permissionType) {
				case 1:
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingGroupId = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Used when Settings.System.canWrite is false. OK opens the system screen for this package
	 * with request code 50, and onActivityResult resumes through handleStoragePermission if the
	 * right was granted there.
	 */
	private void requestWriteSettingsPermission(int permissionType, int itemId) {
		pendingGroupId = permissionType;
		pendingItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev476632.app473538"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingGroupId = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingGroupId = -1;
						pendingItemId = -1;
					}
				}
		);
	}

	/**
	 * True when the service holds the same playlist as the screen by Playlist.isSame, whatever its
	 * playback state; false while either is missing. AudioServiceReceiver relies on it to drop
	 * broadcasts about other playlists.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if (audioService == null || playlist == null) {
			return false;
		} else {
			return playlist.isSame(audioService.getPlaylist());
		}
	}

	/**
	 * Asks the manager to load Podcast12302_playlist.json with the given max age in milliseconds:
	 * 0 from onCreate when a track info dialog is being restored, one day otherwise. The answer
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev476632.app473538.Podcast12302.PlaylistManager.action.LOAD", null, this, Podcast12302_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app473538.PlaylistManager.extra.FILENAME", "Podcast12302_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app473538.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings right, so the method returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Can be called from a background task's callback, so the pending state is cleared at once and
	 * the dialog work is posted to the main-thread handler: remove the progress dialog (3), fill
	 * the texts, reset the scroll and open the info dialog (2).
	 */
	private void showTrackInfo(final AudioItem track, final StreamMetadata info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
							 @Override
							 public final void run() {
								 removeDialog(3);
								 applyTrackInfo(track, info);
								 trackInfoScrollY = 0;
								 showingTrackInfo = true;
								 showDialog(2);
								 isNewBadHtml(track.uri);
							 }
						 }
			);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its enum name under
	 * REPEAT_MODE in the SoundBoardActivity preferences with a synchronous commit. The message
	 * goes into one reused Toast, so quick taps replace its text instead of queuing new toasts; a
	 * null or empty message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev476632.app473538.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * With no metadata (null or the shared empty instance) the title is the track title and the
	 * stream section is blank. With metadata, the stream's song title goes under the track title
	 * after a blank line, and the stream section lists status, listeners, peak, maximum and
	 * bitrate one per line. Artist, album and year are always cleared here, and the tag listener
	 * sets them afterwards.
	 */
	private void applyTrackInfo(AudioItem track, StreamMetadata info) {
		if (info == null || info == StreamMetadata.empty()) {
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		} else {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = track.title;
			}
			// Any non-zero status counts as online.
			String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			trackInfoShoutcast = status + lineSeparator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * The same click listener serves both buttons, which is why each caller switches on which.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Any phone type other than PHONE_TYPE_NONE counts as telephony, and a missing
	 * TelephonyManager counts as telephony too, so only a device known to have no phone is refused
	 * a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * Checks for the file at the cache path that the cache service derives from the given path;
	 * false while the cache service is unbound or the path is null or empty.
	 */
	private boolean isFileDownloaded(String originalFilePath) {
		boolean downloaded = false;
		if (audioCacheService != null && originalFilePath != null && originalFilePath.length() > 0) {
			downloaded = new File(audioCacheService.getCacheFilePath(originalFilePath)).exists();
		}
		return downloaded;
	}

	/**
	 * True for a non-null string that differs from lastBadHtml; onPrepareDialog fetches stream
	 * metadata only then, and otherwise shows the info with empty metadata.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Expanding the refresh item's action view shows the busy state; if the menu is not built yet,
	 * refreshPending defers this to onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			refreshItem.expandActionView();
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			refreshItem.collapseActionView();
		}
		refreshPending = false;
	}

	/**
	 * The playlist is handed over through the manager's static pending slot before the SAVE intent
	 * is sent, since the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev476632.app473538.Podcast12302.PlaylistManager.action.SAVE", null, this, Podcast12302_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app473538.PlaylistManager.extra.FILENAME", "Podcast12302_playlist.json");
		Podcast12302_PlaylistManager.setPendingPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Scrolls to the position saved by saveListScrollPosition, or to 0 when nothing was saved.
	 */
	private void restoreListScrollPosition() {
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			int position = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Called from onPause and before a refresh. NO_POSITION, returned when no row is fully
	 * visible, is stored as 0; the playback state name and current index are stored alongside when
	 * a playlist exists.
	 */
	private void saveListScrollPosition() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service. It first compares the screen's playlist
	 * field with the service's one field by field. If they differ, it stops unless the service's
	 * list is the same playlist as the new one, and then takes the current index from the service:
	 * the service list's index when that item matches the service's current item, else the new
	 * list's first equal item, else the first item with its uri. Example: the service plays "b",
	 * which the new list holds at 5, so 5 becomes current.
	 */
	private void syncPlaybackPlaylist(Playlist prefsPlaylist) {
		if (audioService != null && prefsPlaylist != null) {
			Playlist playbackPlaylist = audioService.getPlaylist();
			if (playbackPlaylist != null) {

				boolean playlistsHaveSameSettings = false;
				Playlist.beforeCompare();
				Playlist currentPlaylist = playlist;
				if (currentPlaylist == playbackPlaylist) {
					playlistsHaveSameSettings = true;
				} else if (currentPlaylist instanceof Playlist) {
					playlistsHaveSameSettings = true;
					if (!ObjectsCompat.equals(playbackPlaylist.title, playlist.title)
							|| !ObjectsCompat.equals(playbackPlaylist.id, playlist.id)
							|| !ObjectsCompat.equals(playbackPlaylist.detailActivityClassName, playlist.detailActivityClassName)
							|| !ObjectsCompat.equals(playbackPlaylist.folder, playlist.folder)
							|| !ObjectsCompat.equals(playbackPlaylist.shuffleMode, playlist.shuffleMode)
							|| !ObjectsCompat.equals(playbackPlaylist.sortMode, playlist.sortMode)
							|| !ObjectsCompat.equals(playbackPlaylist.repeatMode, playlist.repeatMode)
							|| !ObjectsCompat.equals(playbackPlaylist.currentIndex, playlist.currentIndex)
							|| !ObjectsCompat.equals(playbackPlaylist.items, playlist.items)
							|| !ObjectsCompat.equals(playbackPlaylist.lastUpdated, playlist.lastUpdated)) {
						playlistsHaveSameSettings = false;
					}
				}

				if (!playlistsHaveSameSettings) {
					if (!playbackPlaylist.isSame(prefsPlaylist)) {
						// A service playing a different playlist is left untouched.
						return;
					}
					int currentTrackIndex = -1;
					int servicePlaylistIndex = playbackPlaylist.getCurrentIndex();
					if (servicePlaylistIndex != -1) {
						AudioItem currentTrack = playbackPlaylist.getItem(servicePlaylistIndex);
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (currentTrack != null && currentTrack.isSame(serviceTrack)) {
							currentTrackIndex = servicePlaylistIndex;
						}
					}

					if (currentTrackIndex == -1) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							int serviceTrackIndex = -1;
							if (prefsPlaylist.items != null && currentItem != null) {
								int size = prefsPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(prefsPlaylist.items.get(i))) {
										serviceTrackIndex = i;
										break;
									}
								}
							}
							currentTrackIndex = serviceTrackIndex;
							if (currentTrackIndex == -1) {
								currentTrackIndex = prefsPlaylist.indexOf(currentItem.uri);
							}
						}
					}

					if (prefsPlaylist.isValidIndex(currentTrackIndex)) {
						prefsPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new list takes the service's playback state even when the settings matched.
				prefsPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service had no playlist, so the new list is always installed
			// here.
			audioService.setPlaylist(prefsPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Creates the adapter on first use; afterwards it swaps the playlist and cache into the
	 * existing one, then restores the saved scroll. With playlist and service both present, an
	 * autoplay track, or track 0 for a pending load, starts only if the service is stopped or
	 * paused on another playlist, so a running session of this list is not restarted. The autoplay
	 * request is dropped either way.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, audioCacheService);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setAudioCache(audioCacheService);
				}
			}
		}
		restoreListScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistIsPlaying = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playlistLoadPending) {
				boolean playlistIsPlaying = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
					playTrack(0);
				}
			} else {
				return;
			}
			playlistLoadPending = false;
		}
	}

	/**
	 * Supplies the shuffle mode given to playlists built in onCreate and expandPlaylist and to
	 * those arriving from the manager.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Marks the track current in the playlist, then sends the service's play action with
	 * TRACK_INDEX, plus SEEK_TO when the cache holds a saved position of 0 or more for the uri, so
	 * playback resumes there. Nothing is sent without an adapter item or a service. Clearing
	 * trackTitleText makes setStatusText look the view up again, and an unbound connection is
	 * bound with the same intent.
	 */
	private void playTrack(int trackIndex) {
		AudioItem audioItem;

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		} else {
			audioItem = null;
		}

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev476632.app473538.extra.TRACK_INDEX", trackIndex);
				if (audioCacheService != null) {
					int savedPosition = audioCacheService.getProgress(audioItem.uri);
					if (savedPosition >= 0) {
						intent.putExtra("com.mivorio.dev476632.app473538.extra.SEEK_TO", savedPosition);
					}
				}
				startService(intent);
				trackTitleText = null;
				if (!audioServiceBound) {
					audioBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream and,
	 * for the ringtone type, a device with telephony; each failure shows a long toast and stops.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setAsRingtone(int itemId, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			String description = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, description);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(itemId)) {
				audioItem = playlist.getItem(itemId);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem != null) {
			if (audioItem.type.isLiveStream()) {
				String typeName = getRingtoneTypeName(ringtoneType);
				String message = getString(R.string.unable_to_set_live_stream, typeName);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			Intent serviceIntent = new Intent(this, SetRingtoneService.class);
			serviceIntent.putExtra("com.mivorio.dev476632.app473538.SetRingtoneService.AUDIO_ITEM", audioItem);
			serviceIntent.putExtra("com.mivorio.dev476632.app473538.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			serviceIntent.putExtra("com.mivorio.dev476632.app473538.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(serviceIntent);
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used on this screen are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return typeName;
	}

	/**
	 * Asks the manager to rebuild the playlist from the four track resource arrays and to save it
	 * to Podcast12302_playlist.json afterwards. The template with id, sort, shuffle, repeat and
	 * detail screen travels through the static pending slot. The refresh spinner then runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Context applicationContext = getApplicationContext();
		Intent intent = new Intent("com.mivorio.dev476632.app473538.Podcast12302.PlaylistManager.action.EXPAND", null, applicationContext, Podcast12302_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Podcast12302/podcast_playlist_0";
		builder.sortMode = Playlist.SortMode.MANUAL;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev476632.app473538.Podcast12302_Episode";
		Podcast12302_PlaylistManager.setPendingPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev476632.app473538.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12302_track_files);
		intent.putExtra("com.mivorio.dev476632.app473538.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12302_track_titles);
		intent.putExtra("com.mivorio.dev476632.app473538.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12302_track_descriptions);
		intent.putExtra("com.mivorio.dev476632.app473538.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12302_track_types);
		intent.putExtra("com.mivorio.dev476632.app473538.PlaylistManager.extra.FILENAME", "Podcast12302_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app473538.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
	 */
	private static String analyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Each call replaces cacheSyncTask with a new task; onStop cancels only the one held at that
	 * moment.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast12302_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
	 * right is now granted and a request is parked, the storage step runs next; otherwise the
	 * parked request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingGroupId != -1 && pendingItemId != -1) {
					handleStoragePermission(pendingGroupId, pendingItemId);
				}
			} else {
				pendingGroupId = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons act through service intents. Play first hands the screen's playlist to the
	 * service and starts its current index, or 0 without a playlist. Prev and next go to the
	 * service only while it holds this playlist; otherwise they just move the playlist's own index
	 * and redraw the list. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
	 * announcing each step.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev476632.app473538.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev476632.app473538.extra.PLAYER_TYPE", 2);
						startService(intent);
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						getString(R.string.audio_shuffle_is_on);
					} else {
						getString(R.string.audio_shuffle_is_off);
					}
					break;
				case R.id.indicator_repeat:
					// A null playlist is treated as OFF, so the first tap selects ONE_TRACK.
					Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
										  getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
										  getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
										  getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	// TrackListAdapter callbacks
	@Override
	public void onTrackClick(int position) {
		// Opens Podcast12302_Episode for the tapped position; AdLoader.showInterstitial receives
		// the ActivityStarter that launches the detail intent. The playlist travels through the
		// manager's static slot, and CLEAR_TOP brings back an Episode screen already on the stack
		// instead of stacking another.
		if (position >= 0) {
			Intent detailIntent = new Intent(this, Podcast12302_Episode.class);
			detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			detailIntent.putExtra("TRACK_INDEX", position);
			Podcast12302_PlaylistManager.setPendingPlaylist(playlist);
			AdLoader.showInterstitial(this, new ActivityStarter(this, detailIntent));
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Builds the menu per track: each entry's group id picks the action in
		// onContextItemSelected and its item id carries the list position. Remote, non-local items
		// not yet ready in the cache get download, cancel and stream entries by cache state; other
		// items get play, pause, stop, rewind and delete by the playlist's playback state. Share
		// is added last when enabled.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isReady(item.uri)) {
					if (cacheDownloadEnabled) {
						CacheItem.CacheState state = audioCacheService.getState(item.uri);
						// Download is offered only while the item is not queued, downloading,
						// downloaded or playing; download-and-play is also hidden while it
						// streams.
						boolean downloadNeeded = state != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (downloadNeeded) {
							if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					boolean cancelNeeded = audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
					if (cancelNeeded) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState = audioCacheService.getState(item.uri);
					boolean streamingNeeded = streamState != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (streamingNeeded) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// A track counts as current when the service holds this playlist and this
					// position is its current index.
					boolean isCurrentTrack = audioService != null && playlist.isSame(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isCurrentTrack = audioService != null && playlist.isSame(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					// This branch reads the state stored on the playlist, not the service's state.
					AudioService.PlaybackState state = playlist.playbackState;
					if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (item != null && audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isReady(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (contextShareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Routes by group id: 1 to 3 set the track as ringtone, notification or alarm after the
	 * permission steps, 4 shares, 6 opens track info, and 11 to 19 are download, play and cache
	 * actions. An item id of -1 or an unknown group goes to the superclass. Every handled group
	 * returns true, even when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 parks the item and opens the progress dialog; onPrepareDialog then starts the
		// fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		boolean trackAnalytics = false;
		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					// The write-settings right is checked before storage; without it the flow goes
					// through the system settings screen and resumes in onActivityResult.
					if (canWriteSettings()) {
						handleStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (contextShareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							// An empty share text falls back to the app title.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, parentClassIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Download then play: a pending play intent for this track goes to the
						// cache, either directly or, while unbound, in the DOWNLOAD intent's
						// AUTOPLAY_INTENT extra.
						int requestCode = IdGenerator.next();
						PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev476632.app473538.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev476632.app473538.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev476632.app473538.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}
							trackAnalytics = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// An unbound cache gets a DOWNLOAD intent with AUTOPLAY false; a bound
						// cache is called directly.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev476632.app473538.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev476632.app473538.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(audioItem.uri, false);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			// Stream and play both start the track through playTrack.
			case 15:
				playTrack(itemId);
				trackAnalytics = true;
				break;
			case 16:
				// Pause and stop are sent only for the current track of this playlist in the
				// service.
				if (audioService != null && playlist != null
						&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setUseCache(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Rewind seeks the service to 0 when this is the current track and also clears the
				// saved progress in the cache. For any other track only the saved progress is
				// cleared, which needs the cache to be bound; the list is redrawn only when
				// something was rewound.
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setUseCache(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev476632.app473538.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev476632.app473538.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.delete(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		if (trackAnalytics) {
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list and restores dialog and status state, then gets a playlist one of three
		// ways. While the manager runs, it waits for its broadcasts; an expandable playlist makes
		// it ask the manager to load the saved copy; otherwise it builds the playlist here from
		// the resource arrays and fills the adapter at once. Last it loads the banner ad and
		// records the display rotation.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast12302_activity_title);

		boolean pendingDetailDialog = false;
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Falls back to the default title index from AppTitles when none is set.
		if (parentClassIndex == -1) {
			parentClassIndex = AppTitles.getDefaultIndex(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A parked item means a track info fetch was under way; it makes the playlist load ask
			// with a max age of 0.
			if (pendingTrackItem != null) {
				pendingDetailDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// A track index to play once playlist and service are both present; -1 when the extra
			// is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playlistLoadPending = false;
		if (!Podcast12302_PlaylistManager.isRunning(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = showingTrackInfo || pendingDetailDialog ? 0L : DateUtils.DAY_IN_MILLIS;
				startPlaylistLoad(maxAge);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Podcast12302/podcast_playlist_0";
				builder.state = Playlist.Builder.State.STARTED;

				Resources res = getResources();
				String[] files = res.getStringArray(R.array.Podcast12302_track_files);
				String[] titles = res.getStringArray(R.array.Podcast12302_track_titles);
				String[] descriptions = res.getStringArray(R.array.Podcast12302_track_descriptions);
				String[] trackTypes = res.getStringArray(R.array.Podcast12302_track_types);

				builder.items = null;
				builder.state = Playlist.Builder.State.STARTED;
				// The four arrays must all exist and have equal lengths; otherwise items stays
				// null and only the timestamp and FINISHED state are set. Example: 5 files, 5
				// titles, 5 descriptions and 4 types give a playlist with no items.
				buildItems: {
					if (files != null && titles != null
						&& descriptions != null && trackTypes != null
						&& files.length == titles.length
						&& files.length == descriptions.length
						&& files.length == trackTypes.length) {
						builder.items = new ArrayList<>(files.length);
						for (int x = 0, y = files.length; x < y; x++) {
							// A CANCELLED builder leaves the labelled block early, without a
							// timestamp or the FINISHED state.
							if (builder.state == Playlist.Builder.State.CANCELLED) {
								break buildItems;
							}

							AudioItem audioItem;
							String trackFile = files[x];
							// Each type string must be the name of an AudioItem.Type constant, or
							// valueOf throws IllegalArgumentException.
							AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[x]);

							AudioItem.Builder audioItemBuilder = new AudioItem.Builder();
							audioItemBuilder.uri = trackFile;
							audioItemBuilder.title = titles[x];
							audioItemBuilder.description = descriptions[x];
							audioItemBuilder.type = trackType;
							audioItem = audioItemBuilder.build();
							builder.items.add(audioItem);
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.state = Playlist.Builder.State.FINISHED;
				}

				builder.sortMode = Playlist.SortMode.MANUAL;
				builder.shuffleMode = resolveShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = "com.mivorio.dev476632.app473538.Podcast12302_Episode";
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy, the playlist arrives by broadcast; a first creation only
			// re-reads whether it is expandable, and an expansion in progress shows the refresh
			// spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast12302_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adView);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (optionsShareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		// The blink timer's handler would otherwise keep ticking for the destroyed screen.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				if (playlist != null && audioService != null) {
					boolean playlistIsPlaying = playlist.isSame(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					if (playlistIsPlaying && currentTrackIndex != -1) {
						Intent detailIntent = new Intent(this, Podcast12302_Episode.class);
						detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						detailIntent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast12302_PlaylistManager.setPendingPlaylist(playlist);
						startActivity(detailIntent);
						handled = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			case R.id.refresh:
				saveListScrollPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share: {
				String nowPlaying = "";
				// A title equal to the no_track string counts as no title.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingTitle();
					if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					String appTitle = AppTitles.getTitle(this, parentClassIndex);
					nowPlaying = getString(R.string.listening_to, appTitle);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		// Unhandled items, including repeat choices made without a playlist, go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position whenever the screen leaves the foreground; retainedInstance is
		// set again only by onRetainCustomNonConfigurationInstance.
		saveListScrollPosition();
		retainedInstance = false;
	}

	// Shows or hides one heading/line/text group of the track info dialog; true when the text is shown.
	private boolean showInfoSection(int headingId, int lineId, int textId, String value) {
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		// A null or empty value hides all three views; true comes back only when the text view
		// exists and received the value.
		if (value != null && value.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(value);
				text.setVisibility(View.VISIBLE);
				return true;
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
		return false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				if (showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted to the view's queue, so the scroll runs after the text set above
						// has been laid out.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams fetch stream metadata only when the uri differs from lastBadHtml;
				// otherwise the info is shown at once with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(new ShoutcastMetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						});
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				pendingTrackItem = item;
				// The tag listener does the same dialog swap as showTrackInfo, then replaces the
				// title when the tags carry one and fills album, artist and year.
				TrackTagListener tagListener = new TrackTagListener() {
					@Override
					public void onTagsLoaded(final String title, final String album, final String artist, final String year) {
						trackInfoTask = null;
						pendingTrackItem = null;
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
								applyTrackInfo(item, null);
								if (title != null && title.length() > 0) {
									trackInfoTitle = title;
								}
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				};
				if (item.isAsset()) {
					AssetTagTask assetTask = new AssetTagTask(tagListener);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist.folder;
						// The asset path is folder + "/" + uri when the playlist has a non-empty
						// folder. Example: folder "pod" and uri "ep1.mp3" open "pod/ep1.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}
				UrlTagTask urlTask = new UrlTagTask(tagListener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// With no parked item, the progress dialog is removed through the handler instead of
			// inside onPrepareDialog.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean playlistIsPlaying = playlist.isSame(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (playlistIsPlaying && currentTrackIndex != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingGroupId = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resetSession();
			PlaylistStatus status = Podcast12302_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause resets the
		// flag.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerMode(this);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// audioBindRequested prevents a second bindService while the first connection is still
		// pending.
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev476632.app473538.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app473538.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev476632.app473538.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so the unbind in onStop alone does
			// not end it.
			startService(intent);
			bindService(intent, cacheConnection,
					Context.BIND_AUTO_CREATE |
					Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.preload("Podcast12302_cache.dat");
		}
		// Each receiver is created only when null, and onStop unregisters it and sets it back to
		// null, so each start registers it once.
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev476632.app473538.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev476632.app473538.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app473538.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev476632.app473538.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev476632.app473538.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev476632.app473538.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev476632.app473538.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app473538.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev476632.app473538.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app473538.Podcast12302.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev476632.app473538.Podcast12302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev476632.app473538.Podcast12302.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev476632.app473538.Podcast12302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev476632.app473538.Podcast12302.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast12302_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still waiting for its connection is released as well, so the next start binds
		// again.
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
		}
		// The adapter drops the cache before the cache connection is released.
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setAudioCache(null);
		}
		// Runs before audioCacheService is cleared below, so the current cache object is the one
		// passed in.
		AudioCacheService.saveCache(this, audioCacheService);
		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are found again by findViewById, or in onStart for the seek bar, the next
		// time they are used.
		trackTitleText = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 is ignored as a swatch color, keeping the previous one.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * On connect, a service with no playlist, or an empty one, gets the screen's playlist. If it
	 * already holds the same playlist, the screen takes the service's instance so both work on one
	 * object, and the adapter follows. A cache sync then runs, a pending autoplay or initial load
	 * starts, and the options menu is rebuilt so goto_current_track updates.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				} else {
					if (playlist.isSame(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setUseCache(true);

						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				startCacheSync();

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playlistLoadPending = false;
				} else if (playlistLoadPending) {
					playTrack(0);
					playlistLoadPending = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}

	};

	/**
	 * cacheStarted marks a start-and-bind already sent and cacheBound a live connection; onStop
	 * unbinds when either is set.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private CacheSyncTask cacheSyncTask;
	/**
	 * On connect, the cache switches to audio_cache.dat, preloads this screen's cache file, is
	 * enabled for playback when the service plays this playlist, goes to the adapter and triggers
	 * a sync. On disconnect the adapter loses the cache, while audioCacheService stays set.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.preload("Podcast12302_cache.dat");
			if (audioService != null && playlist != null &&
				playlist.isSame(audioService.getPlaylist())) {
				audioService.setUseCache(true);
			}
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setAudioCache(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheContract = null;
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setAudioCache(null);
			}
		}

	};

	// Brings the cache item states in line with the files on storage and the playback state
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] voids) {
			// Local copies, since onStop and onDestroy null the fields while this loop runs.
			final AudioCacheService audioCacheService = Podcast12302.this.audioCacheService;
			final AudioService audioService = Podcast12302.this.audioService;
			// Reports whether any cache entry changed, so onPostExecute redraws the list only
			// then.
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				String storageState = Environment.getExternalStorageState();
				// Read-only storage still counts as mounted, since existing files can still be
				// checked.
				boolean storageMounted = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean networkAvailable = NetworkUtils.isOnline();

				// With the service present, each item's cache entry is matched against the files
				// on storage, queued downloads start once online, and stale PLAYING or STREAMING
				// marks drop to STOPPED. The service's current track is then marked STREAMING,
				// PLAYING or PAUSED.
				if (audioService != null) {
					boolean isPlaylistCurrentlyActive = playlist.isSame(audioService.getPlaylist());
					// When the service plays another playlist, the empty item is compared instead,
					// so no track counts as current.
					AudioItem serviceCurrentTrack = isPlaylistCurrentlyActive ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int x = 0; x < count && !isCancelled(); x++) {
						AudioItem audioItem = playlist.getItem(x);
						if (audioItem == null) {
							continue;
						}
						String audioUri = audioItem.uri;
						boolean audioItemIsServiceCurrentTrack = audioItem.isSame(serviceCurrentTrack);

						if (audioCacheService.isInCache(audioUri)) {
							CacheItem cacheItem = audioCacheService.getItem(audioUri);
							if (cacheItem.downloaded) {
								if (!storageMounted || !isFileDownloaded(cacheItem.filePath)) {
									// marked as downloaded, but the file is gone
									audioCacheService.setPinned(audioUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageMounted && isFileDownloaded(cacheItem.filePath)) {
									audioCacheService.setPinned(audioUri, true);
								} else {
									audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
								// queued while offline, start the download now
								if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
									audioCacheService.download(audioItem.uri, false);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!isPlaylistCurrentlyActive || !audioItemIsServiceCurrentTrack)) {
								// no longer the track being played
								audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						if (isPlaylistCurrentlyActive && audioItemIsServiceCurrentTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
								}
							} else if (audioService.isPaused()) {
								audioCacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
							} else {
								// A stopped current track keeps its state and does not mark a
								// change.
								continue;
							}
							changed = true;
						}
					}
				} else {
					// no playback service, only check the downloaded state of the items
					int count = playlist.size();
					for (int x = 0; x < count && !isCancelled(); x++) {
						AudioItem adapterItem = playlist.getItem(x);
						if (adapterItem == null) {
							continue;
						}
						String audioUri = adapterItem.uri;
						if (audioCacheService.isInCache(audioUri)) {
							CacheItem cacheItem = audioCacheService.getItem(audioUri);
							// Only the downloaded flags are checked here; entries whose files are
							// present are skipped without marking a change.
							if (cacheItem.downloaded) {
								if (storageMounted && isFileDownloaded(cacheItem.filePath)) {
									continue;
								}
								audioCacheService.setPinned(audioUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageMounted && isFileDownloaded(cacheItem.filePath)) {
									audioCacheService.setPinned(audioUri, true);
								} else {
									audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object object) {
			// A cancelled task skips the redraw; doInBackground always returns a Boolean, so the
			// cast holds.
			Boolean changed = (Boolean) object;
			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Redraws the list on STATUS_CHANGE, shows a toast when a deleted file belongs to this
	 * playlist, re-syncs after either cache file has loaded, and shows ERROR messages; CANCELLED
	 * is ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			if ("com.mivorio.dev476632.app473538.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev476632.app473538.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev476632.app473538.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String audioUri = data.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI");
				if (audioUri != null && !audioUri.isEmpty() && playlist != null) {
					playlist.indexOf(audioUri);
				}
			} else if ("com.mivorio.dev476632.app473538.AudioCache.broadcast.DELETED".equals(action)) {
				String audioUri = data.getStringExtra("com.mivorio.dev476632.app473538.extra.FROM_URI");
				if (audioUri != null && audioUri.length() > 0) {
					if (playlist != null) {
						int index = playlist.indexOf(audioUri);
						if (index != -1) {
							Toast.makeText(Podcast12302.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev476632.app473538.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = data.getStringExtra("com.mivorio.dev476632.app473538.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals("audio_cache.dat") ||
							fileName.equals("Podcast12302_cache.dat")) {
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (!"com.mivorio.dev476632.app473538.AudioCache.broadcast.CANCELLED".equals(action)) {
				if ("com.mivorio.dev476632.app473538.AudioCache.broadcast.ERROR".equals(action)) {
					String errorMessage = data.getStringExtra("com.mivorio.dev476632.app473538.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Toast.makeText(Podcast12302.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Drops every broadcast while the service is not playing this playlist. STATE_CHANGED drives
	 * the blink timer and the seek updater and redraws the list, POSITION_CHANGED moves the seek
	 * bar and time, and ERROR becomes the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev476632.app473538.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.STATE");
				intent.getIntExtra("com.mivorio.dev476632.app473538.extra.PLAYER_TYPE", 0);
				// While paused the time blinks; playing runs the seek updater with the time shown.
				if (AudioService.PlaybackState.Paused.name().equals(state)) {
					blinkTimer.start();
				} else if (AudioService.PlaybackState.Playing.name().equals(state)
						|| AudioService.PlaybackState.Stopped.name().equals(state)) {
					blinkTimer.stop();
					if (currentTimeText != null) {
						currentTimeText.setVisibility(View.VISIBLE);
					}
					if (seekBar != null && AudioService.PlaybackState.Playing.name().equals(state)) {
						seekBar.setMax(audioService.getDuration());
						// The old updater chain is removed before a new one is posted, so repeated
						// Playing broadcasts do not run two once-a-second loops.
						seekBar.removeCallbacks(seekBarUpdater);
						seekBar.post(seekBarUpdater);
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev476632.app473538.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev476632.app473538.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
			} else if ("com.mivorio.dev476632.app473538.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev476632.app473538.extra.ERROR_MESSAGE");
				if (error != null) {
					setStatusText(error);
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		// Looks the view up on first use and keeps it until onStop clears it.
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setStatusText(String text) {
		// The text is stored even when the view is missing, so it can be saved and restored with
		// the instance state.
		statusText = text;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			if ("com.mivorio.dev476632.app473538.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev476632.app473538.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both take the manager's pending playlist, force repeat OFF and the
	 * resolved shuffle mode, sync it into the service and refresh the list; only LOADED saves it
	 * again. NOT_LOADED starts an expansion, EXPANDED and an ERROR_EXPANDING status stop the
	 * refresh spinner, and SAVED is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			Playlist loadedPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			String action = data.getAction();
			if ("com.mivorio.dev476632.app473538.Podcast12302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced: the service counts as using this screen's
				// playlist when it has none or the same one, and then also receives the new
				// instance.
				boolean appPlaylistIsServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = resolveShuffleMode();
				loadedPlaylist = Podcast12302_PlaylistManager.getPendingPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaybackPlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (appPlaylistIsServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev476632.app473538.Podcast12302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev476632.app473538.Podcast12302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean appPlaylistIsServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = resolveShuffleMode();
				loadedPlaylist = Podcast12302_PlaylistManager.getPendingPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaybackPlaylist(playlist);
					refreshAdapter();
					if (appPlaylistIsServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshAction();
			} else if (!"com.mivorio.dev476632.app473538.Podcast12302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.mivorio.dev476632.app473538.Podcast12302.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusName = data.getStringExtra("com.mivorio.dev476632.app473538.PlaylistManager.extra.STATUS");
					if (statusName != null) {
						// The status extra must be the name of a PlaylistStatus constant, or
						// valueOf throws.
						PlaylistStatus status = PlaylistStatus.valueOf(statusName);
						switch (status) {
							case ERROR_EXPANDING:
								hideRefreshAction();
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

}
