/*
 * Stand-in for Flutter's FlutterLoader: the app bundle lives in Flutter's default assets folder.
 */
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
