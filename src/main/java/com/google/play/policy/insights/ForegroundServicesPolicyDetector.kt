/*
 * Warns about manifest requests for any foreground service permission, generic or typed, as a lint
 * policy insight. Lint routes every uses-permission element to visitElement, which takes the
 * android:name attribute value and looks it up in PERMISSIONS. A match produces one incident per
 * element, carrying ISSUE and MESSAGE, conditioned on a target SDK of at least
 * MIN_TARGET_SDK_VERSION. Only the manifest is scanned, so a service declared without any of these
 * permissions produces no warning here.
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

/** Detects Foreground Services Policy issues. */
class ForegroundServicesPolicyDetector : Detector(), XmlScanner {
  companion object {
    /**
     * Thirteen names: the general foreground service permission plus twelve typed variants.
     * Matching is exact, so a manifest listing both the general and a typed permission receives
     * two separate warnings.
     */
    val PERMISSIONS =
      listOf(
        "android.permission.FOREGROUND_SERVICE",
        "android.permission.FOREGROUND_SERVICE_TYPE_CAMERA",
        "android.permission.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE",
        "android.permission.FOREGROUND_SERVICE_TYPE_HEALTH",
        "android.permission.FOREGROUND_SERVICE_TYPE_LOCATION",
        "android.permission.FOREGROUND_SERVICE_TYPE_MANIFEST",
        "android.permission.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK",
        "android.permission.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING",
        "android.permission.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION",
        "android.permission.FOREGROUND_SERVICE_TYPE_MICROPHONE",
        "android.permission.FOREGROUND_SERVICE_TYPE_PHONE_CALL",
        "android.permission.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING",
        "android.permission.FOREGROUND_SERVICE_TYPE_SPECIAL_USE",
      )
    /**
     * An app targeting 33 gets no incident, while targeting 34 or higher keeps it.
     */
    const val MIN_TARGET_SDK_VERSION: Int = 34
    const val ID: String = "ForegroundServicesPolicy"
    const val DESCRIPTION: String = "Foreground Services Insights"
    /**
     * Raw string, so backslashes at line ends are kept for lint's own line joining, and trimIndent
     * removes the shared indentation before the text is stored in ISSUE.
     */
    val EXPLANATION =
      """
            For apps targeting Android 14+ you must declare valid Foreground Service (FGS) types in the \
            manifest and Play Console, providing descriptions, user impact, and a demo video justifying \
            their use based on user-initiated, perceptible actions.

            **Dos:**

            - Run FGS only for as long as necessary to complete the task. 
            - Ensure FGS provides a user-beneficial core app feature, is initiated by the user, is \
            visible in notifications or is user perceptible (for example, audio from playing a song).
            - Submit a declaration form in your Play Console if targeting Android 14+ and describe the \
            use case for each Foreground Services (FGS) permission used. Ensure the appropriate FGS type \
            is selected. Examples listed here.

            **Don'ts:**

            - Use FGS if system management of your task doesn’t break the user experience in your app. \
            Consider alternatives like WorkManager
            - Declare invalid or inaccurate FGS types in your app’s manifest.

            **Helpful Links:**

            See Policy page: https://goo.gle/play-policy-foreground-service 
            See Help Center article: https://goo.gle/play-help-foreground-service 
            See Declaration form:  https://goo.gle/play-permission-decl-form

            Always review the full policy in the Policy Center to ensure compliance.
        """
        .trimIndent()
    /**
     * Registered for Scope.MANIFEST only; the issue id, text and category come from the constants
     * above, so changing ID changes the name users must use to suppress the warning.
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
          Implementation(ForegroundServicesPolicyDetector::class.java, EnumSet.of(Scope.MANIFEST)),
      )
    const val URL = "https://support.google.com/googleplay/android-developer/answer/9888379#foreground_service"
    val MESSAGE = "Android 14+ requires Foreground Service types declaration and justification. "
  }

  /**
   * Restricts callbacks to uses-permission elements; other manifest tags never reach visitElement.
   */
  override fun getApplicableElements(): Collection<String> = listOf(TAG_USES_PERMISSION)

  override fun visitElement(context: XmlContext, element: Element) {
    // Check if the permission node is a foreground service permission and
    // the app's target SDK version is 34 or higher
    val permissionNode = element.getAttributeNodeNS(ANDROID_URI, ATTR_NAME)
    // A missing android:name attribute leaves this null, and since null is never in PERMISSIONS
    // the assertion on permissionNode below cannot fail.
    val permission = permissionNode?.value
    if (permission in PERMISSIONS) {
      // Each matching element yields its own incident located on the name attribute; lint discards
      // it when the target SDK condition is not met.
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
