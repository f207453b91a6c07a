/*
 * Keeps one SSL socket factory along with the secure flag and settings object it was built for, so
 * a caller can ask matches before reusing it and store after building a new one.
 */
package NorriTor;

import javax.net.ssl.SSLSocketFactory;

/**
 * This class makes caching the SSL socket factory simple.
 *
 */
class SslFactoryCache {
	private SSLSocketFactory factory = null;
	private SslSettings context = null;
	private boolean secure = false;
	
	public SSLSocketFactory getFactory() {
		return factory;
	}
	
	public boolean matches(boolean secure, SslSettings context) {
		// Settings compare by reference, so an equal but distinct SslSettings misses; with nothing
		// stored there is never a match.
		if (factory != null && this.secure == secure && this.context == context)
			return true;
		
		return false;
	}
	
	public void store(SSLSocketFactory factory, boolean secure, SslSettings context) throws CloneNotSupportedException {
		this.factory = factory;
		this.secure = secure;
		this.context = context;
	}
}
