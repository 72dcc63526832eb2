/*
 * Instruments one class's methods according to a fixed kind code. visit loads the custom point-cut
 * methods for className, which init must already have set, because the name parameter is not used
 * for the lookup. visitMethod gets the next visitor's method visitor and passes it to adapt. adapt
 * returns a kind-specific adapter when the method's name and descriptor match, or null. On null,
 * wrapMethod adds the point-cut and measure wrappers instead. An adapted method therefore never
 * also gets the point-cut or measure wrappers.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.ConnectionAdapter;
import com.eg.agent.adapter.EjbCommonExitAdapter;
import com.eg.agent.adapter.JavaMailMethodAdviceAdapter;
import com.eg.agent.adapter.JdbcConnectionAdapter;
import com.eg.agent.adapter.JdbcStatementAdapter;
import com.eg.agent.adapter.JmsMethodAdviceAdapter;
import com.eg.agent.adapter.LdapMethodAdviceAdapter;
import com.eg.agent.adapter.MongoMethodAdviceAdapter;
import com.eg.agent.adapter.MuleMethodAdviceAdapter;
import com.eg.agent.adapter.PreparedStatementAdapter;
import com.eg.agent.adapter.RedisCommandAdapter;
import com.eg.agent.adapter.RequestDispatcherAdapter;
import com.eg.agent.adapter.RmiMethodAdapter;
import com.eg.agent.adapter.ServletFilterAdapter;
import com.eg.agent.adapter.ServletResponseAdapter;
import com.eg.agent.adapter.SpringMethodAdapter;
import com.eg.agent.adapter.StatementAdapter;
import com.eg.agent.adapter.StatementAdapter2;
import com.eg.agent.adapter.StrutsMethodAdapter;
import com.eg.agent.adapter.ThreadMethodAdapter;
import com.eg.agent.adapter.WebServiceMethodAdapter;
import com.eg.monitoragent.CustomPointCutRegistry;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Applies the method adapters that no other visitor creates. The transformer picks the kind from
 * the class name and supertypes; each method then gets the adapter whose own name and descriptor
 * checks it meets, and any other method goes to the point-cut wrapper.
 */
public class AdapterDispatchVisitor extends BaseClassVisitor {

	/**
	 * Kind codes chosen by the caller. POJO and any unlisted value fall to adapt's default branch,
	 * so every method of such a class goes only to wrapMethod.
	 */
	public static final int POJO = 0, FILTER = 1, SPRING = 2, STRUTS = 3, DISPATCHER = 4, RESPONSE = 5,
			CONNECTION = 6, MYSQL_CONNECTION = 7, STATEMENT = 8, PREPARED_STATEMENT = 9, MYSQL_STATEMENT = 10,
			JTDS_STATEMENT = 11, WEB_SERVICE = 12, RMI_REF = 13, RMI_STUB = 14, EJB_STUB = 15, JMS = 16,
			JMS_RUNNABLE = 17, MONGO = 18, REDIS = 19, LDAP = 20, MAIL = 21, MULE = 22, THREAD = 23;

	/**
	 * Matched by name alone, so every overload is adapted. "close" appears here and in the JDBC
	 * and connection sets; which adapter it gets depends only on the kind.
	 */
	private static final Set<String> JMS_METHODS = new HashSet<String>(Arrays.asList("receive", "receiveNoWait",
			"createSession", "createContext", "createQueueSession", "createTopicSession", "createProducer", "send",
			"createConsumer", "close", "createSender", "createReceiver", "createSubscriber",
			"createDurableSubscriber", "createPublisher"));
	/**
	 * Descriptors are not checked, so execute(String) and execute(String, int) both get the
	 * statement adapter of the kind.
	 */
	private static final Set<String> JDBC_METHODS = new HashSet<String>(Arrays.asList("close", "cancel",
			"getResultSet", "executeBatch", "execute", "executeUpdate", "executeQuery", "addBatch"));
	/**
	 * Shared by CONNECTION and MYSQL_CONNECTION, which differ only in the adapter class they
	 * create.
	 */
	private static final Set<String> CONNECTION_METHODS = new HashSet<String>(Arrays.asList("commit", "close",
			"rollback", "prepareCall", "prepareStatement", "clientPrepareStatement", "serverPrepareStatement"));
	/**
	 * Has no closing parenthesis and is used as a prefix. A method whose first two parameters are
	 * the request and response matches, whatever further parameters or return type it has.
	 */
	private static final String SERVLET_ARGS = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;";
	/**
	 * Must equal the descriptor exactly; an invoke with any other signature is left to wrapMethod.
	 */
	private static final String RMI_INVOKE_DESC = "(Ljava/rmi/Remote;Ljava/lang/reflect/Method;[Ljava/lang/Object;J)Ljava/lang/Object;";

	/**
	 * Fixed for the visitor's life, so one instance serves classes of a single kind.
	 */
	private final int kind;

	public AdapterDispatchVisitor(int kind) {
		super(Opcodes.ASM8);
		this.kind = kind;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		// A null or empty list from the registry turns point-cuts off for this class; wrapMethod
		// checks the flag set on the next line.
		pointCutMethods = CustomPointCutRegistry.getInstance().getPointCutMethods(className);
		pointCutEnabled = pointCutMethods != null && pointCutMethods.size() > 0;
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// The next visitor's method visitor is fetched first so that the chosen adapter wraps it.
		// A null return means the method is dropped downstream and is returned as is.
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
		// Native and abstract methods have no code to rewrite. Names starting with "<" are <init>
		// and <clinit>.
		if (mv == null || (access & (ACC_NATIVE | ACC_ABSTRACT)) != 0 || name.startsWith("<")) {
			return mv;
		}
		MethodVisitor adapted = adapt(access, mv, name, desc);
		// wrapMethod repeats the same skip checks and returns mv unchanged when neither a
		// point-cut nor a measure names the method.
		return adapted != null ? adapted : wrapMethod(access, mv, name, desc);
	}

	/** The adapter for this method, or null when none of the kind's methods matches. */
	private MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		// Several kinds accept only instance methods; static methods of those classes fall back to
		// wrapMethod.
		boolean instance = (access & ACC_STATIC) == 0;
		switch (kind) {
		case FILTER:
			// && binds tighter than ||, so each name must be paired with its own exact descriptor.
			if (name.equals("doFilter") && desc.equals("(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V")
					|| name.equals("init") && desc.equals("(Ljavax/servlet/FilterConfig;)V")) {
				return new ServletFilterAdapter(access, mv, name, desc, className, agentConfig);
			}
			return null;
		case SPRING:
			if (name.equals("doService") || name.equals("render")) {
				return new SpringMethodAdapter(access, mv, name, desc, className, agentConfig);
			}
			return null;
		case STRUTS:
			if (instance && (name.equals("process") || name.equals("serviceAction")) && desc.startsWith(SERVLET_ARGS)) {
				return new StrutsMethodAdapter(access, mv, name, desc, className, agentConfig);
			}
			return null;
		case DISPATCHER:
			if ((name.equals("forward") || name.equals("include"))
					&& desc.equals("(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V")) {
				return new RequestDispatcherAdapter(access, mv, name, desc, className, agentConfig);
			}
			return null;
		case RESPONSE:
			// Status methods use the constructor without a mode. getWriter passes 1 and
			// getOutputStream passes 2, so the adapter can tell the two stream getters apart.
			if ((name.equals("sendError") || name.equals("setStatus")) && (desc.equals("(I)V") || desc.equals("(ILjava/lang/String;)V"))) {
				return new ServletResponseAdapter(access, mv, name, desc, className, agentConfig);
			} else if (name.equals("getWriter") && desc.equals("()Ljava/io/PrintWriter;")) {
				return new ServletResponseAdapter(access, mv, name, desc, className, agentConfig, 1);
			} else if (name.equals("getOutputStream") && desc.equals("()Ljavax/servlet/ServletOutputStream;")) {
				return new ServletResponseAdapter(access, mv, name, desc, className, agentConfig, 2);
			}
			return null;
		case CONNECTION:
			return CONNECTION_METHODS.contains(name) ? new JdbcConnectionAdapter(access, mv, name, desc, className, agentConfig) : null;
		case MYSQL_CONNECTION:
			return CONNECTION_METHODS.contains(name) ? new ConnectionAdapter(access, mv, name, desc, className, agentConfig) : null;
		case STATEMENT:
			return JDBC_METHODS.contains(name) ? new StatementAdapter2(access, mv, name, desc, className, agentConfig) : null;
		case PREPARED_STATEMENT:
			return JDBC_METHODS.contains(name) ? new PreparedStatementAdapter(access, mv, name, desc, className, agentConfig) : null;
		case MYSQL_STATEMENT:
			return JDBC_METHODS.contains(name) ? new StatementAdapter(access, mv, name, desc, className, agentConfig) : null;
		case JTDS_STATEMENT:
			return JDBC_METHODS.contains(name) ? new JdbcStatementAdapter(access, mv, name, desc, className, agentConfig) : null;
		case WEB_SERVICE:
			if (name.equals("invoke") || name.equals("call") || name.equals("handleMessage")) {
				return new WebServiceMethodAdapter(access, mv, name, desc, className, agentConfig);
			}
			return null;
		case RMI_REF:
			return name.equals("invoke") && desc.equals(RMI_INVOKE_DESC) ? new RmiMethodAdapter(access, mv, name, desc, className, access) : null;
		case RMI_STUB:
			// Every public instance method of a stub is adapted, whatever its name.
			return instance && (access & ACC_PUBLIC) != 0 ? new RmiMethodAdapter(access, mv, name, desc, className, access) : null;
		case EJB_STUB:
			// Every instance method of an EJB stub, public or not, gets the exit adapter.
			return instance ? new EjbCommonExitAdapter(access, mv, name, desc, className, agentConfig) : null;
		case JMS:
		case JMS_RUNNABLE:
			// The JMS names apply to both kinds, while run()V applies only to JMS_RUNNABLE. The
			// boolean tells the adapter which kind it is in.
			if (JMS_METHODS.contains(name) || kind == JMS_RUNNABLE && name.equals("run") && desc.equals("()V")) {
				return new JmsMethodAdviceAdapter(access, mv, name, desc, className, kind == JMS_RUNNABLE, agentConfig);
			}
			return null;
		case MONGO:
			// "(L" means the first parameter is an object type, so execute() with no parameters is
			// not matched. The flag pairs are (true, false) for execute and (false, true) for
			// drop.
			if (instance && name.equals("execute") && desc.startsWith("(L")) {
				return new MongoMethodAdviceAdapter(access, mv, name, desc, className, agentConfig, true, false);
			} else if (instance && name.equals("drop") && desc.equals("()V")) {
				return new MongoMethodAdviceAdapter(access, mv, name, desc, className, agentConfig, false, true);
			}
			return null;
		case REDIS:
			if (instance && name.equals("sendCommand") && desc.startsWith("(L")) {
				return new RedisCommandAdapter(access, mv, name, desc, className, agentConfig, true, false);
			} else if (instance && desc.startsWith("()") && (name.equals("getOne") || name.startsWith("get") && name.endsWith("Reply"))) {
				return new RedisCommandAdapter(access, mv, name, desc, className, agentConfig, false, true);
			}
			return null;
		case LDAP:
			// Computed before the instance check; a 0 result or a static method yields null.
			int type = ldapType(name);
			return instance && type > 0 ? new LdapMethodAdviceAdapter(access, mv, name, desc, className, agentConfig, type) : null;
		case MAIL:
			if (name.equals("send") || name.equals("sendMessage")) {
				return new JavaMailMethodAdviceAdapter(access, mv, name, desc, className, agentConfig);
			}
			return null;
		case MULE:
			if (instance && name.equals("process") && desc.startsWith("(Lorg/mule/api/MuleEvent;)")) {
				return new MuleMethodAdviceAdapter(access, mv, name, desc, className, agentConfig);
			}
			return null;
		case THREAD:
			// run()V matches in any class of this kind. start()V and join(J)V match only inside
			// java/lang/Thread itself; join() without arguments is not matched.
			if (name.equals("run") && desc.equals("()V") || className.equals("java/lang/Thread")
					&& (name.equals("start") && desc.equals("()V") || name.equals("join") && desc.equals("(J)V"))) {
				return new ThreadMethodAdapter(access, mv, name, desc, className, agentConfig);
			}
			return null;
		default:
			return null;
		}
	}

	/**
	 * LDAP operation kind of a com/sun/jndi/ldap/LdapCtx method: 1 search, 2 lookup, 3 bind and
	 * other writes of entries, 4 attribute reads and changes; 0 for the others.
	 */
	private static int ldapType(String name) {
		if (name.equals("c_search")) {
			return 1;
		} else if (name.equals("c_lookup")) {
			return 2;
		} else if (name.equals("c_bind") || name.equals("c_rebind") || name.equals("c_unbind") || name.equals("c_rename")
				|| name.equals("c_createSubcontext") || name.equals("c_destroySubcontext")) {
			return 3;
		} else if (name.equals("c_getAttributes") || name.equals("c_modifyAttributes")) {
			return 4;
		}
		// A 0 here makes adapt return null, so the method goes to wrapMethod.
		return 0;
	}
}
