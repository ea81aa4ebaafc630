package ir.pellafen.del;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
