/*
 * Stand-in for Flutter's NavigationChannel: keeps the initial route for the Dart side.
 */
package io.flutter.embedding.engine.systemchannels;

public class NavigationChannel {
    public String initialRoute;

    public void setInitialRoute(String initialRoute) {
        this.initialRoute = initialRoute;
    }
}
