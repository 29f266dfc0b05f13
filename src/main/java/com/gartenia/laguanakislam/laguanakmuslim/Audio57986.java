/*
 * Lists one audio playlist and plays or describes its tracks. onCreate sets up the RecyclerView
 * adapter, registers for the expansion broadcast, seeds the playlist manager with an empty
 * playlist and starts it with the track arrays' resource ids; the broadcast then swaps the
 * expanded playlist into the field and the adapter. Taps go to the bound AudioService. The row
 * menu starts a task chosen by track type, and the task's result fills the trackInfo fields that
 * the info dialog (id 2) shows, with a wait dialog (id 3) shown meanwhile.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The third audio screen: its tracks, expanded from its arrays by its playlist manager, played
 * through AudioService, with a row menu that shows the track's info.
 */
public class Audio57986 extends AndromoActivity implements ItemEventListener.EpisodeOpenListener, ItemEventListener.ContextMenuListener {

    /**
     * Prefix of the extra names the playlist manager reads; each extra appends its own suffix,
     * such as FILES_RES_ID.
     */
    private static final String EXTRA = "com.gartenia.laguanakislam.laguanakmuslim.PlaylistManager.extra.";

    /**
     * The info dialog's texts: showTrackInfo or the track info callbacks write them, and
     * refreshTrackInfoView reads them.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Uri of a stream whose status fetch failed; asking again for that uri skips the fetch and
     * goes to TrackInfoRunnable instead.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private Playlist playlist;
    private PlaylistAdapter adapter;
    private AudioService audioService;

    /**
     * audioService stays null until binding completes, and becomes null again after the service
     * disconnects.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = ((LocalBinder<AudioService>) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver expandedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The manager's shared playlist replaces both the field and the adapter's list, so the
            // expanded tracks appear.
            playlist = Audio57986_PlaylistManager.getSharedPlaylist();
            adapter.setPlaylist(playlist);
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio57858);
        list.setAdapter(adapter);
        // The filter adds the default category so that a broadcast carrying that category can
        // still match.
        IntentFilter filter = new IntentFilter(Audio57986_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the expand service starts below, so its broadcast cannot arrive before
        // there is a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(expandedReceiver, filter);
        // The shared playlist starts empty under this screen's id, and the manager fills it from
        // the arrays below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio57986";
        Audio57986_PlaylistManager.setSharedPlaylist(builder.build());
        Intent expand = new Intent(Audio57986_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio57986_PlaylistManager.class);
        // The extras carry the resource ids of this screen's file, title, description and type
        // arrays, not the texts themselves.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio57986_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio57986_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio57986_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio57986_track_types);
        expand.putExtra(EXTRA + "FILENAME", "");
        startService(expand);
        // BIND_AUTO_CREATE starts AudioService if it isn't running, and the connection then fills
        // audioService.
        bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(expandedReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void onEpisodeOpen(int position) {
        // Taps that arrive before the service is bound are ignored.
        if (audioService != null) {
            // The service gets this playlist first, so the index in the play intent refers to it.
            audioService.setPlaylist(playlist);
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, position));
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The row's position becomes the item id, which onContextItemSelected reads back to find
        // the track.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    /**
     * Track info: the wait dialog shows while a task reads the stream's status or the file's tags.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = playlist.getItem(menuItem.getItemId());
        showDialog(3);
        // Live streams fetch the server's status, but a uri that failed before goes straight to
        // the item-only info.
        if (item.type.isLiveStream()) {
            if (!item.uri.equals(lastBadHtml)) {
                new StreamInfoTask(new TrackInfoFetchListener(this, item)).execute(item.uri);
            } else {
                // This already runs on the main thread, so runOnUiThread runs the runnable at
                // once.
                runOnUiThread(new TrackInfoRunnable(this, item));
            }
        } else if (item.isAsset()) {
            try {
                // openFd throws IOException when the asset is missing; otherwise the task closes
                // the descriptor it is given.
                new AssetInfoTask(new TrackInfoMetadataCallback(this, item)).execute(getAssets().openFd(item.uri));
            } catch (IOException e) {
                runOnUiThread(new TrackInfoRunnable(this, item));
            }
        } else {
            // Any other track, such as a web file, is read through CacheTask.
            new CacheTask(new TrackInfoMetadataCallback(this, item)).execute(item.uri);
        }
        // Returns true for every item, so the menu click is consumed here.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the wait dialog; every other id gets the info dialog built on the shared
        // view.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        // onCreateDialog runs once per id until that dialog is removed, so the view is inflated
        // once and then reused.
        prepareTrackInfo();
        return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so the info dialog shows the latest fields
        // each time.
        if (id == 2) {
            refreshTrackInfoView();
        }
    }

    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        // The wait dialog is removed rather than dismissed, so the next showDialog(3) builds it
        // again.
        removeDialog(3);
        resetTrackInfo();
        String newline = System.getProperty("line.separator");
        // With a song title of Live Show, the title reads the item title, a blank line, then Live
        // Show; an empty song title leaves just the item title.
        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
        // A status of 0 means offline and any other value means online; the listener counts and
        // the bitrate follow, each on its own line.
        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                + newline + getString(R.string.metadata_bitrate, info.bitrate);
        trackInfoDescription = item.description;
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * Clears what the last track's info left.
     */
    void resetTrackInfo() {
        // All six fields become empty strings, so any part not set afterwards stays hidden in the
        // dialog.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * Makes the info dialog's view once.
     */
    void prepareTrackInfo() {
        if (trackInfoView == null) {
            trackInfoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
        }
    }

    /**
     * Shows each part of the info with its heading, or hides them when the part is empty.
     */
    void refreshTrackInfoView() {
        // There is nothing to fill until the dialog's view has been inflated.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        // texts[i] belongs to row views[i], which holds the heading, line and text ids, and index
        // 2 is always the TextView.
        String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        int[][] views = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text}, {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int i = 0; i < texts.length; i++) {
            // A null or empty text hides all three views of its row; for example, an empty year
            // hides its heading and line too.
            int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
            for (int id : views[i]) {
                trackInfoView.findViewById(id).setVisibility(visibility);
            }
            ((TextView) trackInfoView.findViewById(views[i][2])).setText(texts[i]);
        }
    }
}
