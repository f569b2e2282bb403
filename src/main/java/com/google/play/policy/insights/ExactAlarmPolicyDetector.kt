/*
 * Flags manifest requests for the exact alarm permission as a policy warning through Android Lint.
 * Lint hands each uses-permission element to visitElement, which reads the element's android:name
 * attribute and compares it with PERMISSIONS. On a match it reports ISSUE with MESSAGE, and the
 * report is conditioned on the app's target SDK reaching MIN_TARGET_SDK_VERSION. The companion
 * constants are read both by the issue definition and by the visitor, and ISSUE is what ties this
 * detector into lint's run.
 */
package com.google.play.policy.insights

import com.android.SdkConstants.ANDROID_URI
import com.android.SdkConstants.ATTR_NAME
import com.android.SdkConstants.TAG_USES_PERMISSION
import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Detector
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Incident
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.XmlContext
import com.android.tools.lint.detector.api.XmlScanner
import com.android.tools.lint.detector.api.targetSdkAtLeast
import java.util.EnumSet
import org.w3c.dom.Element

/** Detects Exact Alarm Policy issues. */
class ExactAlarmPolicyDetector : Detector(), XmlScanner {
  companion object {
    /**
     * Entries are matched as whole, case-sensitive strings, so a name without the
     * android.permission prefix or in a different case is not flagged.
     */
    val PERMISSIONS = listOf("android.permission.USE_EXACT_ALARM")
    /**
     * Threshold handed to targetSdkAtLeast: an app targeting 32 gets no warning, while one
     * targeting 33 or higher does.
     */
    const val MIN_TARGET_SDK_VERSION = 33
    const val ID: String = "ExactAlarmPolicy"
    const val DESCRIPTION: String = "Exact Alarm Insights"
    /**
     * A raw string keeps the trailing backslashes as literal text, and lint's explanation
     * formatting joins each such line with the next; trimIndent strips the common leading
     * indentation.
     */
    val EXPLANATION =
      """
            `USE_EXACT_ALARM` permission on Android 13+ is a highly restricted permission used only for \
            apps whose core, user-facing functionality genuinely requires precise timing, like dedicated \
            alarm, timer, or calendar applications with event notifications. If your app does not have \
            this specific core need, consider using `SCHEDULE_EXACT_ALARM` permission instead. It \
            provides the same functionality but access must be granted by the user. This policy prevents \
            misuse that impacts system resources. 

            **Dos:**

            - Request the auto granted version of the permission, `USE_EXACT_ALARM`, only if your app’s \
            core functionality is of alarm or calendar.
            - Use `SCHEDULE_EXACT_ALARM` instead if the above criteria is not met.
            - Complete Play Console declaration to indicate app functionality.

            **Don'ts:**

            - Use this permission for non-critical features that do not directly contribute to the app's \
            main purpose.

            **Helpful Links:**

            See Policy page: https://support.google.com/googleplay/android-developer/answer/9888170
            See developer guidance: https://developer.android.com/about/versions/13/features#use-exact-alarm-permission 
            See Declaration form: https://support.google.com/googleplay/android-developer/answer/9214102

            Always review the full policy in the Policy Center to ensure compliance.
        """
        .trimIndent()

    /**
     * Scope.MANIFEST limits this detector to manifest files; the category, priority and severity
     * match the other policy detectors in this package.
     */
    val ISSUE =
      Issue.create(
        id = ID,
        briefDescription = DESCRIPTION,
        explanation = EXPLANATION,
        category = Category.create("Play Policy", 84),
        priority = 6,
        severity = Severity.WARNING,
        androidSpecific = true,
        implementation =
          Implementation(ExactAlarmPolicyDetector::class.java, EnumSet.of(Scope.MANIFEST)),
      )
    val URL = "https://support.google.com/googleplay/android-developer/answer/9888170?hl=en#:~:text=exact%20alarm"
    val MESSAGE =
      "`USE_EXACT_ALARM` permission is restricted and will be automatically granted to apps with \\\n" +
        "core functions needing precise timing (alarms, calendars). You’ll need to justify the need \\\n" +
        "for this API."
  }

  /**
   * Lint calls visitElement only for elements with this tag name, so the visitor never checks the
   * tag itself.
   */
  override fun getApplicableElements(): Collection<String> = listOf(TAG_USES_PERMISSION)

  override fun visitElement(context: XmlContext, element: Element) {
    // Check for USE_EXACT_ALARM permission
    val permissionNode = element.getAttributeNodeNS(ANDROID_URI, ATTR_NAME)
    // Null when the element has no android:name attribute; null is not in PERMISSIONS, so the
    // later non-null assertion on permissionNode is reached only when the attribute exists.
    val permission = permissionNode?.value
    if (permission in PERMISSIONS) {
      // The target SDK test is passed as a condition instead of being checked here, so lint drops
      // the incident when the target SDK is below the threshold; the location points at the name
      // attribute rather than the whole element.
      context.report(
        Incident(
          issue = ISSUE,
          scope = element,
          location = context.getLocation(permissionNode!!),
          message = MESSAGE,
        ),
        targetSdkAtLeast(MIN_TARGET_SDK_VERSION),
      )
    }
  }
}
