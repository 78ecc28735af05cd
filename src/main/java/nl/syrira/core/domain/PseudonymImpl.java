package nl.syrira.core.domain;

import nl.syrira.core.util.PseudonymLabelUtil;
import nl.syrira.core.util.PseudonymPrefixUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.tuple.Pair;

public class PseudonymImpl implements Pseudonym{
    private static final int FIRST_GENERATION = 1;
    private static final int SECOND_GENERATION = 2;
    private final String value;
    private final PseudonymPrefix name;
    private final String drmLabel;

    /**
     * Constructeert Pseudoniem vanuit gelabeld pseudoniem
     *
     * @param labeledPseudonym the labeledvalue
     */
    public PseudonymImpl(String labeledPseudonym) {
        // parts[0] becomes the DRM label. parts[1] holds prefix and value together, which
        // PseudonymPrefixUtil splits into left and right.
        final String[] parts = PseudonymLabelUtil.extractParts(labeledPseudonym);

        final Pair<String, String> pair = PseudonymPrefixUtil.extractParts(parts[1]);

        name = new PseudonymPrefix(pair.getLeft());
        value = pair.getRight();
        drmLabel = parts[0];
    }

    public PseudonymImpl(String prefixName, String value) {
        this(new PseudonymPrefix(prefixName), value, null);
    }

    public PseudonymImpl(String prefixName, String value, String label) {
        this(new PseudonymPrefix(prefixName), value, label);
    }

    public PseudonymImpl(PseudonymPrefix prefix, String value, String drmLabel) {
        // Prefix and value are required. A null drmLabel means unlabelled, which toString and
        // stripDrmLabel depend on.
        if (prefix == null || value == null) {
            throw new NullPointerException();
        }
        this.name = prefix;
        this.value = value;
        this.drmLabel = drmLabel;
    }

    public static Pseudonym emptySecondGenerationVwsPseudonym(String trusteePrefix, String pdKind, char code) {
        return emptySecondGenerationVwsPseudonym(trusteePrefix, pdKind, code, null);
    }

    public static Pseudonym emptySecondGenerationVwsPseudonym(String trusteePrefix, String pdKind, char code, String drmLabel) {
        // For example, ("AB", "X") gives the header "AB-P-X-".
        String externalHeader = String.format("%s-%s-%s-",
                trusteePrefix, "P", pdKind);
        return PseudonymImpl.emptySecondGenerationVwsPseudonym(externalHeader, code, drmLabel);
    }

    public static PseudonymImpl emptySecondGenerationVwsPseudonym(String externalHeader, char code, String drmLabel) {
        // The value is the code character plus 43 dashes, 44 characters in all. It ends in '-', so
        // isEmpty reports it as empty for VWS prefixes.
        return new PseudonymImpl(externalHeader,
                String.format("%s%s", code, StringUtils.repeat('-', 43)),
                drmLabel);
    }
    /**
     * Returns the prefix Name
     *
     * @return the prefix name
     */
    @Override
    public PseudonymPrefix getPrefix() {
        return name;
    }

    /**
     * returns the value of the pseudonym without the prefix name
     *
     * @return the value of the pseudonym
     */
    @Override
    public String getValue() {
        return value;
    }

    /**
     * Returns the drm-label payload of the pseudonym.
     *
     * @return label
     */
    @Override
    public String getDrmLabel() {
        return drmLabel;
    }

    /**
     * Returns the same pseudonym but without the DRM label.
     *
     * @return pseudonym without drm label, same pseudonym if this didn't have one to begin with
     */
    @Override
    public Pseudonym stripDrmLabel() {
        // With no label this same instance is returned, not a copy.
        if (drmLabel == null) {
            return this;

        }
        return new PseudonymImpl(getPrefix(), getValue(), null);
    }

    /**
     * Returns this pseudonym but with other value for drmLabel.
     *
     * @param drmLabel any new label value.
     * @return pseudonym of drm label
     */
    public Pseudonym withDrmLabel(String drmLabel) {
        return new PseudonymImpl(getPrefix(), getValue(), drmLabel);
    }

    /**
     * Returns this pseudonym but with value empty.
     *
     * Works for vws and non-vws pseudonyms, drmLabel is retained
     *
     * @return empty pseudonym
     */
    @Override
    public Pseudonym empty() {
        // VWS placeholders depend on generation: "1" plus 31 dashes (32 chars) or "2" plus 43
        // dashes (44 chars). Other prefixes get 28 spaces. The label is kept in every case.
        if (PseudonymPrefixUtil.isVwsPseudonymPrefix(name.getText())) {
            if (isFirstGeneration()) {
                return new PseudonymImpl(name, "1" + StringUtils.repeat('-', 31), drmLabel);
            } else {
                return new PseudonymImpl(name, "2" + StringUtils.repeat('-', 43), drmLabel);
            }
        }
        return new PseudonymImpl(name, StringUtils.repeat(' ', 28), drmLabel);
    }

    /**
     * @return true if this pseudonym contains no identifying value
     */
    @Override
    public boolean isEmpty() {
        // The VWS test runs first, so it decides if a prefix would also count as external. Any VWS
        // value ending in '-' counts as empty, including the placeholders built by empty().
        if (PseudonymPrefixUtil.isVwsPseudonymPrefix(name.getText())) {
            return value.endsWith("-");
        }
        if (PseudonymPrefixUtil.isExternalPseudonymPrefix(name.getText())) {
            throw new IllegalArgumentException("Unable to determine whether or not an external pseudonym is empty");
        }
        // Other prefixes count as empty when the value is blank after trimming.
        return value.trim().length() == 0;
    }

    @Override
    public boolean isFirstGeneration() {
        // Generation comes from the prefix only, never from the value.
        return name.getGeneration() == FIRST_GENERATION;
    }

    @Override
    public boolean isSecondGeneration() {
        return name.getGeneration() == SECOND_GENERATION;
    }

    public String getString(){
        return this.toString();
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals. A labelled and an unlabelled copy of one pseudonym
        // therefore differ.
        return new HashCodeBuilder(17, 37).
                append(value).
                append(name).
                append(drmLabel).
                toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        // Exact class match, so subclasses never equal a PseudonymImpl.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final PseudonymImpl other = (PseudonymImpl) obj;
        return new EqualsBuilder().
                append(value, other.value).
                append(name, other.name).
                append(drmLabel, other.drmLabel).
                isEquals();
    }

    /**
     * Returns this pseudonym as a string, where the drm Label comes before
     * the name Prefix, which comes before the value of this pseudonym.
     *
     * @return  this pseudonym as a string
     */
    @Override
    public String toString() {
        // Label "L", prefix "P", value "V" gives "[L]PV". Without a label it gives "PV".
        return (drmLabel != null ? "[" + drmLabel + "]" : "") + name.getText() + value;
    }

    /**
     * Creates an empty second generation Pseudonym.
     *
     * @param namePrefix the namePrefix that is used for the pseudonym.
     * @param type the type character appended to the prefix.
     * @return an empty second generation Pseudonym
     */
    public static Pseudonym emptySecondGenerationSyriRaPseudonym(String namePrefix, char type, String drmLabel) {
        // "AB" with type 'C' gives "AB2C". With a two-character namePrefix the '2' sits at index
        // 2, which getGeneration reads as generation 2.
        PseudonymPrefix prefix = new PseudonymPrefix(namePrefix + "2" + type);
        // Same 28-space empty value that empty() uses for non-VWS prefixes.
        String value = StringUtils.repeat(' ', 28);
        return new PseudonymImpl(prefix, value, drmLabel);
    }
}
