/*
 * Warns during manifest lint when an app requests background location access. Lint creates the
 * detector from ISSUE for manifest scope and passes each uses-permission element to visitElement.
 * visitElement compares the android:name value with the single entry in PERMISSIONS and reports
 * MESSAGE at that attribute on a match. The companion object carries the id and texts lint
 * displays, and nothing is kept between visits.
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

/**
 * Detects background location access and prompts the developer to review
 * the Play Policy on Device Location.
 */
class LocationPolicyDetector : Detector(), XmlScanner {

    companion object {
        /**
         * Only this exact, case-sensitive name triggers a report; requesting ACCESS_FINE_LOCATION
         * or ACCESS_COARSE_LOCATION without it produces nothing.
         */
        val PERMISSIONS = listOf("android.permission.ACCESS_BACKGROUND_LOCATION")

        /**
         * Id used in lint output and for suppressing this check.
         */
        const val ID = "BackgroundLocationPolicy"
        const val DESCRIPTION = "Background Location Insights"
        val EXPLANATION = """
            |To protect user privacy, the background location policy requires apps to provide a strong \
            |justification and obtain explicit user consent for access. Device location data is limited \
            |to essential functions that directly benefit the user and are central to the app's core \
            |purpose; it is never permitted solely for advertising or analytics. Minimize your requests, \
            |choosing lesser sensitive options like coarse location and foreground access whenever \
            |possible. Foreground Services access of device location must be user-initiated and \
            |temporary, while background is only for critical features.
            |
            |**Dos:**
            |
            |- Comply with the Designed for Families policy for apps targeting children.
            |- Review additional key considerations and requirements to submit your app for access to \
            |location in the background permissions.
            |- Complete the Console declaration for background location.
            |
            |**Don'ts:**
            |
            |- Use device location solely for advertising or analytics purposes.
            |- Access data after it's no longer needed.
            |- Request device location for apps directed at children.
            |- Sell device location.
            |
            |**Helpful Links:**
            |
            |See Policy page: https://goo.gle/play-policy-background-location 
            |See Help Center article: https://goo.gle/play-help-background-location 
            |See Declaration form:  https://goo.gle/play-permission-decl-form
            |
            |Always review the full policy in the Policy Center to ensure compliance.
        """.trimMargin()
        const val URL = "https://support.google.com/googleplay/android-developer/answer/9888170?hl=en#:~:text=location%20permissions"
        val MESSAGE = """
            |Background location access requires a strong justification demonstrating it is critical for \
            |your app's core functionality and provides a clear user benefit.
        """.trimMargin()

        /**
         * Registers the check as an enabled-by-default warning under the shared Play Policy
         * category, limited to manifest files.
         */
        val ISSUE: Issue =
            Issue.create(
                id = ID,
                briefDescription = DESCRIPTION,
                explanation = EXPLANATION,
                implementation = Implementation(LocationPolicyDetector::class.java, EnumSet.of(Scope.MANIFEST)),
                category = Category.create("Play Policy", 84),
                priority = 6,
                severity = Severity.WARNING,
                androidSpecific = true,
                enabledByDefault = true,
            )
    }

    /**
     * Restricts visits to uses-permission elements.
     */
    override fun getApplicableElements(): Collection<String> {
        return listOf("uses-permission")
    }

    override fun visitElement(context: XmlContext, element: Element) {
        val nameAttr = element.getAttributeNodeNS("http://schemas.android.com/apk/res/android", "name")
        // Null when the element has no android:name attribute, and the membership test below then
        // fails because the list holds only non-null strings.
        val permissionName = nameAttr?.value

        if (permissionName in PERMISSIONS) {
            // The non-null assertion is reached only after the membership test has passed, which a
            // null name cannot do; the warning is placed on the attribute, and suppression is
            // checked against element.
            context.report(ISSUE, element, context.getLocation(nameAttr!!), MESSAGE)
        }
    }
}
