/*
 * Mutable Person holding a reference id and a pseudonym list that getPseudonyms hands out
 * directly, so changes made through addPseudonym or through the returned list are shared.
 */
package nl.syrira.core.domain;

import java.util.ArrayList;
import java.util.List;

public class PersonImpl implements Person {
    private List<Pseudonym> pseudonyms;
    private String referenceId;

    @SuppressWarnings("unused")
    protected PersonImpl() {
        this(null);
    }

    public PersonImpl(String referenceId) {
        this(referenceId, new ArrayList<Pseudonym>());
    }

    public PersonImpl(String referenceId, List<Pseudonym> pseudonyms) {
        this.referenceId = referenceId;
        // The caller's list is kept as given, and a null list makes addPseudonym throw.
        this.pseudonyms = pseudonyms;
    }

    public List<Pseudonym> getPseudonyms() {
        return this.pseudonyms;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void addPseudonym(Pseudonym pseudonym){
        pseudonyms.add(pseudonym);
    }
}
