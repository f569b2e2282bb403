/*
 * Reports manifest requests for broad package visibility as a lint warning. ISSUE limits the
 * detector to manifest files, and getApplicableElements selects uses-permission tags. Lint hands
 * each such element to visitElement, which reads its android:name, compares it with the one name
 * in PERMISSIONS and reports MESSAGE on the attribute when they match. All configuration and text
 * sit in the companion object, and each visit is independent.
 */
package com.google.play.policy.insights

import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Detector
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.XmlContext
import com.android.tools.lint.detector.api.XmlScanner
import java.util.EnumSet
import org.w3c.dom.Element

/** Detects presence of QUERY_ALL_PACKAGES permission. */
class PackageVisibilityPolicyDetector : Detector(), XmlScanner {

    companion object {
        /**
         * Only this exact name is matched, so package visibility declared through other manifest
         * elements, such as a queries block, is not flagged here because those tags never reach
         * visitElement.
         */
        val PERMISSIONS = listOf("android.permission.QUERY_ALL_PACKAGES")

        /**
         * Id shown in lint output and used to suppress this check.
         */
        const val ID = "PackageVisibilityPolicy"
        const val DESCRIPTION = "Package/App Visibility Insights"
        /**
         * Long explanation text lint shows for the issue, with bold markers and backticks kept as
         * part of the string; trimMargin drops indentation through each leading pipe.
         */
        val EXPLANATION = """
            |Accessing a user's installed app inventory is sensitive data. Google Play policy strictly \
            |limits broad visibility (`QUERY_ALL_PACKAGES`), allowing it only for core app functionality \
            |that requires extensive knowledge of installed apps for interoperability. You must \
            |prioritize using finite, targeted queries to access specific apps when possible, which can \
            |be more privacy-friendly. Under no circumstances can data from the installed app inventory \
            |be sold or shared for advertising or analytics monetization. 
            |
            |**Dos:**
            |
            |- Submit a declaration form in your Play Console for `QUERY_ALL_PACKAGES` and any other \
            |high-risk permissions.
            |- For your app review, clearly document why your app needs app visibility whether broad or \
            |more targeted.
            |- Access only the minimum data needed.
            |- Follow the specific allowable use cases for `QUERY_ALL_PACKAGES.`
            |
            |**Don'ts:**
            |
            |- Request `QUERY_ALL_PACKAGES` if your need can be met with finite, targeted queries.
            |- Gain broad app visibility via methods not explicitly allowed by policy.
            |- Provide false information about your app's core functionality or data needs.
            |- Collect or use unnecessary data from installed app data.
            |
            |**Helpful Links:**
            |
            |See Policy page: https://goo.gle/play-policy-package-visibility 
            |See Help Center article: https://goo.gle/play-help-broad-package-visibility 
            |See Declaration form:  https://goo.gle/play-permission-decl-form
            |
            |Always review the full policy in the Policy Center to ensure compliance.
        """.trimMargin()
        const val URL = "https://support.google.com/googleplay/android-developer/answer/9888170?hl=en#:~:text=package%20(app)%20visibility"
        val MESSAGE = """
            |Protect user privacy by limiting all app visibility, especially `QUERY_ALL_PACKAGES` to \
            |essential core functions.
        """.trimMargin()

        /**
         * Uses the same category, priority and severity as the other policy detectors, enabled by
         * default and scoped to manifest files.
         */
        val ISSUE: Issue = Issue.create(
            id = ID,
            briefDescription = DESCRIPTION,
            explanation = EXPLANATION,
            implementation = Implementation(PackageVisibilityPolicyDetector::class.java, EnumSet.of(Scope.MANIFEST)),
            category = Category.create("Play Policy", 84),
            priority = 6,
            severity = Severity.WARNING,
            androidSpecific = true,
            enabledByDefault = true
        )
    }

    /**
     * Only uses-permission tags reach visitElement.
     */
    override fun getApplicableElements(): Collection<String> = listOf("uses-permission")

    override fun visitElement(context: XmlContext, element: Element) {
        // A missing android:name leaves nothing to check, so the visit ends without a report.
        val nameAttr = element.getAttributeNodeNS("http://schemas.android.com/apk/res/android", "name") ?: return
        val permissionName = nameAttr.value

        // A manifest listing the permission twice gets two reports, one per element.
        if (permissionName in PERMISSIONS) {
            // The warning location is the name attribute, and element serves as the scope for
            // suppression checks.
            context.report(ISSUE, element, context.getLocation(nameAttr), MESSAGE)
        }
    }
}
