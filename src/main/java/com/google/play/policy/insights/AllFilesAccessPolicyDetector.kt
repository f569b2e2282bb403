/*
 * Flags manifest requests for the MANAGE_EXTERNAL_STORAGE permission. getApplicableElements limits
 * lint to uses-permission elements, and visitElement compares each android:name value against
 * PERMISSIONS. A match is reported as an Incident with a targetSdkAtLeast condition, so lint drops
 * it for projects whose target SDK is below MIN_TARGET_SDK_VERSION. No tools:node attribute is
 * consulted, so an element marked for removal is still reported.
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
import org.w3c.dom.Element
import java.util.EnumSet

class AllFilesAccessPolicyDetector : Detector(), XmlScanner {
    companion object {
        /**
         * Uses an exact string match, so a permission written with different casing or under
         * another name is not reported.
         */
        val PERMISSIONS = listOf(
            "android.permission.MANAGE_EXTERNAL_STORAGE",
        )

        /**
         * Used with targetSdkAtLeast, so nothing is reported for projects that target
         * a lower SDK.
         */
        const val MIN_TARGET_SDK_VERSION = 30

        const val ID = "AllFilesAccessPolicy"
        const val DESCRIPTION = "All Files Access Insights"
        val EXPLANATION = """
Google Play policy treats access to user files and directories as sensitive and high risk \
access, so we restrict use of the `MANAGE_EXTERNAL_STORAGE` permission on Android 11+. You \
must have essential core app functionality that requires broad access to this permission for \
a user-facing purpose, and never for third parties. This helps prevent unnecessary data \
collection and protects users' privacy. Apps requesting this permission must clearly prompt \
users so they can make an informed privacy decision, and get approval through Play’s app \
review.

**Dos:**

- Prioritize using privacy-friendly alternatives instead, like Storage Access Framework or \
MediaStore API.
- Declare this permissions when you submit a declaration form in your Play Console.
- Clearly define and document your app's core functionality in your app review.
- Clearly prompt users to enable “All files access” for your app under “Special app access” \
settings.

**Don'ts:**

- Request the `MANAGE_EXTERNAL_STORAGE` permission for non-permitted use-cases like Media \
Files access or any File selection activity where the user manually selects individual files.
- Misrepresent the core functionality of your app.
- Store or share data beyond essential and disclosed needs.

**Helpful Links:**

See Policy page: https://goo.gle/play-policy-all-files-access 
See Help Center article: https://goo.gle/play-help-all-files-access 
See Declaration form:  https://goo.gle/play-permission-decl-form

Always review the full policy in the Policy Center to ensure compliance.""".trimIndent()

        val URL =
            "https://support.google.com/googleplay/android-developer/answer/9888170?hl=en#:~:text=all%20files%20access%20permission"

        val MESSAGE: String = """To protect user data, `MANAGE_EXTERNAL_STORAGE` requires essential core functionality and \
Google Play’s approval."""

        /**
         * Only the manifest scope is registered, so this issue never runs on source or resource
         * files.
         */
        val ISSUE = Issue.create(
            id = ID,
            briefDescription = DESCRIPTION,
            explanation = EXPLANATION,
            category = Category.create("Play Policy", 84),
            priority = 6,
            severity = Severity.WARNING,
            implementation = Implementation(AllFilesAccessPolicyDetector::class.java, EnumSet.of(Scope.MANIFEST)),
            androidSpecific = true
        )
    }

    override fun getApplicableElements(): Collection<String> = listOf(
        TAG_USES_PERMISSION
    )

    /**
     * If android:name is absent, uses is null and contains(null) is false. The method therefore
     * returns before the uses!! below could throw.
     */
    override fun visitElement(context: XmlContext, element: Element) {
        val uses = element.getAttributeNodeNS(ANDROID_URI, ATTR_NAME)
        if (!PERMISSIONS.contains(uses?.value)) return
        // For example, a project with target SDK 29 that declares the permission gets no warning,
        // while targets of 30 or higher do. The marker is placed on the name attribute.
        context.report(
            Incident(
                ISSUE,
                element,
                context.getLocation(uses!!),
                MESSAGE
            ),
            targetSdkAtLeast(MIN_TARGET_SDK_VERSION)
        )
    }
}
