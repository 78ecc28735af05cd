package nl.syrira.core.domain;

public enum PseudonymType {
    /**
     * The two types split all codes: SHA accepts only VWS_PSEUDONYM_CODE (0), and SYRIRA accepts
     * every other code.
     */
    SYRIRA {
        @Override
        public boolean accepts(short code) {
            return code != Constants.VWS_PSEUDONYM_CODE;
        }
    },
    SHA {
        @Override
        public boolean accepts(short code) {
            return code == Constants.VWS_PSEUDONYM_CODE;
        }
    }
    ;

    public static class Constants {
        public static final short VWS_PSEUDONYM_CODE = 0;
        private Constants() {
            // prevent instantiation
        }
    }

    public abstract boolean accepts(short code);

    public static PseudonymType parse(String pseudonymType) {
        // Null maps to null and matching ignores case. An unknown name throws
        // IllegalArgumentException.
        return pseudonymType == null ? null : PseudonymType.valueOf(pseudonymType.toUpperCase());
    }

    public String getOtisLabel() {
        return this.name().toUpperCase();
    }
}
