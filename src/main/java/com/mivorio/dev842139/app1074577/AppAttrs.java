package com.mivorio.dev842139.app1074577;

/** The app's styleable attribute arrays, under the names its views read them by. */
public final class AppAttrs {
    public static final class styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
