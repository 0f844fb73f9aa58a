/*
 * Tests how a configured site URL becomes a service origin and how the build report chooses its
 * site. deriveServiceHost trims the input, swaps a gateway host for the requested service's host,
 * keeps the port and drops the path and query. Other hosts are kept but reported as
 * nonConventionHost. A null site gives the service's default domain, malformed input gives
 * Malformed, and GATEWAY as a target throws. resolveBuildReportSite takes the first non-null of
 * its four sources, warns on unconventional hosts and throws on console or malformed sites.
 */
package io.ellarix.gradle.internal

import io.ellarix.gradle.task.resolveBuildReportConsoleSite
import io.ellarix.gradle.task.resolveBuildReportSite
import org.gradle.api.GradleException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class EllarixSiteTest {
    @Test
    fun `gateway convention hosts become the service host, other hosts are kept and reported`() {
        // The outer spaces are trimmed, the mixed-case Gateway- prefix becomes consumer-, and
        // :8443 stays while /path?q=1 is dropped.
        assertEquals(
            SiteDerivation.Resolved("https://consumer-staging.ellarix.io:8443"),
            EllarixSite.deriveServiceHost(EllarixSite.CONSUMER, " https://Gateway-staging.ellarix.io:8443/path?q=1 "),
        )
        // An IP host is kept as it is and also reported as nonConventionHost.
        assertEquals(
            SiteDerivation.Resolved("http://127.0.0.1:8080", nonConventionHost = "127.0.0.1"),
            EllarixSite.deriveServiceHost(EllarixSite.IOS_GATEWAY, "http://127.0.0.1:8080"),
        )
        assertEquals(SiteDerivation.Resolved(EllarixSite.CONSUMER.domain), EllarixSite.deriveServiceHost(EllarixSite.CONSUMER, null))
        // A blank string, a URL without a scheme, and a non-HTTP scheme each give Malformed.
        listOf("", "gateway.ellarix.io", "ftp://gateway.ellarix.io").forEach { site ->
            assertTrue(EllarixSite.deriveServiceHost(EllarixSite.CONSUMER, site) is SiteDerivation.Malformed, site)
        }
        assertThrows<IllegalArgumentException> { EllarixSite.deriveServiceHost(EllarixSite.GATEWAY, "https://gateway.ellarix.io") }
    }

    @Test
    fun `explicit service origins reject paths and gateway hosts`() {
        // An explicit origin with a path, or one naming a gateway host, is Malformed; a lone
        // trailing slash is simply removed.
        assertTrue(EllarixSite.normalizeServiceOrigin(EllarixSite.CONSUMER, "https://consumer.ellarix.io/api") is SiteDerivation.Malformed)
        assertTrue(EllarixSite.normalizeServiceOrigin(EllarixSite.CONSUMER, "https://gateway.ellarix.io") is SiteDerivation.Malformed)
        assertEquals(
            SiteDerivation.Resolved("https://consumer-dev.ellarix.io"),
            EllarixSite.normalizeServiceOrigin(EllarixSite.CONSUMER, "https://consumer-dev.ellarix.io/"),
        )
    }

    @Test
    fun `build report site follows its precedence and fails on console or malformed sites`() {
        val warnings = mutableListOf<String>()
        val warn: (String) -> Unit = { warnings += it }
        // The first argument wins unchanged even though it is not a URL; the later ones are used
        // in order only while the earlier ones are null.
        assertEquals("raw", resolveBuildReportSite("raw", "https://consumer-a.ellarix.io", null, null, warn))
        assertEquals(
            "https://consumer-a.ellarix.io",
            resolveBuildReportSite(null, "https://consumer-a.ellarix.io", "https://consumer-b.ellarix.io", null, warn),
        )
        assertEquals(
            "https://consumer-b.ellarix.io",
            resolveBuildReportSite(null, null, "https://consumer-b.ellarix.io", "https://gateway-c.ellarix.io", warn),
        )
        // A gateway URL in the fourth place becomes the consumer host, and a blank one gives the
        // default consumer domain.
        assertEquals("https://consumer-c.ellarix.io", resolveBuildReportSite(null, null, null, "https://gateway-c.ellarix.io", warn))
        assertEquals(EllarixSite.CONSUMER.domain, resolveBuildReportSite(null, null, null, " ", warn))
        assertTrue(warnings.isEmpty())
        // Only the unconventional host adds a warning, which brings the count to exactly one.
        assertEquals("http://127.0.0.1:9000", resolveBuildReportSite(null, null, null, "http://127.0.0.1:9000", warn))
        assertEquals(1, warnings.size)

        // A console host is refused, and the message suggests the matching consumer host.
        val console = assertThrows<GradleException> { resolveBuildReportSite(null, null, "https://console-dev.ellarix.io", null, warn) }
        assertTrue(console.message!!.contains("\"https://consumer-dev.ellarix.io\""), console.message)
        assertThrows<GradleException> { resolveBuildReportSite(null, null, null, "not a url", warn) }

        // A consumer host maps to its console host; a host outside the convention has none.
        assertEquals("https://console-dev.ellarix.io", resolveBuildReportConsoleSite("https://consumer-dev.ellarix.io"))
        assertEquals(null, resolveBuildReportConsoleSite("http://127.0.0.1:9000"))
    }
}
