// Stand-in for the native game engine, Java side: the JNI stand-in in stubs/native reports every
// call it receives here, and asks here what to answer for the natives that return a value.
package stub.engine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Engine {
	private static final List<String> sCalls = new ArrayList<String>();
	private static final List<String> sThreads = new ArrayList<String>();
	private static final Map<String, Boolean> sAnswers = new HashMap<String, Boolean>();

	private Engine() {
	}

	/**
	 * Called by the JNI library: records "name(arg, ...)" with the calling thread and prints it.
	 */
	public static void received(String name, Object... args) {
		StringBuilder text = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			text.append(i == 0 ? "" : ", ").append(describe(args[i], 0));
		}
		String call = text.append(')').toString();
		synchronized (Engine.class) {
			sCalls.add(call);
			sThreads.add(Thread.currentThread().getName());
			System.out.println("engine: " + call);
			Engine.class.notifyAll();
		}
	}

	/**
	 * Called by the JNI library for the natives that return a value; false unless set.
	 */
	public static synchronized boolean answer(String name) {
		Boolean value = sAnswers.get(name);
		return value != null && value;
	}

	/**
	 * Sets what the engine answers to a native such as GameServiceUsing or AdjustUsing.
	 */
	public static synchronized void setAnswer(String name, boolean value) {
		sAnswers.put(name, value);
	}

	public static synchronized List<String> calls() {
		return new ArrayList<String>(sCalls);
	}

	/**
	 * The name of the thread each call of calls() came on, in the same order.
	 */
	public static synchronized List<String> threads() {
		return new ArrayList<String>(sThreads);
	}

	public static synchronized void clear() {
		sCalls.clear();
		sThreads.clear();
	}

	/**
	 * Clears the calls and the answers.
	 */
	public static synchronized void reset() {
		clear();
		sAnswers.clear();
	}

	/**
	 * Waits up to millis for a call that starts with prefix; returns it, or null.
	 */
	public static synchronized String waitFor(String prefix, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			for (String call : sCalls) {
				if (call.startsWith(prefix)) {
					return call;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			Engine.class.wait(left);
		}
	}

	/**
	 * Values, enums and lists as text; objects of the app with their own toString by it, the
	 * others by their class name and fields (those holding values, lists or app objects).
	 */
	private static String describe(Object o, int depth) {
		if (o == null || o instanceof Number || o instanceof Boolean || o instanceof Enum) {
			return String.valueOf(o);
		}
		if (o instanceof String) {
			return "\"" + o + "\"";
		}
		if (o instanceof List) {
			StringBuilder text = new StringBuilder("[");
			for (Object item : (List<?>) o) {
				text.append(text.length() > 1 ? ", " : "").append(describe(item, depth));
			}
			return text.append(']').toString();
		}
		Class<?> type = o.getClass();
		if (!isApp(type) || depth > 2) {
			return type.getSimpleName();
		}
		try {
			Method toString = type.getMethod("toString");
			if (toString.getDeclaringClass() != Object.class) {
				return o.toString();
			}
		} catch (NoSuchMethodException e) {
		}
		StringBuilder text = new StringBuilder(type.getSimpleName()).append('{');
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
					continue;
				}
				try {
					f.setAccessible(true);
					Object value = f.get(o);
					if (value == null || value instanceof Number || value instanceof Boolean
							|| value instanceof Enum || value instanceof String
							|| value instanceof List || isApp(value.getClass())) {
						text.append(text.charAt(text.length() - 1) == '{' ? "" : ", ")
								.append(f.getName()).append('=').append(describe(value, depth + 1));
					}
				} catch (Exception e) {
				}
			}
		}
		return text.append('}').toString();
	}

	private static boolean isApp(Class<?> type) {
		return type.getName().startsWith("com.fenvimex.");
	}
}
