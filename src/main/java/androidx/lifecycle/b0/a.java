/*
 * Exposes one int identifier as a public static field that is set once, when the class loads.
 */
package androidx.lifecycle.b0;

/**
 * Assigned in a static block rather than inline, so callers read it at run time instead of
 * inlining it.
 */
public final class a {
    public static final int a;

    static {
        a = 2131230819;
    }
}
