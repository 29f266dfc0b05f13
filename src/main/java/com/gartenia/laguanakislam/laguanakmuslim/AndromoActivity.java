/*
 * Base activity for the app's screens: onCreate calls the subclass's setContentView hook, installs
 * the toolbar and reports a view to Analytics, and onPostCreate then passes toolbar colours to a
 * hook. Subclasses change the behaviour by overriding the boolean and string getters, which the
 * base reads during creation and when the Up item is chosen.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of every screen: it sets the screen's layout through the setContentView() hook, sets up
 * the toolbar and leads Up back to the screen that lists this one.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Up leads to the parent screen when that screen lists this one in its class array, and from a
     * detail screen back to the list that opened it.
     */
    public static class NavigationHelper {
        /**
         * True for a detail screen, or when the activity's own getParentClassNamesArray holds its
         * own class name; with the base's empty array, only detail screens pass.
         */
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity && (((AndromoActivity) activity).isDetailActivity()
                    || Arrays.asList(((AndromoActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName()));
        }
    }

    /**
     * Must set a layout holding R.id.toolbar whenever isToolbarEnabled is true, because onCreate
     * looks the toolbar up right after this call.
     */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text null instead of failing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Called once the screen is built with the toolbar's colours, -1 where none is known.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The Up arrow shows only when isParentReachable is true, and the base never returns
            // true.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Runs on every onCreate, so a screen rebuilt after a configuration change is tracked
        // again.
        Analytics.track(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The base knows no colours, so it always passes -1 for both.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * An overload, not an override: it is true only when both the framework's answer and the given
     * result are true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result) {
        return super.onCreateOptionsMenu(menu) && result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // A detail screen goes back to the list below it, any other screen to the start screen.
            if (!isDetailActivity()) {
                // CLEAR_TOP closes the screens stacked above an existing MainActivity instead of
                // adding another one.
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Finishing in both cases drops this screen, so a detail screen falls back to whatever
            // opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
