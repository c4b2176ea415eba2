package iaik.cms;

interface ContentFactory {
	
	/**
	 * Creates a new instance of target depending on the specified objectID.
	 * This method may throw an InstantiationException if the class for target
	 * could not be created.
	 * 
	 * @param base
	 *            the class my be super class of target
	 * @param objectID
	 *            the ObjectID identifying target
	 * @param createInstance
	 *            flag passed to the factory
	 * @return an instance of target
	 */
	Object create(Class base, Object objectID, boolean createInstance) throws InstantiationException;

	/**
	 * Registers the specified instance (target) to be used for objectID.
	 * 
	 * @param base
	 *            the class my be super class of target
	 * @param objectID
	 *            the ObjectID used as key to retrieve target
	 * @param target
	 *            the class to use
	 */
	void register(Class base, Object objectID, Class target);
}
