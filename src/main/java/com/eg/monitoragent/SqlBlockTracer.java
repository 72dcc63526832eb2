package com.eg.monitoragent;

/**
 * Per request thread: active while a traced SQL call runs, so that the JDBC calls it makes in
 * turn (pool wrappers delegating to the driver, MyBatis to JDBC) are not traced a second time.
 */
public class SqlBlockTracer {
	/**
	 * Plain field with no synchronization: an instance must stay with the one thread that uses it.
	 */
	private boolean active;

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}
}
