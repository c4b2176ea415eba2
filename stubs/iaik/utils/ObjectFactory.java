// Stands in for the IAIK base library (iaik-jce), class iaik.utils.ObjectFactory; written from its callers in this project.
package iaik.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Makes instances of classes registered under a key. */
public abstract class ObjectFactory {

  private final Map<Object, Class> registry = new ConcurrentHashMap<>();

  protected ObjectFactory() {
  }

  public void register(Object param, Class implementation) {
    registry.put(param, implementation);
  }

  public Object create(Object param) throws InstantiationException {
    Class c = registry.get(param);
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
