package com.google.play.policy.insights

import com.android.tools.lint.checks.infrastructure.TestFile
import com.android.tools.lint.checks.infrastructure.TestFiles.java
import com.android.tools.lint.checks.infrastructure.TestFiles.manifest
import com.android.tools.lint.checks.infrastructure.TestLintTask
import com.android.tools.lint.checks.infrastructure.TestMode
import com.android.tools.lint.detector.api.Issue

/** Small source stand-ins of the framework classes the detectors resolve; there is no SDK here. */
val FRAMEWORK_STUBS = arrayOf(
    java("package android.accessibilityservice; public abstract class AccessibilityService {}"),
    java("package android.net; public class VpnService {}"),
    java("package android.app; public class Notification { public static class Builder { public Builder setFullScreenIntent(Object i, boolean b) { return this; } } }"),
    java("package androidx.core.app; public class NotificationCompat { public static class Builder { public Builder setFullScreenIntent(Object i, boolean b) { return this; } } }"),
    java("package android.content.pm; public class PackageInstaller { public static class Session { public void commit(Object receiver) {} } }"),
    java("package android.content; public class Context {}"),
    java("package android.content; public interface SharedPreferences { interface Editor { boolean commit(); } }"),
    java("""package android.content; public class Intent { public static final String ACTION_INSTALL_PACKAGE = "android.intent.action.INSTALL_PACKAGE"; public static final String ACTION_VIEW = "android.intent.action.VIEW";
        public Intent() {} public Intent(String action) {} public Intent(Context context, Class<?> cls) {} }"""),
    java("package com.google.android.gms.ads.identifier; public class AdvertisingIdClient { public static class Info { public String getId() { return null; } } }"),
)

/** A manifest that targets [targetSdk] and holds [body]. */
fun manifestFor(targetSdk: Int, body: String): TestFile = manifest(
    """<manifest xmlns:android="http://schemas.android.com/apk/res/android" xmlns:tools="http://schemas.android.com/tools" package="com.example">
<uses-sdk android:targetSdkVersion="$targetSdk" />
$body
</manifest>"""
)

/** Runs [issues] over [files] the way a real lint run does, with no SDK. */
fun lintRun(vararg issues: Issue, files: List<TestFile>) = TestLintTask.lint()
    .allowMissingSdk()
    .testModes(TestMode.DEFAULT)
    .files(*FRAMEWORK_STUBS, *files.toTypedArray())
    .issues(*issues)
    .run()
