package com.qualarel.unity;

public final class R {
    private R() {
    }

    public static final class id {
        public static int native_share_app_icon = 2131296426;
        public static int native_share_app_name = 2131296427;
        public static int native_share_grid_view_holder = 2131296428;

        private id() {
        }
    }

    public static final class layout {
        public static int native_share_custom_dialog_holder = 2131427361;
        public static int native_share_grid_element = 2131427362;
        public static int native_share_grid_view = 2131427363;

        private layout() {
        }
    }

    public static final class style {
        public static int Theme_NativeShareTransparent = 2131689662;

        private style() {
        }
    }
}
