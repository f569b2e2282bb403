/*
 * Finds three signs of app-package installation and reports the same ISSUE and MESSAGE for each.
 * In the manifest, visitElement flags a `<uses-permission>` whose android:name is
 * REQUEST_INSTALL_PACKAGES. In source, visitMethodCall flags calls named commit whose method
 * belongs to PackageInstaller.Session, and visitConstructor flags Intent constructions whose
 * first, String-typed argument is a constant equal to ACTION_INSTALL_PACKAGE. Because ISSUE
 * declares both manifest and Java-file scopes, the XML path and the source paths run independently
 * of each other.
 */
package com.google.play.policy.insights

import com.android.SdkConstants.ANDROID_URI
import com.android.SdkConstants.ATTR_NAME
import com.android.SdkConstants.TAG_USES_PERMISSION
import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.ConstantEvaluator
import com.android.tools.lint.detector.api.Detector
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.JavaContext
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.android.tools.lint.detector.api.SourceCodeScanner
import com.android.tools.lint.detector.api.XmlContext
import com.android.tools.lint.detector.api.XmlScanner
import com.intellij.psi.PsiMethod
import java.util.EnumSet
import org.jetbrains.uast.UCallExpression
import org.w3c.dom.Element

class RequestInstallPackagesPolicyDetector : Detector(), XmlScanner, SourceCodeScanner {

    override fun getApplicableElements(): Collection<String> = listOf(TAG_USES_PERMISSION)

    override fun visitElement(context: XmlContext, element: Element) {
        val name = element.getAttributeNodeNS(ANDROID_URI, ATTR_NAME)
        if (PERMISSIONS.contains(name?.value)) {
            // Unlike the photo and video check, this report has no target SDK condition, so it
            // appears whatever targetSdkVersion the app sets.
            context.report(ISSUE, element, context.getLocation(name!!), MESSAGE)
        }
    }

    /**
     * Lint matches only by method name, so visitMethodCall is also called for unrelated calls such
     * as SharedPreferences.Editor.commit(); the class check below filters them out.
     */
    override fun getApplicableMethodNames(): List<String> = listOf(COMMIT)

    override fun visitMethodCall(
        context: JavaContext,
        node: UCallExpression,
        method: PsiMethod
    ) {
        // With strict set to false, the method's class may be Session itself or any subclass of
        // it; for an Editor's commit the check fails and the call is ignored.
        if (!context.evaluator.isMemberInSubClassOf(method, PACKAGE_INSTALLER_SESSION, false)) {
            return
        }
        context.report(ISSUE, context.getLocation(node), MESSAGE)
    }

    override fun getApplicableConstructorTypes(): List<String> = listOf(INTENT)

    // Flags Intent(String action) constructions whose action is ACTION_INSTALL_PACKAGE.
    override fun visitConstructor(
        context: JavaContext,
        node: UCallExpression,
        constructor: PsiMethod
    ) {
        // These are the parameters of the resolved constructor, not of the call: the no-argument
        // Intent() has none and is skipped.
        val parameters = constructor.parameterList.parameters
        if (parameters.isEmpty()) {
            return
        }
        // Intent(Context, Class) stops here because its first parameter is a Context;
        // Intent(String) and Intent(String, Uri) both pass, since each takes the action first.
        val typeText = parameters[0].type.canonicalText
        if (typeText != STRING) {
            return
        }
        val arguments = node.valueArguments
        // Guards the indexing below in case the call carries fewer arguments than the resolved
        // constructor declares.
        if (arguments.isEmpty()){
            return
        }
        // ConstantEvaluator resolves literals and constant fields, so both
        // Intent.ACTION_INSTALL_PACKAGE and the literal action string match. When the argument is
        // not constant it returns null, and Kotlin's toString() on null yields "null", which never
        // matches, so an action held in a runtime variable is not reported.
        if (ConstantEvaluator.evaluate(context, arguments[0]).toString() == ACTION_INSTALL_PACKAGE) {
            // Uses the argument as both scope element and location, so the warning highlights the
            // action rather than the whole constructor call.
            context.report(ISSUE, arguments[0], context.getLocation(arguments[0]), MESSAGE)
        }
    }

    companion object {
        val PERMISSIONS =
            listOf(
                "android.permission.REQUEST_INSTALL_PACKAGES"
            )
        const val COMMIT = "commit"
        const val PACKAGE_INSTALLER_SESSION = "android.content.pm.PackageInstaller.Session"
        const val INTENT = "android.content.Intent"
        /**
         * Compared with the parameter type's canonical text, which for a String parameter is this
         * fully qualified name.
         */
        const val STRING = "java.lang.String"
        const val ACTION_INSTALL_PACKAGE = "android.intent.action.INSTALL_PACKAGE"
        const val ID = "RequestInstallPackagesPolicy"
        const val DESCRIPTION = "Request Install Packages Insights"
        val EXPLANATION =
            """
        `REQUEST_INSTALL_PACKAGES` permission allows apps to request the installation of other app \
        packages. This permission is restricted to the app's core functionality, specifically when \
        the primary purpose directly involves sending, receiving, or enabling user-initiated \
        installation of app packages. Using this permission to update your app, change its \
        functionality or bundle other APKs for silent or unauthorized installation (except \
        enterprise management) is prohibited. All installations must be a direct, active choice by \
        the user. Apps targeting Android 8+ must hold this permission in order to use \
        `Intent.ACTION_INSTALL_PACKAGE.`

        **Dos:**

        - Clearly and prominently document the core functionality requiring this permission in your \
        app’s Play Store description and when you submit a declaration form in your Play Console.
        - Adhere strictly to the permitted functionalities including web browsing/search, file \
        sharing/transfer/management, enterprise device management, backup/restore, device \
        migration/phone transfer, companion app to sync phone to wearable or IoT device.
        - Ensure your app prevents background or unintended installations. All app package \
        installations must be explicitly initiated by the user.

        **Don'ts:**

        - Request this permission for a functionality that is not directly related to the primary \
        purpose of your app. This includes Peer-to-Peer (P2P) sharing. P2P must be the primary \
        purpose of the app in order to qualify as a permitted use.
        - Request this permission when the required task can be done with a less intrusive method.
        - Change how your app uses this permission without first revising your Play Console \
        declaration with updated and accurate information. Deceptive and undeclared uses of this \
        permission are prohibited.

        **Helpful Links:**

        See Policy page: https://goo.gle/play-policy-request-install-packages
        See developer guidance: https://goo.gle/dac-request-install-packages
        See Declaration form:  https://goo.gle/play-permission-decl-form
        
        Always review the full policy in the Policy Center to ensure compliance.
        """
                .trimIndent()
        const val URL =
            "https://support.google.com/googleplay/android-developer/answer/9888170?hl=en#:~:text=request%20install%20packages"
        val MESSAGE =
            """
                `REQUEST_INSTALL_PACKAGES` is restricted to specific core functionalities and must be \
                user-initiated. No self-updates, unauthorized installs, or APK bundling.
                """
                .trimIndent()

        /**
         * The EnumSet lists every scope the detector handles; the two single scopes after it let
         * lint run the detector when only the manifest or only Java/Kotlin sources are being
         * analyzed, such as when one file is checked on its own.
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
                        RequestInstallPackagesPolicyDetector::class.java,
                        EnumSet.of(Scope.MANIFEST, Scope.JAVA_FILE),
                        Scope.MANIFEST_SCOPE,
                        Scope.JAVA_FILE_SCOPE
                    )
            )
    }
}
