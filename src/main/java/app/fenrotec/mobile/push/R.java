package app.fenrotec.mobile.push;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int pt_push_icon = app.fenrotec.mobile.R.drawable.pt_push_icon;
    }
}
