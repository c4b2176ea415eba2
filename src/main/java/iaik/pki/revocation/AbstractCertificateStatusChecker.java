/*
 * Base state shared by status checkers: one configuration that can be set only once, a revocation
 * source store, and a class-wide key parameter checker. The static block picks that checker once
 * when the class loads, trying a reflectively loaded one when Configurator reports the library
 * installed and otherwise using DefaultKeyParamsChecker.
 */
package iaik.pki.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pki.Configurator;
import iaik.pki.store.revocation.RevocationSourceStore;

import java.security.PublicKey;

abstract class AbstractCertificateStatusChecker
{
	protected static Log log = LogFactory.getLog("pki");
	protected static KeyParamsChecker keyParamsChecker;
	protected RevocationConfiguration configuration;

	protected RevocationSourceStore sourceStore;

	static
	{
		// Stays true unless the reflective load succeeds, so the default checker is used both when
		// the library is absent and when loading throws.
		boolean unknown = true;
		
		if (Configurator.isEccelerateInstalled())
		{
			try 
			{
				keyParamsChecker = (KeyParamsChecker) Class.forName("iaik.pki.revocation.J15KeyParamsChecker").newInstance();
				unknown = false;
			}
			catch (Exception e) 
			{
				log.warn(null, "Could not install J15 key params checker. Using default one.", null);
			}
		}
		
		if (unknown) keyParamsChecker = new DefaultKeyParamsChecker();
	}

	/**
	 * With the default checker, only ECDSA or DSA keys without parameters give false.
	 */
	protected boolean checkKeyParams(PublicKey key)
	{
		return keyParamsChecker.checkParams(key);
	}

	/**
	 * Configure the status checker.
	 *
	 * @param configuration
	 *            the configuration
	 */
	public synchronized void configure(RevocationConfiguration configuration)
			throws StatusCheckingException
	{
		if (configuration == null)
		{
			throw new NullPointerException("Can't configure with null");
		}
		// A second call throws, so each instance keeps its first configuration.
		if (this.configuration != null)
		{
			throw new StatusCheckingException(
					"CRLCertificateStatusChecker already configured", null, DefaultCertificateStatusChecker.class
							.getName()
							+ ":2");
		}
		this.configuration = configuration;
	}

	public void setRevocationSourceStore(RevocationSourceStore certFactory)
	{
		if (certFactory == null)
		{
			throw new NullPointerException("Revocation source store must not be null");
		}
		this.sourceStore = certFactory;
	}
}
