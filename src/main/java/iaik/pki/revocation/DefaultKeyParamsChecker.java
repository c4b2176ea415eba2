package iaik.pki.revocation;

import iaik.security.dsa.DSAPublicKey;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.security.rsa.RSAPublicKey;

import java.security.PublicKey;

class DefaultKeyParamsChecker implements KeyParamsChecker
{
	/**
	 * Check if the key's params are not null.
	 * 
	 * @param key
	 *          public key
	 * @return false if an ECDSA or DSA key has no parameters, true otherwise
	 */
	public boolean checkParams(PublicKey key)
	{
		boolean tested = true;
		
		// RSA keys, key types other than ECDSA and DSA, and a null key always pass. Only ECDSA or
		// DSA keys without parameters fail.
		if (!(key instanceof RSAPublicKey))
		{
			if (key instanceof ECDSAPublicKey)
			{
				if (((ECDSAPublicKey) key).getParameter() == null)
				{
					tested = false;
				}
			}
			else
			{
				if (key instanceof DSAPublicKey)
				{
					if (((DSAPublicKey) key).getParams() == null)
					{
						tested = false;
					}
				}
			}
		}
		
		return tested;
	}
}
