/*
 * Flags manifest `<uses-permission>` entries for SMS, MMS, WAP push, call log and outgoing-call
 * permissions. Lint passes each such element to visitElement, which reports ISSUE with MESSAGE at
 * the android:name attribute when that name is in PERMISSIONS; unlike the photo and video
 * detector, no target SDK condition is attached. ISSUE is limited to manifest scope, so source
 * files are never scanned.
 */
package com.google.play.policy.insights

import com.android.SdkConstants.ANDROID_URI
import com.android.SdkConstants.ATTR_NAME
import com.android.SdkConstants.TAG_USES_PERMISSION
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

class SmsAndCallLogDetector : Detector(), XmlScanner {

    /**
     * Lint calls visitElement only for `<uses-permission>` tags.
     */
    override fun getApplicableElements(): Collection<String> = listOf(TAG_USES_PERMISSION)

    override fun visitElement(context: XmlContext, element: Element) {
        // A missing android:name yields null, which the contains check rejects, so the non-null
        // assertion below runs only when the attribute exists.
        val name = element.getAttributeNodeNS(ANDROID_URI, ATTR_NAME)
        if (PERMISSIONS.contains(name?.value)) {
            // Each matching element gets its own report, so a manifest that declares both READ_SMS
            // and SEND_SMS receives two warnings.
            context.report(ISSUE, element, context.getLocation(name!!), MESSAGE)
        }
    }

    companion object {
        /**
         * Nine exact permission names; anything else, such as READ_PHONE_STATE, is not reported,
         * and the comparison is case-sensitive.
         */
        val PERMISSIONS: List<String> =
            listOf(
                "android.permission.PROCESS_OUTGOING_CALLS",
                "android.permission.READ_SMS",
                "android.permission.READ_CALL_LOG",
                "android.permission.RECEIVE_MMS",
                "android.permission.RECEIVE_SMS",
                "android.permission.RECEIVE_WAP_PUSH",
                "android.permission.SEND_SMS",
                "android.permission.WRITE_CALL_LOG",
                "android.permission.WRITE_SMS"
            )
        /**
         * Issue id that lint uses to identify this check, for example when a manifest suppresses
         * it with tools:ignore.
         */
        const val ID = "SmsAndCallLogPolicy"
        const val DESCRIPTION = "SMS/Call Log Insights"
        val EXPLANATION =
            """
        Google Play imposes strict restrictions on accessing highly sensitive SMS and Call Log data. \
        Your app must be the designated default handler for SMS, Phone, or Assistant to request \
        these permissions. Usage is limited only to documented core app functionality that is \
        absolutely essential for your app's primary purpose. This data must never be used for \
        advertising or any other unapproved purpose. 

        **Dos:**

        - Submit a declaration form in your Play Console.
        - Clearly document the core functionality requiring access to your users.
        - Use policy-compliant alternatives like the SMS Retriever API where possible.
        - Stop accessing data immediately upon losing default handler status.

        **Don'ts:**

        - Request SMS/Call Log permissions without a core need justification.
        - Use this data for advertising or purposes.
        - Store or share unnecessary SMS or Call Log data.
        - Attempt to derive this data using alternative methods.

        **Helpful Links:**

        See Policy page: https://goo.gle/play-policy-sms-call-log
        See Help Center article: https://goo.gle/play-help-sms-call-log
        See Declaration form:  https://goo.gle/play-permission-decl-form
        
        Always review the full policy in the Policy Center to ensure compliance.
        """
                .trimIndent()
        const val URL =
            "https://support.google.com/googleplay/android-developer/answer/9888170?hl=en#:~:text=SMS%20and%20call%20log%20permissions"
        /**
         * Short text shown at each reported location, while EXPLANATION carries the longer
         * guidance; trimIndent removes the raw string's shared indentation.
         */
        val MESSAGE =
            """
                Only default handlers can use SMS/Call Log access and for core function only. You cannot use \
                this for ads or other non-core functionality.
                """
                .trimIndent()

        /**
         * Priority 6 and WARNING severity, under the same "Play Policy" category as the
         * photo/video and install-packages issues.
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
                        SmsAndCallLogDetector::class.java,
                        EnumSet.of(Scope.MANIFEST)
                    )
            )
    }
}
