/*
 * Keeps at most one Presentation dialog, backed by its own FlutterEngine, on the display of the
 * selected MediaRouter live-video route, and only while the feature is enabled. attach registers a
 * route callback and calls restore, and route changes, enable and restore all funnel into
 * showDialog. showDialog either tears down through release or builds a fresh engine, runs Dart
 * "main" at route "subMain", and shows the dialog. release fires onRelease, dismisses the dialog
 * and destroys the engine, with a flag blocking re-entry. onUpdate is called after state changes,
 * and detach clears all per-activity callbacks.
 */
package app.subscreen

import android.app.Activity
import android.content.Context
import android.media.MediaRouter
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.Display
import android.view.WindowManager
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Subscreen 전체 상태를 관리하는 싱글톤.
 *
 * Presentation 1개와 FlutterEngine 1개를 유지.
 */
class SubscreenManager private constructor() {
    private var router: MediaRouter? = null
    private var activity: Activity? = null
    private var engine: FlutterEngine? = null
    private var dialog: SubscreenDialog? = null
    /**
     * Display the current dialog was shown on, used to skip rebuilding for the same display; it is
     * set only after show succeeds and cleared in release.
     */
    private var displayId: Int? = null
    private var enabled = false
    private var ready = false
    /**
     * Lets initialEnabled apply only on the first attach, until a detach without keepState resets
     * it.
     */
    private var attached = false
    /**
     * Re-entry guard, so a dismiss or onRelease callback that leads back into release during
     * teardown returns at once.
     */
    private var releasing = false

    // 액티비티별 콜백 - detach 시 정리해야 함
    private var onRelease: (() -> Unit)? = null
    private var onUpdate: (() -> Unit)? = null
    private var engineConfigurator: ((FlutterEngine) -> Unit)? = null

    /**
     * Any route selection, unselection or presentation-display change re-runs restore, which
     * rebuilds or tears down to match the current route.
     */
    private val routeCallback =
        object : MediaRouter.SimpleCallback() {
            override fun onRouteSelected(
                router: MediaRouter?,
                type: Int,
                info: MediaRouter.RouteInfo,
            ) = restore()

            override fun onRouteUnselected(
                router: MediaRouter?,
                type: Int,
                info: MediaRouter.RouteInfo,
            ) = restore()

            override fun onRoutePresentationDisplayChanged(
                router: MediaRouter?,
                info: MediaRouter.RouteInfo,
            ) = restore()
        }

    /** Activity 부착. */
    fun attach(
        activity: Activity,
        initialEnabled: Boolean,
    ) {
        this.activity = activity
        router = activity.applicationContext.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter

        // Paired with removeCallback in detach, so each attach should be matched by a detach.
        router?.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, routeCallback)

        // 첫 attach에서만 설정값 적용
        if (!attached) {
            enabled = initialEnabled
            attached = true
        }

        restore()
    }

    /** Activity 분리. keepState가 false면 state 리셋. */
    fun detach(keepState: Boolean = false) {
        // The callback is removed before release so route events stop reaching restore while the
        // Activity goes away.
        router?.removeCallback(routeCallback)
        release()
        router = null
        activity = null
        if (!keepState) {
            enabled = false
            attached = false
        }
        // Called before the callbacks are cleared, so the departing side still gets a final
        // update.
        onUpdate?.invoke()
        engineConfigurator = null
        onRelease = null
        onUpdate = null
    }

    fun isEnabled() = enabled

    fun getEngine() = engine

    fun getSelectedDisplay(): Display? = router?.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO)?.presentationDisplay

    /**
     * False when there is no router, no selected route, no presentation display, or the display is
     * invalid.
     */
    fun isAvailable() = getSelectedDisplay()?.isValid == true

    /**
     * False while no Activity is attached.
     */
    fun canDrawOverlays() = activity?.let { Settings.canDrawOverlays(it) } == true

    fun isReady() = ready

    fun enable() {
        enabled = true
        showDialog()
    }

    fun disable() {
        enabled = false
        release()
        onUpdate?.invoke()
    }

    fun setReady(value: Boolean) {
        ready = value
    }

    fun restore() {
        try {
            // showDialog cleans up and rethrows on failure. Calling release again here is harmless
            // because the fields are already null.
            showDialog()
        } catch (e: RuntimeException) {
            Log.e("FlutterSubscreen", "Could not restore secondary display", e)
            release()
            onUpdate?.invoke()
        }
    }

    /** 엔진 해제 직전에 호출될 콜백 설정. */
    fun setReleaseCallback(callback: (() -> Unit)?) {
        onRelease = callback
    }

    /** 새 서브 엔진에 Flutter plugin들을 등록하는 콜백 */
    fun setEngineConfigurator(configurator: ((FlutterEngine) -> Unit)?) {
        engineConfigurator = configurator
    }

    fun setOnUpdate(callback: (() -> Unit)?) {
        onUpdate = callback
    }

    /** Presentation 표시. 이미 같은 display에 표시 중이면 무시 */
    private fun showDialog() {
        val act = activity
        val display = getSelectedDisplay()

        // For example, with enabled true but no presentation display on the selected route, this
        // branch tears down and returns without creating an engine.
        if (!enabled || act == null || act.isFinishing || display == null || !display.isValid) {
            release()
            onUpdate?.invoke()
            return
        }

        // 같은 display에 이미 표시 중이면 재생성 불필요
        if (dialog?.isShowing() == true && displayId == display.displayId) {
            return
        }

        // Clears any dialog and engine on a different display before a new pair is created.
        release()

        try {
            // 엔진 생성 시 플러그인 등록을 억제하고, 명시적으로 configurator에서만 등록
            SubscreenPlugin.companion.setSuppressed(true)
            val newEngine =
                try {
                    FlutterEngine(act)
                } finally {
                    SubscreenPlugin.companion.setSuppressed(false)
                }
            engine = newEngine
            // Plugins are registered before the Dart entrypoint runs, so Dart code starts with
            // them in place.
            engineConfigurator?.invoke(newEngine)
            newEngine.navigationChannel.setInitialRoute("subMain")
            newEngine.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(
                    FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                    "main",
                ),
            )

            val newDialog = SubscreenDialog(act, display, newEngine)
            dialog = newDialog
            newDialog.setOnDismissListener {
                // Acts only on an outside dismiss of the dialog that is still current, not one
                // caused by release.
                if (!releasing && dialog === newDialog) {
                    release()
                    onUpdate?.invoke()
                }
            }
            // 오버레이 권한이 있으면 창 타입을 오버레이로 지정
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                if (canDrawOverlays()) {
                    newDialog.window?.setType(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        } else {
                            @Suppress("DEPRECATION")
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                        }
                    )
                }
            }
            newDialog.show()

            displayId = display.displayId
            onUpdate?.invoke()
        } catch (e: RuntimeException) {
            // Undoes a half-built engine or dialog, then rethrows so restore can log the error.
            release()
            onUpdate?.invoke()
            throw e
        }
    }

    private fun release() {
        if (releasing) return
        releasing = true
        ready = false

        try {
            // 엔진 release 전에 콜백에 알림
            onRelease?.invoke()

            // 재진입을 막기 위해 dismiss 리스너를 제거한 뒤 닫기
            val oldDialog = dialog
            // The field is cleared and the listener removed before dismiss, so the listener cannot
            // call release again.
            dialog = null
            oldDialog?.setOnDismissListener(null)
            oldDialog?.dismiss()

            // The engine is destroyed only after its dialog is dismissed.
            engine?.destroy()
            engine = null

            displayId = null
        } finally {
            // Resetting in finally keeps a throwing callback from leaving release blocked for
            // good.
            releasing = false
        }
    }

    /** 현재 상태를 Map으로 반환 */
    fun getStatus(): Map<String, Any> =
        mapOf(
            "available" to isAvailable(),
            "enabled" to enabled,
            "ready" to ready,
        )

    companion object {
        // Kotlin's default lazy is synchronized, so concurrent first calls share one instance.
        private val lazyInstance = lazy { SubscreenManager() }

        fun getInstance() = lazyInstance.value
    }
}
