package iaik.cms;

import iaik.utils.Factory;
import iaik.utils.InternalErrorException;

/**
 * Encapsulates ContentInfo factory implementation.
 * This class uses classes newInstance and not the provided instances.
 *
 */
final class NewInstanceContentFactory extends Factory implements ContentFactory {

  /**
   * Creates a new NewInstanceContentFactory.
   */
  protected NewInstanceContentFactory() {
  }

  /**
   * Returns a new instance of the supplied class.
   *
   * @param clazz the class to be instantiated.
   * @return an instance of the class.
   */
  public Object create(Class clazz) {
    try {
      // Uses the no-argument constructor. Both reflective failures become the unchecked
      // InternalErrorException, so callers need no checked handling.
      return clazz.newInstance();
    } catch (InstantiationException ex) {
      throw new InternalErrorException("Error creating local implementation!", ex);
    } catch (IllegalAccessException ex) {
      throw new InternalErrorException("Error creating local implementation!", ex);
    }
  }

  /**
   * Delegates the creation to the underlying Factory.
   *
   * @param clazz the class for which a Content implementation is required.
   * @param param a parameter that is passed to the Factory.
   * @param init  passed to the Factory.
   * @return an instance of Content.
   * @throws InstantiationException if the instance cannot be created.
   */
  public Object create(Class clazz, Object param, boolean init)
      throws InstantiationException {
    // Unlike ObjectContentFactory, clazz and init are both passed on, so lookups here are keyed by
    // the class as well as the parameter.
    return super.create(clazz, param, init);
  }

  /**
   * Delegates the registration to the underlying Factory.
   *
   * @param clazz        the class for which a Content implementation is registered.
   * @param param        the object to be registered.
   * @param contentClass the class to instantiate when Content object is requested
   */
  public void register(Class clazz, Object param, Class contentClass) {
    // Registration is keyed by clazz and param together.
    super.register(clazz, param, contentClass);
  }
}
