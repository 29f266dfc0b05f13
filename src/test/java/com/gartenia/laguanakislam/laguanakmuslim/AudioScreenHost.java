package com.gartenia.laguanakislam.laguanakmuslim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's part for the audio screens' tests: the real AudioService answers their
 * binds, and the intents they start go to that service or to a fresh playlist manager.
 */
class AudioScreenHost {

    static final int TRACK_MILLIS = 4000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service = Robolectric.setupService(AudioService.class);
    /** The actions of the intents delivered so far, without their prefix (the class for none). */
    final List<String> delivered = new ArrayList<>();

    AudioScreenHost() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        for (String track : new String[]{"tone_a", "tone_b", "tone_c", "tone_d"}) {
            AssetFileDescriptor afd = app.getAssets().openFd("audio/" + track + ".wav");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
            afd.close();
        }
    }

    /** Delivers every started intent, and what that starts in turn, then runs the main looper. */
    @SuppressWarnings("unchecked")
    void pump() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> target = Class.forName(intent.getComponent().getClassName());
            String action = intent.getAction() != null ? intent.getAction() : target.getName();
            delivered.add(action.substring(action.lastIndexOf('.') + 1));
            if (target == AudioService.class) {
                service.onStartCommand(intent, 0, 0);
            } else if (IntentService.class.isAssignableFrom(target)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) target, intent).create().handleIntent();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lets the player run for that long. */
    void play(long millis) throws Exception {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        pump();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks the entry with that title from a row's menu, then lets what it starts run. */
    void pick(Activity activity, int position, String entry) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (entry.equals(item.getTitle().toString())) {
                activity.onContextItemSelected(item);
            }
        }
        pump();
    }
}
