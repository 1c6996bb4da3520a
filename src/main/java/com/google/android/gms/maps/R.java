package com.google.android.gms.maps;

/**
 * Class defining the resources used by MapView.
 */
public final class R {
    private R() {}

    /**
     * Describes attributes which can be used with Map fragments or views.
     */
    public static final class attr {
        private attr() {}

        public static final int ambientEnabled = 0x7f04002f;
        /** <p>Color used for drawing the background. */
        public static final int backgroundColor = 0x7f040042;
        /** <p>The starting bearing of the camera. */
        public static final int cameraBearing = 0x7f040085;
        /** <p>Maximum zoom level preference. */
        public static final int cameraMaxZoomPreference = 0x7f040086;
        /** <p>Minimum zoom level preference. */
        public static final int cameraMinZoomPreference = 0x7f040087;
        /** <p>The starting latitude of the camera target. */
        public static final int cameraTargetLat = 0x7f040088;
        /** <p>The starting longitude of the camera target. */
        public static final int cameraTargetLng = 0x7f040089;
        /** <p>The starting tilt of the camera. */
        public static final int cameraTilt = 0x7f04008a;
        /** <p>The starting zoom level of the camera. */
        public static final int cameraZoom = 0x7f04008b;
        /** <p>Latitude for the NorthEast corner of the LatLngBounds. */
        public static final int latLngBoundsNorthEastLatitude = 0x7f040235;
        /** <p>Longitude for the NorthEast corner of the LatLngBounds. */
        public static final int latLngBoundsNorthEastLongitude = 0x7f040236;
        /** <p>Latitude for the SouthWest corner of the LatLngBounds. */
        public static final int latLngBoundsSouthWestLatitude = 0x7f040237;
        /** <p>Longitude for the SouthWest corner of the LatLngBounds. */
        public static final int latLngBoundsSouthWestLongitude = 0x7f040238;
        public static final int liteMode = 0x7f040297;
        public static final int mapId = 0x7f04029c;
        public static final int mapType = 0x7f04029d;
        /** <p>Turns on compass in map. */
        public static final int uiCompass = 0x7f040471;
        /** <p>Turns on map toolbar. */
        public static final int uiMapToolbar = 0x7f040472;
        /** <p>Turns on rotation gestures in map. */
        public static final int uiRotateGestures = 0x7f040473;
        /** <p>Turns on scroll gestures in map. */
        public static final int uiScrollGestures = 0x7f040474;
        /** <p>Turns on scroll gestures during rotate or zoom in map. */
        public static final int uiScrollGesturesDuringRotateOrZoom = 0x7f040475;
        /** <p>Turns on tilt gestures in map. */
        public static final int uiTiltGestures = 0x7f040476;
        /** <p>Turns on zoom controls in map. */
        public static final int uiZoomControls = 0x7f040477;
        /** <p>Turns on zoom gestures in map */
        public static final int uiZoomGestures = 0x7f040478;
        public static final int useViewLifecycle = 0x7f04047c;
        /** <p>Whether the map view is placed on top in z-order. */
        public static final int zOrderOnTop = 0x7f04049b;
    }

    /** Various definitions used with Maps. */
    public static final class id {
        private id() {}

        /** Hybrid map type. */
        public static final int hybrid = 0x7f0901c9;
        /** No map type. */
        public static final int none = 0x7f090317;
        /** Normal map type. */
        public static final int normal = 0x7f090318;
        /** Satellite map type. */
        public static final int satellite = 0x7f0903aa;
        /** Terrain map type. */
        public static final int terrain = 0x7f09043e;
    }

    /** Attributes that can be used with Map fragments or views. */
    public static final class styleable {
        private styleable() {}

        public static final int MapAttrs_ambientEnabled = 0;
        /** <p>Color used for drawing the background. */
        public static final int MapAttrs_backgroundColor = 1;
        /** <p>The starting bearing of the camera. */
        public static final int MapAttrs_cameraBearing = 2;
        /** <p>Maximum zoom level preference. */
        public static final int MapAttrs_cameraMaxZoomPreference = 3;
        /** <p>Minimum zoom level preference. */
        public static final int MapAttrs_cameraMinZoomPreference = 4;
        /** <p>The starting latitude of the camera target. */
        public static final int MapAttrs_cameraTargetLat = 5;
        /** <p>The starting longitude of the camera target. */
        public static final int MapAttrs_cameraTargetLng = 6;
        /** <p>The starting tilt of the camera. */
        public static final int MapAttrs_cameraTilt = 7;
        /** <p>The starting zoom level of the camera. */
        public static final int MapAttrs_cameraZoom = 8;
        /** <p>Latitude for the NorthEast corner of the LatLngBounds. */
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 9;
        /** <p>Longitude for the NorthEast corner of the LatLngBounds. */
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 10;
        /** <p>Latitude for the SouthWest corner of the LatLngBounds. */
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 11;
        /** <p>Longitude for the SouthWest corner of the LatLngBounds. */
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 12;
        public static final int MapAttrs_liteMode = 13;
        public static final int MapAttrs_mapId = 14;
        public static final int MapAttrs_mapType = 15;
        /** <p>Turns on compass in map. */
        public static final int MapAttrs_uiCompass = 16;
        /** <p>Turns on map toolbar. */
        public static final int MapAttrs_uiMapToolbar = 17;
        /** <p>Turns on rotation gestures in map. */
        public static final int MapAttrs_uiRotateGestures = 18;
        /** <p>Turns on scroll gestures in map. */
        public static final int MapAttrs_uiScrollGestures = 19;
        /** <p>Turns on scroll gestures during rotate or zoom in map. */
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 20;
        /** <p>Turns on tilt gestures in map. */
        public static final int MapAttrs_uiTiltGestures = 21;
        /** <p>Turns on zoom controls in map. */
        public static final int MapAttrs_uiZoomControls = 22;
        /** <p>Turns on zoom gestures in map */
        public static final int MapAttrs_uiZoomGestures = 23;
        public static final int MapAttrs_useViewLifecycle = 24;
        /** <p>Whether the map view is placed on top in z-order. */
        public static final int MapAttrs_zOrderOnTop = 25;

        /**
         * Attributes for map views and fragments containing maps.
         */
        public static final int[] MapAttrs = {
            0x7f04002f,
            0x7f040042,
            0x7f040085,
            0x7f040086,
            0x7f040087,
            0x7f040088,
            0x7f040089,
            0x7f04008a,
            0x7f04008b,
            0x7f040235,
            0x7f040236,
            0x7f040237,
            0x7f040238,
            0x7f040297,
            0x7f04029c,
            0x7f04029d,
            0x7f040471,
            0x7f040472,
            0x7f040473,
            0x7f040474,
            0x7f040475,
            0x7f040476,
            0x7f040477,
            0x7f040478,
            0x7f04047c,
            0x7f04049b
        };
    }
}
