package com.bravetor.bravetor_client

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.PointerIcon
import android.view.Window
import android.view.WindowInsets

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import kotlin.math.abs

class MainActivity : FlutterActivity() {

    private var videoPlugin: VideoTexturePlugin? = null
    private var audioPlugin: AudioPlayerPlugin? = null
    private var mediaBridge: NativeMediaBridge? = null
    private var imeChannel: MethodChannel? = null
    private var dexChannel: MethodChannel? = null
    private var webAuthChannel: MethodChannel? = null
    private var pendingAuthResult: MethodChannel.Result? = null
    private var pendingAuthScheme: String? = null
    // Network path monitor — wifi / cellular / ethernet / hotspot / unknown.
    // We de-dupe by emitting only when the classified path changes so the
    // sink doesn't fill with redundant values. Hotspot is Wi-Fi without the
    // not-metered capability.
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var networkEventSink: EventChannel.EventSink? = null
    @Volatile private var lastNetworkPath: String = "wifi"

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installWindowKeyInterceptor()
        installImeInsetListener()  // keyboard inset forwarded to Dart
        // Handle OAuth redirect that arrived as cold-start intent (app was killed
        // while the browser was open).  onNewIntent won't fire for cold starts.
        handleOAuthIntent(intent)
    }

    private var lastToggleAt = 0L

    // Handle an OAuth redirect that arrives as a deep-link while the app is
    // already running.  Launched via platform channel below.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        this.intent = intent   // keep this.intent current for any later cold-start look-ups
        handleOAuthIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // If the user came back from the browser without completing the OAuth
        // flow (e.g. pressed Back), resolve the pending Dart call with null
        // so the Dart side doesn't wait forever.
        if (pendingAuthResult != null) {
            val uri = intent?.data
            // onNewIntent runs before onResume, so a matching redirect has already cleared the
            // pending call by now. An intent with no data has a null scheme and counts as
            // cancelled.
            val stillWaiting = uri?.scheme != pendingAuthScheme
            if (stillWaiting) {
                val res = pendingAuthResult
                pendingAuthResult = null
                pendingAuthScheme = null
                res?.success(null)   // null = user cancelled
            }
        }
        notifyDesktopModeState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        notifyDesktopModeState()
    }

    override fun onDestroy() {
        // Restore the original window callback if we wrapped it.
        val original = wrappedWindowCallback
        // The callback is restored before super.onDestroy, so the wrapper stops receiving events
        // for a destroyed activity.
        if (original != null) {
            window.callback = original
        }
        unregisterNetworkMonitor()
        videoPlugin?.disposeTexture()
        audioPlugin?.stop()
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val plugin = VideoTexturePlugin(flutterEngine)
        val player = AudioPlayerPlugin()
        val bridge = NativeMediaBridge(plugin, player)
        // Wire frame feedback to the native media bridge
        plugin.onFrameRendered = { width, height, ptsUs ->
            bridge.notifyFrameDecoded(width, height, ptsUs)
        }
        // Wire keyframe requests to the native media bridge
        plugin.onNeedsKeyframe = {
            bridge.requestKeyframe()
        }
        bridge.init(applicationContext)
        videoPlugin = plugin
        audioPlugin = player
        mediaBridge = bridge

        imeChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.bravetor/ime_shortcut"
        ).also { ch ->
            ch.setMethodCallHandler { call, result ->
                when (call.method) {
                    "setSessionActive" -> {
                        // A missing argument means inactive. Clearing the right-Alt state stops a
                        // press held across the session end from counting as a tap later.
                        sessionActive = call.argument<Boolean>("active") ?: false
                        if (!sessionActive) {
                            rightAltDownAt = 0L
                            rightAltUsedAsModifier = false
                        }
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        }

        // DeX / desktop-mode platform channel
        dexChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.bravetor/dex"
        ).also { ch ->
            ch.setMethodCallHandler { call, result ->
                when (call.method) {
                    "isDesktopMode" -> result.success(detectDesktopMode())
                    "setHideCursor" -> {
                        val hide = call.argument<Boolean>("hide") ?: false
                        applyLocalCursorVisibility(hide)
                        result.success(null)
                    }
                    "setPointerCapture" -> {
                        val capture = call.argument<Boolean>("capture") ?: false
                        applyPointerCapture(capture)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        }

        // Network path classification — `wifi` / `cellular` / `ethernet` /
        // `hotspot` / `unknown`. Surfaced as a one-shot method plus a
        // streaming event channel for live updates.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "bravetor/network_path_query"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "currentPath" -> result.success(classifyCurrentNetwork())
                else -> result.notImplemented()
            }
        }
        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "bravetor/network_path"
        ).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(args: Any?, sink: EventChannel.EventSink?) {
                networkEventSink = sink
                val initial = classifyCurrentNetwork()
                lastNetworkPath = initial
                // The initial value is queued before the monitor is registered, so it reaches the
                // sink ahead of any change.
                mainHandler.post { sink?.success(initial) }
                registerNetworkMonitor()
            }
            override fun onCancel(args: Any?) {
                networkEventSink = null
                unregisterNetworkMonitor()
            }
        })

        // Keyboard inset bottom edge (dp, 0 = closed) → Dart.
        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "bravetor/ime_inset"
        ).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(args: Any?, sink: EventChannel.EventSink?) {
                imeInsetSink = sink
                // Fire immediately with the current value so a listener that
                // attaches mid-animation starts from the correct baseline.
                val v = lastImeInsetDp
                mainHandler.post { sink?.success(v) }
            }
            override fun onCancel(args: Any?) { imeInsetSink = null }
        })

        webAuthChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "bravetor/web_auth"
        ).also { ch ->
            ch.setMethodCallHandler { call, result ->
                when (call.method) {
                    "authenticate" -> {
                        val url = call.argument<String>("url")
                        // The default matches the fallback in handleOAuthIntent.
                        val scheme = call.argument<String>("callbackScheme") ?: "bravetor-client"
                        if (url.isNullOrBlank()) {
                            result.error("invalid_args", "url required", null)
                            return@setMethodCallHandler
                        }
                        // Cancel any in-flight auth before starting a new one.
                        pendingAuthResult?.success(null)
                        pendingAuthResult = result
                        pendingAuthScheme = scheme

                        // Open the URL in the system browser.
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            startActivity(intent)
                            // Result resolved by handleOAuthIntent when redirect fires.
                        } catch (e: Throwable) {
                            // Clearing here stops onResume or a later redirect from answering a
                            // Result that already got an error.
                            pendingAuthResult = null
                            pendingAuthScheme = null
                            result.error("launch_failed", e.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }

        // Version / external link helper channel.
        //
        //   appVersion() → "versionName (versionCode)"
        //   openUrl(url) → opens an https URL in the browser
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "bravetor/storekit"
        ).also { ch ->
            ch.setMethodCallHandler { call, result ->
                when (call.method) {
                    "openUrl" -> {
                        // Only accepts https:// URLs to keep the surface tight.
                        val url = call.argument<String>("url")
                        if (url.isNullOrBlank() || !url.startsWith("https://")) {
                            result.error("bad_url", "https URL required", null)
                            return@setMethodCallHandler
                        }
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            startActivity(intent)
                            result.success(true)
                        } catch (e: Throwable) {
                            result.error("launch_failed", e.message, null)
                        }
                    }
                    "appVersion" -> {
                        try {
                            val pm = packageManager
                            // API 33+ needs the PackageInfoFlags overload. API 28+ exposes the
                            // full long version code. The result looks like "1.4.0 (42)", with "?"
                            // when versionName is missing.
                            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                pm.getPackageInfo(packageName,
                                    PackageManager.PackageInfoFlags.of(0))
                            } else {
                                @Suppress("DEPRECATION")
                                pm.getPackageInfo(packageName, 0)
                            }
                            val versionName = info.versionName ?: "?"
                            @Suppress("DEPRECATION")
                            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                info.longVersionCode else info.versionCode.toLong()
                            result.success("$versionName ($versionCode)")
                        } catch (e: Throwable) {
                            result.error("version_error", e.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    /// Best-effort current network path. Inspects the system's
    /// active network capabilities + transport flags. Returns one of
    /// `wifi` / `cellular` / `ethernet` / `hotspot` / `unknown`.
    private fun classifyCurrentNetwork(): String {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return "unknown"
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "unknown"
            classifyCapabilities(caps)
        } catch (_: Throwable) {
            "unknown"
        }
    }

    private fun classifyCapabilities(caps: NetworkCapabilities): String = when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
            // Metered Wi-Fi is treated as a hotspot.
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
                "wifi"
            } else {
                "hotspot"
            }
        }
        else -> "unknown"
    }

    private fun registerNetworkMonitor() {
        // Registering twice is a no-op. networkCallback is set only after registration succeeds,
        // so a failed attempt is retried on the next listen.
        if (networkCallback != null) return
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                emitNetworkPath(classifyCurrentNetwork())
            }
            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) {
                // This uses the capabilities passed in. onAvailable and onLost query the active
                // network again, and after a loss that can give "unknown".
                emitNetworkPath(classifyCapabilities(caps))
            }
            override fun onLost(network: Network) {
                emitNetworkPath(classifyCurrentNetwork())
            }
        }
        try {
            cm.registerDefaultNetworkCallback(cb)
            networkCallback = cb
        } catch (_: Throwable) {
            // Monitoring is best-effort; a failed registration is ignored.
        }
    }

    private fun unregisterNetworkMonitor() {
        val cb = networkCallback ?: return
        // Cleared before unregistering, so the monitor counts as stopped even if unregistering
        // throws.
        networkCallback = null
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return
            cm.unregisterNetworkCallback(cb)
        } catch (_: Throwable) {}
    }

    private fun emitNetworkPath(path: String) {
        // lastNetworkPath is seeded in onListen, so a first callback that matches the initial
        // value is not sent again.
        if (path == lastNetworkPath) return
        lastNetworkPath = path
        // Network callbacks run off the main thread, and Flutter channel calls must be made on it,
        // hence the post.
        mainHandler.post { networkEventSink?.success(path) }
    }

    // EventChannel sink for keyboard inset (dp, 0 = closed).
    private var imeInsetSink: EventChannel.EventSink? = null
    @Volatile private var lastImeInsetDp = 0.0

    /// Read the soft-keyboard (IME) inset from Android's WindowInsets and
    /// forward it to Dart. We only fire on changes of at least 1dp, or when
    /// the keyboard closes, to avoid spamming Dart while the IME animates.
    private fun installImeInsetListener() {
        // Below API 30 no listener is installed, so the inset stream only ever delivers its
        // initial 0.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        window.decorView.setOnApplyWindowInsetsListener { v, insets ->
            val imeHeightPx: Int = if (insets.isVisible(WindowInsets.Type.ime())) {
                insets.getInsets(WindowInsets.Type.ime()).bottom
            } else {
                0
            }
            // The floor of 1 avoids dividing by zero and keeps densities below 1 from enlarging
            // the dp value.
            val density = resources.displayMetrics.density.coerceAtLeast(1f)
            val dp = (imeHeightPx / density).toDouble()
            // Only push on meaningful change to avoid Flutter rebuild
            // storms during the IME slide animation.
            val delta = abs(dp - lastImeInsetDp)
            // For example, at density 2.75 an 825 px inset is 300 dp. Moves under 1 dp are
            // dropped, but reaching exactly 0 is always sent, so a closed keyboard never stays
            // reported as 0.6 dp.
            if (delta >= 1.0 || (dp == 0.0 && lastImeInsetDp != 0.0)) {
                lastImeInsetDp = dp
                mainHandler.post { imeInsetSink?.success(dp) }
            }
            // Passes the insets on so the decor view still does its own inset handling, which
            // setting a listener otherwise replaces.
            v.onApplyWindowInsets(insets)
        }
    }

    /// If an OAuth deep-link redirect arrives and we have a pending auth Future,
    /// deliver the full redirect URL (with code/state params) back to Dart.
    private fun handleOAuthIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        // Without a pending call the default scheme is still matched, but the result is null, so a
        // redirect only clears state.
        val expectedScheme = pendingAuthScheme ?: "bravetor-client"
        if (uri.scheme != expectedScheme) return
        // Resolve the waiting Dart call with the full callback URL string.
        val result = pendingAuthResult
        pendingAuthResult = null
        pendingAuthScheme = null
        // The redirect is used up, so a later sign-in's onResume does not take it for its own.
        intent.data = null
        result?.success(uri.toString())
    }

    private fun detectDesktopMode(): Boolean {
        val config = resources.configuration
        // Samsung DeX exposes its desktop-mode state through Configuration
        // fields that standard Android doesn't declare, so read them by
        // reflection.
        if (isSamsungDexEnabled(config)) return true
        // A non-default display often signals desktop mode on Android 11+.
        // Best-effort heuristic, not authoritative.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val display = display ?: return false
            // Display id 0 is the default display, so any other id is taken as desktop mode. With
            // no display attached the answer is false.
            if (display.displayId != Display.DEFAULT_DISPLAY) return true
        }
        return false
    }

    private fun isSamsungDexEnabled(config: Configuration): Boolean {
        return try {
            val configClass = Configuration::class.java
            val enabledConstant = configClass.getField("SEM_DESKTOP_MODE_ENABLED")
            val modeField = configClass.getField("semDesktopModeEnabled")
            val mode = modeField.getInt(config)
            val enabled = enabledConstant.getInt(null)
            // True only when both fields exist and the instance value equals the static one. Where
            // the fields are absent, getField throws and the result is false.
            mode == enabled
        } catch (_: Throwable) {
            false
        }
    }

    private fun notifyDesktopModeState() {
        val isDex = detectDesktopMode()
        // This is sent on every resume and configuration change, even when the value is unchanged.
        mainHandler.post { dexChannel?.invokeMethod("onDesktopModeChanged", isDex) }
    }

    /// Hide the local decorView pointer icon so it does not double-render
    /// with the remote host cursor; restore the arrow when disabled.
    private var hideLocalCursor = false

    private fun applyLocalCursorVisibility(hide: Boolean) {
        hideLocalCursor = hide
        val icon = if (hide) {
            PointerIcon.getSystemIcon(
                this,
                PointerIcon.TYPE_NULL
            )
        } else {
            PointerIcon.getSystemIcon(
                this,
                PointerIcon.TYPE_ARROW
            )
        }
        window.decorView.pointerIcon = icon
    }

    /// Request or release pointer capture on the decorView.
    private fun applyPointerCapture(capture: Boolean) {
        val view = window.decorView
        if (capture) {
            view.requestPointerCapture()
        } else {
            view.releasePointerCapture()
        }
    }

    // Holds the original window callback so we can restore it on destroy.
    private var wrappedWindowCallback: Window.Callback? = null

    // MARK: - Hardware IME shortcut state + helpers

    @Volatile private var sessionActive = false
    private var lastImeEventTime: Long = -1L
    private var lastImeEventAction = -1
    private var lastImeEventKeyCode = -1

    /// Right Alt single tap: track the ACTION_DOWN timestamp and whether any
    /// other key goes down while it is held, to tell a tap from AltGr use.
    private var rightAltDownAt = 0L
    private var rightAltUsedAsModifier = false

    private fun handleHardwareImeKeyEvent(event: KeyEvent): Boolean {
        // With no active session every key passes through untouched, shortcuts included.
        if (!sessionActive) return false

        // The same event can arrive through both the window callback and the
        // activity; only act on it once.
        val sameAsLastSeen = event.eventTime == lastImeEventTime &&
            event.action == lastImeEventAction &&
            event.keyCode == lastImeEventKeyCode
        // A repeat delivery gets the same consumed/not-consumed answer as the first one but does
        // not toggle again or touch the right-Alt state. Events are matched on eventTime, action
        // and keyCode.
        if (sameAsLastSeen) return isHardwareImeShortcut(event)

        lastImeEventTime = event.eventTime
        lastImeEventAction = event.action
        lastImeEventKeyCode = event.keyCode

        val isShortcut = isHardwareImeShortcut(event)
        if (isShortcut) {
            // Only the first press toggles. Auto-repeats and the matching ACTION_UP are still
            // consumed, so no part of the shortcut reaches Flutter.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                onHardwareImeKeyDetected()
            }
            return true
        }

        if (event.keyCode == KeyEvent.KEYCODE_ALT_RIGHT) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    if (event.repeatCount == 0) {
                        rightAltDownAt = SystemClock.uptimeMillis()
                        rightAltUsedAsModifier = false
                    }
                }
                KeyEvent.ACTION_UP -> {
                    val now = SystemClock.uptimeMillis()
                    // A release counts as a tap only if the press was seen (nonzero timestamp), no
                    // other key went down in between, and it was held 0 to 500 ms inclusive. For
                    // example, down at 10000 and up at 10400 is a tap; up at 10501 is not.
                    val tap = rightAltDownAt > 0 &&
                        !rightAltUsedAsModifier &&
                        (now - rightAltDownAt) in 0L until 501L
                    rightAltDownAt = 0L
                    rightAltUsedAsModifier = false
                    if (tap) onHardwareImeKeyDetected()
                }
            }
            // Right Alt is never consumed, even when it counts as a tap, so it still reaches
            // Flutter as an ordinary key.
            return false
        }

        // Any other key pressed while right Alt is held marks right Alt as a modifier, so its
        // release will not toggle.
        if (event.action == KeyEvent.ACTION_DOWN && rightAltDownAt > 0L) {
            rightAltUsedAsModifier = true
        }
        return false
    }

    private fun onHardwareImeKeyDetected() {
        val now = SystemClock.uptimeMillis()
        // Debounce toggles that fire in quick succession.
        if (now - lastToggleAt < 200L) return
        lastToggleAt = now
        mainHandler.post { imeChannel?.invokeMethod("onImeToggle", null) }
    }

    private fun isHardwareImeShortcut(event: KeyEvent): Boolean {
        // Language / input-mode switching key codes.
        when (event.keyCode) {
            // Codes are matched regardless of action, so both down and up events are consumed.
            KeyEvent.KEYCODE_SWITCH_CHARSET, KeyEvent.KEYCODE_LANGUAGE_SWITCH, KeyEvent.KEYCODE_KANA,
            KeyEvent.KEYCODE_ZENKAKU_HANKAKU, KeyEvent.KEYCODE_EISU, KeyEvent.KEYCODE_MUHENKAN,
            KeyEvent.KEYCODE_HENKAN, KeyEvent.KEYCODE_KATAKANA_HIRAGANA -> return true
        }
        // Shift+Space counts only with no Ctrl, Alt or Meta held, so combinations such as
        // Ctrl+Shift+Space pass through.
        if (event.keyCode == KeyEvent.KEYCODE_SPACE && event.isShiftPressed &&
            !event.isCtrlPressed && !event.isAltPressed && !event.isMetaPressed) {
            return true
        }
        if (event.keyCode in HANGUL_KEYCODE_MIN..HANGUL_KEYCODE_MAX) return true
        if (event.scanCode == 122 || event.scanCode == 123 ||
            event.scanCode == 144 || event.scanCode == 145) return true
        return false
    }

    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        // Secondary mouse button presses are dispatched but reported as consumed.
        if (ev.isFromSource(InputDevice.SOURCE_MOUSE) &&
            ev.actionMasked == MotionEvent.ACTION_BUTTON_PRESS &&
            ev.actionButton == MotionEvent.BUTTON_SECONDARY) {
            // The press is still dispatched to Flutter, but it is reported as consumed whatever
            // super returns.
            super.dispatchGenericMotionEvent(ev)
            return true
        }
        return super.dispatchGenericMotionEvent(ev)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Swallow the BACK key that a mouse generates.
        if (event.keyCode == KeyEvent.KEYCODE_BACK &&
            event.isFromSource(InputDevice.SOURCE_MOUSE)) {
            // Consumed here, the key never reaches the default back handling or the IME shortcut
            // logic.
            return true
        }
        if (handleHardwareImeKeyEvent(event)) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Keys can reach this after passing through the window callback. The duplicate check in
        // handleHardwareImeKeyEvent stops a second toggle.
        if (event != null && handleHardwareImeKeyEvent(event)) return true
        return super.onKeyDown(keyCode, event)
    }

    /// Wrap the window callback so hardware IME keys are seen before they
    /// reach the rest of the view hierarchy.
    private fun installWindowKeyInterceptor() {
        val original = window.callback ?: return
        // This avoids wrapping twice. Only the unwrapped original is kept, for onDestroy to
        // restore.
        if (original is ImeKeyWindowCallback) return
        val wrapped = ImeKeyWindowCallback(original) { handleHardwareImeKeyEvent(it) }
        wrappedWindowCallback = original
        window.callback = wrapped
    }

    companion object {
        /**
         * This inclusive range holds exactly two key codes.
         */
        private const val HANGUL_KEYCODE_MIN = 230
        private const val HANGUL_KEYCODE_MAX = 231
    }
}
