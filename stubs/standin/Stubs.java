package standin;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * Part of the portal stand-in: java.lang.reflect.Proxy over the portal's interfaces, so that each
 * stand-in answers only the methods that are called; any other call answers its type's default.
 */
public class Stubs {
	public static final Object DEFAULT = new Object();

	public interface Answer {
		Object answer(String method, Object[] args) throws Throwable;
	}

	public static <T> T stub(Class<T> type, Answer answer) {
		return type.cast(Proxy.newProxyInstance(Stubs.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			Object[] a = args == null ? new Object[0] : args;
			if (method.getName().equals("equals") && a.length == 1) {
				return proxy == a[0];
			}
			if (method.getName().equals("hashCode") && a.length == 0) {
				return System.identityHashCode(proxy);
			}
			Object result = answer.answer(method.getName(), a);
			Class<?> returnType = method.getReturnType();
			return result != DEFAULT ? result : returnType.isPrimitive() && returnType != void.class ? Array.get(Array.newInstance(returnType, 1), 0) : null;
		}));
	}

	/** A model object whose getters and setters read and write the map. */
	public static <T> T bean(Class<T> type, Map<String, Object> values) {
		return stub(type, (method, args) -> {
			String property = method.replaceFirst("^(get|is|set)", "");
			property = property.isEmpty() ? method : Character.toLowerCase(property.charAt(0)) + property.substring(1);
			if (method.startsWith("set") && args.length == 1) {
				values.put(property, args[0]);
				return null;
			}
			if (method.equals("toString")) {
				return type.getSimpleName() + values;
			}
			return args.length == 0 && values.containsKey(property) ? values.get(property) : DEFAULT;
		});
	}
}
