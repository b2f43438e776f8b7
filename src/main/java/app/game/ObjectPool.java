/*
 * Reuses objects to cut allocation: obtain returns the most recently recycled object or asks the
 * factory for a new one, and recycle keeps at most capacity objects.
 */
package app.game;

import java.util.ArrayList;
import java.util.List;

public class ObjectPool {
	private final ObjectFactory factory;
	private final int capacity;
	private final List pool;

	public ObjectPool(ObjectFactory factory, int capacity) {
		this.factory = factory;
		this.capacity = capacity;
		pool = new ArrayList(capacity);
	}

	public void recycle(Object o) {
		if (pool.size() < capacity) pool.add(o);
	}

	public Object obtain() {
		if(pool.size() == 0)
			return factory.create();
		else
			return pool.remove(pool.size() - 1);
	}

	public interface ObjectFactory {
		Object create();
	}
}
