/*
 * Checks that SslFactoryCache holds one factory and matches only when both the secure flag and the
 * very same SslSettings instance are given; an empty cache, the other flag, or a fresh SslSettings
 * all fail to match.
 */
package NorriTor;

import static org.junit.jupiter.api.Assertions.*;

import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

/** The one-entry factory cache, keyed by the secure flag and the settings object itself. */
class SslFactoryCacheTest {

	@Test
	void matchesOnlySameFlagAndSettings() throws Exception {
		SslFactoryCache cache = new SslFactoryCache();
		SslSettings ctx = new SslSettings();
		assertFalse(cache.matches(true, ctx));
		SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
		cache.store(f, true, ctx);
		assertTrue(cache.matches(true, ctx));
		assertFalse(cache.matches(false, ctx));
		assertFalse(cache.matches(true, new SslSettings()));
		assertSame(f, cache.getFactory());
	}
}
