/*
 * Shows an engine's Flutter UI on another display: on creation a new FlutterView on the dialog's
 * context is attached to the given engine and becomes the content.
 */
package app.subscreen

import android.app.Activity
import android.app.Presentation
import android.os.Bundle
import android.view.Display
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine

/** 보조 디스플레이에 서브 엔진의 FlutterView를 표시하는 Presentation. */
class SubscreenDialog(
    activity: Activity,
    display: Display,
    private val engine: FlutterEngine,
) : Presentation(activity, display) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = FlutterView(context)
        view.attachToFlutterEngine(engine)
        setContentView(view)
    }
}
