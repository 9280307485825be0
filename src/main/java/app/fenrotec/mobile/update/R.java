package app.fenrotec.mobile.update;

public final class R {
    private R() {}
}
