/*
 * Keeps an int count per key in a LinkedHashMap, which fixes both iteration order and pick order.
 * get() draws one random long below the sum of the positive counts. It then walks the keys in
 * insertion order, subtracting each count until the draw goes negative. The class has no locking.
 */
package app.lazy;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Counts per key in insertion order. get() picks a key at random, with a chance proportional to
 * its count; keys with a count of 0 or less are never picked.
 */
public class DefaultCollectionChain<T> implements CollectionChain<T> {

	private final Map<T, Integer> counts = new LinkedHashMap<>();

	@Override
	public void addCount(T key, int count) {
		// Integer::sum never returns null, so merge never removes a key; adding 2 and then -2
		// leaves the key present with count 0.
		counts.merge(key, count, Integer::sum);
	}

	@Override
	public void putCounts(Map<T, Integer> counts) {
		// putAll replaces existing counts instead of adding to them.
		this.counts.putAll(counts);
	}

	/**
	 * Each element adds 1 to its own count.
	 */
	@Override
	public void addAll(Collection<T> collection) {
		for (T element : collection) {
			add(element);
		}
	}

	@Override
	public void add(T obj) {
		addCount(obj, 1);
	}

	@Override
	public void removeAll(Collection<T> collection) {
		// Removes keys whatever their counts are.
		counts.keySet().removeAll(collection);
	}

	@Override
	public void clear() {
		counts.clear();
	}

	@Override
	public boolean remove(T key) {
		return counts.remove(key) != null;
	}

	@Override
	public boolean retainAll(Collection<T> collection) {
		// Returns true only when at least one key was dropped.
		return counts.keySet().retainAll(collection);
	}

	@Override
	public boolean isEmpty() {
		return counts.isEmpty();
	}

	/**
	 * Counts distinct keys, not the sum of their counts.
	 */
	@Override
	public int size() {
		return counts.size();
	}

	/**
	 * Returns null when no key has a count above 0.
	 */
	@Override
	public T get() {
		// The sum is kept in a long so that many large counts cannot overflow int.
		long total = 0;
		for (int count : counts.values()) {
			total += Math.max(count, 0);
		}
		if (total == 0) {
			return null;
		}
		// With a=3 and b=1 the total is 4. Draws 0 to 2 leave a negative after subtracting 3, so
		// they pick a. Draw 3 reaches 0 at a and -1 at b, so it picks b. That gives a 3 to 1
		// ratio.
		long pick = ThreadLocalRandom.current().nextLong(total);
		for (Map.Entry<T, Integer> entry : counts.entrySet()) {
			pick -= Math.max(entry.getValue(), 0);
			if (pick < 0) {
				return entry.getKey();
			}
		}
		return null;
	}
}
