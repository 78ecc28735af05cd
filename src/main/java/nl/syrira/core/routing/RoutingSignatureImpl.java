package nl.syrira.core.routing;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.apache.commons.codec.binary.Base64;

/**
 * Implementation of explicit routing.  
 *
 * Note that this requires the presence of the 
 * Bouncy Castle cryptography provider in order to function.
 *
 */
public class RoutingSignatureImpl implements RoutingSignature {

	/** UTF-8 character set */
	private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
	/**
	 * Used by both the signer and the verifier from the "BC" provider. Both sides must use the
	 * same algorithm for a signature to verify.
	 */
	private static final String ALGORITHM = "SHA256withRsa";

    /**
     * Appears both as the "ASv1::" prefix of produced signatures and as the last field of the
     * signed data, so changing it makes existing signatures fail verification.
     */
    public static final String VERSION = "ASv1";

    /**
     * Produce the values that the signature checks against/signs
     *
     * @param idz
     * @param filename
     * @param destinationAS
     * @param receiverId
     * @param recipientIndicator
     * @return the composite values to check
     */
	public static String getRoutingData(
			final String idz, final String filename,
			final String destinationAS, final String receiverId,
			final String recipientIndicator) {

		// Fields are joined with "||" in fixed order, with the version last; signer and verifier
		// must build this string identically. A null field becomes the text "null". Example: "a",
		// "f.xml", "AS1", "r", "x" gives "a||f.xml||AS1||r||x||ASv1".
		return idz + "||" + filename + "||" + destinationAS + "||"
				+ receiverId + "||" + recipientIndicator + "||" + VERSION;

	}

    /**
     * Produce the values that the signature checks against/signs while making sure that 
     * a signature is provided by checking its syntax.
     *
     * @param idz
     * @param filename
     * @param destinationAS
     * @param receiverId
     * @param recipientIndicator
     * @param routingSignature
     * @return the composite values to sign/check
     */
	public static String getRoutingData(
			final String idz, final String filename,
			final String destinationAS, final String receiverId,
			final String recipientIndicator,final String routingSignature) {

		// Only the prefix is checked here; the signature content is verified later by
		// verifySignature.
		if (routingSignature.startsWith(VERSION+"::")) {
			return getRoutingData(idz, filename, destinationAS, receiverId,
					recipientIndicator);
		} else {
			throw new IllegalArgumentException("Only supporting " + VERSION
					+ " signatures");
		}
	}

	/**
	 * Either key may be null depending on the constructor used; each operation checks for the key
	 * it needs before use.
	 */
	private PrivateKey privateKey;
	private PublicKey publicKey;
	
	public RoutingSignatureImpl(PrivateKey key) {
		this.privateKey=key;
	}
	
	public RoutingSignatureImpl(PublicKey key) {
		this.publicKey=key;
	}
	
	/**
	 * Constructor with both private and public keys, which
	 * allows signing and then verifying with the same instance.
	 * 
	 * @param privateKey
	 * @param publicKey
	 */
	public RoutingSignatureImpl(PrivateKey privateKey,PublicKey publicKey) {
		this.privateKey=privateKey;
		this.publicKey=publicKey;
	}
	
	/**
	 * Compute signature for the supplied routing values.
	 * Uses SHA256withRSA and the private key of this instance.
	 * 
	 * @param baseValues
	 */
	public String computeSignature(final String baseValues)
			throws RoutingSignatureException {

		if (privateKey==null) throw new RoutingSignatureException("No private key available");
		try {
			// A new Signature per call, so concurrent calls on one instance never share signer
			// state.
			Signature signer = Signature.getInstance(ALGORITHM, "BC");
			signer.initSign(privateKey);
			feedSigner(signer,baseValues);
			// Format is "ASv1::" followed by the Base64 of the raw signature bytes;
			// verifySignature splits on the first "::".
			return VERSION+"::"+new String(Base64.encodeBase64(signer.sign())) ;
		} catch (NoSuchAlgorithmException e) {
			throw new RoutingSignatureException("Unknown signer algorithm", e);
		} catch (NoSuchProviderException e) {
			throw new RoutingSignatureException("BouncyCastle provider not available", e);
		} catch (InvalidKeyException e) {
			throw new RoutingSignatureException("Invalid key", e);
		} catch (SignatureException e) {
			throw new RoutingSignatureException("Signature not initialized properly", e);
		}
		

	}
	
	/**
	 * Always UTF-8, so signer and verifier hash the same bytes whatever the platform default
	 * charset.
	 */
	private void feedSigner(Signature signer, String routingValues) throws SignatureException {
		signer.update(routingValues.getBytes(UTF8_CHARSET));
	}

	
	/**
	 * Check supplied signature matches base values.
	 *
	 * @param baseValues
	 * @param baseRoutingSignature
	 * @return true if the sender of this routing data had the private key of the sender
	 */
	public boolean verifySignature(final String baseValues,
			final String baseRoutingSignature) throws RoutingSignatureException {

		if (publicKey==null) throw new RoutingSignatureException("No public key available");
		try {
			Signature verifier = Signature.getInstance(ALGORITHM, "BC");
			verifier.initVerify(publicKey);
			feedSigner(verifier,baseValues);
			// Takes everything after the first "::"; the prefix text itself is not compared. A
			// value without "::" has no second part, and the index error is reported as a format
			// error below.
			String actualSignature= baseRoutingSignature.split("::", 2)[1];
			// A signature that does not match returns false rather than throwing.
			return verifier.verify(Base64.decodeBase64(actualSignature.getBytes(UTF8_CHARSET)));
		} catch (NoSuchAlgorithmException e) {
			throw new RoutingSignatureException("Unknown signer algorithm", e);
		} catch (NoSuchProviderException e) {
			throw new RoutingSignatureException("BouncyCastle provider not available", e);
		} catch (InvalidKeyException e) {
			throw new RoutingSignatureException("Invalid key", e);
		} catch (SignatureException e) {
			throw new RoutingSignatureException("Signature not initialized properly", e);
		} catch (IndexOutOfBoundsException e) {
			throw new RoutingSignatureException("Signature format incorrect",e);
		}
	}
	
}
