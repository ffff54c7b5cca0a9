/*
 * Keeps items in one map per class, keyed by a caller-supplied lowercase, trimmed name, and is not
 * synchronized.
 */
package com.renvinia.android.database;

import java.util.HashMap;
import java.util.Map;

public class LookUpItemCache {

  private Map<Class<?>, Map<Object, Object>> mClassMap = new HashMap<>();

  public LookUpItemCache() {
  }

  @SuppressWarnings("unchecked")
  public <T> void put(Class<T> clazz, T item, String nameLowerCaseTrim) {
    Map<Object, Object> map = mClassMap.get(clazz);
    if (map == null) {
      map = new HashMap<>();
      mClassMap.put(clazz, map);
    }
    map.put(nameLowerCaseTrim, item);
  }

  @SuppressWarnings("unchecked")
  public <T> T get(Class<T> clazz, String nameLowerCaseTrim) {
    T t = null;
    Map<Object, Object> map  = mClassMap.get(clazz);
    if (map != null) {
      t = (T) map.get(nameLowerCaseTrim);
    }
    return t;
  }
}
