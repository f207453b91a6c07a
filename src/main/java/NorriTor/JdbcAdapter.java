/*
 * Builds a dynamic proxy for a JDBC interface and routes each call to the targets in the order
 * given to wrap. The first target that can take the call runs it, and a target's own exception is
 * rethrown unchanged.
 */
package NorriTor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Presents plain objects as a JDBC interface. A call goes to the first target that has it: a public
 * method of the same name and parameter types, or the interface method itself on a target that
 * implements the interface. A method no target has is not supported.
 */
public class JdbcAdapter implements InvocationHandler {

	private final Object[] targets;

	private JdbcAdapter(Object[] targets) {
		this.targets = targets;
	}

	public static <T> T wrap(Class<T> type, Object... targets) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new JdbcAdapter(targets)));
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		for (Object target : targets) {
			Method impl = method;
			// Object methods such as toString and equals also arrive here, and every target is an
			// Object, so they always go to the first target.
			if (!method.getDeclaringClass().isInstance(target)) {
				try {
					impl = target.getClass().getMethod(method.getName(), method.getParameterTypes());
				} catch (NoSuchMethodException e) {
					continue;
				}
			}
			try {
				return impl.invoke(target, args);
			} catch (InvocationTargetException e) {
				// Unwraps the reflection wrapper so callers see the target's own SQLException or
				// other exception.
				throw e.getCause();
			}
		}
		if (method.isDefault())
			return InvocationHandler.invokeDefault(proxy, method, args);
		throw new SQLFeatureNotSupportedException(method.getName() + " is not supported.");
	}
}
