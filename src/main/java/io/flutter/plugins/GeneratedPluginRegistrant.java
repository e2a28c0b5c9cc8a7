package io.flutter.plugins;

import app.subscreen.SubscreenPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's Flutter plugins; the engine calls registerWith when it is created.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new SubscreenPlugin());
    }
}
