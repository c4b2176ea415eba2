package iaik.pki.store.cache;

import iaik.logging.LogFactory;
import iaik.pki.utils.UtilsException;

/**
 * Factory for abstract generation of {@link Cache} instances.
 * <p>The created instances are {@link MemoryCache}s using an 
 * {@link LruExpungeStrategy}.</p>
 */
public class CacheFactory
{
    /** The name of this class. */
    public final static String CLASS_NAME = "iaik.pki.store.cache.CacheFactory";

    
    /** 
     * The unique instance of the factory (it's a singleton). Not created by default. 
     */
    protected static CacheFactory uniqueInstance_ = null;
    
    
    /**
     * Creates a CacheFactory instance.
     */
    protected CacheFactory() {}

    
    /** Class object of this class, used as lock when creating the singleton. */
    static Class cacheFactoryClass = null;
    
    
    /**
     * Loads the class with the given name.
     * @param className The name of the class to load.
     * @return The loaded class.
     */
    static Class loadClass(String className)
    {
        // Turns a missing class into NoClassDefFoundError, so the caller gets an unchecked error
        // rather than a checked exception.
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
    
    
    /** 
     * Get an instance of an {@link Cache} implementation.
     * @param softRefs Compare keys by identity (<code>==</code>) instead of <code>equals()</code>.
     * @param maxSize The maximum entries in the {@link Cache}.
     * @param inMemory The number of values to be kept in memory (-1 for no 
     *        {@link java.lang.ref.SoftReference}s in the {@link Cache}).
     * @return A configured instance of {@link Cache}, or <code>null</code> if the 
     *         factory could not be created.
     * @throws UtilsException If the cache parameters are invalid.
     */
    public static Cache getInstance(boolean softRefs, int maxSize, int inMemory)
        throws UtilsException 
    {
        Cache ret = null;
        
        if (uniqueInstance_ == null) 
        { 
            // Double-checked creation locked on this class's Class object, loaded on first use.
            // The inner null check stops a thread that waited on the lock from creating a second
            // instance.
            synchronized ((cacheFactoryClass==null) ? (cacheFactoryClass=loadClass(CLASS_NAME)) : cacheFactoryClass)
            {
                if (uniqueInstance_ == null) 
                { 
                    try
                    {
                        // Created by reflection from CLASS_NAME; any failure is swallowed, leaving
                        // the instance null so the code below logs and returns null.
                        uniqueInstance_ = (CacheFactory)Class.forName(CLASS_NAME).newInstance();
                    }
                    catch (Exception e){
                    }                  
                }
            }
        }

        if (uniqueInstance_ != null)
        {
            ret = uniqueInstance_.createCache(softRefs, maxSize, inMemory);
        }
        else 
        {
            LogFactory.getLog("pki").error(null, "Cannot get an UtilsFactory instance", null);
        }
        
        return ret;
    }


    /**
     * Create Cache object of iaik.pki.store.cache.MemoryCache type.
     * @param softRefs Compare keys by identity (<code>==</code>) instead of <code>equals()</code>.
     * @param maxSize The maximum entries in the {@link Cache}.
     * @param inMemory The number of values to be kept in memory (-1 for no 
     *        {@link java.lang.ref.SoftReference}s in the {@link Cache}).
     * @return A cache object of iaik.pki.store.cache.MemoryCache type.
     * @throws UtilsException If the cache parameters are invalid.
     */
    protected Cache createCache(boolean softRefs, int maxSize, int inMemory)
        throws UtilsException
    {
        MemoryCache cache;
        // softRefs selects identity key comparison; whether values are held softly depends only on
        // inMemory.
        if (softRefs) cache = new MemoryCache(maxSize, 
            MemoryCache.EQ_TYPE_IDENTITY, inMemory);
        else cache = new MemoryCache(maxSize, 
            MemoryCache.EQ_TYPE_EQUALS, inMemory);
        
        // The strategy is attached after construction so setExpungeStrategy can give the inner
        // hard cache its own strategy instance.
        ExpungeStrategy strategy = new LruExpungeStrategy();
        strategy.setCache(cache);
        cache.setExpungeStrategy(strategy);
        return cache;
    }
}
