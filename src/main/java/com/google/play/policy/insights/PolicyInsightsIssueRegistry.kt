/*
 * Tells lint which issues this library provides: the thirteen policy issues listed in issues,
 * under one Vendor, together with the lint API level it was built against and the oldest level it
 * accepts.
 */
package com.google.play.policy.insights

import com.android.tools.lint.client.api.IssueRegistry
import com.android.tools.lint.client.api.Vendor
import com.android.tools.lint.detector.api.CURRENT_API
import com.android.tools.lint.detector.api.Issue

class PolicyInsightsIssueRegistry : IssueRegistry() {
    /**
     * The getter builds a new list on each read; a detector whose ISSUE is absent from this list
     * is never run.
     */
    override val issues: List<Issue>
        get() =
            listOf(
                AccessibilityServicePolicyDetector.ISSUE,
                AdvertisingIdPolicyDetector.ISSUE,
                AllFilesAccessPolicyDetector.ISSUE,
                ExactAlarmPolicyDetector.ISSUE,
                ForegroundServicesPolicyDetector.ISSUE,
                FullScreenIntentPolicyDetector.ISSUE,
                HealthConnectPolicyDetector.ISSUE,
                LocationPolicyDetector.ISSUE,
                PackageVisibilityPolicyDetector.ISSUE,
                PhotoAndVideoPolicyDetector.ISSUE,
                RequestInstallPackagesPolicyDetector.ISSUE,
                SmsAndCallLogDetector.ISSUE,
                VpnServicePolicyDetector.ISSUE,
            )

    override val vendor: Vendor =
        Vendor("Play policy insights beta")

    override val api: Int
        get() {
            return CURRENT_API
        }

    /**
     * Lowest lint API level the registry declares it works with, while api reports CURRENT_API,
     * the level it was compiled against.
     */
    override val minApi: Int
        get() {
            return 15
        }
}
