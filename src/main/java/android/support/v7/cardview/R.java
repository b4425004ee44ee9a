package android.support.v7.cardview;

public final class R {
    /**
     * The three values are consecutive, 2131296436 through 2131296438.
     */
    public static final class style {
        public static final int CardView = 2131296436;
        public static final int CardView_Dark = 2131296437;
        public static final int CardView_Light = 2131296438;
    }
}
