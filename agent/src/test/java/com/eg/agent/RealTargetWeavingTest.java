package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Each adapter family on its real target class, read from the test class path (the framework jars
 * are test dependencies, the JDK's own classes come from the runtime), woven by the transformer
 * that EgJavaAgent registers, checked for the expected RootTracer hooks per method and then linked
 * in a child loader so that the verifier runs. Rows: class, then method(desc)=hook,hook...
 */
class RealTargetWeavingTest {

	/**
	 * Parameter lists shared by many rows; SQL is only the single-String parameter list, followed
	 * in each row by a return type, not a full descriptor.
	 */
	private static final String SR = "Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;";
	private static final String HSR = "Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;";
	private static final String SQL = "(Ljava/lang/String;)";

	/**
	 * Each row is the class's internal name followed by one or more name(desc)=hook,hook entries
	 * separated by spaces; the hooks listed must all appear among the calls found, and extra hooks
	 * still pass.
	 */
	@ParameterizedTest
	@ValueSource(strings = {
			"javax/servlet/http/HttpServlet service(" + SR + ")V=topComponentMethodBegin,topComponentMethodEnd",
			"org/apache/catalina/filters/SetCharacterEncodingFilter doFilter(" + SR + "Ljavax/servlet/FilterChain;)V=topComponentMethodBegin,recordEntryPointException",
			"org/apache/jasper/runtime/HttpJspBase init(Ljavax/servlet/ServletConfig;)V=initMethodEnd",
			"javax/faces/webapp/FacesServlet service(" + SR + ")V=topComponentMethodBegin init(Ljavax/servlet/ServletConfig;)V=initMethodEnd",
			"com/sun/faces/lifecycle/LifecycleImpl render(Ljavax/faces/context/FacesContext;)V=renderMethodBegin,methodEnd,recordEntryPointException",
			"org/springframework/web/servlet/DispatcherServlet doService(" + HSR + ")V=topComponentMethodBegin render(Lorg/springframework/web/servlet/ModelAndView;" + HSR + ")V=renderMethodBegin",
			"org/apache/struts/action/RequestProcessor process(" + HSR + ")V=topComponentMethodBegin,topComponentMethodEnd",
			"org/apache/struts2/dispatcher/Dispatcher serviceAction(" + HSR + "Lorg/apache/struts2/dispatcher/mapper/ActionMapping;)V=topComponentMethodBegin",
			"org/apache/catalina/core/ApplicationDispatcher forward(" + SR + ")V=requestDispatcherMethodBegin",
			"org/apache/catalina/connector/Response sendError(ILjava/lang/String;)V=responseMethodBegin getWriter()Ljava/io/PrintWriter;=getWriterMethodEnd getOutputStream()Ljavax/servlet/ServletOutputStream;=getOutputStreamMethodEnd",
			"org/h2/jdbc/JdbcConnection commit()V=jdbcCommitCloseRollbackMethodBegin,methodEnd prepareStatement" + SQL + "Ljava/sql/PreparedStatement;=jdbcPrepareCallPreparedStatmentMethodBegin,jdbcPrepareCallPreparedStatmentMethodEnd",
			"com/mysql/jdbc/ConnectionImpl serverPrepareStatement" + SQL + "Ljava/sql/PreparedStatement;=jdbcPrepareCallPreparedStatmentMethodBegin rollback()V=jdbcCommitCloseRollbackMethodBegin",
			"org/h2/jdbc/JdbcStatement executeQuery" + SQL + "Ljava/sql/ResultSet;=jtdsStatmentMethodBegin,jtdsStatmentMethodEnd executeBatch()[I=jdbcExecuteBatchMethodBegin,jdbcExecuteBatchMethodEnd",
			"org/h2/jdbc/JdbcPreparedStatement executeUpdate()I=jtdsCallableOrPreparedStatmentMethodBegin,jtdsCallableOrPreparedStatmentMethodEnd",
			"com/mysql/jdbc/StatementImpl executeUpdate" + SQL + "I=jtdsStatmentMethodBegin cancel()V=jdbcStatmentMethodBegin",
			"net/sourceforge/jtds/jdbc/JtdsStatement execute" + SQL + "Z=jtdsStatmentMethodBegin close()V=jdbcCloseMethodBegin",
			"sun/net/www/protocol/http/HttpURLConnection connect()V=httpUrlConnMethodBegin,httpUrlConnMethodEnd getInputStream()Ljava/io/InputStream;=httpStreamMethodBegin,inputStreamEnd",
			"org/apache/http/impl/client/CloseableHttpClient execute(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;=apacheHttpUriMethodBegin,apacheHttpMethodEnd",
			"org/apache/commons/httpclient/HttpClient executeMethod(Lorg/apache/commons/httpclient/HttpMethod;)I=apacheCommonHttpMethodBegin,apacheCommonHttpMethodEnd",
			"org/apache/axis/client/Call invoke()V=axisWebServiceMethodBegin,methodEnd",
			"org/apache/cxf/endpoint/ClientImpl invoke(Lorg/apache/cxf/service/model/BindingOperationInfo;[Ljava/lang/Object;Ljava/util/Map;Lorg/apache/cxf/message/Exchange;)[Ljava/lang/Object;=apacheCxfExitWebServiceMethodBegin",
			"org/apache/cxf/interceptor/ServiceInvokerInterceptor handleMessage(Lorg/apache/cxf/message/Message;)V=apacheCxfEntryWebServiceMethodBegin",
			"com/sun/xml/messaging/saaj/client/p2p/HttpSOAPConnection call(Ljavax/xml/soap/SOAPMessage;Ljava/lang/Object;)Ljavax/xml/soap/SOAPMessage;=soapWebServiceMethodBegin",
			"sun/rmi/server/UnicastRef invoke(Ljava/rmi/Remote;Ljava/lang/reflect/Method;[Ljava/lang/Object;J)Ljava/lang/Object;=rmiPointCutMethodBegin,methodEnd",
			"sun/rmi/registry/RegistryImpl_Stub lookup" + SQL + "Ljava/rmi/Remote;=rmiPointCutMethodBegin",
			"org/jboss/ejb/client/remoting/RemotingConnectionEJBReceiver processInvocation(Lorg/jboss/ejb/client/EJBClientInvocationContext;Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V=ejbExitJbossPointCutBegin",
			"org/apache/activemq/ActiveMQConnection createSession(ZI)Ljavax/jms/Session;=jmsMethodBegin,jmsConnectionMethodEnd close()V=jmsCloseMethod",
			"org/apache/activemq/ActiveMQSession createProducer(Ljavax/jms/Destination;)Ljavax/jms/MessageProducer;=jmsCreateProducerMethodEnd createSender(Ljavax/jms/Queue;)Ljavax/jms/QueueSender;=jmsCreateSenderOrCreateReceiverMethodEnd run()V=threadRunMethodBegin",
			"org/apache/activemq/ActiveMQMessageProducer send(Ljavax/jms/Destination;Ljavax/jms/Message;IIJ)V=jms2ProducerMethodBegin",
			"org/apache/activemq/ActiveMQMessageConsumer receive()Ljavax/jms/Message;=jmsConsumerMethodBegin",
			"com/mongodb/client/internal/MongoClientDelegate$DelegateOperationExecutor execute(Lcom/mongodb/operation/WriteOperation;Lcom/mongodb/ReadConcern;)Ljava/lang/Object;=mongoDBPointCutMethodBegin",
			"com/mongodb/client/internal/MongoCollectionImpl drop()V=mongoDBPointCutDropMethodBegin",
			"redis/clients/jedis/Connection sendCommand(Lredis/clients/jedis/Protocol$Command;[[B)Lredis/clients/jedis/Connection;=redisSendCommandMethodBegin,redisSendCommandMethodEnd getBulkReply()Ljava/lang/String;=redisReadCommandMethodBegin",
			"com/sun/jndi/ldap/LdapCtx c_lookup(Ljavax/naming/Name;Lcom/sun/jndi/toolkit/ctx/Continuation;)Ljava/lang/Object;=ldapPointCutType2MethodBegin c_unbind(Ljavax/naming/Name;Lcom/sun/jndi/toolkit/ctx/Continuation;)V=ldapPointCutType3MethodBegin",
			"com/sun/mail/smtp/SMTPTransport sendMessage(Ljavax/mail/Message;[Ljavax/mail/Address;)V=mailMethodBegin,methodEnd",
			"org/apache/ibatis/executor/statement/PreparedStatementHandler update(Ljava/sql/Statement;)I=iBatisMethodBegin,iBatisMethodEnd",
			"net/sf/ehcache/Cache get(Ljava/lang/Object;)Lnet/sf/ehcache/Element;=pojoMethodBegin,pojoMethodEnd removeAll(Z)V=pojoMethodBegin,recordPOJOException",
			"java/lang/Thread start()V=threadStartMethodBegin join(J)V=threadJoinMethodBegin,threadJoinMethodEnd run()V=threadRunMethodBegin,threadRunMethodEnd" })
	void realTargetGetsItsHooksAndVerifies(String row) throws Exception {
		// For the h2 JdbcConnection row, f[0] is the class and f[1], f[2] the commit and
		// prepareStatement entries; descriptors hold no spaces, so the split is exact.
		String[] f = row.split(" ");
		ClassLoader parent = getClass().getClassLoader();
		byte[] bytes;
		// The class file comes from the test loader's resources; a class absent from the class
		// path gives a null stream and fails with a NullPointerException on readAllBytes.
		try (InputStream in = parent.getResourceAsStream(f[0] + ".class")) {
			bytes = in.readAllBytes();
		}
		// Calls the same transform entry point an agent uses, passing the test loader, no class
		// being redefined and no protection domain.
		byte[] woven = new BtmClassTransformer(true).transform(parent, f[0], null, null, bytes);
		checkHooks(woven, f);
		if (!f[0].startsWith("java/")) {
			// java.* can be defined by the boot loader only; the woven Thread runs in TracingIT
			Class<?> c = Class.forName(f[0].replace('/', '.'), false, new Linker(parent, f[0], woven));
			// Reflecting the declared methods links the class, so a woven body that fails
			// verification throws here.
			c.getDeclaredMethods();
			// The parent could also supply this class, so checking the loader confirms the woven
			// bytes from Linker were used.
			assertSame(Linker.class, c.getClassLoader().getClass());
		}
	}

	/** Hosts that Maven Central does not serve: a class with the host's name and descriptors. */
	@ParameterizedTest
	@ValueSource(strings = {
			"weblogic/rmi/internal/BasicRemoteRef||weblogic/rmi/extensions/server/RemoteReference invoke(Ljava/rmi/Remote;Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;[Ljava/lang/Object;Ljava/lang/reflect/Method;)Ljava/lang/Object;=ejbExitWeblogicPointCutBegin,methodEnd",
			"com/ibm/rmi/pi/ClientInterceptor||org/omg/PortableInterceptor/ClientRequestInterceptor send_request(Lorg/omg/PortableInterceptor/ClientRequestInfo;)V=ejbExitWebspherePointCutBegin",
			"com/acme/Order_1036_WLStub|| find(Ljava/lang/String;)Ljava/lang/Object;=ejbExitCommonPointCutBegin,methodEnd",
			"org/omg/stub/com/acme/_Order_Stub|javax/rmi/CORBA/Stub| find(Ljava/lang/String;)Ljava/lang/Object;=ejbExitCommonPointCutBegin",
			"org/mule/construct/Flow|org/mule/construct/AbstractPipeline| process(Lorg/mule/api/MuleEvent;)Lorg/mule/api/MuleEvent;=mulePointCutMethodBegin,mulePointCutMethodEnd",
			"com/acme/OrderListener||javax/jms/MessageListener onMessage(Ljavax/jms/Message;)V=topComponentMethodBegin,topComponentMethodEnd",
			"com/acme/ServletAndFilter|javax/servlet/GenericServlet|javax/servlet/Filter doFilter(" + SR + "Ljavax/servlet/FilterChain;)V=topComponentMethodBegin,topComponentMethodEnd",
			"com/acme/Worker|java/lang/Thread| run()V=threadRunMethodBegin,threadRunMethodEnd" })
	void hostNamedClassGetsItsHooksAndVerifies(String row) throws Exception {
		// f[0] holds class|super|interfaces; the remaining parts are method entries as in the
		// real-target rows.
		String[] f = row.split(" ");
		// The -1 limit keeps trailing empty fields: com/acme/Order_1036_WLStub|| gives three parts
		// with empty super and interfaces, where a plain split would leave one and c[2] would be
		// out of range.
		String[] c = f[0].split("\\|", -1);
		Weaving w = new Weaving();
		String superName = c[1].isEmpty() ? "java/lang/Object" : c[1];
		// Lists the supertypes to check, e.g. javax/servlet/GenericServlet,javax/servlet/Filter
		// for ServletAndFilter, or just java/lang/Object when both fields are empty.
		for (String type : (superName + (c[2].isEmpty() ? "" : "," + c[2])).split(",")) {
			// Types the parent already has, such as java/lang/Object or java/lang/Thread, are left
			// alone; only absent ones get a stub.
			if (w.getResource(type + ".class") == null) {
				// The superclass becomes a class extending Object, so the sample's constructor has
				// a no-arg super constructor to call; an interface gets a null super name, which
				// sample turns into an interface.
				w.sample(Opcodes.V1_8, type, type.equals(superName) ? "java/lang/Object" : null, null);
			}
		}
		// Strips each =hooks suffix, so commit()V=a,b becomes commit()V, the form sample expects.
		String[] methods = new String[f.length - 1];
		for (int i = 1; i < f.length; i++) {
			methods[i - 1] = f[i].substring(0, f[i].indexOf('='));
		}
		byte[] woven = w.weave(w.sample(Opcodes.V1_8, c[0], superName, c[2].isEmpty() ? null : new String[] { c[2] }, methods));
		checkHooks(woven, f);
		w.define(c[0], woven);
	}

	/**
	 * f[0] only appears in failure messages; f[1] onward are the name(desc)=hooks entries.
	 */
	private static void checkHooks(byte[] woven, String[] f) {
		// A null from the transformer means the class was left unchanged.
		assertNotNull(woven, f[0] + " was not rewritten");
		Map<String, Set<String>> hooks = hooksByMethod(woven);
		for (int i = 1; i < f.length; i++) {
			String method = f[i].substring(0, f[i].indexOf('='));
			// A method missing from the woven class gives null, and the message then reads "has
			// null".
			Set<String> found = hooks.get(method);
			// Takes the text after the =, e.g. the two names from
			// commit()V=jdbcCommitCloseRollbackMethodBegin,methodEnd, and requires only that both
			// appear.
			assertTrue(found != null && found.containsAll(Arrays.asList(f[i].substring(method.length() + 1).split(","))),
					f[0] + "." + method + " has " + found);
		}
	}

	/** "name(desc)" -> names of the RootTracer methods it calls. */
	private static Map<String, Set<String>> hooksByMethod(byte[] bytes) {
		// Keyed by name plus descriptor, the same name(desc) text the rows use, so lookups need no
		// reformatting.
		final Map<String, Set<String>> hooks = new HashMap<String, Set<String>>();
		new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
			@Override
			public MethodVisitor visitMethod(int a, String n, String d, String s, String[] e) {
				final Set<String> calls = new HashSet<String>();
				// The entry is added before any instruction is seen, so a method with no tracer
				// calls maps to an empty set rather than being absent.
				hooks.put(n + d, calls);
				return new MethodVisitor(Opcodes.ASM9) {
					@Override
					public void visitMethodInsn(int op, String owner, String name, String desc, boolean itf) {
						// Only calls owned by RootTracer count; every other invocation in the
						// woven body is ignored.
						if (owner.equals(Weaving.TRACER)) {
							calls.add(name);
						}
					}
				};
			}
		}, 0);
		return hooks;
	}

	/**
	 * Defines the woven class, and the unwoven classes of its package family (first two name parts,
	 * so that package-private and module-internal supertypes stay in one runtime package and module),
	 * itself; everything else comes from the parent.
	 */
	private static final class Linker extends ClassLoader {
		/**
		 * Binary name of the woven class, e.g. org.h2.jdbc.JdbcConnection.
		 */
		private final String target;
		/**
		 * First two name parts plus a dot, org.h2. for that example; the trailing dot keeps a
		 * package such as org.h2x from matching, and a name with fewer than two parts would fail
		 * in the constructor.
		 */
		private final String family;
		private final byte[] woven;

		Linker(ClassLoader parent, String internalName, byte[] woven) {
			super(parent);
			this.target = internalName.replace('/', '.');
			String[] parts = target.split("\\.");
			this.family = parts[0] + "." + parts[1] + ".";
			this.woven = woven;
		}

		/**
		 * synchronized keeps two threads from defining the same family class at once.
		 */
		@Override
		protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Names outside the family go through normal parent-first delegation.
			if (!name.equals(target) && !name.startsWith(family)) {
				return super.loadClass(name, resolve);
			}
			// A family class is defined at most once; asking again returns the same Class, where a
			// second definition would throw LinkageError.
			Class<?> c = findLoadedClass(name);
			if (c != null) {
				return c;
			}
			// The target gets the woven bytes; every other family class gets its original bytes
			// read through the parent's resources.
			byte[] b = woven;
			if (!name.equals(target)) {
				try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
					if (in == null) {
						throw new ClassNotFoundException(name);
					}
					b = in.readAllBytes();
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
			// Defining here rather than in the parent puts the family classes in this loader's
			// runtime package, so package-private access between them still links.
			return defineClass(name, b, 0, b.length);
		}
	}
}
