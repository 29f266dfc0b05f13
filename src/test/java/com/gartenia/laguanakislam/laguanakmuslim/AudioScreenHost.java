/*
 * Lets the audio and podcast screen tests run their activities without an Android system. open()
 * builds an activity, and pump() then drains the queue of started services: intents for
 * AudioService go to the single real service instance, IntentService subclasses run in a fresh
 * instance, and the main looper is idled after each one. Idling that often means broadcasts are
 * delivered, and any starts they trigger join the queue, before the next intent is taken. play()
 * advances looper time, so the fake media, each 4000 ms long, makes progress. delivered records
 * every dispatched action for assertions, and close() tears down the last opened screen.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's part for the audio screens' tests: the real AudioService answers their
 * binds, and the intents they start go to that service or to a fresh playlist manager.
 */
class AudioScreenHost {

    /**
     * Every media source reports this duration, so a test can play part of a track or run past its
     * end.
     */
    static final int TRACK_MILLIS = 4000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * This one instance answers binds and started intents alike, so the player a screen binds to
     * is the one its started intents control.
     */
    final AudioService service = Robolectric.setupService(AudioService.class);
    /** The actions of the intents delivered so far, without their prefix (the class for none). */
    final List<String> delivered = new ArrayList<>();
    /** The screen opened last: close() takes it down, as the support library's LocalBroadcastManager outlives a test. */
    ActivityController<? extends Activity> controller;

    AudioScreenHost() throws Exception {
        // A bind to the AudioService component gets this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // Every data source is given the same duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /** Delivers every started intent, and what that starts in turn, then runs the main looper. */
    @SuppressWarnings("unchecked")
    void pump() throws Exception {
        // Runs what is already queued first, so the services it starts are in the queue before the
        // loop begins.
        ShadowLooper.idleMainLooper();
        Intent intent;
        // Loops until the queue is empty, including services started while earlier intents were
        // handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> target = Class.forName(intent.getComponent().getClassName());
            // An intent with no action is recorded by its target class name, cut after the last
            // dot like an action.
            String action = intent.getAction() != null ? intent.getAction() : target.getName();
            delivered.add(action.substring(action.lastIndexOf('.') + 1));
            // Targets that are neither AudioService nor an IntentService are recorded in delivered
            // but not run.
            if (target == AudioService.class) {
                service.onStartCommand(intent, 0, 0);
            } else if (IntentService.class.isAssignableFrom(target)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) target, intent).create().handleIntent();
            }
            // Lets the broadcasts this intent produced reach their receivers, so any services
            // those receivers start are picked up by the next pass.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Starts the screen and delivers what it starts. */
    <T extends Activity> T open(Class<T> screen) throws Exception {
        ActivityController<T> opened = Robolectric.buildActivity(screen).setup();
        // Only the most recently opened screen is kept, so opening a second screen means close()
        // takes down only that one.
        controller = opened;
        pump();
        return opened.get();
    }

    void close() {
        // open() must have been called first, or controller is null here.
        controller.pause().stop().destroy();
    }

    /** Lets the player run for that long. */
    void play(long millis) throws Exception {
        // Advances the looper clock by millis and runs the tasks that fall due, such as playback
        // progress or a track ending, then delivers what those tasks started.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        pump();
    }

    static boolean shown(Activity activity, int id) {
        // findViewById returns null for an id missing from the layout, so such an id fails here.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Shuffles from the menu until the order changes, then taps each row: it plays the track that
     * it shows.
     */
    void shuffleThenTapEachRow(Activity screen) throws Exception {
        // The row-by-row check after the shuffle shows that each position maps to the track it
        // displays, not to its place in the old order.
        RecyclerView list = PodcastTestSupport.list(screen);
        String before = order(list);
        // A shuffle can leave the order unchanged by chance, so it is retried up to 20 times;
        // after that the loop stops trying and the rows are tapped anyway.
        for (int i = 0; i < 20 && order(list).equals(before); i++) {
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            pump();
        }
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = PodcastTestSupport.row(screen, i);
            String shown = PodcastTestSupport.text(row, R.id.row_title);
            row.performClick();
            pump();
            Assert.assertEquals(shown, PodcastTestSupport.text(screen, R.id.track_title));
        }
    }

    /**
     * Joins the adapter's titles with a trailing '|', for example "A|B|C|", so two orders compare
     * as plain strings.
     */
    private static String order(RecyclerView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.append(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title).append('|');
        return titles.toString();
    }

    /** Picks the entry with that title from a row's menu, then lets what it starts run. */
    void pick(Activity activity, int position, String entry) throws Exception {
        PodcastTestSupport.choose(activity, position, entry);
        pump();
    }
}
