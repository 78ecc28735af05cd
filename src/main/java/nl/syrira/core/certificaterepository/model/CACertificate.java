/*
 * JAXB-bound CA certificate entry that pairs an X509 certificate with a set of scopes. The scopes
 * sit in a TreeSet, so they are kept in enum declaration order. Lombok generates equality over
 * both fields, so TTPInformation treats the same certificate under different scopes as a different
 * entry.
 */
package nl.syrira.core.certificaterepository.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.TreeSet;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import nl.syrira.core.certificaterepository.model.marshalling.X509CertificateAdapter;

@AllArgsConstructor
@NoArgsConstructor
@XmlRootElement(name = "CACertificate")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class CACertificate implements Serializable {
    private static final long serialVersionUID = -7844516515926675884L;

    @XmlElement (name = "Scope")
    private TreeSet<CACertificateScope> scope;

    @XmlElement(name = "Certificate")
    @XmlJavaTypeAdapter(X509CertificateAdapter.class)
    private X509Certificate certificate;

}
