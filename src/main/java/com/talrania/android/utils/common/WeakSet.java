/*
 * Keeps a set of objects through weak references in a concurrent queue, so being in the set never
 * stops an object from being garbage collected. Lookups, removals, bulk retains, array copies and
 * iteration walk the queue in order and drop references whose object is already gone, so entries
 * disappear lazily rather than when they are collected. Uniqueness rests on equals: add calls
 * contains first and only appends when no live entry matches. The bulk methods loop over the
 * single-item ones.
 */
package com.talrania.android.utils.common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A very simple implementation of a <code>Set</code> interface which supports weak references to its items. This means
 * the items in the set are held by a weak reference, so they may be garbage collected at any time.
 *
 * @param <T> the type this set should be bound to
 */
public class WeakSet<T> implements Set<T> {
	
	/**
	 * Looks one element ahead: next holds the live object to hand out and nextRef its reference,
	 * so hasNext answers without touching the queue; lastRef keeps the reference last returned,
	 * for remove.
	 */
	private static class WeakIterator<T> implements Iterator<T> {
		
		private final Iterator<WeakReference<T>> source;
		private T next = null;
		private WeakReference<T> nextRef = null;
		private WeakReference<T> lastRef = null;
		
		private WeakIterator(Iterator<WeakReference<T>> source) {
			this.source = source;
			// Prefetching here means an iterator over a queue of only collected entries reports no
			// elements at once and has already pruned them.
			this.next = advance();
		}

		/**
		 * Returns the next object still reachable, removing cleared references from the queue on
		 * the way, or null once the queue is exhausted; holding it in a local keeps it from being
		 * collected before the caller stores it.
		 */
		private T advance() {
			while(source.hasNext()) {
				WeakReference<T> ref = source.next();
				T val = ref.get();
				if(val != null) {
					nextRef = ref;
					return val;
				} else
					source.remove();
			}
			return null;
		}

		@Override
		public boolean hasNext() {
			return next != null;
		}

		@Override
		public T next() {
			// The value and lastRef are taken before advancing because advance overwrites next and
			// nextRef; past the end ret is null.
			T ret = next;
			lastRef = nextRef;
			next = advance();
			return ret;
		}

		@Override
		public void remove() {
			// Clearing the reference makes the entry dead, so the next walk of the queue by
			// contains, remove or another iterator prunes it.
			lastRef.clear();
			lastRef = null;
		}
	}

	/**
	 * Weakly consistent iteration lets every method remove entries while walking and tolerates
	 * concurrent changes.
	 */
	private final ConcurrentLinkedQueue<WeakReference<T>> references = new ConcurrentLinkedQueue<WeakReference<T>>();
	
	@Override
	public boolean add(T object) {
		// Example: adding a string equal to one already held returns false; once that earlier
		// object has been collected, the same call appends a new reference.
		if(!contains(object))
			return references.add(new WeakReference<T>(object));
		else
			return false;
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		boolean changed = false;
		for(T item : collection) {
			if(add(item))
				changed = true;
		}
		return changed;
	}

	@Override
	public void clear() {
		references.clear();
	}

	@Override
	public boolean contains(Object object) {
		Iterator<WeakReference<T>> it = references.iterator();
		while(it.hasNext()) {
			WeakReference<T> ref = it.next();
			if(ref == null) continue;
			
			T val = ref.get();
			// Dead references are dropped while searching, so a lookup also shrinks the queue.
			if(val == null)
				it.remove();
			else if(val.equals(object))
				return true;
		}
		return false;
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		for(Object item : collection) {
			if(!contains(item))
				return false;
		}
		return true;
	}

	@Override
	public boolean isEmpty() {
		return references.isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		return new WeakIterator<T>(references.iterator());
	}

	@Override
	public boolean remove(Object object) {
		Iterator<WeakReference<T>> it = references.iterator();
		while(it.hasNext()) {
			WeakReference<T> ref = it.next();
			if(ref == null) continue;
			
			T val = ref.get();
			if(val == null)
				it.remove();
			else if(val.equals(object)) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		boolean changed = false;
		for(Object item : collection) {
			if(remove(item))
				changed = true;
		}
		return changed;
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		Iterator<WeakReference<T>> it = references.iterator();
		boolean changed = false;
		
		while(it.hasNext()) {
			WeakReference<T> ref = it.next();
			T val = ref.get();
			if(val == null) {
				it.remove();
				continue;
			}
			
			// Membership uses the argument collection's own contains; dropping dead entries alone
			// does not count as a change.
			if(!collection.contains(val)) {
				it.remove();
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public int size() {
		// Counts stored references, including any whose object has been collected but not yet
		// pruned, so it can exceed what iteration yields.
		return references.size();
	}

	@Override
	public Object[] toArray() {
		// size() only presizes the list; collected entries are skipped, so the array can be
		// shorter.
		List<T> objects = new ArrayList<T>(size());
		Iterator<WeakReference<T>> it = references.iterator();
		
		while(it.hasNext()) {
			WeakReference<T> ref = it.next();
			T val = ref.get();
			if(val == null) {
				it.remove();
				continue;
			}
			objects.add(val);
		}
		
		return objects.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		// Builds the Object array first, then copies it into the caller's array, which is replaced
		// by a new one when too small.
		return Arrays.asList(toArray()).toArray(array);
	}
}
