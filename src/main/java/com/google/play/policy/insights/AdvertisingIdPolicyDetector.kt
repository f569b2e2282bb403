/*
 * Flags use of the advertising identifier in two places. One is a manifest uses-permission for the
 * AD_ID permission, and the other is a source call to getId on AdvertisingIdClient.Info or one of
 * its subclasses. The manifest path runs through getApplicableElements and visitElement, and the
 * source path runs through getApplicableMethodNames and visitMethodCall. Both paths hand lint an
 * Incident together with targetSdkAtLeast, so lint decides from the project's target SDK whether
 * the warning is shown.
 */
package com.google.play.policy.insights

import com.android.SdkConstants.ANDROID_URI
import com.android.SdkConstants.ATTR_NAME
import com.android.SdkConstants.TAG_USES_PERMISSION
import com.android.SdkConstants.TOOLS_URI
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
import org.jetbrains.uast.UCallExpression
import org.w3c.dom.Element
import java.util.EnumSet

class AdvertisingIdPolicyDetector : Detector(), SourceCodeScanner, XmlScanner {
    companion object {
        /**
         * Compared against the android:name value by exact equality. Adding another permission
         * string to this list extends the manifest check without any other change.
         */
        val PERMISSIONS = listOf(
            "com.google.android.gms.permission.AD_ID",
        )

        /**
         * Passed to targetSdkAtLeast, so both the manifest and the call incidents are
         * reported only for projects whose target SDK is at least this value.
         */
        const val MIN_TARGET_SDK_VERSION = 33
        /**
         * Lint preselects every call with this simple name from any class, so visitMethodCall has
         * to filter calls by their owning type.
         */
        const val GET_ID = "getId"
        const val AD_ID_CLIENT_INFO = "com.google.android.gms.ads.identifier.AdvertisingIdClient.Info"

        const val ID = "AdvertisingIdPolicy"
        const val DESCRIPTION = "Advertising Id Insights"
        val EXPLANATION = """
The Android advertising identifier (AAID) must only be used for advertising and user \
analytics; although we urge you to instead transition to App Set ID for analytics. You must \
respect users' opt-out selections and acquire explicit user consent if you link the AAID to \
personally identifiable information (PII). It is crucial to be transparent, so disclose any \
AAID collection and use in a legally adequate privacy policy. 

**Dos:**

- Submit a declaration form in your Play Console for Google Play services permission.
- Use App Set ID for non-ads use cases (analytics, fraud).

**Don'ts:**

- Use persistent identifiers for advertising instead of AAID.
- Link AAID to PII for any analytics purposes -even with consent.
- Allow third-party code in your app to violate this policy.

**Helpful Links:**

See Policy page: https://goo.gle/play-policy-advertising-id  
See Help Center article: https://goo.gle/play-help-advertising-identifier 
See Declaration form:  https://goo.gle/play-permission-decl-form

Always review the full policy in the Policy Center to ensure compliance.""".trimIndent()

        const val URL =
            "https://support.google.com/googleplay/android-developer/answer/9857753"

        val MESSAGE: String = """Use Advertising Identifier only for advertising or user analytics. Respect user choices \
(opt-outs), get consent for PII links, and disclose use clearly."""

        val ISSUE = Issue.create(
            id = ID,
            briefDescription = DESCRIPTION,
            explanation = EXPLANATION,
            category = Category.create("Play Policy", 84),
            priority = 6,
            severity = Severity.WARNING,
            implementation = Implementation(
                AdvertisingIdPolicyDetector::class.java,
                EnumSet.of(Scope.MANIFEST, Scope.JAVA_FILE),
                Scope.MANIFEST_SCOPE,
                Scope.JAVA_FILE_SCOPE
            ),
            androidSpecific = true
        )
    }

    override fun getApplicableElements(): Collection<String> = listOf(
        TAG_USES_PERMISSION
    )

    /**
     * If android:name is missing, uses is null, and contains(null) is false because the list holds
     * no null. The early return therefore also guarantees that the later uses!! cannot throw.
     */
    override fun visitElement(context: XmlContext, element: Element) {
        val uses = element.getAttributeNodeNS(ANDROID_URI, ATTR_NAME)
        if (!PERMISSIONS.contains(uses?.value)) return
        // no issue if tools:node="remove" is set
        element.getAttributeNodeNS(TOOLS_URI, "node")?.let {
            // Any other tools:node value, such as merge or replace, falls through and is reported.
            if (it.value == "remove") return
        }
        // For example, a project targeting 32 gets no warning, while one targeting 33 or 34 does.
        // The location points at the android:name attribute.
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

    override fun getApplicableMethodNames(): List<String> = listOf(
        GET_ID
    )

    override fun visitMethodCall(context: JavaContext, node: UCallExpression, method: PsiMethod) {
        // With strict set to false, a method declared on Info itself counts as well as one on a
        // subclass. A getId on an unrelated type, such as a View, returns here without a report.
        if (!context.evaluator.isMemberInSubClassOf(method, AD_ID_CLIENT_INFO, false)) return
        // getNameLocation(node) highlights the called method's name rather than the whole call
        // expression with its receiver.
        context.report(
            Incident(
                ISSUE,
                node,
                context.getNameLocation(node),
                MESSAGE
            ),
            targetSdkAtLeast(MIN_TARGET_SDK_VERSION)
        )
    }
}
