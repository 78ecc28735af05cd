/*
 * Spring factory bean that builds a new KeyGenerator on each lookup from the configured algorithm
 * and provider. It applies the key size only when one was set.
 */
package nl.syrira.core.util;

import javax.crypto.KeyGenerator;

import org.springframework.beans.factory.FactoryBean;

/**
 * Factory for KeyGenerator instances.
 */
public class KeyGeneratorFactoryBean implements FactoryBean {

    private String  provider;
    private String  algorithm;
    private Integer keySize;

    public Object getObject() throws Exception { //NOSONAR Spring original Exception
        KeyGenerator instance = KeyGenerator.getInstance(algorithm,provider);
        // Without a key size the generator keeps the provider's default initialisation.
        if (keySize != null) {
            instance.init(keySize);
        }
        return instance;
    }

    public Class getObjectType() {
        return KeyGenerator.class;
    }

    public boolean isSingleton() {
        // Not a singleton, so Spring calls getObject for every lookup and each caller gets its own
        // generator.
        return false;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setKeySize(final Integer keysize) {
        this.keySize = keysize;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
