/*
 * Holds one mutable static integer resource id in a public field.
 */
package app.subscreen;

public abstract class SubscreenLayoutRes {
    public static int resId = 2131427360;
}
