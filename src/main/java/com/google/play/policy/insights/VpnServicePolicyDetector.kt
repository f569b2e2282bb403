/*
 * Flags use of the platform VPN service API in two independent ways: a manifest `<service>` whose
 * android:permission attribute equals BIND_VPN_SERVICE, and a source class that extends
 * android.net.VpnService. Both the XML path and the UAST path report the same ISSUE with the same
 * MESSAGE. The XML path points at the permission attribute and the source path points at the class
 * name. The companion object builds the issue registration, and no state is shared between visits,
 * so the order of the calls does not matter.
 */
package com.google.play.policy.insights

import com.android.SdkConstants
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
 * Detector for VPN Service API usage.
 *
 * <p>The VpnService base class allows developers to create VPN solutions. On Google Play, this API
 * can be used only for apps with core VPN functionality, or apps requiring a remote server for
 * core functions such as parental controls, app usage tracking, device security & network tooling.
 */
class VpnServicePolicyDetector : Detector(), XmlScanner, SourceCodeScanner {
    // ---- Implements XmlScanner ----
    override fun getApplicableElements(): Collection<String> {
        // Lint only calls visitElement for `<service>` tags, so an activity or receiver that
        // declares the same permission is never reported.
        return listOf(SdkConstants.TAG_SERVICE)
    }

    override fun visitElement(context: XmlContext, element: Element) {
        // getAttributeNodeNS returns null when the element has no android:permission attribute.
        val permissionAttribute =
            element.getAttributeNodeNS(SdkConstants.ANDROID_URI, SdkConstants.ATTR_PERMISSION)
        // With no attribute, the safe call passes null to contains, which is false for this list,
        // so the `!!` below only runs when the attribute exists. A value such as a different bind
        // permission also fails this exact string match.
        if (PERMISSIONS.contains(permissionAttribute?.value)) {
            // The location is taken from the attribute node rather than the element, so the
            // warning highlights the permission value itself.
            context.report(
                ISSUE,
                element,
                context.getLocation(permissionAttribute!!),
                MESSAGE,
            )
        }
    }
    // ---- End of implements XmlScanner ----

    // ---- Implements SourceCodeScanner ----
    override fun applicableSuperClasses(): List<String> {
        // Lint only hands visitClass the classes related to this supertype, and visitClass then
        // narrows them further.
        return listOf(VPN_SERVICE)
    }

    override fun visitClass(context: JavaContext, declaration: UClass) {
        // If PSI reports no superclass, there is nothing to compare, so the method returns without
        // reporting.
        val superClass = declaration.javaPsi.superClass ?: return
        // Only the immediate superclass is compared. For example, if B extends A and A extends
        // VpnService, only A is reported.
        if (superClass.qualifiedName == VPN_SERVICE) {
            // getNameLocation limits the highlight to the class identifier instead of the whole
            // declaration body.
            context.report(
                ISSUE,
                declaration,
                context.getNameLocation(declaration),
                MESSAGE,
            )
        }
    }
    // ---- End of implements SourceCodeScanner ----

    companion object {
        /**
         * A list is used so visitElement can test membership. Matching is exact and
         * case-sensitive.
         */
        val PERMISSIONS = listOf("android.permission.BIND_VPN_SERVICE")
        /**
         * This is a fully qualified name because it must equal PsiClass.qualifiedName in
         * visitClass.
         */
        const val VPN_SERVICE = "android.net.VpnService"

        /**
         * Lint uses this identifier in configuration files and suppression annotations for the
         * issue.
         */
        const val ID = "VpnServicePolicy"
        const val DESCRIPTION = "VPN Service Insights"
        /**
         * In this raw string, the trailing backslashes and the markdown markers stay as literal
         * characters in the text passed to Issue.create.
         */
        const val EXPLANATION =
            """
      The `VpnService` base class allows developers to create secure VPN solutions. Google Play \
      permits its use only for apps with core VPN functionality or those requiring a remote server \
      for essential features such as parental control, app usage tracking, device security, \
      network tools, web browsers, or carrier services. It is paramount that `VpnService` is never \
      used to collect personal or sensitive user data without prominent disclosure and explicit \
      consent. Furthermore, redirecting or manipulating user traffic from other apps for \
      monetization is strictly prohibited. All apps using `VpnService` must clearly document this \
      in their Google Play listing and encrypt all data from the device to the VPN tunnel endpoint.

      **Dos:**
      
      - Document use of the `VpnService` clearly in the Google Play listing.
      - Must encrypt the data from the device to the VPN tunnel end point. 
      - Ensure your app's core functionality aligns with VPN use or permitted exceptions.
      - Provide prominent in-app disclosure and obtain explicit consent for any sensitive data \
      collection.
      
      **Don'ts:**
      
      - Use `VpnService` for purposes other than core VPN or specified exceptions.
      - Collect personal and sensitive user data without prominent disclosure and consent.
      - Redirect or manipulate user traffic from other apps on a device for monetization purposes \
      (for example, redirecting ads traffic through a country different than that of the user).
      
      **Helpful Links:**

      See Policy page: https://goo.gle/play-policy-vpn 
      See developer guidance: https://goo.gle/dac-vpn 
      See Declaration form:  https://goo.gle/play-permission-decl-form
      
      Always review the full policy in the Policy Center to ensure compliance.
    """

        val URL =
            "https://support.google.com/googleplay/android-developer/answer/9888170" +
                "?hl=en#:~:text=vpn%20service"

        /**
         * The same message text appears at every report site, both for manifest attributes and for
         * subclasses.
         */
        val MESSAGE =
            """`VpnService` class enables apps with core VPN functionality or those falling under specific \
exceptions to create their own VPN solutions."""

        /** Issue for VpnService usage. */
        val ISSUE: Issue =
            Issue.create(
                id = ID,
                briefDescription = DESCRIPTION,
                explanation = EXPLANATION,
                implementation =
                    Implementation(
                        VpnServicePolicyDetector::class.java,
                        EnumSet.of(Scope.MANIFEST, Scope.JAVA_FILE),
                        Scope.MANIFEST_SCOPE,
                        Scope.JAVA_FILE_SCOPE,
                    ),
                category = Category.create("Play Policy", 84),
                priority = 6,
                severity = Severity.WARNING,
                androidSpecific = true,
            )
    }
}
