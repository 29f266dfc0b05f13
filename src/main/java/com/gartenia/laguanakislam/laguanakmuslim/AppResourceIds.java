package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * Resource ids that the views read under names of their own.
 */
public final class AppResourceIds {

    private AppResourceIds() {
    }

    public static final class Styleables {

        private Styleables() {
        }

        /**
         * Read by the three ScrimInsets layouts; index 0 is the drawable drawn over the insets.
         */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
