/*
 * Serves as the control screen for the automation. It checks SMS read permission, image read
 * permission and whether the app's accessibility service is enabled, then starts or stops
 * SmsMonitorService through intents and shows state read from AutomationStore. It can also fetch a
 * version JSON on a background thread and offer an update. refreshUi is the one place that
 * recomputes all status text, visibility and button labels. It runs after each user action, on
 * resume, and once a second while the screen is resumed, and it finishes by renumbering whichever
 * buttons are visible.
 */
package com.example.lotteautohelper

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Fallback download address, used when the version JSON has no apkUrl key and again in
         * openUpdatePage when the apkUrl it gave is blank.
         */
        private const val APK_DOWNLOAD_URL = "https://app-updates.example/release.apk"
        /**
         * Fetched by checkForUpdate, which reads only the versionCode, versionName and apkUrl keys
         * from it.
         */
        private const val VERSION_JSON_URL = "https://app-updates.example/version.json"
    }

    /**
     * All view fields are bound in onCreate, and touching any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvStatus: TextView
    private lateinit var tvDesc: TextView

    private lateinit var tvSmsPermissionState: TextView
    private lateinit var tvImagePermissionState: TextView
    private lateinit var tvAccessibilityState: TextView

    private lateinit var btnGrantSms: Button
    private lateinit var btnGrantImage: Button
    private lateinit var btnOpenAccessibility: Button
    private lateinit var btnToggleMonitor: Button
    private lateinit var btnCheckUpdate: Button
    private lateinit var btnClearWaybills: Button
    private lateinit var btnClearLog: Button
    private lateinit var btnViewLog: Button

    /**
     * Bound to the main looper, so refreshRunnable and the views it updates run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Reschedules itself every 1000 ms, so once posted it loops until onPause removes it. This
     * picks up changes made away from this screen, such as a permission changed in system settings
     * or the stored monitoring flag being updated.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            refreshUi()
            handler.postDelayed(this, 1000L)
        }
    }

    /**
     * Registered as a field initializer, because the Activity Result API requires registration
     * before the activity reaches STARTED. The callback logs the outcome and refreshes so the
     * grant button hides at once when permission is granted.
     */
    private val smsPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                Toast.makeText(this, "SMS 읽기 권한을 허용했습니다.", Toast.LENGTH_SHORT).show()
                DebugLogStore.addLog(this, "SMS 읽기 권한 허용")
            } else {
                Toast.makeText(this, "SMS 읽기 권한이 거부되었습니다.", Toast.LENGTH_SHORT).show()
                DebugLogStore.addLog(this, "SMS 읽기 권한 거부")
            }
            refreshUi()
        }

    /**
     * Same flow as the SMS launcher, but the permission string is chosen by getImagePermission
     * when the button is clicked.
     */
    private val imagePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                Toast.makeText(this, "사진 읽기 권한을 허용했습니다.", Toast.LENGTH_SHORT).show()
                DebugLogStore.addLog(this, "사진 읽기 권한 허용")
            } else {
                Toast.makeText(this, "사진 읽기 권한이 거부되었습니다.", Toast.LENGTH_SHORT).show()
                DebugLogStore.addLog(this, "사진 읽기 권한 거부")
            }
            refreshUi()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below, or they return null and the
        // casts fail.
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()

        tvStatus = findViewById(R.id.tvStatus)
        tvDesc = findViewById(R.id.tvDesc)

        tvSmsPermissionState = findViewById(R.id.tvSmsPermissionState)
        tvImagePermissionState = findViewById(R.id.tvImagePermissionState)
        tvAccessibilityState = findViewById(R.id.tvAccessibilityState)

        btnGrantSms = findViewById(R.id.btnGrantSms)
        btnGrantImage = findViewById(R.id.btnGrantImage)
        btnOpenAccessibility = findViewById(R.id.btnOpenAccessibility)
        btnToggleMonitor = findViewById(R.id.btnToggleMonitor)
        btnCheckUpdate = findViewById(R.id.btnCheckUpdate)
        btnClearWaybills = findViewById(R.id.btnClearWaybills)
        btnClearLog = findViewById(R.id.btnClearLog)
        btnViewLog = findViewById(R.id.btnViewLog)

        // Each grant button asks for exactly one permission, so a missing one can be requested on
        // its own.
        btnGrantSms.setOnClickListener {
            smsPermissionLauncher.launch(Manifest.permission.READ_SMS)
        }

        btnGrantImage.setOnClickListener {
            imagePermissionLauncher.launch(getImagePermission())
        }

        btnOpenAccessibility.setOnClickListener {
            DebugLogStore.addLog(this, "접근성 설정 화면 열기")
            // The settings screen returns no result. The new state is picked up by onResume or the
            // one-second refresh loop.
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }

        btnToggleMonitor.setOnClickListener {
            toggleMonitor()
        }

        btnCheckUpdate.setOnClickListener {
            checkForUpdate()
        }

        btnClearWaybills.setOnClickListener {
            // refreshUi re-reads the processed waybill set, so the count in the status text
            // reflects the clear.
            AutomationStore.clearProcessedWaybills(this)
            DebugLogStore.addLog(this, "중복 운송장 초기화")
            Toast.makeText(this, "중복 운송장을 초기화했습니다.", Toast.LENGTH_SHORT).show()
            refreshUi()
        }

        btnClearLog.setOnClickListener {
            // The log is cleared before the entry is added, so the new log starts with a single
            // line recording the clear.
            DebugLogStore.clearLog(this)
            DebugLogStore.addLog(this, "로그 초기화")
            Toast.makeText(this, "로그를 지웠습니다.", Toast.LENGTH_SHORT).show()
            refreshUi()
        }

        btnViewLog.setOnClickListener {
            startActivity(Intent(this, LogActivity::class.java))
        }

        // Always hidden; no code here ever shows it again.
        tvDesc.visibility = View.GONE

        // First render happens here, before onResume starts the periodic loop.
        refreshUi()
    }

    override fun onResume() {
        super.onResume()
        // Removing before posting keeps repeated resumes from stacking two loops, which would
        // refresh twice per second.
        handler.removeCallbacks(refreshRunnable)
        handler.post(refreshRunnable)
        refreshUi()
    }

    override fun onPause() {
        // Stops the loop so no refresh runs while the screen is not in the foreground.
        handler.removeCallbacks(refreshRunnable)
        super.onPause()
    }

    private fun toggleMonitor() {
        // The checks below guard the start only; a running monitor can always be stopped.
        val isMonitoring = AutomationStore.isMonitoring(this)
        // The checks run in a fixed order: SMS, then image, then accessibility. Only the first
        // missing one is reported. For example, with nothing granted the user sees just the SMS
        // toast.
        if (!isMonitoring && !hasSmsPermission()) {
            Toast.makeText(this, "먼저 SMS 읽기 권한을 허용해 주세요.", Toast.LENGTH_SHORT).show()
            DebugLogStore.addLog(this, "감시 시작 실패: SMS 권한 없음")
            refreshUi()
            return
        }

        if (!isMonitoring && !hasImagePermission()) {
            Toast.makeText(this, "먼저 사진 읽기 권한을 허용해 주세요.", Toast.LENGTH_SHORT).show()
            DebugLogStore.addLog(this, "감시 시작 실패: 사진 권한 없음")
            refreshUi()
            return
        }

        if (!isMonitoring && !isAccessibilityServiceEnabled()) {
            Toast.makeText(this, "먼저 접근성 서비스를 켜 주세요.", Toast.LENGTH_SHORT).show()
            DebugLogStore.addLog(this, "감시 시작 실패: 접근성 서비스 꺼짐")
            refreshUi()
            return
        }

        // Stopping uses a plain startService with the stop action. Starting goes through
        // ContextCompat.startForegroundService, which on API 26 and later uses
        // startForegroundService, and the platform then expects the service to call
        // startForeground promptly.
        if (isMonitoring) {
            val intent = Intent(this, SmsMonitorService::class.java).apply {
                action = "ACTION_STOP_MONITOR"
            }
            startService(intent)
            DebugLogStore.addLog(this, "감시 중지 버튼 클릭")
            Toast.makeText(this, "감시를 중지합니다.", Toast.LENGTH_SHORT).show()
        } else {
            val intent = Intent(this, SmsMonitorService::class.java).apply {
                action = "ACTION_START_MONITOR"
            }
            ContextCompat.startForegroundService(this, intent)
            DebugLogStore.addLog(this, "감시 시작 버튼 클릭")
            Toast.makeText(this, "감시를 시작합니다.", Toast.LENGTH_SHORT).show()
        }

        // If the service has not yet updated the stored flag, this refresh shows the old state,
        // and the one-second loop corrects it.
        refreshUi()
    }

    private fun checkForUpdate() {
        // Disabling the button keeps a second check from starting while one is in flight. Both the
        // success and failure paths below re-enable it.
        btnCheckUpdate.isEnabled = false
        btnCheckUpdate.text = "업데이트 확인 중..."
        DebugLogStore.addLog(this, "업데이트 확인 시작")

        // A worker thread is needed because network I/O on the main thread throws
        // NetworkOnMainThreadException.
        Thread {
            try {
                // Each timeout is 5 seconds, and caching is off so a newly published version file
                // is seen at once.
                val connection = (URL(VERSION_JSON_URL).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000
                    readTimeout = 5000
                    requestMethod = "GET"
                    useCaches = false
                    setRequestProperty("Cache-Control", "no-cache")
                }

                // Any non-2xx code is turned into an exception, so it takes the same catch path as
                // a connection failure.
                val responseCode = connection.responseCode
                if (responseCode !in 200..299) {
                    throw IllegalStateException("HTTP $responseCode")
                }

                val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(responseText)
                // Missing keys default to the installed values, so an empty JSON object compares
                // as equal and reports the app as up to date.
                val remoteVersionCode = json.optInt("versionCode", currentVersionCode())
                val remoteVersionName = json.optString("versionName", currentVersionName())
                val apkUrl = json.optString("apkUrl", APK_DOWNLOAD_URL)

                // Views are touched only on the UI thread, and the label is restored before the
                // result is handled.
                runOnUiThread {
                    btnCheckUpdate.isEnabled = true
                    btnCheckUpdate.text = "업데이트 확인"
                    handleUpdateResult(remoteVersionCode, remoteVersionName, apkUrl)
                }
            } catch (e: Exception) {
                // The exception message is logged, for example "HTTP 404" from the status check
                // above.
                DebugLogStore.addLog(this, "업데이트 확인 실패: ${e.message}")
                runOnUiThread {
                    btnCheckUpdate.isEnabled = true
                    btnCheckUpdate.text = "업데이트 확인"
                    Toast.makeText(this, "업데이트 확인에 실패했습니다.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun handleUpdateResult(remoteVersionCode: Int, remoteVersionName: String, apkUrl: String) {
        val installedVersionCode = currentVersionCode()
        val installedVersionName = currentVersionName()

        // Only a strictly larger code counts as an update; version names are only displayed. With
        // 5 installed, a remote 6 shows the dialog, while a remote 5 or 4 reports the app as up to
        // date.
        if (remoteVersionCode > installedVersionCode) {
            DebugLogStore.addLog(
                this,
                "업데이트 발견: 현재 $installedVersionName($installedVersionCode) -> 최신 $remoteVersionName($remoteVersionCode)"
            )

            // A screen closed during the check has no window left to show the dialog in.
            if (isFinishing || isDestroyed) return
            AlertDialog.Builder(this)
                .setTitle("업데이트 있음")
                .setMessage(
                    "현재 버전: $installedVersionName ($installedVersionCode)\n" +
                        "최신 버전: $remoteVersionName ($remoteVersionCode)\n\n" +
                        "다운로드 페이지로 이동할까요?"
                )
                .setPositiveButton("이동") { _, _ ->
                    openUpdatePage(apkUrl)
                }
                .setNegativeButton("취소", null)
                .show()
        } else {
            DebugLogStore.addLog(this, "최신 버전 사용 중: $installedVersionName($installedVersionCode)")
            Toast.makeText(this, "이미 최신 버전입니다.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openUpdatePage(apkUrl: String) {
        // A key that is present but blank would give an empty URI, so the constant is used
        // instead.
        val targetUrl = apkUrl.ifBlank { APK_DOWNLOAD_URL }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl))
        // Without an app that can handle the URL, startActivity throws ActivityNotFoundException,
        // which is caught and reported with a toast.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "업데이트 페이지를 열 수 없습니다.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * From API 28 on, longVersionCode is read and toInt keeps only its low 32 bits, which drops
     * versionCodeMajor. Older releases use the deprecated int field.
     */
    private fun currentVersionCode(): Int {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }
    }

    private fun currentVersionName(): String {
        // versionName may be null, so a fixed label is shown in its place.
        return packageManager.getPackageInfo(packageName, 0).versionName ?: "알 수 없음"
    }

    private fun hasSmsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun hasImagePermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, getImagePermission()) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns true only on Android 14 and later, when the user has granted access to selected
     * photos but not full image access. It affects only the status text, not the start checks.
     */
    private fun hasLimitedImageAccess(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false

        val hasVisualUserSelected = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        ) == PackageManager.PERMISSION_GRANTED

        return hasVisualUserSelected && !hasImagePermission()
    }

    /**
     * Android 13 split media access, so API 33 and later ask for READ_MEDIA_IMAGES and older
     * releases ask for READ_EXTERNAL_STORAGE.
     */
    private fun getImagePermission(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
    }

    /**
     * The secure setting holds flattened component names separated by colons. Each entry is parsed
     * and compared with this app's service, and a null setting means no service is enabled.
     */
    private fun isAccessibilityServiceEnabled(): Boolean {
        val expectedComponentName = ComponentName(this, LotteAccessibilityService::class.java)

        val enabledServices = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false

        val colonSplitter = TextUtils.SimpleStringSplitter(':')
        colonSplitter.setString(enabledServices)

        while (colonSplitter.hasNext()) {
            val componentNameString = colonSplitter.next()
            val enabledComponent = ComponentName.unflattenFromString(componentNameString)

            // Comparing ComponentName objects, rather than strings, matches both the short
            // "pkg/.Cls" form and the full class form, because unflattenFromString expands a
            // leading dot.
            if (enabledComponent != null && enabledComponent == expectedComponentName) {
                return true
            }
        }

        return false
    }

    /**
     * Recomputes everything from the permission checks, secure settings and AutomationStore on
     * each call, so it holds no state of its own between calls.
     */
    private fun refreshUi() {
        val hasSmsPermission = hasSmsPermission()
        val hasImagePermission = hasImagePermission()
        val limitedImageAccess = hasLimitedImageAccess()
        val accessibilityEnabled = isAccessibilityServiceEnabled()
        val isMonitoring = AutomationStore.isMonitoring(this)
        val awaitingCameraCapture = AutomationStore.isAwaitingCameraCapture(this)
        val monitorText = if (isMonitoring) "감시 중" else "중지"
        val cameraWaitText = if (awaitingCameraCapture) "대기 중" else "없음"
        val waybillCount = AutomationStore.getProcessedWaybills(this).size

        // trimIndent removes the common leading indent, so each line starts at column 0.
        tvStatus.text = """
            앱 버전: ${currentVersionName()}
            감시 상태: $monitorText
            카메라 촬영 대기: $cameraWaitText
            현재 자동화 흐름: 카메라 실행 -> 볼륨다운 감지 -> 최근 사진 확인 -> 롯데 사진전송 이동
            처리된 운송장 수: ${waybillCount}건
        """.trimIndent()

        // A granted permission hides both its label and its button. That visibility later decides
        // which buttons get numbers.
        if (hasSmsPermission) {
            tvSmsPermissionState.visibility = View.GONE
            btnGrantSms.visibility = View.GONE
        } else {
            tvSmsPermissionState.visibility = View.VISIBLE
            tvSmsPermissionState.text = "SMS 권한 상태\n현재: 허용 안 됨"
            btnGrantSms.visibility = View.VISIBLE
        }

        if (hasImagePermission) {
            tvImagePermissionState.visibility = View.GONE
            btnGrantImage.visibility = View.GONE
        } else {
            tvImagePermissionState.visibility = View.VISIBLE
            tvImagePermissionState.text = """
                사진 권한 상태
                현재: ${if (limitedImageAccess) "선택한 사진만 허용" else "허용 안 됨"}
            """.trimIndent()
            btnGrantImage.visibility = View.VISIBLE
        }

        // The accessibility row and its button stay visible even when the service is on.
        tvAccessibilityState.visibility = View.VISIBLE
        tvAccessibilityState.text = """
            접근성 서비스 상태
            현재: ${if (accessibilityEnabled) "켜짐" else "꺼짐"}
        """.trimIndent()

        btnOpenAccessibility.visibility = View.VISIBLE

        // Must run after the visibility changes above, because the numbering is read from current
        // visibility.
        renumberVisibleButtons()
    }

    /**
     * Labels are assigned in a fixed list order, and numbers count only the buttons added. With
     * only the SMS permission granted, the image button gets 1 and view log gets 7. With both
     * permissions granted, the accessibility button starts at 1 and view log gets 6.
     */
    private fun renumberVisibleButtons() {
        val isMonitoring = AutomationStore.isMonitoring(this)
        val monitorText = if (isMonitoring) "감시 중지" else "감시 시작"

        val buttons = mutableListOf<Pair<Button, String>>()

        if (btnGrantSms.visibility == View.VISIBLE) {
            buttons.add(btnGrantSms to "SMS 읽기 권한 허용")
        }

        if (btnGrantImage.visibility == View.VISIBLE) {
            buttons.add(btnGrantImage to "사진 읽기 권한 허용")
        }

        if (btnOpenAccessibility.visibility == View.VISIBLE) {
            buttons.add(btnOpenAccessibility to "접근성 설정 확인")
        }

        buttons.add(btnToggleMonitor to monitorText)
        // A running check keeps its label until the answer re-enables the button.
        buttons.add(btnCheckUpdate to if (btnCheckUpdate.isEnabled) "업데이트 확인" else "업데이트 확인 중...")
        buttons.add(btnClearWaybills to "중복 운송장 초기화")
        buttons.add(btnClearLog to "로그 지우기")
        buttons.add(btnViewLog to "로그 보기")

        var number = 1
        for ((button, title) in buttons) {
            button.text = "${number}. $title"
            number++
        }
    }
}
