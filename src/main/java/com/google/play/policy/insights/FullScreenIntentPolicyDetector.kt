/*
 * Warns about full-screen notification intents from two directions: the manifest permission and
 * the source call that sets such an intent. As an XmlScanner it receives uses-permission elements
 * and reports when android:name equals the full-screen intent permission; as a SourceCodeScanner
 * it receives every call named setFullScreenIntent and reports only when the resolved method
 * belongs to one of the two notification builder classes or a subclass. Both paths report the same
 * ISSUE and MESSAGE under the same target SDK condition, so an app with both the permission and
 * the call gets two warnings.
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
import com.android.tools.lint.detector.api.JavaContext
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.SourceCodeScanner
import com.android.tools.lint.detector.api.XmlContext
import com.android.tools.lint.detector.api.XmlScanner
import com.android.tools.lint.detector.api.targetSdkAtLeast
import com.intellij.psi.PsiMethod
import java.util.EnumSet
import org.jetbrains.uast.UCallExpression
import org.w3c.dom.Element

/** Detects Full Screen Intent Policy issues. */
class FullScreenIntentPolicyDetector : Detector(), XmlScanner, SourceCodeScanner {
  companion object {
    // For manifest check
    val PERMISSIONS = listOf("android.permission.USE_FULL_SCREEN_INTENT")
    // For source code check
    const val SET_FULL_SCREEN_INTENT = "setFullScreenIntent"
    // Fully qualified names for the builder classes
    const val NOTIFICATION_BUILDER = "android.app.Notification.Builder"
    /**
     * Checked with strict set to false below, so members declared on this class itself count as
     * well as those on subclasses.
     */
    const val NOTIFICATION_COMPAT_BUILDER = "androidx.core.app.NotificationCompat.Builder"
    // Android 14+ (API level 34) and above
    const val MIN_TARGET_SDK_VERSION = 34

    const val ID: String = "FullScreenIntentPolicy"
    const val DESCRIPTION: String = "Full Screen Intent Insights"
    val EXPLANATION =
      """
            On Android 14+, the `USE_FULL_SCREEN_INTENT` permission is auto-granted *only* for apps \
            whose core function is setting alarms or handling calls. For any other use case, you must \
            obtain explicit user consent and clearly explain your need. This policy prevents the misuse \
            of full-screen intents for non-critical purposes and requires that your use does not \
            interfere with or disrupt the user's device, other apps, or overall usability.

            **Dos:**

            - Request user consent for the permission and provide a clear explanation for the request if \
            not auto-granted. 
            - Limit use to necessary high-priority notifications/alerts.
            - Submit a declaration form in your Play Console to establish pre-grant eligibility for the \
            full-screen intent permission if targeting Android 14+.

            **Don'ts:**

            - Use this permission for non-core or low-priority features.
            - Use this permission to interfere with devices or other apps.
            - Use this permission for disruptive ads or disruptive notifications.

            **Helpful Links:**

            See Policy page: https://goo.gle/play-policy-full-screen-intent 
            See Help Center article: https://goo.gle/play-help-full-screen-intent 
            See Declaration form:  https://goo.gle/play-permission-decl-form

            Always review the full policy in the Policy Center to ensure compliance.
        """
        .trimIndent()

    /**
     * The first scope set lists the file types the detector reads; the two extra scopes let lint
     * also run it when only the manifest or only source files are being analyzed, so each half
     * works on its own.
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
          Implementation(
            FullScreenIntentPolicyDetector::class.java,
            EnumSet.of(Scope.MANIFEST, Scope.JAVA_FILE),
            Scope.MANIFEST_SCOPE,
            Scope.JAVA_FILE_SCOPE,
          ),
      )
    const val URL = "https://support.google.com/googleplay/android-developer/answer/9888170#full_screen_intent"
    val MESSAGE =
      "`USE_FULL_SCREEN_INTENT` permission is auto-granted to core alarm or call functions on \\\n" +
        "Android 14+ but other use cases require user consent."
  }

  /**
   * Routes only uses-permission elements to visitElement.
   */
  override fun getApplicableElements(): Collection<String> {
    return listOf(TAG_USES_PERMISSION)
  }

  override fun visitElement(context: XmlContext, element: Element) {
    // Check if the permission node is USE_FULL_SCREEN_INTENT and
    // the app's target SDK version is 34 or higher
    val permissionNode = element.getAttributeNodeNS(ANDROID_URI, ATTR_NAME)
    // Null when android:name is absent, which fails the membership test, so the assertion on
    // permissionNode is reached only when the node exists.
    val permission = permissionNode?.value
    if (permission in PERMISSIONS) {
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

  /**
   * Lint matches calls by simple name and passes each one, with its resolved method, to
   * visitMethodCall.
   */
  override fun getApplicableMethodNames(): List<String> {
    return listOf(SET_FULL_SCREEN_INTENT)
  }

  /**
   * A call to an unrelated method that happens to be named setFullScreenIntent fails both checks
   * and is ignored; the two checks use non-short-circuit or, so both are always evaluated.
   */
  override fun visitMethodCall(context: JavaContext, node: UCallExpression, method: PsiMethod) {
    // Check if full screen intent is called on a Notification Builder
    if (
      context.evaluator.isMemberInSubClassOf(method, NOTIFICATION_BUILDER, false) or
        context.evaluator.isMemberInSubClassOf(method, NOTIFICATION_COMPAT_BUILDER, false)
    ) {
      // The name location highlights just the method name of the call, and lint drops the incident
      // when the target SDK is below 34.
      context.report(
        Incident(ISSUE, node, context.getNameLocation(node), MESSAGE),
        targetSdkAtLeast(MIN_TARGET_SDK_VERSION),
      )
    }
  }
}
