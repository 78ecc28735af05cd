package nl.syrira.core.certificate.selfsigned;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Properties;

import nl.syrira.core.certificate.AbstractPropertiesBasedPostRequest;
import nl.syrira.core.crypto.Keystore;
import nl.syrira.core.util.securityutil.CertificateUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Encapsulate a Self-Signed Registration Request (SSRR).  This class provides
 * constructors for both parsing an incoming SSRR, as well as composing an outgoing
 * SSRR.  Therefore, this class provides getters as well as the signed post data
 * of the request.
 */
public class SelfSignedRegistrationRequest extends AbstractPropertiesBasedPostRequest
{
    private static final String TYPE_SPEC = "SSRR";
    private static final String FORMAT_VERSION_PROPERTY_KEY = "formatVersion";
    private static final String TIMESTAMP_PROPERTY_KEY = "timestamp";
    private static final String ACTIVATION_CODE_PROPERTY_KEY = "activationCode";
    private static final String FINGERPRINT_PROPERTY_KEY = "fingerprint";
    private static final String EMAIL_PROPERTY_KEY = "email";

    private final String activationCode;
    private final String emailAddress;
    private final long timestamp;
    /**
     * Outgoing requests always declare 0.3.0, which parse treats as trimmed client-side and aware
     * of the reuse error. A parsed request also keeps 0.3.0 here; the incoming version is only
     * used while parsing.
     */
    private final String formatVersion = "0.3.0";
    private final String fingerprint;
    private final X509Certificate selfsigned;

    private final String postData;
    private final boolean clientReusedErrorAware;

    /**
     * Constructor for composing an outgoing SSRR request.
     *
     * @param activationCode the activation code (serial)
     * @param emailAddress optional user's email address
     * @param selfsigned the keystore holding the self-signed certificate
     */
    public SelfSignedRegistrationRequest(String activationCode, String emailAddress, Keystore selfsigned)
    {
        super(TYPE_SPEC);
        // Epoch millis are 13 digits now, which fits the 13 to 15 digit pattern parse requires.
        timestamp = System.currentTimeMillis();

        this.activationCode = activationCode;
        this.selfsigned = (X509Certificate) selfsigned.getCertificate();
        // If the digest fails this holds "n/a", which cannot match the fingerprint pattern parse
        // expects, so such a request is rejected on arrival.
        this.fingerprint = fingerprintSHA256(this.selfsigned);
        this.emailAddress = emailAddress;
        this.clientReusedErrorAware = true;
        // Must come last: asPostParameter reads the other fields, which must already be assigned.
        this.postData = asPostParameter(selfsigned);
    }

    /**
     * Constructor (used internally) for a parsed SSRR request received from a client.
     *
     * @param incoming the raw incoming request
     * @param activationCode the activation code (serial)
     * @param emailAddress the user's email address
     * @param certificate the client self-signed certificate
     * @param timestamp timestamp (epoch millis) of the SSRR creation
     * @param fingerprint fingerprint of the client self-signed certificate
     * @param clientIsReuseErrorAware client supports the reuse error code
     */
    SelfSignedRegistrationRequest(String incoming, String activationCode, String emailAddress,
                    X509Certificate certificate, long timestamp, String fingerprint, boolean clientIsReuseErrorAware)
    {
        super(TYPE_SPEC);
        postData = incoming;

        this.timestamp = timestamp;
        this.activationCode = activationCode;
        this.fingerprint = fingerprint;
        this.selfsigned = certificate;
        this.emailAddress = emailAddress;
        this.clientReusedErrorAware = clientIsReuseErrorAware;
    }

    /**
     * Serialize the request properties as signed base64 text.
     *
     * @param signingKeystore the keystore used to sign the payload
     * @return the signed SSRR request
     */
    private String asPostParameter(Keystore signingKeystore)
    {
        Properties props = new Properties();
        props.setProperty(FORMAT_VERSION_PROPERTY_KEY, formatVersion);
        props.setProperty(TIMESTAMP_PROPERTY_KEY, String.valueOf(timestamp));
        // Trimmed and normalized here so that parse can read 0.3.0 requests without trimming. A
        // null activation code throws here.
        props.setProperty(ACTIVATION_CODE_PROPERTY_KEY, CertificateBuilder.normalizeActivationCode(activationCode.trim()));
        props.setProperty(FINGERPRINT_PROPERTY_KEY, fingerprint);
        // Email is optional; a blank address is left out of the properties.
        if (!StringUtils.isBlank(emailAddress))
        {
            props.setProperty(EMAIL_PROPERTY_KEY, CertificateBuilder.trimAndNormalizeAdjacentSpaces(emailAddress));
        }
        // Signed with the keystore whose certificate fingerprint is in the payload, so parse can
        // tie the signer to the fingerprint property.
        return asSecuredBase64Text(props, signingKeystore, null);
    }

    public String getActivationCode()
    {
        return activationCode;
    }

    public String getPostData()
    {
        return postData;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public X509Certificate getSelfsigned()
    {
        return selfsigned;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    private static String fingerprintSHA256(X509Certificate certificate)
    {
        try
        {
            return CertificateUtil.fingerprint(certificate, MessageDigest.getInstance("SHA256"));
        }
        catch (Exception e)
        {
            // Any failure, including an unavailable digest or a null certificate, yields "n/a"
            // rather than an exception.
            return "n/a";
        }
    }

    /**
     * Parse a SSRR request.
     *
     * @param postData the signed request
     * @param keystore keystore used when reading the signer of the request
     * @return an instance of a self signed registration request
     */
    public static SelfSignedRegistrationRequest parse(String postData, Keystore keystore)
    {
        // Checked before any decoding: only base64 characters, '-', space and newline, and 32 to
        // 25000 characters long. A null postData throws.
        if (!postData.matches("[a-zA-Z0-9\\- =+/\n]{32,25000}"))
        {
            throw new RuntimeException("Invalid input");
        }

        AbstractPropertiesBasedPostRequest.ValidatingProperties props = new AbstractPropertiesBasedPostRequest.ValidatingProperties();
        X509Certificate signer = loadPropertiesAndReadSigner(postData, TYPE_SPEC, keystore, props);
        String fingerprint = fingerprintSHA256(signer);
        // Binds the payload to its signer. The pattern allows 10 to 32 upper-case hex bytes
        // separated by colons; a SHA-256 fingerprint has 32.
        if (!fingerprint.equals(props.getValidatedProperty(FINGERPRINT_PROPERTY_KEY, "[A-F0-9]{2}(:[A-F0-9]{2}){9,31}")))
        {
            throw new RuntimeException("Fingerprint mismatch");
        }
        String formatVersion = props.getValidatedProperty(FORMAT_VERSION_PROPERTY_KEY, "\\d+\\.\\d+\\.\\d+");
        if (notTrimmedClientSide(formatVersion))
        {
            // 0.1.0 and 0.2.0 clients do not trim, so trim here
            return new SelfSignedRegistrationRequest(postData,
                    props.getTrimmedValidatedProperty(ACTIVATION_CODE_PROPERTY_KEY, "([a-z0-9]-?){1,50}"),
                    props.getTrimmedValidatedProperty(EMAIL_PROPERTY_KEY, "[\\w\\._%+-]+@\\w[\\w\\.-]*\\.\\w\\w+"),
                    signer,
                    Long.parseLong(props.getValidatedProperty(TIMESTAMP_PROPERTY_KEY, "\\d{13,15}", "0")),
                    fingerprint, clientReusedErrorAwareness(formatVersion));
        }

        // later versions do trimming and normalization client-side
        return new SelfSignedRegistrationRequest(postData,
                props.getValidatedProperty(ACTIVATION_CODE_PROPERTY_KEY, "([a-z0-9]-?){1,50}"),
                props.getValidatedProperty(EMAIL_PROPERTY_KEY, "[\\w\\._%+-]+@\\w[\\w\\.-]*\\.\\w\\w+"),
                signer,
                Long.parseLong(props.getValidatedProperty(TIMESTAMP_PROPERTY_KEY, "\\d{13,15}", "0")),
                fingerprint, clientReusedErrorAwareness(formatVersion));
    }

    private static boolean clientReusedErrorAwareness(String incomingVersion)
    {
        // This is a substring test. Because parse only admits three-part numeric versions, it acts
        // as an exact match on 0.1.0, 0.2.0 and 0.2.2.
        return !"0.1.0||0.2.0||0.2.2".contains(incomingVersion);
    }

    public boolean isClientReusedErrorAware()
    {
        return this.clientReusedErrorAware;
    }

    /**
     * @param formatVersion the format version of the incoming request
     * @return whether the client of this format version sends untrimmed values
     */
    private static boolean notTrimmedClientSide(String formatVersion)
    {
        return "0.1.0".equals(formatVersion) || "0.2.0".equals(formatVersion);
    }

}
