/*
 * Talks to a CA endpoint over HTTP. Each operation opens a fresh client from the configured
 * HttpProxyClient and posts a URL-encoded form whose action field names the operation. Submissions
 * (signing requests and self-signed registrations) succeed only when the reply contains [PENDING];
 * other markers map to bracketed error strings thrown as CertificateSupportException. Hello and
 * activation-code replies are parsed as Java properties, and email host checks are reduced to a
 * VALID or INVALID:n status. Certificate retrieval returns the PEM text, or null while the CA
 * answers [RETRY]. Every operation uses the endpoint URL and client factory set through the
 * setters.
 */
package nl.syrira.core.certificate.casigned.csr;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import nl.syrira.core.certificate.ActivationcodeRequest;
import nl.syrira.core.certificate.CertificateSupportException;
import nl.syrira.core.certificate.selfsigned.SelfSignedRegistrationRequest;
import nl.syrira.core.util.ActivationCodeUtil;
import nl.syrira.core.util.http.HttpProxyClient;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the methods to communicate with a trustworthy CA.
 * <p>
 * Also see {@link CSRService}.
 *
 */
public class CSRServiceImpl implements CSRService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CSRServiceImpl .class);
    
    public static final String FORM_ACTION = "action";
    public static final String FORM_ACTIVATION_CODE = "activationCode";
    public static final String FORM_CSR = "csrData";
    public static final String FORM_SSRR = "ssrrData";
    public static final String FORM_ACR = "acrData";
    public static final String FORM_EMAIL = "email";

    /**
     * These bracketed strings become the exception messages as they stand.
     */
    private static final String ERROR_BLOCKED = "[error.certificate.service.blocked]";
    private static final String ERROR_FAILED = "[error.certificate.service.failed]";
    private static final String ERROR_ACCESSDENIED = "[error.certificate.service.accessdenied]";
    private static final String ERROR_UNKNOWN = "[error.certificate.service.unknown]";
    private static final String ERROR_HELLO = "[error.certificate.service.hello]";
    private static final String ERROR_REUSED = "[error.certificate.service.acreused]";
    private static final String ERROR_ACR = "[error.certificate.service.acr]";
    
    /**
     * Each constant's toString gives the exact value sent in the action form field.
     */
    public enum Actions {
        HELLO        { @Override public String toString() { return "hello"; }             }, 
        CREATE       { @Override public String toString() { return "createCertificate"; } }, 
        GET          { @Override public String toString() { return "getCertificate"; }    }, 
        CREATE_AUTHORIZATION { @Override public String toString() { return "createAuthorization"; } }, 
        CHECK_EMAIL_HOST { @Override public String toString() { return "checkEmailHost"; } }, 
        RENEW        { @Override public String toString() { return "renewCertificate"; } };
    }

    private HttpProxyClient httpClientFactory;
    private String endpointUrl;

    @Override
    public void registerSelfsigned(SelfSignedRegistrationRequest ssrr) {
        LOGGER.debug("Registering self-signed certificate at {}", endpointUrl);
        // Try-with-resources closes the client after the response has been handled.
        try (CloseableHttpClient httpClient = httpClientFactory.createHttpClient()) {
            HttpPost method = new HttpPost(endpointUrl);
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair(FORM_ACTION, Actions.CREATE_AUTHORIZATION.toString()));
            params.add(new BasicNameValuePair(FORM_SSRR, ssrr.getPostData()));
            method.setEntity(new UrlEncodedFormEntity(params));
            CloseableHttpResponse response = httpClient.execute(method);
            // The activation code is passed only so that a non-200 status can be logged with the
            // code masked.
            handleResponse(response, ssrr.getActivationCode());
        } catch(IOException | ParseException e) {
            // The code is masked before logging. Transport and parse failures become ERROR_FAILED.
            LOGGER.error("Registering certificate failed for activation code {} ", ActivationCodeUtil.mask(ssrr.getActivationCode()), e);
            throw new CertificateSupportException(ERROR_FAILED, e);
        }
    }
    
    @Override
    public Properties sayHello() {
        LOGGER.debug("Saying hello to {}", endpointUrl);
        try (CloseableHttpClient httpClient = httpClientFactory.createHttpClient()) {
            HttpPost method = new HttpPost(endpointUrl);
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair(FORM_ACTION, Actions.HELLO.toString()));
            method.setEntity(new UrlEncodedFormEntity(params));
            CloseableHttpResponse response = httpClient.execute(method);
            // The reply must be a 200 with a non-blank body under 1024 characters; otherwise the
            // resulting IOException is turned into ERROR_HELLO.
            return convertToProperties(response, 1024);
        } catch (IOException | ParseException e) {
            LOGGER.error("Invalid response from '{}' to our hello.",endpointUrl,e);
            throw new CertificateSupportException(ERROR_HELLO,e);
        }
    }
    
    @Override
    public Properties requestActivationcode(ActivationcodeRequest acr) {
        LOGGER.debug("Requesting a/c from {}", endpointUrl);
        try (CloseableHttpClient httpClient = httpClientFactory.createHttpClient()) {
            HttpPost method = new HttpPost(endpointUrl);
            List<NameValuePair> params = new ArrayList<>();
            // An activation code is requested with the RENEW action, carrying the request's post
            // data in the acr field.
            params.add(new BasicNameValuePair(FORM_ACTION, Actions.RENEW.toString()));
            params.add(new BasicNameValuePair(FORM_ACR, acr.getPostData()));
            method.setEntity(new UrlEncodedFormEntity(params));
            CloseableHttpResponse response = httpClient.execute(method);
            return convertToProperties(response, 1024);
        } catch (IOException | ParseException e) {
            LOGGER.error("Invalid response from '{}' to our request.",endpointUrl,e);
            throw new CertificateSupportException(ERROR_ACR,e);
        }
    }

    /**
     * Only a 200 reply whose body is non-blank and shorter than bodySizeLimit is loaded as
     * properties. For example, with a limit of 1024, a 1024-character body is rejected. Every
     * other case throws an IOException that reports the status code.
     */
    private Properties convertToProperties(CloseableHttpResponse response, int bodySizeLimit) throws IOException, ParseException {
        if (response.getCode() == 200) {
            String body =EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (StringUtils.isNotBlank(body) && body.length() < bodySizeLimit) {
                Properties properties = new Properties();
                properties.load(new StringReader(body));
                return properties;
            }
        }
        throw new IOException("Invalid response - HTTP Status " + response.getCode() + " or body size problem");
    }

    @Override
    public void requestSign(String activationCode, PKCS10CertificationRequest certificateSignRequest) {
        LOGGER.debug("Request signing of certificate at {}", endpointUrl);
        try (CloseableHttpClient httpClient = httpClientFactory.createHttpClient()) {
            HttpPost method = new HttpPost(endpointUrl);
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair(FORM_ACTION, Actions.CREATE.toString()));
            params.add(new BasicNameValuePair(FORM_ACTIVATION_CODE, activationCode));
            params.add(new BasicNameValuePair(FORM_CSR, pem(certificateSignRequest)));
            method.setEntity(new UrlEncodedFormEntity(params));
            CloseableHttpResponse response = httpClient.execute(method);
            handleResponse(response, activationCode);
        } catch(IOException | ParseException e) {
            LOGGER.error("Request certificate failed for activation code {} ", ActivationCodeUtil.mask(activationCode), e);
            throw new CertificateSupportException(ERROR_FAILED, e);
        }
    }

    /**
     * Any 200 body that contains [PENDING] counts as accepted. Otherwise the markers are checked
     * in a fixed order, so a body holding both [BLOCKED] and [FAILED] yields ERROR_BLOCKED. A body
     * with no known marker, or any status other than 200, yields ERROR_UNKNOWN.
     */
    private void handleResponse(CloseableHttpResponse response, String activationCode) throws IOException, ParseException {
        if (response.getCode() == 200) {
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (!body.contains("[PENDING]")) {
                LOGGER.error(body);
                if (body.contains("[BLOCKED]"))      throw new CertificateSupportException(ERROR_BLOCKED);        
                if (body.contains("[FAILED]"))        throw new CertificateSupportException(ERROR_FAILED);     
                if (body.contains("[ACCESS DENIED]")) throw new CertificateSupportException(ERROR_ACCESSDENIED);     
                if (body.contains("[AC REUSED]"))     throw new CertificateSupportException(ERROR_REUSED);     
                throw new CertificateSupportException(ERROR_UNKNOWN); 
            }
        } else {
            LOGGER.error("Request certificate failed for activation code {}  [{}]", ActivationCodeUtil.mask(activationCode), response.getCode());
            throw new CertificateSupportException(ERROR_UNKNOWN);
        }
    }
    
    
    @Override
    public String checkEmailHostname(String email) {
        LOGGER.debug("Checking email host using {}", endpointUrl);
        try (CloseableHttpClient httpClient = httpClientFactory.createHttpClient()) {
            HttpPost method = new HttpPost(endpointUrl);
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair(FORM_ACTION, Actions.CHECK_EMAIL_HOST.toString()));
            params.add(new BasicNameValuePair(FORM_EMAIL, email));
            method.setEntity(new UrlEncodedFormEntity(params));
            CloseableHttpResponse response = httpClient.execute(method);
            return extractEmailHostValidationStatus(response);
        } catch(IOException | ParseException e) {
            LOGGER.error("Invalid response from '{}' to host check request.",endpointUrl,e);
            return "INVALID:3";
        }
    }
    
    private String extractEmailHostValidationStatus(CloseableHttpResponse response) throws IOException, ParseException {
        if (response.getCode() == 200) {
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8).trim();
            LOGGER.debug("Body: {}", body);
            // The trimmed body must be non-blank, shorter than 128 characters, and start with
            // INVALID or VALID.
            if (StringUtils.isNotBlank(body) && body.length() < 128 && (body.startsWith("INVALID") || body.startsWith("VALID"))) {
                // Cuts away any text after the status. For example, "INVALID:42 host unknown"
                // becomes "INVALID:42" and "VALID ok" becomes "VALID". A body such as "INVALID:x"
                // matches neither pattern and is returned whole.
                return body.replaceAll("^(INVALID:\\d{1,5}).*", "$1").replaceAll("^(VALID).*", "$1");
            }
        }
        LOGGER.error("Invalid response to host check [{}]", response.getCode());
        return "INVALID:2";
    }

    @Override
    public String getCertificate(String activationCode) {
        try (CloseableHttpClient httpClient = httpClientFactory.createHttpClient()) {
            HttpPost method = new HttpPost(endpointUrl);
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair(FORM_ACTION, Actions.GET.toString()));
            params.add(new BasicNameValuePair(FORM_ACTIVATION_CODE, activationCode));
            method.setEntity(new UrlEncodedFormEntity(params));
            CloseableHttpResponse response = null;
            // The inner finally closes the response on every path, including the thrown
            // exceptions, before the client closes.
            try { 
                response = httpClient.execute(method);
                if (response.getCode() != 200) {
                    LOGGER.error("Get certificate failed for activation code {}  [{}]", ActivationCodeUtil.mask(activationCode), response.getCode());
                    throw new CertificateSupportException(ERROR_UNKNOWN);
                }
                String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                // [RETRY] is checked before the PEM prefix, so a retry answer always yields null;
                // CaSignedCertificateFactory treats that as not ready yet.
                if (body.contains("[RETRY]")) {
                    LOGGER.info("Busy processing the csr.");
                    return null;
                }
                // Anything that does not start with a PEM certificate header is logged and mapped
                // to an error. Note that [ERROR] maps to ERROR_BLOCKED.
                if (!body.startsWith("-----BEGIN CERTIFICATE-----")) {
                    LOGGER.error(body);
                    if (body.contains("[ERROR]"))           throw new CertificateSupportException(ERROR_BLOCKED);        
                    if (body.contains("[UNKNOWN]"))         throw new CertificateSupportException(ERROR_UNKNOWN);  
                    if (body.contains("[ACCESS DENIED]"))   throw new CertificateSupportException(ERROR_ACCESSDENIED);     
                    throw new CertificateSupportException(ERROR_UNKNOWN); 
                }
                LOGGER.info("Got certificate");
                return body;
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } catch(IOException | ParseException e) {
            LOGGER.error("Acquire certificate failed for activation code {}", ActivationCodeUtil.mask(activationCode), e);
            // Transport and parse failures, as well as failures while closing the response, all
            // surface as ERROR_UNKNOWN.
            throw new CertificateSupportException(ERROR_UNKNOWN);
        }
    }

    private String pem(PKCS10CertificationRequest certificateSignRequest) throws IOException {
        StringWriter stringwriter = new StringWriter();
        JcaPEMWriter writer = new JcaPEMWriter(stringwriter);
        writer.writeObject(certificateSignRequest);
        // Closing flushes the PEM writer, so the buffer holds the complete request before it is
        // read.
        writer.close();
        return stringwriter.toString();
    }

    public void setEndpointUrl(String url) throws MalformedURLException {
        // Parsing through URL rejects malformed input with MalformedURLException, leaving the
        // previous endpoint in place.
        this.endpointUrl =new URL(url).toString();
    }

	public void setHttpClientFactory(HttpProxyClient httpClientFactory) {
		this.httpClientFactory =httpClientFactory;
	}

}
