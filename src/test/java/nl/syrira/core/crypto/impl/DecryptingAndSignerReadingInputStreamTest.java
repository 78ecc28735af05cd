/*
 * Builds a stream in an older layout by hand and checks that DecryptingAndSignerReadingInputStream
 * recovers the content with the recipient's private key. The layout is an RSA-wrapped AES key,
 * then a 16-byte IV, then the AES-CBC ciphertext of a CMS SignedData that contains the content.
 * After the content is read and the stream drained, findSigner must return the signer's
 * certificate.
 */
package nl.syrira.core.crypto.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

class DecryptingAndSignerReadingInputStreamTest {

    @Test
    void decryptsAndFindsSignerOfLegacyStream() throws Exception {
        TestIdentity signer = TestIdentity.of("CN=Signer");
        TestIdentity recipient = TestIdentity.of("CN=Recipient");
        // 14 ASCII characters repeated 100 times give 1400 bytes.
        byte[] content = "legacy content".repeat(100).getBytes(StandardCharsets.UTF_8);

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(signer.keys().getPrivate()), signer.certificate()));
        // Embeds the signer certificate in the SignedData so a reader can find the signer from the
        // data alone.
        generator.addCertificates(new JcaCertStore(List.of(signer.certificate())));
        // true encapsulates the content inside the SignedData, so it comes out of the decrypted
        // stream.
        byte[] signed = generator.generate(new CMSProcessableByteArray(content), true).getEncoded();

        SecretKey aesKey = KeyGenerator.getInstance("AES").generateKey();
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        // With PKCS#1 padding the wrapped key is as long as the RSA modulus in bytes.
        Cipher wrap = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        wrap.init(Cipher.WRAP_MODE, recipient.keys().getPublic());
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The order of wrapped key, IV and ciphertext is the layout the reader parses.
        stream.write(wrap.wrap(aesKey));
        stream.write(iv);
        stream.write(aes.doFinal(signed));

        try (DecryptingAndSignerReadingInputStream in = new DecryptingAndSignerReadingInputStream(
                new ByteArrayInputStream(stream.toByteArray()), recipient.keys().getPrivate())) {
            assertArrayEquals(content, in.readAllBytes());
            // The signer is asked for only after all content has been read and the stream drained.
            in.drain();
            assertEquals(signer.certificate(), in.findSigner());
        }
    }
}
