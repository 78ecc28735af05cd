/*
 * Names the scopes a CA certificate can cover, with case-insensitive parsing that yields null for
 * unknown names.
 */
package nl.syrira.core.certificaterepository.model;

import java.util.Set;

public enum CACertificateScope {
    ROUTE, CMT, SENDER;

    public static CACertificateScope fromString(String scopeStr) {
        try {
            return CACertificateScope.valueOf(scopeStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Set<CACertificateScope> allScopes() {
        return Set.of(ROUTE, CMT, SENDER);
    }
}
