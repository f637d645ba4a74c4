package com.google.android.gms.maps;

public final class R {
    private R() {}
    public static final class attr {
        // custom GoogleMap attributes
        public static final int ambientEnabled             = 0x7F040030;
        public static final int cameraBearing              = 0x7F040089;
        public static final int cameraMaxZoomPreference    = 0x7F04008A;
        public static final int cameraMinZoomPreference    = 0x7F04008B;
        public static final int cameraTargetLat            = 0x7F04008C;
        public static final int cameraTargetLng            = 0x7F04008D;
        public static final int cameraTilt                 = 0x7F04008E;
        public static final int cameraZoom                 = 0x7F04008F;
        public static final int latLngBoundsNorthEastLatitude  = 0x7F04024E;
        public static final int latLngBoundsNorthEastLongitude = 0x7F04024F;
        public static final int latLngBoundsSouthWestLatitude  = 0x7F040250;
        public static final int latLngBoundsSouthWestLongitude = 0x7F040251;
        public static final int liteMode                   = 0x7F0402AD;
        public static final int mapType                    = 0x7F0402DD;
        public static final int uiCompass                  = 0x7F040510;
        public static final int uiMapToolbar               = 0x7F040511;
        public static final int uiRotateGestures           = 0x7F040512;
        public static final int uiScrollGestures           = 0x7F040513;
        public static final int uiScrollGesturesDuringRotateOrZoom = 0x7F040514;
        public static final int uiTiltGestures             = 0x7F040515;
        public static final int uiZoomControls             = 0x7F040516;
        public static final int uiZoomGestures             = 0x7F040517;
        public static final int useViewLifecycle           = 0x7F04051A;
        public static final int zOrderOnTop                = 0x7F040534;

        private attr() {}
    }

    public static final class id {
        public static final int none      = 0x7F0A01DF;
        public static final int normal    = 0x7F0A01E0;
        public static final int satellite = 0x7F0A0240;
        public static final int terrain   = 0x7F0A02A2;
        public static final int hybrid    = 0x7F0A016A;

        private id() {}
    }

    public static final class styleable {
        /** MapAttrs 속성 ID 배열. 아래 MapAttrs_* 상수가 이 배열의 인덱스이다. */
        public static final int[] MapAttrs = {
                0x7F040030,     // ambientEnabled
                0x7F040089,     // cameraBearing
                0x7F04008A,     // cameraMaxZoomPreference
                0x7F04008B,     // cameraMinZoomPreference
                0x7F04008C,     // cameraTargetLat
                0x7F04008D,     // cameraTargetLng
                0x7F04008E,     // cameraTilt
                0x7F04008F,     // cameraZoom
                0x7F04024E,     // latLngBoundsNorthEastLatitude
                0x7F04024F,     // latLngBoundsNorthEastLongitude
                0x7F040250,     // latLngBoundsSouthWestLatitude
                0x7F040251,     // latLngBoundsSouthWestLongitude
                0x7F0402AD,     // liteMode
                0x7F0402DD,     // mapType
                0x7F040510,     // uiCompass
                0x7F040511,     // uiMapToolbar
                0x7F040512,     // uiRotateGestures
                0x7F040513,     // uiScrollGestures
                0x7F040514,     // uiScrollGesturesDuringRotateOrZoom
                0x7F040515,     // uiTiltGestures
                0x7F040516,     // uiZoomControls
                0x7F040517,     // uiZoomGestures
                0x7F04051A,     // useViewLifecycle
                0x7F040534      // zOrderOnTop
        };

        public static final int MapAttrs_ambientEnabled             = 0;
        public static final int MapAttrs_cameraBearing              = 1;
        public static final int MapAttrs_cameraMaxZoomPreference    = 2;
        public static final int MapAttrs_cameraMinZoomPreference    = 3;
        public static final int MapAttrs_cameraTargetLat            = 4;
        public static final int MapAttrs_cameraTargetLng            = 5;
        public static final int MapAttrs_cameraTilt                 = 6;
        public static final int MapAttrs_cameraZoom                 = 7;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude  = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude  = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;
        public static final int MapAttrs_liteMode                   = 12;
        public static final int MapAttrs_mapType                    = 13;
        public static final int MapAttrs_uiCompass                  = 14;
        public static final int MapAttrs_uiMapToolbar               = 15;
        public static final int MapAttrs_uiRotateGestures           = 16;
        public static final int MapAttrs_uiScrollGestures           = 17;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 18;
        public static final int MapAttrs_uiTiltGestures             = 19;
        public static final int MapAttrs_uiZoomControls             = 20;
        public static final int MapAttrs_uiZoomGestures             = 21;
        public static final int MapAttrs_useViewLifecycle           = 22;
        public static final int MapAttrs_zOrderOnTop                = 23;

        private styleable() {}
    }
}
