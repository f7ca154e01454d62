package androidx.activity;

/** String building helper. */
public final class e_2 {
    public static StringBuilder f(String text) {
        return new StringBuilder(text);
    }
}
