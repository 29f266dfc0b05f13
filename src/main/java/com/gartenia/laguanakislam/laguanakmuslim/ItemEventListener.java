/*
 * Groups the row callbacks a list hands to its screen; each gets the row's position in the list.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.view.ContextMenu;

/**
 * What a screen hears from the rows of its list.
 */
public final class ItemEventListener {

    private ItemEventListener() {
    }

    /** A row was tapped. */
    public interface EpisodeOpenListener {
        void onEpisodeOpen(int position);
    }

    /** A row was long-pressed: the screen fills its menu. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }
}
