/*
 * Counts how many times each element was added, using a HashMap from element to count in which get
 * reports 0 for absent keys. The collection-style methods work on the key set, so removing through
 * retainAll or removeAll drops whole entries together with their counts.
 */
package com.renvinia.android.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class CountedSet<C> extends HashMap<C,Integer> 
{
	  private static final long serialVersionUID = 5092809703906258574L;
	  
	  public CountedSet()
	  {
	    super();
	  }

	  public CountedSet(Collection<? extends C> c)
	  {
	    this();
	    addAll(c);
	  }

	  /**
	   * Returns the new count and rejects a negative count. Adding 0 to an absent key stores
	   * nothing and returns 0, while adding 0 to a present key re-stores its unchanged count.
	   */
	  public int add(C object, int count)
	  {
	    if (count < 0)
	    {
	      throw new IllegalArgumentException("Negative value " + count);
	    }
	    int total = get(object) + count;
	    if (total != 0)
	    {
	      put(object, total);
	    }
	    else
	    {
	      return 0;
	    }
	    return total;
	  }

	  public boolean add(C object)
	  {
	    // True only when the element was already present: the first add of "a" yields a count of 1
	    // and returns false, and the second yields 2 and returns true.
	    return add(object, 1) > 1;
	  }
	  
	  @Override
	  public Integer get(Object key)
	  {
	    Integer v = super.get(key);
	    return (v == null) ? 0 : v;
	  }

	  // true only if every element was already present
	  public boolean addAll(Collection<? extends C> c)
	  {
	    boolean zero = true;
	    for (C object : c)
	    {
	      zero &= add(object);
	    }
	    return zero;
	  }

	  public boolean contains(Object obj)
	  {
	    return get(obj) > 0;
	  }

	  public Iterator<C> iterator()
	  {
	    return keySet().iterator();
	  }

	  public Object[] toArray()
	  {
	    return keySet().toArray();
	  }

	  public <T> T[] toArray(T[] a)
	  {
	    return keySet().toArray(a);
	  }

	  public boolean containsAll(Collection<?> c)
	  {
	    return keySet().containsAll(c);
	  }

	  public boolean retainAll(Collection<?> c)
	  {
	    return keySet().retainAll(c);
	  }

	  public boolean removeAll(Collection<?> c)
	  {
	    return keySet().removeAll(c);
	  }
}
