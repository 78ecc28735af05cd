/*
 * Supplies new Keystore instances; JavaKeystoreFactory returns uninitialized JavaKeystores.
 */
package nl.syrira.core.crypto.impl;

import nl.syrira.core.crypto.Keystore;

public interface KeystoreFactory {
    Keystore createKeystore();
}
