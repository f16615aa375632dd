/*
 * Declares a Supplier that also holds keys with per-key counts, with methods to add, remove and
 * retain elements, adjust counts and query size.
 */
package app.lazy;

import java.util.Collection;
import java.util.Map;
import java.util.function.Supplier;

public interface CollectionChain<T> extends Supplier<T> {

    void addCount(T key, int count);
	
	void putCounts(Map<T, Integer> counts);
	
	void addAll(Collection<T> collection);
	
	void add(T obj);

	void removeAll(Collection<T> collection);

	void clear();

	boolean remove(T key);

	boolean retainAll(Collection<T> collection);

	boolean isEmpty();

	int size();

}
