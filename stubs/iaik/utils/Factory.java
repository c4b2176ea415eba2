// Stands in for the IAIK base library (iaik-jce), class iaik.utils.Factory; written from its callers in this project.
package iaik.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Makes instances of classes registered under a base class and a key (for instance a content type OID). */
public abstract class Factory {

  private final Map<Object, Class> registry = new ConcurrentHashMap<>();

  protected Factory() {
  }

  private static Object key(Class base, Object param) {
    return java.util.Arrays.asList(base, param);
  }

  public void register(Class base, Object param, Class implementation) {
    registry.put(key(base, param), implementation);
  }

  /** A new instance of the class registered for base and key (made whether or not init is set). */
  public Object create(Class base, Object param, boolean init) throws InstantiationException {
    Class c = registry.get(key(base, param));
    if (c == null) {
      throw new InstantiationException("No implementation registered for " + param);
    }
    try {
      java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
      k.setAccessible(true);
      return k.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new InstantiationException("Cannot create " + c.getName() + ": " + e);
    }
  }
}
