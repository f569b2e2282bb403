/*
 * Flags Health Connect permission requests in an Android manifest while lint runs. Lint creates
 * the detector through ISSUE, whose implementation limits it to manifest scope.
 * getApplicableElements asks lint to pass in only uses-permission elements. visitElement then
 * checks each element's android:name against the fixed PERMISSIONS list and reports a warning on
 * the name attribute when it matches. The companion object holds every text lint shows: the id, a
 * brief description, a long explanation and the per-finding message. No state is kept between
 * visits, so elements can arrive in any order and each match yields its own report.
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

/** Detects presence and context of Health Connect permissions. */
class HealthConnectPolicyDetector : Detector(), XmlScanner {

  /**
   * Holds the constants lint reads when registering and reporting: the permission list, the issue
   * id and texts, and ISSUE, which ties them to this detector class.
   */
  companion object {
    /**
     * Exact, case-sensitive names that visitElement matches with List.contains, so lookup is a
     * linear scan and the order of entries does not matter. For example,
     * android.permission.health.READ_STEPS matches, but the same name in lower case or with
     * surrounding spaces does not. READ and WRITE entries are separate, so each access direction
     * must be listed on its own.
     */
    val PERMISSIONS = listOf(
      "android.permission.health.READ_ACTIVE_CALORIES_BURNED",
      "android.permission.health.READ_ACTIVITY_INTENSITY",
      "android.permission.health.READ_BASAL_BODY_TEMPERATURE",
      "android.permission.health.READ_BASAL_METABOLIC_RATE",
      "android.permission.health.READ_BLOOD_GLUCOSE",
      "android.permission.health.READ_BLOOD_PRESSURE",
      "android.permission.health.READ_BODY_FAT",
      "android.permission.health.READ_BODY_TEMPERATURE",
      "android.permission.health.READ_BODY_WATER_MASS",
      "android.permission.health.READ_BONE_MASS",
      "android.permission.health.READ_CERVICAL_MUCUS",
      "android.permission.health.READ_DISTANCE",
      "android.permission.health.READ_ELEVATION_GAINED",
      "android.permission.health.READ_EXERCISE",
      "android.permission.health.READ_EXERCISE_ROUTES",
      "android.permission.health.READ_FLOORS_CLIMBED",
      "android.permission.health.READ_HEALTH_DATA_HISTORY",
      "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND",
      "android.permission.health.READ_HEART_RATE",
      "android.permission.health.READ_HEART_RATE_VARIABILITY",
      "android.permission.health.READ_HEIGHT",
      "android.permission.health.READ_HYDRATION",
      "android.permission.health.READ_INTERMENSTRUAL_BLEEDING",
      "android.permission.health.READ_LEAN_BODY_MASS",
      "android.permission.health.READ_MEDICAL_DATA_ALLERGIES_INTOLERANCES",
      "android.permission.health.READ_MEDICAL_DATA_CONDITIONS",
      "android.permission.health.READ_MEDICAL_DATA_LABORATORY_RESULTS",
      "android.permission.health.READ_MEDICAL_DATA_MEDICATIONS",
      "android.permission.health.READ_MEDICAL_DATA_PERSONAL_DETAILS",
      "android.permission.health.READ_MEDICAL_DATA_PRACTITIONER_DETAILS",
      "android.permission.health.READ_MEDICAL_DATA_PREGNANCY",
      "android.permission.health.READ_MEDICAL_DATA_PROCEDURES",
      "android.permission.health.READ_MEDICAL_DATA_SOCIAL_HISTORY",
      "android.permission.health.READ_MEDICAL_DATA_VACCINES",
      "android.permission.health.READ_MEDICAL_DATA_VISITS",
      "android.permission.health.READ_MEDICAL_DATA_VITAL_SIGNS",
      "android.permission.health.READ_MENSTRUATION",
      "android.permission.health.READ_MINDFULNESS",
      "android.permission.health.READ_NUTRITION",
      "android.permission.health.READ_OVULATION_TEST",
      "android.permission.health.READ_OXYGEN_SATURATION",
      "android.permission.health.READ_PLANNED_EXERCISE",
      "android.permission.health.READ_POWER",
      "android.permission.health.READ_RESPIRATORY_RATE",
      "android.permission.health.READ_RESTING_HEART_RATE",
      "android.permission.health.READ_SEXUAL_ACTIVITY",
      "android.permission.health.READ_SKIN_TEMPERATURE",
      "android.permission.health.READ_SLEEP",
      "android.permission.health.READ_SPEED",
      "android.permission.health.READ_STEPS",
      "android.permission.health.READ_TOTAL_CALORIES_BURNED",
      "android.permission.health.READ_VO2_MAX",
      "android.permission.health.READ_WEIGHT",
      "android.permission.health.READ_WHEELCHAIR_PUSHES",
      "android.permission.health.WRITE_ACTIVE_CALORIES_BURNED",
      "android.permission.health.WRITE_ACTIVITY_INTENSITY",
      "android.permission.health.WRITE_BASAL_BODY_TEMPERATURE",
      "android.permission.health.WRITE_BASAL_METABOLIC_RATE",
      "android.permission.health.WRITE_BLOOD_GLUCOSE",
      "android.permission.health.WRITE_BLOOD_PRESSURE",
      "android.permission.health.WRITE_BODY_FAT",
      "android.permission.health.WRITE_BODY_TEMPERATURE",
      "android.permission.health.WRITE_BODY_WATER_MASS",
      "android.permission.health.WRITE_BONE_MASS",
      "android.permission.health.WRITE_CERVICAL_MUCUS",
      "android.permission.health.WRITE_DISTANCE",
      "android.permission.health.WRITE_ELEVATION_GAINED",
      "android.permission.health.WRITE_EXERCISE",
      "android.permission.health.WRITE_EXERCISE_ROUTE",
      "android.permission.health.WRITE_FLOORS_CLIMBED",
      "android.permission.health.WRITE_HEART_RATE",
      "android.permission.health.WRITE_HEART_RATE_VARIABILITY",
      "android.permission.health.WRITE_HEIGHT",
      "android.permission.health.WRITE_HYDRATION",
      "android.permission.health.WRITE_INTERMENSTRUAL_BLEEDING",
      "android.permission.health.WRITE_LEAN_BODY_MASS",
      "android.permission.health.WRITE_MEDICAL_DATA",
      "android.permission.health.WRITE_MENSTRUATION",
      "android.permission.health.WRITE_MINDFULNESS",
      "android.permission.health.WRITE_NUTRITION",
      "android.permission.health.WRITE_OVULATION_TEST",
      "android.permission.health.WRITE_OXYGEN_SATURATION",
      "android.permission.health.WRITE_PLANNED_EXERCISE",
      "android.permission.health.WRITE_POWER",
      "android.permission.health.WRITE_RESPIRATORY_RATE",
      "android.permission.health.WRITE_RESTING_HEART_RATE",
      "android.permission.health.WRITE_SEXUAL_ACTIVITY",
      "android.permission.health.WRITE_SKIN_TEMPERATURE",
      "android.permission.health.WRITE_SLEEP",
      "android.permission.health.WRITE_SPEED",
      "android.permission.health.WRITE_STEPS",
      "android.permission.health.WRITE_TOTAL_CALORIES_BURNED",
      "android.permission.health.WRITE_VO2_MAX",
      "android.permission.health.WRITE_WEIGHT",
      "android.permission.health.WRITE_WHEELCHAIR_PUSHES"
    )

    /**
     * Issue id that appears in lint output and that a project names to suppress or reconfigure
     * this check, for example in tools:ignore; changing it would stop existing suppressions from
     * matching.
     */
    const val ID = "HealthConnectPolicy"
    /**
     * Short title passed to lint as the issue's brief description.
     */
    const val DESCRIPTION = "Health Connect Insights"
    /**
     * Long text lint shows for the issue; trimMargin removes each line's indentation up to and
     * including the leading pipe, and the trailing backslashes stay in the string literally
     * because raw strings process no escapes.
     */
    val EXPLANATION = """
            |Access to Health Connect data is restricted to apps with approved health, fitness, medical \
            |care, or health research core use cases. You must strictly limit data access to the minimum \
            |scope necessary for these approved functions and obtain explicit user consent before sharing \
            |any health data with third parties. Transparency is key, so provide clear disclosures and a \
            |comprehensive privacy policy explaining data collection, use, management, and deletion. \
            |Secure user data against unauthorized access and comply with all applicable laws and \
            |regulations (e.g., HIPAA, GDPR).
            |
            |**Dos:**
            |
            |- Your app must also comply with the Health apps policy if it qualifies as a health app or \
            |has health-related features and accesses health data including Health Connect data.
            |- See Health Connect policy requirement FAQs to request access to Health Connect data types \
            |and other FAQs.
            |- Submit a declaration form in your Play Console. For each permission requested, provide a \
            |clear and detailed justification explaining how your app will use the data to benefit the \
            |user.
            |- Request only the minimum necessary data types.
            |- Securely handle user data (e.g., use modern cryptography).
            |
            |**Don'ts:**
            |
            |- Use Health Connect in high-risk apps (e.g., aviation, control of life-critical systems \
            |such as pacemakers) or for children.
            |- Sell or transfer user data for advertising, creditworthiness, or data brokers.
            |- Use with medical devices without required regulatory compliance/clearances.
            |- Access Health Connect data for secondary or unapproved purposes.
            |- Request data permissions beyond your app's core functionality.
            |
            |**Helpful Links:**
            |
            |See Policy page: https://goo.gle/play-policy-health-connect  
            |See Help Center article: https://goo.gle/play-help-health-connect 
            |See Declaration form:  https://goo.gle/play-permission-decl-form
            |
            |Always review the full policy in the Policy Center to ensure compliance.
        """.trimMargin()
    const val URL = "https://support.google.com/googleplay/android-developer/answer/9888170?hl=en#:~:text=health%20connect%20by"
    /**
     * Per-finding text attached to each report from visitElement, shorter than EXPLANATION;
     * trimMargin strips the pipe margins the same way.
     */
    val MESSAGE = """
            |Health Connect permission is restricted to approved core Health or Fitness functions use \
            |only and requires strict data access and handling, user consent and transparency.
        """.trimMargin()

    /**
     * Scope.MANIFEST limits this detector to manifest files. The category name and rank are kept
     * identical in all the policy detectors in this package.
     */
    val ISSUE: Issue = Issue.create(
        id = ID,
        briefDescription = DESCRIPTION,
        explanation = EXPLANATION,
        implementation = Implementation(HealthConnectPolicyDetector::class.java, EnumSet.of(Scope.MANIFEST)),
        category = Category.create("Play Policy", 84),
        priority = 6,
        severity = Severity.WARNING,
        androidSpecific = true,
        enabledByDefault = true
    )
  }

  /**
   * Lint calls visitElement only for elements with these tag names, so uses-permission elements in
   * the manifest reach the check and other tags do not.
   */
  override fun getApplicableElements(): Collection<String> = listOf("uses-permission")

  /**
   * Runs once per uses-permission element and keeps no state, so a permission declared twice is
   * reported twice.
   */
  override fun visitElement(context: XmlContext, element: Element) {
    // The attribute is looked up by the Android namespace URI, so a name attribute outside that
    // namespace does not count; an element with no such attribute returns here without a report.
    val nameAttr = element.getAttributeNodeNS("http://schemas.android.com/apk/res/android", "name") ?: return
    val permissionName = nameAttr.value
    // Case-sensitive membership test; any name not in the list, including platform permissions
    // outside Health Connect, is skipped without output.
    if (permissionName in PERMISSIONS) {
      // The location points at the name attribute so the warning highlights the permission string,
      // while element is passed as the scope node lint checks for suppression.
      context.report(ISSUE, element, context.getLocation(nameAttr), MESSAGE)
    }
  }
}
