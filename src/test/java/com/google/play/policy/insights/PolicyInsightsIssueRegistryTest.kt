/*
 * Loads the registry the way lint does, through java.util.ServiceLoader, and checks that it has
 * thirteen distinct issue ids, one shared category, a vendor name and an api no lower than minApi.
 */
package com.google.play.policy.insights

import com.android.tools.lint.client.api.IssueRegistry
import com.android.tools.lint.client.api.LintClient
import java.util.ServiceLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyInsightsIssueRegistryTest {
    /** Lint finds the registry through the service file in the jar, as this does. */
    @Test
    fun loadsAllIssuesThroughTheServiceFile() {
        LintClient.clientName = LintClient.CLIENT_UNIT_TESTS
        // single throws if the loader yields no PolicyInsightsIssueRegistry or more than one.
        val registry = ServiceLoader.load(IssueRegistry::class.java).single { it is PolicyInsightsIssueRegistry }
        val issues = registry.issues
        assertEquals(13, issues.map { it.id }.toSet().size)
        assertTrue(issues.all { it.category.name == "Play Policy" })
        assertEquals("Play policy insights beta", registry.vendor?.vendorName)
        assertTrue(registry.api >= registry.minApi)
    }
}
