/*
 * Decides for each class being loaded whether to rewrite it, and with which visitor. transform
 * skips null names, com/eg/ classes, bootstrap classes unless bootVisible, and calls made on a
 * thread already inside transform or isTarget; it then skips interfaces, module descriptors,
 * excluded classes and direct Proxy subclasses, gathers all supertypes from class files through a
 * shared header cache, and asks select for a visitor. A chosen class is written by
 * LoaderClassWriter, whose common-superclass lookup uses the same cache. isTarget makes the same
 * choice for a loaded class by reflection.
 */
package com.eg.agent;

import com.eg.agent.visitor.AdapterDispatchVisitor;
import com.eg.agent.visitor.BaseClassVisitor;
import com.eg.agent.visitor.EhcacheMethodVisitor;
import com.eg.agent.visitor.GenericMethodVisitor;
import com.eg.agent.visitor.HttpClientVisitor;
import com.eg.agent.visitor.JmsListenerVisitor;
import com.eg.agent.visitor.JsfVisitor;
import com.eg.agent.visitor.JspVisitor;
import com.eg.agent.visitor.MyBatisStatementVisitor;
import com.eg.agent.visitor.ServletFilterVisitor;
import com.eg.monitoragent.CustomPointCutRegistry;
import com.eg.monitoragent.DiscoveryUtils;
import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassWriter;
import com.eg.org.objectweb.asm.Opcodes;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Field;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one transformer: picks a visitor by class name and supertypes (read from class bytes, never
 * by loading classes), reads with EXPAND_FRAMES, writes with COMPUTE_FRAMES (COMPUTE_MAXS for class
 * files older than Java 6, which have no frames and may hold JSR/RET), and leaves the class
 * unchanged (null) on any error, for com/eg/**, for dynamic proxies (they only forward to their
 * handler; the driver's object behind one is rewritten) and for excluded classes.
 */
public class BtmClassTransformer implements ClassFileTransformer {

	/**
	 * Ends the supertype walk and is the fallback common superclass.
	 */
	private static final String OBJECT = "java/lang/Object";
	/**
	 * A class with any of these among its supertypes gets JMS dispatch.
	 */
	private static final List<String> JMS_TYPES = Arrays.asList("javax/jms/Connection", "javax/jms/ConnectionFactory",
			"javax/jms/Session", "javax/jms/MessageProducer", "javax/jms/MessageConsumer", "javax/jms/JMSContext");
	/**
	 * Matched by exact class name.
	 */
	private static final List<String> WEB_SERVICE_CLASSES = Arrays.asList("org/apache/axis/client/Call",
			"org/apache/cxf/endpoint/ClientImpl", "org/apache/cxf/interceptor/ServiceInvokerInterceptor");

	/** Supertype headers read so far: internal name -> {super name, interfaces...}, plus access. */
	private final Map<String, Object[]> headers = new ConcurrentHashMap<String, Object[]>();
	/**
	 * Set for the duration of transform or isTarget, so a class loaded by this thread during that
	 * work is passed over.
	 */
	private final ThreadLocal<Boolean> busy = new ThreadLocal<Boolean>();
	private final boolean bootVisible;

	/** bootVisible: RootTracer is on the bootstrap path, so boot classes may be rewritten too. */
	public BtmClassTransformer(boolean bootVisible) {
		this.bootVisible = bootVisible;
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
			byte[] bytes) {
		// A null loader means the bootstrap loader.
		if (className == null || className.startsWith("com/eg/") || loader == null && !bootVisible
				|| busy.get() != null) {
			return null;
		}
		busy.set(Boolean.TRUE);
		try {
			ClassReader cr = new ClassReader(bytes);
			int access = cr.getAccess();
			// The Proxy check looks only at the direct superclass.
			if ((access & (Opcodes.ACC_INTERFACE | Opcodes.ACC_MODULE)) != 0 || AgentFilter.isExcluded(className)
					|| "java/lang/reflect/Proxy".equals(cr.getSuperName())) {
				return null;
			}
			Set<String> types = new HashSet<String>();
			// The class's own name is in the set, so a class that implements a type by itself
			// matches the same contains tests.
			types.add(className);
			collect(loader, cr.getSuperName(), cr.getInterfaces(), types);
			BaseClassVisitor visitor = select(className, types);
			if (visitor == null) {
				return null;
			}
			// Own header cached once a visitor is chosen, saving a resource read when a subclass
			// or frame computation asks for it later.
			headers.put(className, new Object[] { access, cr.getSuperName(), cr.getInterfaces() });
			ClassWriter cw = new LoaderClassWriter(cr, loader);
			// Declared flag fields are passed only when an already loaded class is redefined; the
			// excluded-method map may be null.
			visitor.init(cw, className, access, Opcodes.ASM8, AgentFilter.getExcludedMethods(className),
					redefined == null ? null : flagFields(redefined));
			cr.accept(visitor, ClassReader.EXPAND_FRAMES);
			return cw.toByteArray();
		} catch (Throwable t) {
			Log.logger.warn("Class {} left unchanged: {}", className, t.toString());
			return null;
		} finally {
			// Cleared in finally so the next load on this thread is handled.
			busy.remove();
		}
	}

	/** Whether an already loaded class is one this transformer rewrites (for retransformation). */
	public boolean isTarget(Class<?> c) {
		String name = c.getName().replace('.', '/');
		if (c.isInterface() || c.isArray() || c.isPrimitive() || name.startsWith("com/eg/")
				|| c.getClassLoader() == null && !bootVisible) {
			return false;
		}
		// as in transform: a class loaded from in here (a props parse among them) is not transformed
		busy.set(Boolean.TRUE);
		try {
			Set<String> types = new HashSet<String>();
			collect(c, types);
			// Type set here comes from reflection, since the class is already loaded.
			return !AgentFilter.isExcluded(name) && select(name, types) != null;
		} finally {
			busy.remove();
		}
	}

	/**
	 * types.add returns false for a type already seen, which stops revisiting shared interfaces; a
	 * null superclass ends the recursion.
	 */
	private static void collect(Class<?> c, Set<String> types) {
		if (c != null && types.add(c.getName().replace('.', '/'))) {
			collect(c.getSuperclass(), types);
			for (Class<?> i : c.getInterfaces()) {
				collect(i, types);
			}
		}
	}

	/** Adds every supertype reachable from the given direct supertypes. */
	private void collect(ClassLoader loader, String superName, String[] interfaces, Set<String> types) {
		// Used as a stack: the last added name is taken next.
		ArrayList<String> todo = new ArrayList<String>();
		if (superName != null) {
			todo.add(superName);
		}
		todo.addAll(Arrays.asList(interfaces));
		while (!todo.isEmpty()) {
			String name = todo.remove(todo.size() - 1);
			// A seen name or Object is not read; Object still ends up in types.
			if (!types.add(name) || OBJECT.equals(name)) {
				continue;
			}
			Object[] header = header(loader, name);
			// A class file not found leaves that name in types with its own supertypes unknown.
			if (header != null) {
				if (header[1] != null) {
					todo.add((String) header[1]);
				}
				todo.addAll(Arrays.asList((String[]) header[2]));
			}
		}
	}

	/** {access, super name, interfaces} of a class from its class file, or null if not found. */
	private Object[] header(ClassLoader loader, String name) {
		Object[] header = headers.get(name);
		if (header != null) {
			return header;
		}
		InputStream in = null;
		try {
			in = loader != null ? loader.getResourceAsStream(name + ".class")
					: ClassLoader.getSystemResourceAsStream(name + ".class");
			if (in == null) {
				return null;
			}
			ClassReader cr = new ClassReader(in);
			header = new Object[] { cr.getAccess(), cr.getSuperName(), cr.getInterfaces() };
			headers.put(name, header);
			return header;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				Log.logger.debug("close failed for {}", name);
			}
		}
	}

	/**
	 * Declared fields only, not inherited ones, whose names start with the flag prefix.
	 */
	private static Set<String> flagFields(Class<?> c) {
		Set<String> names = new HashSet<String>();
		for (Field f : c.getDeclaredFields()) {
			if (f.getName().startsWith(DiscoveryUtils.FLAG_FIELD_PREFIX)) {
				names.add(f.getName());
			}
		}
		return names;
	}

	/**
	 * First match wins, so order matters: a JSP page is also a javax Servlet and must be tested
	 * before the Servlet branch; DispatcherServlet is named before it for the same reason; a class
	 * that is both Servlet and Filter gets ServletFilterVisitor.
	 */
	private static BaseClassVisitor select(String name, Set<String> t) {
		if (t.contains("javax/servlet/jsp/HttpJspPage")) {
			return new JspVisitor();
		} else if (name.equals("javax/faces/webapp/FacesServlet") || t.contains("javax/faces/lifecycle/Lifecycle")) {
			return new JsfVisitor();
		} else if (name.equals("org/springframework/web/servlet/DispatcherServlet")) {
			return dispatch(AdapterDispatchVisitor.SPRING);
		} else if (t.contains("javax/servlet/Servlet")) {
			return new ServletFilterVisitor();
		} else if (t.contains("javax/servlet/Filter")) {
			return dispatch(AdapterDispatchVisitor.FILTER);
		} else if (name.equals("org/apache/struts/action/RequestProcessor") || name.equals("org/apache/struts2/dispatcher/Dispatcher")) {
			return dispatch(AdapterDispatchVisitor.STRUTS);
		} else if (t.contains("javax/servlet/RequestDispatcher")) {
			return dispatch(AdapterDispatchVisitor.DISPATCHER);
		} else if (t.contains("javax/servlet/ServletResponse") && !name.startsWith("javax/servlet/")) {
			// the javax.servlet wrappers only delegate to the container's response
			return dispatch(AdapterDispatchVisitor.RESPONSE);
		}
		// MySQL classes get their own Connection and Statement kinds.
		boolean mysql = name.startsWith("com/mysql/");
		// Connection is tested before Statement, so a class implementing both gets connection
		// dispatch.
		if (t.contains("java/sql/Connection")) {
			return dispatch(mysql ? AdapterDispatchVisitor.MYSQL_CONNECTION : AdapterDispatchVisitor.CONNECTION);
		} else if (t.contains("java/sql/Statement")) {
			// jTDS comes before MySQL, then PreparedStatement, then plain Statement; a
			// PreparedStatement also has Statement among its supertypes, which is why it reaches
			// this branch.
			return dispatch(name.startsWith("net/sourceforge/jtds/") ? AdapterDispatchVisitor.JTDS_STATEMENT
					: mysql ? AdapterDispatchVisitor.MYSQL_STATEMENT
					: t.contains("java/sql/PreparedStatement") ? AdapterDispatchVisitor.PREPARED_STATEMENT
					: AdapterDispatchVisitor.STATEMENT);
		} else if (t.contains("java/net/HttpURLConnection") || t.contains("org/apache/http/impl/client/CloseableHttpClient")
				|| name.equals("org/apache/commons/httpclient/HttpClient")) {
			return new HttpClientVisitor();
		} else if (WEB_SERVICE_CLASSES.contains(name) || t.contains("javax/xml/soap/SOAPConnection")) {
			return dispatch(AdapterDispatchVisitor.WEB_SERVICE);
		} else if (name.equals("sun/rmi/server/UnicastRef")) {
			return dispatch(AdapterDispatchVisitor.RMI_REF);
		} else if (t.contains("java/rmi/server/RemoteStub")) {
			return dispatch(AdapterDispatchVisitor.RMI_STUB);
		} else if (t.contains("javax/rmi/CORBA/Stub") || name.endsWith("_WLStub")) {
			return dispatch(AdapterDispatchVisitor.EJB_STUB);
		} else if (t.contains("org/jboss/ejb/client/EJBReceiver") || t.contains("org/omg/PortableInterceptor/ClientRequestInterceptor")
				|| t.contains("weblogic/rmi/extensions/server/RemoteReference")) {
			return new GenericMethodVisitor();
		} else if (t.contains("javax/jms/MessageListener")) {
			return new JmsListenerVisitor();
		}
		// JMS objects that are also Runnable get a separate kind.
		for (String type : JMS_TYPES) {
			if (t.contains(type)) {
				return dispatch(t.contains("java/lang/Runnable") ? AdapterDispatchVisitor.JMS_RUNNABLE : AdapterDispatchVisitor.JMS);
			}
		}
		if (t.contains("com/mongodb/client/internal/OperationExecutor") || t.contains("com/mongodb/OperationExecutor")
				|| t.contains("com/mongodb/client/MongoCollection") || t.contains("com/mongodb/client/MongoDatabase")) {
			return dispatch(AdapterDispatchVisitor.MONGO);
		} else if (name.equals("redis/clients/jedis/Connection")) {
			return dispatch(AdapterDispatchVisitor.REDIS);
		} else if (name.equals("com/sun/jndi/ldap/LdapCtx")) {
			return dispatch(AdapterDispatchVisitor.LDAP);
		} else if (t.contains("javax/mail/Transport")) {
			return dispatch(AdapterDispatchVisitor.MAIL);
		} else if (t.contains("org/apache/ibatis/executor/statement/StatementHandler")) {
			return new MyBatisStatementVisitor();
		} else if (t.contains("org/mule/construct/AbstractPipeline")) {
			return dispatch(AdapterDispatchVisitor.MULE);
		} else if (name.equals("net/sf/ehcache/Cache")) {
			return new EhcacheMethodVisitor();
		} else if (name.equals("java/lang/Thread") || t.contains("java/lang/Thread") && !name.startsWith("java/")
				&& !name.startsWith("jdk/") && !name.startsWith("sun/")) {
			// the JDK's own thread subclasses (reference handler, finalizer, ...) are left alone
			return dispatch(AdapterDispatchVisitor.THREAD);
		} else if (CustomPointCutRegistry.getInstance().hasPointCutClass(name) || BaseClassVisitor.hasMeasures(name)) {
			return dispatch(AdapterDispatchVisitor.POJO);
		}
		// Null leaves the class unchanged.
		return null;
	}

	private static BaseClassVisitor dispatch(int kind) {
		return new AdapterDispatchVisitor(kind);
	}

	/** Finds common superclasses from class files of the defining loader, never by loading. */
	private class LoaderClassWriter extends ClassWriter {
		private final ClassLoader loader;

		LoaderClassWriter(ClassReader cr, ClassLoader loader) {
			// Bytes 6 and 7 of a class file hold its major version; below Java 6 only maxes are
			// computed.
			super(cr, cr.readShort(6) < Opcodes.V1_6 ? ClassWriter.COMPUTE_MAXS : ClassWriter.COMPUTE_FRAMES);
			this.loader = loader;
		}

		@Override
		protected String getCommonSuperClass(String type1, String type2) {
			// Collects type1 and its superclasses, then walks up from type2 until one is in that
			// chain: with C extends B and D extends B, type1 C and type2 D give B.
			List<String> chain = superChain(type1);
			if (chain == null) {
				return OBJECT;
			}
			// An unreadable superclass of type2 ends the walk, giving Object.
			for (String type = type2; type != null; type = superOf(type)) {
				if (chain.contains(type)) {
					return type;
				}
			}
			return OBJECT;
		}

		/** type and its superclasses, or null when type is an interface or cannot be read. */
		private List<String> superChain(String type) {
			List<String> chain = new ArrayList<String>();
			for (; type != null; type = superOf(type)) {
				Object[] header = header(loader, type);
				// header[0] holds the access flags; an interface in the chain makes the answer
				// Object.
				if (header == null || ((Integer) header[0] & Opcodes.ACC_INTERFACE) != 0) {
					return null;
				}
				chain.add(type);
			}
			return chain;
		}

		private String superOf(String type) {
			Object[] header = header(loader, type);
			return header == null ? null : (String) header[1];
		}
	}
}
