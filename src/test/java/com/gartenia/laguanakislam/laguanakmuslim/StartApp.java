/*
 * Starts the launcher, or the activity named by the system property "screen", in Robolectric and
 * reports what it shows. The two bound services are registered before the activity is built, so
 * that binds made during start-up find a binder. Once the activity is visible and the main looper
 * is idle, queued intent services are run, and then the shown texts are printed and the decor view
 * is drawn to a PNG. NATIVE graphics mode makes draw() produce real pixels rather than a blank
 * bitmap.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric: the launcher, or the screen named by -Dscreen=ClassName. It prints
 * the texts the screen shows and writes a PNG of its window to target/ClassName.png.
 * Run: mvn -q test -Dtest=StartApp [-Dscreen=Html139654]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The value is a simple class name in the app package: a wrong name throws
        // ClassNotFoundException, and a class that is no Activity throws ClassCastException from
        // asSubclass.
        String name = System.getProperty("screen", "MainActivity");
        Class<? extends Activity> screen = Class.forName(
                "com.gartenia.laguanakislam.laguanakmuslim." + name).asSubclass(Activity.class);
        bindServices();
        Activity activity = Robolectric.buildActivity(screen).setup().visible().get();
        // Runs work posted during start-up, which may itself queue the services drained next.
        ShadowLooper.idleMainLooper();
        runIntentServices();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + name + ": " + activity.getTitle());
        printTexts(root);
        // visible() gives the decor view a laid-out size; with a width or height of zero,
        // createBitmap throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png.getPath());
    }

    /**
     * The player and the audio cache answer the screens' binds, as the system would have it do.
     */
    private static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        // A bind with an intent like this one, with that action and component, receives the binder
        // from a service set up here, in place of a real connection.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), Robolectric.setupService(AudioService.class).onBind(null));
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.gartenia.laguanakislam.laguanakmuslim.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), Robolectric.setupService(AudioCacheService.class).onBind(null));
    }

    /**
     * Runs the work the screen hands to intent services, such as a playlist manager's, and what
     * that starts in turn.
     */
    @SuppressWarnings("unchecked")
    private static void runIntentServices() throws Exception {
        Intent intent;
        // Each started intent is taken once; services that handled intents start may queue more,
        // and the loop picks those up until none are left.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // Started services that are not IntentService subclasses are taken off the queue and
            // skipped.
            if (IntentService.class.isAssignableFrom(service)) {
                // handleIntent runs onHandleIntent on the test thread, and the idle that follows
                // delivers whatever it posted.
                Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent();
                ShadowLooper.idleMainLooper();
            }
        }
    }

    private static void printTexts(View view) {
        // isShown also needs every ancestor to be visible; empty texts are skipped, and each
        // parent prints before its children, depth first.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
