/*
 * Holds the id of the boolean resource that SubscreenPlugin reads when it attaches to an activity.
 */
package app.subscreen;

public abstract class SubscreenBoolRes {
    public static int resId = 2130968578;
}
