/*
 * Plain JUnit tests of Policy's pure functions, with no Android runtime. They fix the one clean
 * form that internal() returns and the addresses it refuses. They also check how partner() and
 * contact() tell links apart, and which requests request() lets through for each frame and partner
 * flag.
 */
package cn.az369.ymstudio;

import org.junit.Test;

import static org.junit.Assert.*;

public class PolicyTest {
    /**
     * Cleaning upgrades http to https, drops the default port 80 or 443, lowers the scheme and
     * host, and turns an empty path into "/". Escapes, query and fragment are kept as given.
     * Cleaning an already clean address therefore returns it unchanged, so the last two lines give
     * the same result.
     */
    @Test public void acceptsTheSitesInOneCleanForm() {
        assertEquals("https://studio.example/", Policy.internal("https://studio.example/"));
        assertEquals("https://partner.example/#consult", Policy.internal("https://partner.example/#consult"));
        assertEquals("https://studio.example/", Policy.internal("HTTP://Studio.Example:80"));
        assertEquals("https://studio.example/a%20b?q=1#c", Policy.internal("https://studio.example:443/a%20b?q=1#c"));
        assertEquals("https://studio.example/a%20b?q=1#c", Policy.internal("https://studio.example/a%20b?q=1#c"));
    }

    @Test public void refusesOtherHostsSchemesAndMalformedAddresses() {
        // The raw space in "a b" makes java.net.URI throw, so that address is refused. A host that
        // only begins with the site's name, a user part and the non-default port 8443 are refused
        // too.
        for (String url : new String[] { null, "", "https://other.example/", "https://studio.example.other.example/",
            "https://user@studio.example/", "https://studio.example:8443/", "ftp://studio.example/", "tel:123",
            "javascript:alert(1)", "file:///sdcard/a", "https://studio.example/a b" })
            assertNull(url, Policy.internal(url));
    }

    @Test public void tellsPartnerPagesAndContacts() {
        assertTrue(Policy.partner("http://partner.example"));
        assertFalse(Policy.partner("https://studio.example/partner.example/"));
        assertFalse(Policy.partner(null));
        assertTrue(Policy.contact("tel:123") && Policy.contact("mailto:hi@studio.example"));
        // "tel:" alone has nothing after the scheme, and sms is not a contact scheme.
        assertFalse(Policy.contact("tel:") || Policy.contact("sms:123") || Policy.contact("https://studio.example/"));
    }

    /**
     * Partner addresses follow the flag in either frame. A subresource from any other host passes,
     * but a main-frame address must be internal.
     */
    @Test public void partnerRequestsPassOnlyWithTheFlag() {
        assertFalse(Policy.request("https://partner.example/form.js", false, false));
        assertTrue(Policy.request("https://partner.example/form.js", false, true));
        assertFalse(Policy.request("https://partner.example/", true, false));
        assertTrue(Policy.request("https://studio.example/", true, true));
        assertFalse(Policy.request("https://other.example/", true, false));
        assertTrue(Policy.request("https://cdn.other.example/font.woff", false, false));
    }

    @Test public void sharesWithoutQueryOrFragment() {
        assertEquals("https://studio.example/works", Policy.shareable("https://studio.example/works?s=1#top"));
        assertEquals("https://partner.example/", Policy.shareable("https://partner.example/#consult"));
    }
}
