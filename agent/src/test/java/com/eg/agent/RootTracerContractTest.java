/*
 * Collects every RootTracer call that the adapters insert across a set of sample classes and
 * checks that each names a public static method declared on RootTracer with the same descriptor.
 * Each SAMPLES row is split into class, superclass, interfaces and methods; a superclass outside
 * java/ gets an empty stub, then the sample is built and woven through one shared Weaving. The
 * woven classes are never defined: only name-and-descriptor strings are compared, so a hook with a
 * mismatched descriptor, or one whose method is not public static, is reported by name.
 */
package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Weaves one sample class per adapter family (host class names and descriptors) and checks that
 * every RootTracer call the woven code makes exists as a public static method with that descriptor.
 */
class RootTracerContractTest {

	/**
	 * S is the String type descriptor and REQ the HTTP request and response parameter pair, both
	 * spliced into method descriptors in SAMPLES.
	 */
	private static final String S = "Ljava/lang/String;", REQ = "Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;";

	/** class | super (empty: Object) | interfaces | methods */
	private static final String[] SAMPLES = {
			"t/Filter||javax/servlet/Filter|doFilter(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V init(Ljavax/servlet/FilterConfig;)V",
			"t/Servlet||javax/servlet/Servlet|service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V init(Ljavax/servlet/ServletConfig;)V",
			"t/Jsp||javax/servlet/jsp/HttpJspPage|_jspService(" + REQ + ")V init(Ljavax/servlet/ServletConfig;)V",
			"javax/faces/webapp/FacesServlet|||service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V init(Ljavax/servlet/ServletConfig;)V render(Ljavax/faces/context/FacesContext;)V",
			"org/springframework/web/servlet/DispatcherServlet|||doService(" + REQ + ")V render(Lorg/springframework/web/servlet/ModelAndView;" + REQ + ")V",
			"org/apache/struts/action/RequestProcessor|||process(" + REQ + ")V",
			"t/Dispatcher||javax/servlet/RequestDispatcher|forward(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V",
			"t/Response||javax/servlet/ServletResponse|sendError(ILjava/lang/String;)V setStatus(I)V getWriter()Ljava/io/PrintWriter; getOutputStream()Ljavax/servlet/ServletOutputStream;",
			"t/Conn||java/sql/Connection|commit()V prepareStatement(" + S + ")Ljava/sql/PreparedStatement;",
			"com/mysql/Conn||java/sql/Connection|rollback()V prepareCall(" + S + ")Ljava/sql/CallableStatement;",
			"t/Stmt||java/sql/Statement|execute(" + S + ")Z executeBatch()[I cancel()V close()V",
			"t/PStmt||java/sql/PreparedStatement|execute()Z executeUpdate(" + S + ")I executeBatch()[I close()V getResultSet()Ljava/sql/ResultSet;",
			"com/mysql/Stmt||java/sql/Statement|executeQuery()Ljava/sql/ResultSet; addBatch(" + S + ")V executeBatch()[I close()V",
			"net/sourceforge/jtds/Stmt||java/sql/Statement|executeUpdate(" + S + "ZZ)I executeBatch()[I close()V",
			"t/Http|java/net/HttpURLConnection||connect()V getInputStream()Ljava/io/InputStream; getOutputStream()Ljava/io/OutputStream; getErrorStream()Ljava/io/InputStream;",
			"org/apache/http/impl/client/CloseableHttpClient|||execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;)Lorg/apache/http/client/methods/CloseableHttpResponse; execute(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
			"org/apache/commons/httpclient/HttpClient|||executeMethod(Lorg/apache/commons/httpclient/HttpMethod;)I",
			"org/apache/axis/client/Call|||invoke()V",
			"org/apache/cxf/endpoint/ClientImpl|||invoke(Lorg/apache/cxf/service/model/BindingOperationInfo;[Ljava/lang/Object;Ljava/util/Map;Lorg/apache/cxf/message/Exchange;)[Ljava/lang/Object;",
			"org/apache/cxf/interceptor/ServiceInvokerInterceptor|||handleMessage(Lorg/apache/cxf/message/Message;)V",
			"t/Soap|javax/xml/soap/SOAPConnection||call(Ljavax/xml/soap/SOAPMessage;Ljava/lang/Object;)Ljavax/xml/soap/SOAPMessage;",
			"sun/rmi/server/UnicastRef|||invoke(Ljava/rmi/Remote;Ljava/lang/reflect/Method;[Ljava/lang/Object;J)Ljava/lang/Object;",
			"t/Bean_WLStub|||find(" + S + ")Ljava/lang/Object;",
			"t/Receiver|org/jboss/ejb/client/EJBReceiver||processInvocation(Lorg/jboss/ejb/client/EJBClientInvocationContext;Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V",
			"t/Ibm||org/omg/PortableInterceptor/ClientRequestInterceptor|send_request(Lorg/omg/PortableInterceptor/ClientRequestInfo;)V",
			"t/WlRef||weblogic/rmi/extensions/server/RemoteReference|invoke(Ljava/rmi/Remote;Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;[Ljava/lang/Object;Ljava/lang/reflect/Method;)Ljava/lang/Object;",
			"t/Listener||javax/jms/MessageListener|onMessage(Ljavax/jms/Message;)V",
			"t/JmsSession||javax/jms/Session,java/lang/Runnable|createProducer(Ljavax/jms/Destination;)Ljavax/jms/MessageProducer; createConsumer(Ljavax/jms/Destination;)Ljavax/jms/MessageConsumer; createSender(Ljavax/jms/Queue;)Ljavax/jms/QueueSender; createSubscriber(Ljavax/jms/Topic;)Ljavax/jms/TopicSubscriber; run()V close()V",
			"t/JmsConn||javax/jms/Connection|createSession(ZI)Ljavax/jms/Session;",
			"t/JmsProducer||javax/jms/MessageProducer|send(Ljavax/jms/Message;)V send(Ljavax/jms/Destination;Ljavax/jms/Message;)V",
			"t/JmsConsumer||javax/jms/MessageConsumer|receive()Ljavax/jms/Message;",
			"t/Mongo||com/mongodb/client/internal/OperationExecutor|execute(Lcom/mongodb/operation/ReadOperation;Lcom/mongodb/ReadPreference;)Ljava/lang/Object;",
			"t/Coll||com/mongodb/client/MongoCollection|drop()V",
			"redis/clients/jedis/Connection|||sendCommand(Lredis/clients/jedis/Protocol$Command;[[B)Lredis/clients/jedis/Connection; getBulkReply()Ljava/lang/String;",
			"com/sun/jndi/ldap/LdapCtx|||c_search(Ljavax/naming/Name;" + S + "Ljavax/naming/directory/SearchControls;Lcom/sun/jndi/toolkit/ctx/Continuation;)Ljavax/naming/NamingEnumeration; c_lookup(Ljavax/naming/Name;Lcom/sun/jndi/toolkit/ctx/Continuation;)Ljava/lang/Object; c_bind(Ljavax/naming/Name;Ljava/lang/Object;Lcom/sun/jndi/toolkit/ctx/Continuation;)V c_modifyAttributes(Ljavax/naming/Name;I[Ljavax/naming/directory/Attribute;Lcom/sun/jndi/toolkit/ctx/Continuation;)V",
			"t/Smtp|javax/mail/Transport||sendMessage(Ljavax/mail/Message;[Ljavax/mail/Address;)V",
			"t/Handler||org/apache/ibatis/executor/statement/StatementHandler|update(Ljava/sql/Statement;)I",
			"t/Flow|org/mule/construct/AbstractPipeline||process(Lorg/mule/api/MuleEvent;)Lorg/mule/api/MuleEvent;",
			"net/sf/ehcache/Cache|||get(Ljava/lang/Object;)Lnet/sf/ehcache/Element; removeAll(Z)V",
			"java/lang/Thread|||start()V join(J)V run()V", "t/Worker|java/lang/Thread||run()V", };

	@Test
	void everyHookTheAdaptersEmitExistsOnRootTracer() throws Exception {
		// One loader serves every row, so a stub written for one row stays in its map for the rows
		// after it.
		Weaving w = new Weaving();
		// A set, so a hook emitted by several samples is checked once.
		Set<String> calls = new HashSet<String>();
		for (String sample : SAMPLES) {
			// Split on |: class, superclass (empty means Object), comma-separated interfaces and
			// space-separated methods; a plain split keeps the empty middle fields because the
			// last field, the methods, is never empty.
			String[] f = sample.split("\\|");
			String superName = f[1].isEmpty() ? "java/lang/Object" : f[1];
			// A superclass outside java/, such as org/mule/construct/AbstractPipeline, gets an
			// empty stub extending Object; interfaces are not stubbed, and t/Worker's
			// java/lang/Thread needs no stub.
			if (!superName.startsWith("java/")) {
				w.sample(Opcodes.V1_8, superName, "java/lang/Object", null);
			}
			// A null interface array means none; t/JmsSession, for example, gets both
			// javax/jms/Session and java/lang/Runnable.
			byte[] woven = w.weave(w.sample(Opcodes.V1_8, f[0], superName, f[2].isEmpty() ? null : f[2].split(","), f[3].split(" ")));
			// A null result means no adapter matched the sample, and the failure names the class.
			assertNotNull(woven, f[0]);
			calls.addAll(Weaving.tracerCalls(woven));
		}
		Set<String> declared = new HashSet<String>();
		// Only public static methods declared on RootTracer itself count; inherited ones are not
		// looked at.
		for (Method m : Class.forName("com.eg.agent.trace.RootTracer").getDeclaredMethods()) {
			if (Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers())) {
				// Type.getMethodDescriptor gives the same descriptor text that tracerCalls
				// records, so the two "name desc" strings compare directly.
				declared.add(m.getName() + " " + Type.getMethodDescriptor(m));
			}
		}
		// What remains are calls with no matching method, such as a hook whose parameter types
		// differ from the declared one.
		calls.removeAll(declared);
		assertTrue(calls.isEmpty(), "missing on RootTracer: " + calls);
	}
}
