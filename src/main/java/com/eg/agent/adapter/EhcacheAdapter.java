package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Times an Ehcache get/put/remove/replace call as a POJO call of the cache class, with the POJO
 * advice of JmsMessageAdapter: pojoMethodBegin on entry, pojoMethodEnd on every exit,
 * recordPOJOException before a rethrow. No argument is read, so primitive first parameters such
 * as removeAll(boolean) are fine.
 */
public class EhcacheAdapter extends JmsMessageAdapter {

	public EhcacheAdapter(int access, MethodVisitor mv, String name, String desc, String className, int agentConfig) {
		// The super constructor takes className before name and desc, which is the reverse of this
		// constructor's order. The false selects the POJO hooks.
		super(access, mv, className, name, desc, false, "Ehcache");
	}
}
