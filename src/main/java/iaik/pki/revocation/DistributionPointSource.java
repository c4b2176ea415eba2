package iaik.pki.revocation;

import iaik.asn1.ASN1Type;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;

import java.util.List;

/**
 *
 * Class to model one distribution point source.
 *
 */
class DistributionPointSource
{
	protected static Log log = LogFactory.getLog("pki");

	protected ASN1Type distributionPointName;
	protected List urls;
	protected String url;
	protected Name issuer;
	protected String normalizedIssuer;
	protected int reasonFlags;
	protected boolean fromUrl;

	/**
	 * Construct a CRL source
	 *
	 * @param dp
	 *            dp Distribution point
	 * @param tid
	 *            for logging
	 */
	DistributionPointSource(iaik.asn1.structures.DistributionPoint dp, TransactionId tid) throws StatusCheckingException
	{
		if (dp == null)
		{
			throw new NullPointerException("Distribution point must not be null.");
		}

		// warn stays true unless the point name is a GeneralNames with at least one URL.
		boolean warn = true;

		// check, if there is something else than urls specified
		ASN1Type dpName = dp.getDistributionPointName();

		if (dpName != null)
		{
			distributionPointName = dpName;

			if (dpName instanceof GeneralNames)
			{
				// The list may be empty. url is taken only from its first entry, and the other
				// entries stay reachable through getUrls.
				urls = CertUtil.getURLs((GeneralNames) dp.getDistributionPointName());

				if (!urls.isEmpty())
				{
					url = (String) urls.get(0);
					warn = false;
				}
			}
		}

		if (warn)
		{
			log
					.warn(tid,
							"Only URL distribution points supported. Continuing anyway; maybe a supplemental CRL is available.",
							null);
		}

		// The CRL issuer is optional. If normalization fails, issuer stays set but
		// normalizedIssuer stays null, so equals and hashCode treat it like a source without an
		// issuer.
		Name crlIssuer = CertUtil.getName(dp.getCrlIssuer());

		if (crlIssuer != null)
		{
			this.issuer = crlIssuer;

			try
			{
				normalizedIssuer = NameUtils.getNormalizedName(this.issuer);
			}
			catch (UtilsException e)
			{
				log.warn(tid, "Error normalizing issuer.", e);
			}
		}

		reasonFlags = dp.getReasonFlags();
	}

	/**
	 * Construct a CRL source from a URL
	 *
	 */
	DistributionPointSource(String url_, int reasonFlags_, TransactionId tid)
	{
		// URL-only source: no URL list, issuer or distribution point name. fromUrl is set by both
		// URL constructors and stays false only for the DistributionPoint one.
		if (url_ == null) throw new NullPointerException("Url must not be null");
		this.url = url_;
		this.reasonFlags = reasonFlags_;
		this.fromUrl = true;
	}

	/**
	 * Construct a CRL source
	 *
	 * @param url_
	 *            the URL
	 * @param urls_
	 *            all URLs
	 * @param issuerName
	 *            the CRL issuer, may be null
	 * @param reasonFlags_
	 *            the reason flags
	 * @param tid
	 *            for logging
	 */
	DistributionPointSource(String url_, List urls_, Name issuerName, int reasonFlags_,
			TransactionId tid)
	{
		if (url_ == null) throw new NullPointerException("Url must not be null");
		
		this.url = url_;
		this.urls = urls_;

		if (issuerName != null)
		{
			this.issuer = issuerName;
			try
			{
				normalizedIssuer = NameUtils.getNormalizedName(this.issuer);
			}
			catch (UtilsException e)
			{
				// Unlike the DistributionPoint constructor, a normalization failure falls back to
				// the plain name string. So normalizedIssuer is non-null whenever an issuer is
				// given.
				normalizedIssuer = this.issuer.getName();
			}
		}
		this.reasonFlags = reasonFlags_;
		this.fromUrl = true;
	}

	/**
	 * Return the URLs
	 *
	 * @return URLs
	 */
	List getUrls()
	{
		return urls;
	}

	/**
	 * Return the normalized IssuerDN
	 *
	 * @return normalized IssuerDN
	 */
	String getNormalizedIssuer()
	{
		return normalizedIssuer;
	}

	/**
	 * Return IssuerDN
	 *
	 * @return IssuerDN
	 */
	Name getIssuer()
	{
		return issuer;
	}

	/**
	 * @return the URL
	 */
	String getUrl()
	{
		return url;
	}

	public boolean isFromUrl()
	{
		return fromUrl;
	}

	/**
	 * Return revocation reason code
	 *
	 * @return revocation reason code
	 */
	int getReasonFlags()
	{
		return reasonFlags;
	}

	/**
	 * @return the distribution point name
	 */
	ASN1Type getDistributionPointName()
	{
		return this.distributionPointName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		// Equality compares reason flags, url, normalized issuer and distribution point name,
		// treating two nulls as equal. urls and fromUrl take no part.
		boolean result = false;
		if (obj instanceof DistributionPointSource)
		{
			DistributionPointSource tested = (DistributionPointSource) obj;
			if (reasonFlags == tested.getReasonFlags()
					&& (url == null ? tested.getUrl() == null : url.equals(tested.getUrl()))
					&& (normalizedIssuer == null ? tested.getNormalizedIssuer() == null
							: normalizedIssuer.equals(tested.getNormalizedIssuer()))
					&& (distributionPointName == null ? tested.getDistributionPointName() == null
							: distributionPointName.equals(tested.getDistributionPointName())))
				result = true;
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// Hashes a subset of the fields equals compares, so equal sources hash alike. Example:
		// flags 1, no url and no issuer give 1.
		int result = (url == null ? reasonFlags : reasonFlags + url.hashCode());
		return (normalizedIssuer != null ? result + normalizedIssuer.hashCode() : result);
	}

	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append("URL: ");
		result.append(url);
		result.append("; ReasonFlags: ");
		result.append(reasonFlags);
		result.append(" ;Issuer: ");
		result.append(normalizedIssuer);

		return result.toString();
	}
}
