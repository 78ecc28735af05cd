/*
 * Checks CSRServiceImpl.checkEmailHostname against the stub: a domain in mailDomains yields
 * "VALID" and any other domain "INVALID:1". Once the stub is closed, the same call returns
 * "INVALID:3" rather than throwing.
 */
package nl.syrira.core.certificate.casigned.csr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import nl.syrira.core.util.http.HttpProxyClient;
import nl.syrira.stubs.CertificatePortalStub;

import org.junit.jupiter.api.Test;

class CSRServiceImplTest {

    @Test
    void checksTheEmailHostWithThePortal() throws Exception {
        CSRServiceImpl csr = new CSRServiceImpl();
        csr.setHttpClientFactory(new HttpProxyClient());
        try (CertificatePortalStub portal = new CertificatePortalStub()) {
            portal.mailDomains.add("example.nl");
            csr.setEndpointUrl(portal.url());
            assertEquals("VALID", csr.checkEmailHostname("jan@example.nl"));
            assertEquals("INVALID:1", csr.checkEmailHostname("jan@elsewhere.nl"));
        }
        assertEquals("INVALID:3", csr.checkEmailHostname("jan@example.nl"));
    }
}
