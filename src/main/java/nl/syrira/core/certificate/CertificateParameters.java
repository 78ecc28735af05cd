/*
 * Carries the values a certificate is requested with, through plain getters and setters. The
 * route-specific map is final and created with the object, so it is never null.
 */
package nl.syrira.core.certificate;

import java.util.HashMap;
import java.util.Map;

/**
 * The values a certificate is requested with. Route-specific values start as an empty map, so the
 * factories can always iterate them.
 */
public class CertificateParameters {
	private String activationCode;
	private String address;
	private String city;
	private String department;
	private String emailAddress;
	private String name;
	private String zipcode;
	/**
	 * Filled by callers through the getter, since there is no setter.
	 */
	private final Map<String, String> routeSpecificValues = new HashMap<>();

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	/**
	 * Returns the live map rather than a copy, so a put by the caller changes these parameters.
	 */
	public Map<String, String> getRouteSpecificValues() {
		return routeSpecificValues;
	}
}
