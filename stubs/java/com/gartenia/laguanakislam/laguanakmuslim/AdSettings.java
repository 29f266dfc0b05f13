package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * Stand-in for the ad service's settings: where an ad is placed.
 */
public final class AdSettings {

    private AdSettings() {
    }

    public enum Placement {
        CONTENT
    }
}
