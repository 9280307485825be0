package app.fenrotec.mobile.translate;

public final class R {
    private R() {}
}
