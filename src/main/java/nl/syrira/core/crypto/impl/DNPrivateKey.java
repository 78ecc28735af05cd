/*
 * An RSA private key in CRT form, built from Bouncy Castle's lightweight
 * RSAPrivateCrtKeyParameters so it can be used where a JCA RSAPrivateCrtKey is expected. Its
 * getters return the stored components. getEncoded assembles them into a PKCS#8 PrivateKeyInfo
 * with the rsaEncryption identifier on every call. The key also carries PKCS#12 bag attributes and
 * an optional friendly name. The attributes are kept in a map for lookup plus a vector that
 * records the order in which they were set.
 */
package nl.syrira.core.crypto.impl;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;

public class DNPrivateKey implements RSAPrivateCrtKey, PKCS12BagAttributeCarrier {
    private BigInteger crtCoefficient;
    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger primeExponentP;
    private BigInteger primeExponentQ;
    private BigInteger publicExponent;
    private BigInteger privateExponent;
    private BigInteger modulus;

    /**
     * Hashtable rejects null keys and values, so setBagAttribute throws NullPointerException if
     * either is null.
     */
    private Map<ASN1ObjectIdentifier, ASN1Encodable> pkcs12Attributes =
            new Hashtable<ASN1ObjectIdentifier, ASN1Encodable>();
    /**
     * Records every set call in order. Setting the same OID twice replaces its value in the map
     * but lists the OID twice here, so getBagAttributeKeys yields it twice.
     */
    private Vector<ASN1ObjectIdentifier> pkcs12Ordering = new Vector<ASN1ObjectIdentifier>();
    private String friendlyName;

    /**
     * The CRT components and both exponents are copied from params.
     */
    public DNPrivateKey(RSAPrivateCrtKeyParameters params) {
        this.crtCoefficient = params.getQInv();
        this.primeP = params.getP();
        this.primeQ = params.getQ();
        this.primeExponentP = params.getDP();
        this.primeExponentQ = params.getDQ();
        this.publicExponent = params.getPublicExponent();
        this.privateExponent = params.getExponent();
        this.modulus = params.getModulus();
    }

    @Override
    public BigInteger getCrtCoefficient() {
        return crtCoefficient;
    }

    @Override
    public BigInteger getPrimeExponentP() {
        return primeExponentP;
    }

    @Override
    public BigInteger getPrimeExponentQ() {
        return primeExponentQ;
    }

    @Override
    public BigInteger getPrimeP() {
        return primeP;
    }

    @Override
    public BigInteger getPrimeQ() {
        return primeQ;
    }

    @Override
    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    @Override
    public BigInteger getPrivateExponent() {
        return privateExponent;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public byte[] getEncoded() {
        // The algorithm parameters are an explicit ASN.1 NULL, as the rsaEncryption identifier
        // takes.
        AlgorithmIdentifier identifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
        // The RSAPrivateKey sequence takes its fields in the order modulus, public exponent,
        // private exponent, p, q, dP, dQ, qInv, and the arguments follow that order.
        RSAPrivateKey key = new RSAPrivateKey(this.getModulus(),
                this.getPublicExponent(), this.getPrivateExponent(), this.getPrimeP(), this.getPrimeQ(),
                this.getPrimeExponentP(), this.getPrimeExponentQ(), this.getCrtCoefficient());

        try {
            PrivateKeyInfo info = new PrivateKeyInfo(identifier, key.toASN1Primitive());
            return info.getEncoded();
        } catch (IOException e) {
            // An IOException from DER encoding is rethrown unchecked because getEncoded declares
            // no checked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getFormat() {
        // Matches the PrivateKeyInfo structure that getEncoded produces.
        return "PKCS#8";
    }

    @Override
    public BigInteger getModulus() {
        return modulus;
    }

    public void setFriendlyName(String name) {
        this.friendlyName = name;
    }

    public boolean hasFriendlyName() {
        return this.friendlyName != null;
    }

    @Override
    public void setBagAttribute(ASN1ObjectIdentifier oid, ASN1Encodable attribute) {
        pkcs12Attributes.put(oid, attribute);
        pkcs12Ordering.addElement(oid);
    }

    @Override
    public ASN1Encodable getBagAttribute(ASN1ObjectIdentifier oid) {
        return pkcs12Attributes.get(oid);
    }

    @Override
    public Enumeration getBagAttributeKeys() {
        // Keys come back in the order setBagAttribute was called, with repeats.
        return pkcs12Ordering.elements();
    }
}
