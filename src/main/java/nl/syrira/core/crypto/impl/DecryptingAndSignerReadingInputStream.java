/*
 * Decrypts a stream that begins with an RSA-wrapped AES key, then a 16-byte IV, then AES/CBC
 * ciphertext, and reads the signed CMS data inside that plaintext. The constructor consumes the
 * stream in exactly that order. readSecretKey takes as many bytes as the RSA modulus is long and
 * getCipher takes the next 16. The rest goes through a CipherInputStream into a
 * CMSSignedDataParser. Reads return the signed content, and findSigner verifies signer infos
 * through the same parser. close drains the decrypted data before closing all three streams.
 */
package nl.syrira.core.crypto.impl;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

public class DecryptingAndSignerReadingInputStream extends InputStream {
    private final InputStream wrappedStream;
    private final InputStream decryptedStream;
    private final InputStream unsignedStream;
    /**
     * Set by createUnsignedStream during construction and used afterwards by findSigner.
     */
    private CMSSignedDataParser dataParser;

    public DecryptingAndSignerReadingInputStream(InputStream wrappedStream, PrivateKey privateKey) throws IOException {
        this.wrappedStream = wrappedStream;
        // Checked security, CMS and operator exceptions are rethrown wrapped in RuntimeException.
        // An IOException from reading the key or IV propagates to the caller.
        try {
            this.decryptedStream = createDecryptedStream(wrappedStream, privateKey);
            // The decrypted stream must exist before the parser is built, because the parser
            // starts reading the CMS structure from it.
            this.unsignedStream = createUnsignedStream(decryptedStream);
        } catch(GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (CMSException e) {
            throw new RuntimeException(e);
        } catch (OperatorCreationException e) {
            throw new RuntimeException(e);
        }
    }

    private InputStream createUnsignedStream(InputStream wrappedStream) throws CMSException, OperatorCreationException{
        dataParser = new CMSSignedDataParser( new JcaDigestCalculatorProviderBuilder()
                .setProvider(BouncyCastleProvider.PROVIDER_NAME)
                .build(), wrappedStream);
        // Every read method on this class reads from this content stream.
        return dataParser.getSignedContent().getContentStream();
    }

    private InputStream createDecryptedStream(InputStream wrappedStream, PrivateKey privateKey) throws GeneralSecurityException, IOException {
        // The key is read first and then the IV. Both come from the same stream, so swapping these
        // steps would misread the data.
        SecretKey secretKey = readSecretKey(wrappedStream, privateKey);
        Cipher symmetricCipher = getCipher(wrappedStream, secretKey);
        return new CipherInputStream(wrappedStream, symmetricCipher);
    }

    private Cipher getCipher(InputStream wrappedStream, SecretKey secretKey) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // AES/CBC takes an IV of one 16-byte block. readFully throws EOFException if the stream
        // ends before 16 bytes.
        byte[] ivBytes = new byte[16];
        IOUtils.readFully(wrappedStream, ivBytes);

        Cipher symmetricCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", BouncyCastleProvider.PROVIDER_NAME);
        symmetricCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
        return symmetricCipher;
    }

    private SecretKey readSecretKey(InputStream wrappedStream, PrivateKey privateKey) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IOException {
        // Without a provider name, the JCA picks any installed provider that offers this
        // transformation.
        Cipher asymmetricCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        asymmetricCipher.init(Cipher.UNWRAP_MODE, privateKey);
        // privateKey must be an RSA key; any other type fails this cast with ClassCastException.
        RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) privateKey;
        int bitLengthKey = rsaPrivateKey.getModulus().bitLength();
        // The wrapped key is as long as the modulus in bytes; for example, a 2048-bit modulus
        // gives 256 bytes.
        byte[] wrappedSecretKey = new byte[bitLengthKey / 8];
        // IOUtils.read keeps reading until the buffer is full or the stream ends, so a short count
        // means end of stream.
        int actualLengthRead = IOUtils.read(wrappedStream, wrappedSecretKey);
        if (actualLengthRead < wrappedSecretKey.length) {
            throw new IllegalStateException("EOF was reached before full secret key could be read.");
        }
        // NoSuchAlgorithmException and IllegalStateException pass through unchanged. Any other
        // unwrap failure, such as one caused by the wrong private key, becomes a
        // SecretKeyReadException.
        try {
            return (SecretKey) asymmetricCipher.unwrap(wrappedSecretKey, "RSA/ECB/PKCS1Padding", Cipher.SECRET_KEY);
        } catch (NoSuchAlgorithmException noSuchAlgorithmException){
            throw noSuchAlgorithmException;
        } catch (IllegalStateException illegalStateException){
            throw illegalStateException;
        } catch (Exception e) {
            throw new SecretKeyReadException("Failed to unwrap secret key from stream", e);
        }

    }

    @Override
    public int read() throws IOException {
        return unsignedStream.read();
    }

    @Override
    public int available() throws IOException {
        return unsignedStream.available();
    }

    @Override
    public void close() throws IOException {
        // Consumes and discards everything left in the decrypted data, including anything the
        // parser did not read. The streams are then closed from this one down to the wrapped
        // stream.
        readRemainder(decryptedStream);
        unsignedStream.close();
        decryptedStream.close();
        wrappedStream.close();
    }

    private void readRemainder(InputStream in) throws IOException {
        byte[] b = new byte[512];
        while (in.read(b) != -1) {
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return unsignedStream.read(b, off, len);
    }

    @Override
    public int read(byte[] b) throws IOException {
        return unsignedStream.read(b);
    }

    /**
     * Reads the signed content to its end through this stream's own read and discards it.
     */
    public void drain() throws IOException {
        byte[] drain = new byte[4096];
        while (read(drain) != -1) {
        }
    }

    /**
     * Every certificate matching a signer identifier is tried, and the last one that verifies is
     * returned, or null if none does.
     */
    public X509Certificate findSigner(){
        JcaSimpleSignerInfoVerifierBuilder signerInfoVerifierBuilder = new JcaSimpleSignerInfoVerifierBuilder()
                .setProvider(BouncyCastleProvider.PROVIDER_NAME);

        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        converter.setProvider(BouncyCastleProvider.PROVIDER_NAME);
        X509Certificate signer = null;

        try {
            Store store = dataParser.getCertificates();
            for(Object s : dataParser.getSignerInfos().getSigners()) {
                SignerInformation signerInformation  = (SignerInformation) s;
                for(Object h : store.getMatches(signerInformation.getSID())){
                    X509CertificateHolder holder = (X509CertificateHolder) h;
                    SignerInformationVerifier verifier = signerInfoVerifierBuilder.build(holder);
                    if(signerInformation.verify(verifier)){
                        signer = converter.getCertificate(holder);
                    }
                }
            }
            return signer;
        } catch (CMSVerifierCertificateNotValidException e){
            throw new RuntimeException("Certificate has expired.", e);
        } catch(Exception e) {
            throw new RuntimeException("Unable to extract Signer.", e );
        }
    }

}
