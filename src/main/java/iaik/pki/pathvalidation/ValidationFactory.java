package iaik.pki.pathvalidation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.revocation.CertificateStatusCheckerFactory;
import iaik.pki.revocation.StatusCheckingException;

/**
 * The factory to create a validator. Call configure to setup the factory and call
 *  getPathValidator() to get the configured validator.
 *  <p>
 *  This class is thread-safe if configure() is called prior to use of the factory.<p>
 */
public class ValidationFactory
{
	protected static ValidationFactory instance_;
	protected static Log log_ = LogFactory.getLog("pki");
	
	protected ValidationConfiguration config_;
	protected CertificateStatusCheckerFactory statusCheckerFactory_;

	protected ValidationFactory()
	{
	}
	
	/**
	 * Gets the instance.
	 *
	 * @return the instance
	 */
	public static ValidationFactory getInstance()
	{
		// The second null check runs under the class lock, so two threads that both saw null here
		// create only one instance.
		if (instance_ == null)
		{
			synchronized (ValidationFactory.class)
			{
				if (instance_ == null)
				{
					instance_ = new ValidationFactory();
				}
			}
		}
		
		return instance_;
	}
	
  /**
   * Configures the factory, before it can be used to create a validator.
   * 
   * @param config the validation configuration
   * @param statusCheckerFactory the configured status checker factory for revocation checking
   * @param tid the transaction id for logging purposes
   */
	public synchronized void configure(ValidationConfiguration config, 
  		CertificateStatusCheckerFactory statusCheckerFactory, 
  		TransactionId tid)
	{
		// Both arguments are checked before either field is assigned, so a rejected call leaves
		// the earlier configuration untouched.
		if (config == null)
		{
			throw new NullPointerException("Valdiation configuration must not be null.");
		}
		
		if (statusCheckerFactory == null)
		{
			throw new NullPointerException("CertificateStatusChecker must not be null.");
		}
		
		// A later call replaces both values; only validators created after it see the new ones.
		config_ = config;
		statusCheckerFactory_ = statusCheckerFactory;
		
		log_.debug(tid, "Validation factory successfully configured.", null);
	}

  /**
   * Create a validator for the specified validation profile.
   * 
   * @param profile the validation profile
   * @param tid the transaction id for logging purposes
   * @return the validator
   * @throws ValidationException
   * @throws StatusCheckingException
   */
  public synchronized Validator getPathValidator(ValidationProfile profile, 
  		TransactionId tid)
    throws ValidationException, StatusCheckingException
  {
  	if (profile == null)
  	{
  		throw new NullPointerException("Validation profile must not be null.");
  	}
  	
    // Every call builds a new validator with a fresh status checker. Without a prior configure
    // call, statusCheckerFactory_ is null.
    PathValidatorImpl validator = new PathValidatorImpl(profile);
		validator.configure(config_, tid);
    validator.setCertificateStatusChecker(statusCheckerFactory_.getCertificateStatusChecker());
    
    return validator;
  }
}
