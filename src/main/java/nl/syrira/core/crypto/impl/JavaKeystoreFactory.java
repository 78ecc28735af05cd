/*
 * Each call returns a new JavaKeystore that still needs init.
 */
package nl.syrira.core.crypto.impl;

import nl.syrira.core.crypto.Keystore;

public class JavaKeystoreFactory implements KeystoreFactory {

    @Override
    public Keystore createKeystore() {
        return new JavaKeystore();
    }

}
