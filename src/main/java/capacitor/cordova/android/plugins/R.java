package capacitor.cordova.android.plugins;

public final class R {
    private R() {
    }

    public static final class id {
        public static int btnClose = 2131230786;
        public static int btnFlash = 2131230787;
        public static int btnZoom = 2131230789;
        public static int pbTimeout = 2131230846;
        public static int viewFinderArea = 2131230912;

        private id() {
        }
    }

    public static final class layout {
        public static int cmb_scanner_partial_view = 2131427360;
        public static int cmb_scanner_view = 2131427361;

        private layout() {
        }
    }
}
