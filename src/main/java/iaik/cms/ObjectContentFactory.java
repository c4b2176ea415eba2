package iaik.cms;

import iaik.utils.InternalErrorException;
import iaik.utils.ObjectFactory;

/**
 * Encapsulates ContentInfo factory implementation.
 * This class uses registered objects to create new
 * instances of the classes required by the contentType.
 *
 */
final class ObjectContentFactory extends ObjectFactory implements ContentFactory {

  /**
   * Creates a new ObjectContentFactory
   */
  protected ObjectContentFactory() {
  }

  /**
   * Returns a new instance of the supplied class.
   *
   * @param clazz the class to be instantiated.
   * @return an instance of the class.
   */
  public Object create(Class clazz) {
    try {
      // Uses the no-argument constructor; reflective failures become the unchecked
      // InternalErrorException.
      return clazz.newInstance();
    } catch (InstantiationException ex) {
      throw new InternalErrorException("Error creating local implementation!", ex);
    } catch (IllegalAccessException ex) {
      throw new InternalErrorException("Error creating local implementation!", ex);
    }
  }

  /**
   * Creates a new Content instance for the supplied parameter.
   * <code>clazz</code> and <code>init</code> are ignored in this implementation.
   *
   * @param clazz is ignored in this implementation.
   * @param param the object passed to the ObjectFactory.
   * @param init  is ignored in this implementation.
   * @return an instance of Content.
   * @throws InstantiationException if the instance cannot be created.
   */
  public Object create(Class clazz, Object param, boolean init)
      throws InstantiationException {
    // Lookup uses param alone, so registrations that differ only in clazz cannot be told apart
    // here.
    return super.create(param);
  }

  /**
   * Register the supplied object with this factory.
   * <code>clazz</code> is ignored in this implementation.
   *
   * @param clazz        is ignored in this implementation.
   * @param param        the object to be registered.
   * @param contentClass the class to instantiate when Content object is requested
   */
  public void register(Class clazz, Object param, Class contentClass) {
    // clazz is dropped, so register and create in this factory must agree on param alone.
    super.register(param, contentClass);
  }
}
