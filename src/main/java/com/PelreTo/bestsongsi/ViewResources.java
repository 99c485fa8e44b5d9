package com.PelreTo.bestsongsi;

/**
 * The resources that the views read.
 */
final class ViewResources {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
