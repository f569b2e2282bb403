/*
 * Flags AccessibilityService usage through three paths, and each one reports the same ISSUE with
 * the same MESSAGE. The first path is a manifest service element that is guarded by the
 * bind-accessibility permission. The second is an accessibility-service XML element that sets the
 * accessibility-tool attribute to true. The third is a source class whose immediate superclass is
 * the platform AccessibilityService. The XML paths run from getApplicableElements into
 * visitElement, and the source path runs from applicableSuperClasses into visitClass. The detector
 * keeps no state between visits, so elements and classes can be checked in any order.
 */
package com.google.play.policy.insights

import com.android.SdkConstants.ANDROID_URI
import com.android.SdkConstants.ATTR_PERMISSION
import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Detector
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.JavaContext
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.SourceCodeScanner
import com.android.tools.lint.detector.api.XmlContext
import com.android.tools.lint.detector.api.XmlScanner
import org.jetbrains.uast.UClass
import org.w3c.dom.Element
import java.util.EnumSet

/**
 * Detects declarations to an accessibility service and classes which implement an accessibility
 * service
 */
class AccessibilityServicePolicyDetector : Detector(), SourceCodeScanner, XmlScanner {
    /**
     * Tag, attribute and class names are compared by exact string equality, so they must match the
     * manifest, the service metadata XML and the fully qualified class name exactly as written.
     */
    companion object {
        const val ACCESSIBILITY_SERVICE_TAG = "accessibility-service"
        const val SERVICE_TAG = "service"
        const val IS_ACCESSIBILITY_TOOL_ATTR = "isAccessibilityTool"
        const val ACCESSIBILITY_SERVICE = "android.accessibilityservice.AccessibilityService"
        const val BIND_ACCESSIBILITY_SERVICE = "android.permission.BIND_ACCESSIBILITY_SERVICE"

        const val ID = "AccessibilityPolicy"
        const val DESCRIPTION = "Accessibility Insights"
        val EXPLANATION = """
Google Play permits the use of the AccessibilityService API across a wide range of \
applications. However, only services designed to help people with disabilities access their \
devices or overcome challenges due to their disabilities are eligible to declare themselves \
as accessibility tools by setting `isAccessibilityTool=true` in their metadata. These apps \
are exempt from the prominent disclosure and consent requirements. For all other uses, or if \
not declaring your app as an accessibility tool, you will be required to complete an \
accessibility declaration in Play Console and must implement a clear in-app disclosure \
explaining data access and use, and obtain affirmative user consent. 

**Dos:**

- Declare `isAccessibilityTool=true` accurately if your app’s main goal is disability \
support in your service’s metadata file.
- Provide a clear Play Console declaration and demo video if using AccessibilityService API.
- Implement clear in-app disclosure and obtain user consent if not a designated \
accessibility tool.
- Complete an accessibility declaration when you submit a declaration form in your Play \
Console if you have not declared your app to be an accessibility tool but use the \
AccessibilityService API
- Limit data collection and use strictly to the disclosed and declared purposes.
- Use more narrowly scoped APIs and permissions in lieu of the Accessibility API when \
possible to achieve the desired functionality. 

**Don'ts:**

- Misuse the Accessibility API to bypass privacy settings or alter UI without consent.
- Claim `isAccessibilityTool=true` if your app's core purpose is not supporting people with \
disabilities.
- Neglect the Play Console declaration, video, or necessary in-app disclosures.
- Collect data beyond what's essential for the declared accessibility features.
- Rely only on app descriptions or privacy policies for required user disclosures.

**Helpful Links:**

See Policy page: https://goo.gle/play-policy-accessibility  
See Help Center article: https://goo.gle/play-help-accessibility 
See Declaration form:  https://goo.gle/play-permission-decl-form

Always review the full policy in the Policy Center to ensure compliance.""".trimIndent()

        const val URL =
            "https://support.google.com/googleplay/android-developer/answer/10964491"

        val MESSAGE: String = """AccessibilityService API usage must align with the API policy guidelines.  It must not be \
used to bypass privacy controls or change settings without consent. """

        /**
         * The Implementation lists the combined scope set first and then each single scope. This
         * lets lint run the detector when it analyzes only resource files, only source files or
         * only the manifest, as in an editor session on one file.
         */
        val ISSUE = Issue.create(
            id = ID,
            briefDescription = DESCRIPTION,
            explanation = EXPLANATION,
            category = Category.create("Play Policy", 84),
            priority = 6,
            severity = Severity.WARNING,
            implementation = Implementation(
                AccessibilityServicePolicyDetector::class.java,
                EnumSet.of(Scope.RESOURCE_FILE, Scope.JAVA_FILE, Scope.MANIFEST),
                Scope.RESOURCE_FILE_SCOPE,
                Scope.JAVA_FILE_SCOPE,
                Scope.MANIFEST_SCOPE
            ),
            androidSpecific = true
        )
    }

    // Manifest + XML checks
    override fun getApplicableElements(): Collection<String> = listOf(
        ACCESSIBILITY_SERVICE_TAG,
        SERVICE_TAG
    )

    /**
     * Lint calls this only for the two tag names returned above, so the when needs no else branch.
     * An element that lacks the android attribute being looked up goes through the null-safe let
     * and returns without a report.
     */
    override fun visitElement(context: XmlContext, element: Element) {
        when (element.tagName) {
            SERVICE_TAG -> element.getAttributeNodeNS(ANDROID_URI, ATTR_PERMISSION)?.let {
                // Only this exact permission string counts, so a service guarded by any other
                // permission is not reported. The warning is placed on the permission attribute
                // rather than on the whole element.
                if (it.value == BIND_ACCESSIBILITY_SERVICE) {
                    context.report(
                        ISSUE,
                        element,
                        context.getLocation(it),
                        MESSAGE
                    )
                }
            }

            ACCESSIBILITY_SERVICE_TAG -> element.getAttributeNodeNS(
                ANDROID_URI,
                IS_ACCESSIBILITY_TOOL_ATTR
            )?.let {
                // The value is compared as the literal text "true", so "false", a resource
                // reference or different casing produces no report. Only an element that claims
                // the accessibility-tool exemption is flagged.
                if (it.value == "true") {
                    context.report(
                        ISSUE,
                        element,
                        context.getLocation(it),
                        MESSAGE
                    )
                }
            }
        }
    }

    // Code checks
    override fun applicableSuperClasses(): List<String> = listOf(ACCESSIBILITY_SERVICE)

    /**
     * Because of applicableSuperClasses, lint calls this for classes that extend
     * AccessibilityService at any depth. However, only the immediate superclass is compared here,
     * so a class that extends another subclass of it returns without a report. The method also
     * returns at once when no superclass resolves.
     */
    override fun visitClass(context: JavaContext, declaration: UClass) {
        val superClass = declaration.javaPsi.superClass ?: return
        if (superClass.qualifiedName == ACCESSIBILITY_SERVICE) {
            // getNameLocation highlights only the class name, so the warning does not cover the
            // whole class body.
            context.report(
                ISSUE,
                declaration,
                context.getNameLocation(declaration),
                MESSAGE
            )
        }
    }
}
