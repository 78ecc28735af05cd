/*
 * Round-trips 20000 seeded random bytes through the CMS stream classes. CmsSecuredOutputStream
 * signs with Signer's keystore and encrypts for Alice and Bob; CmsSecuredInputStream reads the
 * data back. The checks cover the plaintext, the signer and which recipient's certificate did the
 * decryption. Other cases: a keystore that is not a recipient is refused, and a flipped bit either
 * makes findSigner throw a digest mismatch or makes it return null. Signed-only output from
 * CmsSignedOutputStream also reads back. All identities and keystores are created once in setUp
 * and shared by the tests.
 */
package nl.syrira.core.crypto.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Random;

import nl.syrira.core.certificate.CertificateSupport;
import nl.syrira.core.crypto.Keystore;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CmsSecuredStreamTest {
    /**
     * Eve is never a recipient; her keystore serves as the one that cannot decrypt.
     */
    private static TestIdentity signer, alice, bob, eve;
    private static Keystore signerStore, aliceStore, bobStore, eveStore;
    private static final byte[] PLAIN = new byte[20000];

    @BeforeAll
    static void setUp() throws Exception {
        // The fixed seed 5 makes the content the same on each run.
        new Random(5).nextBytes(PLAIN);
        signer = TestIdentity.of("CN=Signer");
        alice = TestIdentity.of("CN=Alice");
        bob = TestIdentity.of("CN=Bob");
        eve = TestIdentity.of("CN=Eve");
        signerStore = signer.keystore();
        aliceStore = alice.keystore();
        bobStore = bob.keystore();
        eveStore = eve.keystore();
    }

    /**
     * A null encryption selects the shorter constructor. Otherwise the encryption OID and
     * signature algorithm are passed explicitly. The bytes are taken only after the try block has
     * closed the stream, which completes the output.
     */
    private static byte[] secure(String encryption, String signature) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Certificate[] recipients = {alice.certificate(), bob.certificate()};
        try (OutputStream out = encryption == null ? new CmsSecuredOutputStream(bytes, signerStore, recipients)
                : new CmsSecuredOutputStream(bytes, signerStore, recipients, encryption, signature)) {
            out.write(PLAIN);
        }
        return bytes.toByteArray();
    }

    @Test
    void encryptedAndSignedContentReadsBackForEitherRecipient() throws Exception {
        // Two cases: default algorithms, then an explicit content-encryption OID with
        // SHA3-512withRSA.
        for (byte[] secured : new byte[][] {secure(null, null), secure("2.16.840.1.101.3.4.1.2", "SHA3-512withRSA")}) {
            // Eve's keystore comes first and cannot decrypt, yet reading succeeds and reports
            // Bob's certificate. So the stream moves on to a keystore that matches a recipient.
            try (CmsSecuredInputStream in = new CmsSecuredInputStream(new ByteArrayInputStream(secured), eveStore, bobStore)) {
                assertArrayEquals(PLAIN, in.readAllBytes());
                assertEquals(signer.certificate(), in.findSigner());
                assertEquals(bob.certificate(), in.getEncryptionCertificate());
            }
            // Reading through the factory with only Alice's keystore must report Alice's
            // certificate.
            try (CmsSecuredInputStream in = new CmsSecuredInputStreamFactory().openStream(new ByteArrayInputStream(secured), aliceStore)) {
                assertArrayEquals(PLAIN, in.readAllBytes());
                assertEquals(alice.certificate(), in.getEncryptionCertificate());
            }
        }
        // the shorter constructors sign with SHA-256
        assertEquals(NISTObjectIdentifiers.id_sha256.getId(),
                new CMSSignedData(secure(null, null)).getSignerInfos().getSigners().iterator().next().getDigestAlgOID());
    }

    @Test
    void noRecipientIsRefusedAndTamperingLeavesNoSigner() throws Exception {
        byte[] secured = secure(null, null);
        // With no matching keystore, the constructor itself throws, with the message
        // ERR_MSG_NO_MATCH.
        CmsSecuredStreamException e = assertThrows(CmsSecuredStreamException.class,
                () -> new CmsSecuredInputStream(new ByteArrayInputStream(secured), eveStore));
        assertEquals(CmsSecuredInputStream.ERR_MSG_NO_MATCH, e.getMessage());

        byte[] tampered = secured.clone();
        // Flips the lowest bit of the middle byte, at index length / 2. Opening still succeeds,
        // but findSigner throws with a CMSSignerDigestMismatchException as cause.
        tampered[tampered.length / 2] ^= 1;
        CmsSecuredInputStream in = new CmsSecuredInputStream(new ByteArrayInputStream(tampered), aliceStore);
        assertInstanceOf(CMSSignerDigestMismatchException.class, assertThrows(CmsSecuredStreamException.class, in::findSigner).getCause());

        secured[secured.length - 20] ^= 1; // in the signature value, before the closing end-of-contents octets
        // A corrupted signature value gives a null signer rather than an exception, unlike the
        // digest mismatch above. The array is changed in place here, after the clone was taken.
        assertNull(new CmsSecuredInputStream(new ByteArrayInputStream(secured), aliceStore).findSigner());
    }

    @Test
    void signedOnlyContentReadsBackWithSigner() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new CmsSignedOutputStream(bytes, signerStore)) {
            out.write(PLAIN);
        }
        // Parsing with CMSSignedData throws unless the output is well-formed CMS signed data.
        new CMSSignedData(bytes.toByteArray());
        try (CmsSignedInputStream in = new CmsSignedInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertArrayEquals(PLAIN, in.readAllBytes());
            assertEquals(signer.certificate(), in.findSigner());
        }

        // without the signer's certificate in the data no signer is found
        bytes.reset();
        try (OutputStream out = new CmsSignedOutputStream(bytes, new CertificateSupport().createSyriRaKeystore(signer.keys(), signer.certificate(), new Certificate[0]))) {
            out.write(PLAIN);
        }
        assertNull(new CmsSignedInputStream(new ByteArrayInputStream(bytes.toByteArray())).findSigner());
    }
}
