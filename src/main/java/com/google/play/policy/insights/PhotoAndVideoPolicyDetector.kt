/*
 * Flags manifest `<uses-permission>` entries that request broad photo or video access, as an
 * Android Lint manifest check. Lint hands each matching element to visitElement, which compares
 * its android:name against PERMISSIONS and, on a match, reports ISSUE with MESSAGE at that
 * attribute. The report carries a target SDK condition, so it only surfaces for apps whose
 * targetSdkVersion is at least MIN_TARGET_SDK_VERSION. The companion object holds the issue
 * metadata and the ISSUE object that the registry exposes.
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

class PhotoAndVideoPolicyDetector : Detector(), XmlScanner {
    /**
     * Restricting to this tag means lint calls visitElement only for `<uses-permission>` elements
     * and never for other manifest tags.
     */
    override fun getApplicableElements(): Collection<String> = listOf(TAG_USES_PERMISSION)

    override fun visitElement(context: XmlContext, element: Element) {
        // Null when the element has no android:name; then name?.value is null and contains(null)
        // is false because the list holds no nulls, so the non-null assertion below is reached
        // only when the attribute exists.
        val name = element.getAttributeNodeNS(ANDROID_URI, ATTR_NAME)
        if (PERMISSIONS.contains(name?.value)) {
            // The location is the name attribute, not the whole element. targetSdkAtLeast(33)
            // makes lint keep the incident only when the target SDK meets it: targetSdkVersion 32
            // gives no warning, while 33 or 34 gives one.
            context.report(
                Incident(ISSUE, element, context.getLocation(name!!), MESSAGE),
                targetSdkAtLeast(MIN_TARGET_SDK_VERSION)
            )
        }
    }

    companion object {
        /**
         * Matched by exact, case-sensitive string equality, so each entry must be the full
         * permission name; a manifest name written as just READ_MEDIA_IMAGES would not match.
         */
        val PERMISSIONS: List<String> =
            listOf(
                "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO"
            )
        const val MIN_TARGET_SDK_VERSION = 33
        const val IMAGES_MEDIA = "android.provider.MediaStore.Images.Media"
        const val VIDEOS_MEDIA = "android.provider.MediaStore.Video.Media"
        const val ID = "PhotoAndVideoPolicy"
        const val DESCRIPTION = "Photos & Video Insights"
        val EXPLANATION =
            """
        To protect user privacy and security, Google Play requires apps that request \
        `READ_MEDIA_IMAGES` or `READ_MEDIA_VIDEO` permissions to show strong, legitimate core use \
        cases for persistent or frequent access to photos and videos. If your app does *not* qualify \
        for this access, you should remove the permissions. Instead, use a system picker like the \
        more privacy-preserving Android Photo Picker for one-time or infrequent needs. 

        **Dos:**

        - Submit a declaration form in your Play Console.
        - Use a system picker such as the photo picker if you don’t need broad access
        - Provide evidence to justify your use case during app review.
        - Clearly explain to users why your app needs these permissions.

        **Don'ts:**

        - Collect more photo or video data than necessary.
        - Attempt to bypass or manipulate user consent.
        - Block or gate functionality if a user declines a non-critical permission. Instead, use a \
        system picker to gracefully handle the file request.
        
        **Helpful Links:**

        See Policy page: https://goo.gle/play-policy-photo-video 
        See Help Center article: https://goo.gle/play-help-photo-video 
        See Declaration form:  https://goo.gle/play-permission-decl-form
        
        Always review the full policy in the Policy Center to ensure compliance.
        """
                .trimIndent()
        const val URL =
            "https://support.google.com/googleplay/android-developer/answer/9888170?hl=en#:~:text=photo%20and%20video"
        val MESSAGE =
            """
                To get broad access to photos and videos, apps must have core use case that requires \
                persistent or frequent photo/video access of files located in shared storage
                """
                .trimIndent()

        /**
         * The Implementation's scope is only the manifest, so lint runs this detector on manifest
         * files alone and never on source files.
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
                        PhotoAndVideoPolicyDetector::class.java,
                        EnumSet.of(Scope.MANIFEST),
                    )
            )
    }
}
