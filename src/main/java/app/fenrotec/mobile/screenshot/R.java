package app.fenrotec.mobile.screenshot;

public final class R {
    private R() {}
}
