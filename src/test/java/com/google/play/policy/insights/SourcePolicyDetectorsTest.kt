package com.google.play.policy.insights

import com.android.tools.lint.checks.infrastructure.TestFiles.java
import com.android.tools.lint.checks.infrastructure.TestFiles.xml
import org.junit.Test

/** Calls of the flagged APIs, shared by the positive tests and the target SDK test. */
val CALLS = java(
    """
    package com.example;

    import android.app.Notification;
    import androidx.core.app.NotificationCompat;
    import com.google.android.gms.ads.identifier.AdvertisingIdClient;

    class Calls {
        void run(AdvertisingIdClient.Info info, Notification.Builder b, NotificationCompat.Builder c) {
            info.getId();
            b.setFullScreenIntent(null, true);
            c.setFullScreenIntent(null, true);
        }
    }
    """
).indented()

class SourcePolicyDetectorsTest {
    @Test
    fun accessibility() {
        // One policy is reported from three places: the class that extends AccessibilityService
        // directly, marked on its name; the android:permission attribute of the service element;
        // and the isAccessibilityTool attribute set to true in res/xml. All three report at target
        // 21, so none of them waits for a higher target SDK.
        lintRun(
            AccessibilityServicePolicyDetector.ISSUE,
            files = listOf(
                manifestFor(21, """<application><service android:name=".A11y" android:permission="android.permission.BIND_ACCESSIBILITY_SERVICE" /></application>"""),
                xml("res/xml/a11y.xml", """<accessibility-service xmlns:android="http://schemas.android.com/apk/res/android" android:isAccessibilityTool="true" />"""),
                java("package com.example; public class A11y extends android.accessibilityservice.AccessibilityService {}"),
            )
        ).expect(
            """
            src/com/example/A11y.java:1: Warning: AccessibilityService API usage must align with the API policy guidelines.  It must not be used to bypass privacy controls or change settings without consent.  [AccessibilityPolicy]
            package com.example; public class A11y extends android.accessibilityservice.AccessibilityService {}
                                              ~~~~
            AndroidManifest.xml:3: Warning: AccessibilityService API usage must align with the API policy guidelines.  It must not be used to bypass privacy controls or change settings without consent.  [AccessibilityPolicy]
            <application><service android:name=".A11y" android:permission="android.permission.BIND_ACCESSIBILITY_SERVICE" /></application>
                                                       ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
            res/xml/a11y.xml:1: Warning: AccessibilityService API usage must align with the API policy guidelines.  It must not be used to bypass privacy controls or change settings without consent.  [AccessibilityPolicy]
            <accessibility-service xmlns:android="http://schemas.android.com/apk/res/android" android:isAccessibilityTool="true" />
                                                                                              ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
            0 errors, 3 warnings
            """
        )
    }

    @Test
    fun advertisingId() {
        lintRun(
            AdvertisingIdPolicyDetector.ISSUE,
            files = listOf(manifestFor(33, """<uses-permission android:name="com.google.android.gms.permission.AD_ID" />"""), CALLS)
        ).expect(
            """
            AndroidManifest.xml:3: Warning: Use Advertising Identifier only for advertising or user analytics. Respect user choices (opt-outs), get consent for PII links, and disclose use clearly. [AdvertisingIdPolicy]
            <uses-permission android:name="com.google.android.gms.permission.AD_ID" />
                             ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
            src/com/example/Calls.java:9: Warning: Use Advertising Identifier only for advertising or user analytics. Respect user choices (opt-outs), get consent for PII links, and disclose use clearly. [AdvertisingIdPolicy]
                    info.getId();
                         ~~~~~
            0 errors, 2 warnings
            """
        )
    }

    @Test
    fun fullScreenIntent() {
        lintRun(
            FullScreenIntentPolicyDetector.ISSUE,
            files = listOf(manifestFor(34, """<uses-permission android:name="android.permission.USE_FULL_SCREEN_INTENT" />"""), CALLS)
        ).expect(
            """
            AndroidManifest.xml:3: Warning: USE_FULL_SCREEN_INTENT permission is auto-granted to core alarm or call functions on Android 14+ but other use cases require user consent. [FullScreenIntentPolicy]
            <uses-permission android:name="android.permission.USE_FULL_SCREEN_INTENT" />
                             ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
            src/com/example/Calls.java:10: Warning: USE_FULL_SCREEN_INTENT permission is auto-granted to core alarm or call functions on Android 14+ but other use cases require user consent. [FullScreenIntentPolicy]
                    b.setFullScreenIntent(null, true);
                      ~~~~~~~~~~~~~~~~~~~
            src/com/example/Calls.java:11: Warning: USE_FULL_SCREEN_INTENT permission is auto-granted to core alarm or call functions on Android 14+ but other use cases require user consent. [FullScreenIntentPolicy]
                    c.setFullScreenIntent(null, true);
                      ~~~~~~~~~~~~~~~~~~~
            0 errors, 3 warnings
            """
        )
    }

    @Test
    fun requestInstallPackages() {
        lintRun(
            RequestInstallPackagesPolicyDetector.ISSUE,
            files = listOf(
                manifestFor(21, """<uses-permission android:name="android.permission.REQUEST_INSTALL_PACKAGES" />"""),
                java(
                    """
                    package com.example;

                    import android.content.Intent;
                    import android.content.pm.PackageInstaller;

                    class Installer {
                        void run(PackageInstaller.Session session) {
                            session.commit(null);
                            new Intent(Intent.ACTION_INSTALL_PACKAGE);
                        }
                    }
                    """
                ).indented(),
            )
        ).expect(
            """
            AndroidManifest.xml:3: Warning: REQUEST_INSTALL_PACKAGES is restricted to specific core functionalities and must be user-initiated. No self-updates, unauthorized installs, or APK bundling. [RequestInstallPackagesPolicy]
            <uses-permission android:name="android.permission.REQUEST_INSTALL_PACKAGES" />
                             ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
            src/com/example/Installer.java:8: Warning: REQUEST_INSTALL_PACKAGES is restricted to specific core functionalities and must be user-initiated. No self-updates, unauthorized installs, or APK bundling. [RequestInstallPackagesPolicy]
                    session.commit(null);
                    ~~~~~~~~~~~~~~~~~~~~
            src/com/example/Installer.java:9: Warning: REQUEST_INSTALL_PACKAGES is restricted to specific core functionalities and must be user-initiated. No self-updates, unauthorized installs, or APK bundling. [RequestInstallPackagesPolicy]
                    new Intent(Intent.ACTION_INSTALL_PACKAGE);
                               ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
            0 errors, 3 warnings
            """
        )
    }

    @Test
    fun vpnService() {
        // The manifest warning marks the android:permission attribute that holds BIND_VPN_SERVICE.
        // The source warning marks the name of the class that extends VpnService directly.
        lintRun(
            VpnServicePolicyDetector.ISSUE,
            files = listOf(
                manifestFor(21, """<application><service android:name=".Vpn" android:permission="android.permission.BIND_VPN_SERVICE" /></application>"""),
                java("package com.example; public class Vpn extends android.net.VpnService {}"),
            )
        ).expect(
            """
            AndroidManifest.xml:3: Warning: VpnService class enables apps with core VPN functionality or those falling under specific exceptions to create their own VPN solutions. [VpnServicePolicy]
            <application><service android:name=".Vpn" android:permission="android.permission.BIND_VPN_SERVICE" /></application>
                                                      ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
            src/com/example/Vpn.java:1: Warning: VpnService class enables apps with core VPN functionality or those falling under specific exceptions to create their own VPN solutions. [VpnServicePolicy]
            package com.example; public class Vpn extends android.net.VpnService {}
                                              ~~~
            0 errors, 2 warnings
            """
        )
    }

    /** An explicit "false", other service permissions and indirect subclasses are not reported. */
    @Test
    fun otherServicesAndIndirectSubclassesAreNotReported() {
        // Target 34 meets every minimum in the manifest tests' table, so any silence here must
        // come from the inputs themselves. A11y and Vpn stay in as direct subclasses and must
        // still give one warning each, which shows the run works. MoreA11y, MoreVpn, the job
        // service permission and the false flag must give none.
        lintRun(
            AccessibilityServicePolicyDetector.ISSUE, VpnServicePolicyDetector.ISSUE,
            files = listOf(
                manifestFor(34, """<application><service android:name=".Other" android:permission="android.permission.BIND_JOB_SERVICE" /></application>"""),
                xml("res/xml/a11y.xml", """<accessibility-service xmlns:android="http://schemas.android.com/apk/res/android" android:isAccessibilityTool="false" />"""),
                java("package com.example; public class A11y extends android.accessibilityservice.AccessibilityService {}"),
                java("package com.example; public class Vpn extends android.net.VpnService {}"),
                java("package com.example; public class MoreA11y extends A11y {}"),
                java("package com.example; public class MoreVpn extends Vpn {}"),
            )
        ).expect(
            """
            src/com/example/A11y.java:1: Warning: AccessibilityService API usage must align with the API policy guidelines.  It must not be used to bypass privacy controls or change settings without consent.  [AccessibilityPolicy]
            package com.example; public class A11y extends android.accessibilityservice.AccessibilityService {}
                                              ~~~~
            src/com/example/Vpn.java:1: Warning: VpnService class enables apps with core VPN functionality or those falling under specific exceptions to create their own VPN solutions. [VpnServicePolicy]
            package com.example; public class Vpn extends android.net.VpnService {}
                                              ~~~
            0 errors, 2 warnings
            """
        )
    }

    /** Calls that share a flagged name on unrelated classes. */
    @Test
    fun sameNamedCallsOnOtherClassesAreNotReported() {
        // An empty manifest body at target 34 gives no manifest reports and leaves no target
        // threshold to explain silence. Other declares its own getId and setFullScreenIntent and
        // calls commit on SharedPreferences.Editor, so only the method names match the flagged
        // calls. A clean result means a call is reported only when its method belongs to the
        // flagged class.
        lintRun(
            AdvertisingIdPolicyDetector.ISSUE, FullScreenIntentPolicyDetector.ISSUE, RequestInstallPackagesPolicyDetector.ISSUE,
            files = listOf(
                manifestFor(34, ""),
                java(
                    """
                    package com.example;

                    import android.content.SharedPreferences;

                    class Other {
                        String getId() { return null; }
                        void setFullScreenIntent(Object i, boolean b) {}
                        void run(SharedPreferences.Editor editor) {
                            getId();
                            setFullScreenIntent(null, true);
                            editor.commit();
                        }
                    }
                    """
                ).indented(),
            )
        ).expectClean()
    }

    /** Only Intent(String) with the install action is reported, whether written as the constant or the string. */
    @Test
    fun onlyInstallActionIntentsAreReported() {
        lintRun(
            RequestInstallPackagesPolicyDetector.ISSUE,
            files = listOf(
                manifestFor(34, ""),
                java(
                    """
                    package com.example;

                    import android.content.Context;
                    import android.content.Intent;

                    class Intents {
                        void run(Context context) {
                            new Intent();
                            new Intent(context, Intents.class);
                            new Intent(Intent.ACTION_VIEW);
                            new Intent("android.intent.action.INSTALL_PACKAGE");
                        }
                    }
                    """
                ).indented(),
            )
        ).expect(
            """
            src/com/example/Intents.java:11: Warning: REQUEST_INSTALL_PACKAGES is restricted to specific core functionalities and must be user-initiated. No self-updates, unauthorized installs, or APK bundling. [RequestInstallPackagesPolicy]
                    new Intent("android.intent.action.INSTALL_PACKAGE");
                               ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
            0 errors, 1 warning
            """
        )
    }
}
