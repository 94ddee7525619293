/*
 * Holds four fixed integer identifier constants; no code here computes or changes them.
 */
package ids;

public final class ResIds {

    public static final int first = 2131230803;
    public static final int second = 2131230809;
    public static final int third = 2131230810;
    public static final int fourth = 2131230811;
}
