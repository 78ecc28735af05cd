/*
 * Spring factory bean exposing the socket factory of an injected SSLContext.
 */
package nl.syrira.core.factory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.springframework.beans.factory.config.AbstractFactoryBean;

public class SSLSocketFactoryFactoryBean extends AbstractFactoryBean {

    private SSLContext sslContext;

    public Class<?> getObjectType() {
        return SSLSocketFactory.class;
    }

    @Override
    protected SSLSocketFactory createInstance() throws Exception {
        // setSslContext must be called first; a null context throws here when the bean is created.
        return this.sslContext.getSocketFactory();
    }

    /**
     * Zet de {@link SSLContext}.
     *
     * @param sslContext {@link SSLContext}
     */
    public void setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }
}
