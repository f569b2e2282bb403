/*
 * Checks the manifest-side policy detectors by running each issue through lintRun over a generated
 * manifest and comparing lint's text report: file, line, message, issue id and the tilde range
 * under the flagged attribute. Every manifest is built by the permissions helper on top of
 * manifestFor, so the target SDK and the order of the permission names decide both which lines
 * appear in the report and whether a detector reports at all. The last two tests turn this around:
 * they use the SMS issue as a control, or run every registered issue, to pin down what must stay
 * unreported.
 */
package com.google.play.policy.insights

import org.junit.Test

class ManifestPolicyDetectorsTest {
    private fun permissions(targetSdk: Int, vararg names: String) =
        manifestFor(targetSdk, names.joinToString("\n") { """<uses-permission android:name="$it" />""" })

    @Test
    fun allFilesAccess() {
        // Target 30 is the minimum that the below-minimum test lowers to 29 for this issue, so
        // this run sits exactly at the threshold. The expected text must match lint's output
        // character for character, including the typographic apostrophe.
        lintRun(AllFilesAccessPolicyDetector.ISSUE, files = listOf(permissions(30, "android.permission.MANAGE_EXTERNAL_STORAGE")))
            .expect(
                """
                AndroidManifest.xml:3: Warning: To protect user data, MANAGE_EXTERNAL_STORAGE requires essential core functionality and Google Play’s approval. [AllFilesAccessPolicy]
                <uses-permission android:name="android.permission.MANAGE_EXTERNAL_STORAGE" />
                                 ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
                0 errors, 1 warning
                """
            )
    }

    @Test
    fun exactAlarm() {
        // Target 33 is the lowest target at which this issue still reports, the same minimum that
        // is listed in the below-minimum test.
        lintRun(ExactAlarmPolicyDetector.ISSUE, files = listOf(permissions(33, "android.permission.USE_EXACT_ALARM")))
            .expect(
                """
                AndroidManifest.xml:3: Warning: USE_EXACT_ALARM permission is restricted and will be automatically granted to apps with core functions needing precise timing (alarms, calendars). You’ll need to justify the need for this API. [ExactAlarmPolicy]
                <uses-permission android:name="android.permission.USE_EXACT_ALARM" />
                                 ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
                0 errors, 1 warning
                """
            )
    }

    @Test
    fun foregroundServices() {
        lintRun(
            ForegroundServicesPolicyDetector.ISSUE,
            files = listOf(permissions(34, "android.permission.FOREGROUND_SERVICE", "android.permission.FOREGROUND_SERVICE_TYPE_CAMERA"))
        ).expect(
            """
            AndroidManifest.xml:3: Warning: Android 14+ requires Foreground Service types declaration and justification.  [ForegroundServicesPolicy]
            <uses-permission android:name="android.permission.FOREGROUND_SERVICE" />
                             ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
            AndroidManifest.xml:4: Warning: Android 14+ requires Foreground Service types declaration and justification.  [ForegroundServicesPolicy]
            <uses-permission android:name="android.permission.FOREGROUND_SERVICE_TYPE_CAMERA" />
                             ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
            0 errors, 2 warnings
            """
        )
    }

    @Test
    fun healthConnect() {
        // This issue reports even at target 21. A read permission and a write permission from the
        // health namespace each get one warning.
        lintRun(
            HealthConnectPolicyDetector.ISSUE,
            files = listOf(permissions(21, "android.permission.health.READ_STEPS", "android.permission.health.WRITE_MEDICAL_DATA"))
        ).expect(
            """
            AndroidManifest.xml:3: Warning: Health Connect permission is restricted to approved core Health or Fitness functions use only and requires strict data access and handling, user consent and transparency. [HealthConnectPolicy]
            <uses-permission android:name="android.permission.health.READ_STEPS" />
                             ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
            AndroidManifest.xml:4: Warning: Health Connect permission is restricted to approved core Health or Fitness functions use only and requires strict data access and handling, user consent and transparency. [HealthConnectPolicy]
            <uses-permission android:name="android.permission.health.WRITE_MEDICAL_DATA" />
                             ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
            0 errors, 2 warnings
            """
        )
    }

    @Test
    fun healthConnectBoneMassHydrationAndBasalMetabolicRate() {
        // Only the number of warnings is checked here, not their text or positions. Each of the
        // three further health permission names must yield exactly one warning.
        lintRun(
            HealthConnectPolicyDetector.ISSUE,
            files = listOf(
                permissions(
                    21,
                    "android.permission.health.READ_BONE_MASS",
                    "android.permission.health.READ_HYDRATION",
                    "android.permission.health.WRITE_BASAL_METABOLIC_RATE"
                )
            )
        ).expectWarningCount(3)
    }

    @Test
    fun backgroundLocation() {
        lintRun(
            LocationPolicyDetector.ISSUE,
            files = listOf(permissions(21, "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"))
        ).expect(
            """
            AndroidManifest.xml:4: Warning: Background location access requires a strong justification demonstrating it is critical for your app's core functionality and provides a clear user benefit. [BackgroundLocationPolicy]
            <uses-permission android:name="android.permission.ACCESS_BACKGROUND_LOCATION" />
                             ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
            0 errors, 1 warning
            """
        )
    }

    @Test
    fun packageVisibility() {
        // The tilde range covers the whole android:name attribute, from its name through the
        // closing quote, not just the permission value.
        lintRun(PackageVisibilityPolicyDetector.ISSUE, files = listOf(permissions(21, "android.permission.QUERY_ALL_PACKAGES")))
            .expect(
                """
                AndroidManifest.xml:3: Warning: Protect user privacy by limiting all app visibility, especially QUERY_ALL_PACKAGES to essential core functions. [PackageVisibilityPolicy]
                <uses-permission android:name="android.permission.QUERY_ALL_PACKAGES" />
                                 ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
                0 errors, 1 warning
                """
            )
    }

    @Test
    fun photoAndVideo() {
        // At target 33, this issue's minimum, the image permission and the video permission are
        // reported with one warning each.
        lintRun(
            PhotoAndVideoPolicyDetector.ISSUE,
            files = listOf(permissions(33, "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"))
        ).expect(
            """
            AndroidManifest.xml:3: Warning: To get broad access to photos and videos, apps must have core use case that requires persistent or frequent photo/video access of files located in shared storage [PhotoAndVideoPolicy]
            <uses-permission android:name="android.permission.READ_MEDIA_IMAGES" />
                             ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
            AndroidManifest.xml:4: Warning: To get broad access to photos and videos, apps must have core use case that requires persistent or frequent photo/video access of files located in shared storage [PhotoAndVideoPolicy]
            <uses-permission android:name="android.permission.READ_MEDIA_VIDEO" />
                             ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
            0 errors, 2 warnings
            """
        )
    }

    @Test
    fun smsAndCallLog() {
        // Both an SMS name and a call log name are reported at target 21. This issue is absent
        // from the threshold table below, which lets the next test use it as a control.
        lintRun(
            SmsAndCallLogDetector.ISSUE,
            files = listOf(permissions(21, "android.permission.READ_SMS", "android.permission.WRITE_CALL_LOG"))
        ).expect(
            """
            AndroidManifest.xml:3: Warning: Only default handlers can use SMS/Call Log access and for core function only. You cannot use this for ads or other non-core functionality. [SmsAndCallLogPolicy]
            <uses-permission android:name="android.permission.READ_SMS" />
                             ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
            AndroidManifest.xml:4: Warning: Only default handlers can use SMS/Call Log access and for core function only. You cannot use this for ads or other non-core functionality. [SmsAndCallLogPolicy]
            <uses-permission android:name="android.permission.WRITE_CALL_LOG" />
                             ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
            0 errors, 2 warnings
            """
        )
    }

    /** Below each detector's minimum target SDK its incidents are dropped; SMS has no minimum. */
    @Test
    fun targetSdkBelowMinimumReportsNothing() {
        listOf(
            Triple(AdvertisingIdPolicyDetector.ISSUE, "com.google.android.gms.permission.AD_ID", 33),
            Triple(AllFilesAccessPolicyDetector.ISSUE, "android.permission.MANAGE_EXTERNAL_STORAGE", 30),
            Triple(ExactAlarmPolicyDetector.ISSUE, "android.permission.USE_EXACT_ALARM", 33),
            Triple(ForegroundServicesPolicyDetector.ISSUE, "android.permission.FOREGROUND_SERVICE", 34),
            Triple(FullScreenIntentPolicyDetector.ISSUE, "android.permission.USE_FULL_SCREEN_INTENT", 34),
            Triple(PhotoAndVideoPolicyDetector.ISSUE, "android.permission.READ_MEDIA_IMAGES", 33),
        ).forEach { (issue, permission, minimum) ->
            lintRun(
                issue, SmsAndCallLogDetector.ISSUE,
                files = listOf(permissions(minimum - 1, permission, "android.permission.READ_SMS"), CALLS)
            ).expect(
                """
                AndroidManifest.xml:4: Warning: Only default handlers can use SMS/Call Log access and for core function only. You cannot use this for ads or other non-core functionality. [SmsAndCallLogPolicy]
                <uses-permission android:name="android.permission.READ_SMS" />
                                 ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
                0 errors, 1 warning
                """
            )
        }
    }

    /** Elements without an android:name, and AD_ID that the manifest merger removes. */
    @Test
    fun unnamedOrRemovedPermissionsAreNotReported() {
        // Target 34 meets every minimum in the table above, so a clean result cannot come from the
        // target SDK. In order, the elements are: one with no attributes, a name outside the
        // android namespace, a name only in the tools namespace, and AD_ID marked for removal by
        // the manifest merger.
        val manifest = manifestFor(
            34,
            """
            <uses-permission />
            <uses-permission name="android.permission.READ_SMS" />
            <uses-permission tools:name="android.permission.QUERY_ALL_PACKAGES" />
            <uses-permission android:name="com.google.android.gms.permission.AD_ID" tools:node="remove" />
            """.trimIndent()
        )
        // Spreads every issue the registry lists into lintRun's vararg. If any registered detector
        // reported one of these elements, this test would fail.
        lintRun(*PolicyInsightsIssueRegistry().issues.toTypedArray(), files = listOf(manifest)).expectClean()
    }
}
