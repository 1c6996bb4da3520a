package androidx.cardview;

/**
 * Class defining the resources used by CardView.
 */
public final class R {
    private R() {}

    /**
     * Attributes that can be used with {@link androidx.cardview.widget.CardView}
     * or its styles.
     */
    public static final class attr {
        private attr() {}

        /**
         * <p>Background color for CardView.
         */
        public static final int cardBackgroundColor = 0x7f04008c;
        /**
         * <p>Corner radius for CardView.
         */
        public static final int cardCornerRadius = 0x7f04008d;
        /**
         * <p>Elevation for CardView.
         */
        public static final int cardElevation = 0x7f04008e;
        /**
         * <p>Maximum Elevation for CardView.
         */
        public static final int cardMaxElevation = 0x7f040090;
        /**
         * <p>Add padding to CardView to prevent intersections between the Card
         * content and rounded corners.
         */
        public static final int cardPreventCornerOverlap = 0x7f040091;
        /**
         * <p>Whether CardView should add extra padding to content to avoid overlaps with rounded
         * corners.
         */
        public static final int cardUseCompatPadding = 0x7f040092;
        /**
         * <p>Inner padding between the edges of the Card and children of the
         * CardView.
         */
        public static final int contentPadding = 0x7f04011c;
        /**
         * <p>Bottom inner padding between the edges of the Card and children
         * of the CardView.
         */
        public static final int contentPaddingBottom = 0x7f04011d;
        /**
         * <p>Left inner padding between the edges of the Card and children of
         * the CardView.
         */
        public static final int contentPaddingLeft = 0x7f04011f;
        /**
         * <p>Right inner padding between the edges of the Card and children
         * of the CardView.
         */
        public static final int contentPaddingRight = 0x7f040120;
        /**
         * <p>Top inner padding between the edges of the Card and children of
         * the CardView.
         */
        public static final int contentPaddingTop = 0x7f040122;
        /**
         * Default style for CardView.
         */
        public static final int cardViewStyle = 0x7f040093;
    }
    /**
     * Colors used in the default CardView theme.
     */
    public static final class color {
        private color() {}

        /**
         * @color/cardview_dark_background
         */
        public static final int cardview_dark_background = 0x7f06002a;
        /**
         * @color/cardview_light_background
         */
        public static final int cardview_light_background = 0x7f06002b;
        /**
         * @color/cardview_shadow_end_color
         */
        public static final int cardview_shadow_end_color = 0x7f06002c;
        /**
         * @color/cardview_shadow_start_color
         */
        public static final int cardview_shadow_start_color = 0x7f06002d;
    }
    /**
     * Dimensions used by the default CardView theme.
     */
    public static final class dimen {
        private dimen() {}

        /**
         * @dimen/cardview_default_elevation
         */
        public static final int cardview_default_elevation = 0x7f070059;
        /**
         * @dimen/cardview_default_radius
         */
        public static final int cardview_default_radius = 0x7f07005a;
        /**
         * @dimen/cardview_compat_inset_shadow
         */
        public static final int cardview_compat_inset_shadow = 0x7f070058;
    }
    /**
     * Style resources for the default CardView and CardView element theme.
     */
    public static final class style {
        private style() {}

        /**
         * Default style for CardView.
         *
         * @style/CardView
         */
        public static final int CardView = 0x7f120113;
        /**
         * Base style for CardView.
         *
         * @style/Base.CardView
         */
        public static final int Base_CardView = 0x7f120010;
        /**
         * Light theme for CardView.
         *
         * @style/CardView.Light
         */
        public static final int CardView_Light = 0x7f120115;
        /**
         * Dark theme for CardView.
         *
         * @style/CardView.Dark
         */
        public static final int CardView_Dark = 0x7f120114;
    }
    /**
     * Attributes that can be used with the CardView root element.
     */
    public static final class styleable {
        private styleable() {}

        /**
         * <p>The minimum height the view should be.
         * @attr name android:minHeight
         */
        public static final int CardView_android_minHeight = 1;
        /**
         * <p>The minimum width the view should be.
         * @attr name android:minWidth
         */
        public static final int CardView_android_minWidth = 0;
        /**
         * This declares a styleable array used to define the supported attributes of CardView.
         */
        public static final int[] CardView = {
            0x0101013f, 0x01010140,
            0x7f04008c, 0x7f04008d, 0x7f04008e,
            0x7f040090, 0x7f040091, 0x7f040092,
            0x7f04011c, 0x7f04011d, 0x7f04011f,
            0x7f040120, 0x7f040122
        };
        /**
         * <p>Background color for CardView.
         */
        public static final int CardView_cardBackgroundColor = 2;
        /**
         * <p>Corner radius for CardView.
         */
        public static final int CardView_cardCornerRadius = 3;
        /**
         * <p>Elevation for CardView.
         */
        public static final int CardView_cardElevation = 4;
        /**
         * <p>Maximum Elevation for CardView.
         */
        public static final int CardView_cardMaxElevation = 5;
        /**
         * <p>Add padding to CardView to prevent intersections between the Card
         * content and rounded corners.
         */
        public static final int CardView_cardPreventCornerOverlap = 6;
        /**
         * <p>Whether CardView should add extra padding to content to avoid overlaps with rounded
         * corners.
         */
        public static final int CardView_cardUseCompatPadding = 7;
        /**
         * <p>Inner padding between the edges of the Card and children of the
         * CardView.
         */
        public static final int CardView_contentPadding = 8;
        /**
         * <p>Bottom inner padding between the edges of the Card and children
         * of the CardView.
         */
        public static final int CardView_contentPaddingBottom = 9;
        /**
         * <p>Left inner padding between the edges of the Card and children of
         * the CardView.
         */
        public static final int CardView_contentPaddingLeft = 10;
        /**
         * <p>Right inner padding between the edges of the Card and children
         * of the CardView.
         */
        public static final int CardView_contentPaddingRight = 11;
        /**
         * <p>Top inner padding between the edges of the Card and children of
         * the CardView.
         */
        public static final int CardView_contentPaddingTop = 12;
    }
}
