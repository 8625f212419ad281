package me.android.tools.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs calls of a service off the caller's thread. A proxy made by {@link #proxy} runs every
 * method whose last parameter is an {@link Observer} on a background thread and hands the
 * outcome to that observer through the executor given to the constructor (the UI thread in the
 * activities); all other methods run inline.
 */
public class Async {

	/**
	 * Receives the outcome of a background call: the method's return value, or what it threw.
	 */
	public interface Observer<T> {
		void onResult(T result);

		void onError(Throwable error);
	}

	private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

	/** One pool shared by all Async instances; idle threads die after a minute. */
	private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Async-" + THREAD_COUNT.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});

	private final Executor uiExecutor;

	public Async(Executor uiExecutor) {
		this.uiExecutor = uiExecutor;
	}

	/**
	 * Wraps target in a proxy of the given interface. Observer methods return null (0 or false
	 * for primitives) at once; their real result arrives later through the observer.
	 */
	public <T> T proxy(Class<T> type, final T target) {
		Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				Class<?>[] params = method.getParameterTypes();
				if (params.length == 0 || !Observer.class.isAssignableFrom(params[params.length - 1]))
					return invokeInline(target, method, args);
				runInBackground(target, method, args, (Observer<?>) args[args.length - 1]);
				return defaultValue(method.getReturnType());
			}
		});
		return type.cast(proxy);
	}

	private static Object invokeInline(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private void runInBackground(final Object target, final Method method, final Object[] args, final Observer<?> observer) {
		BACKGROUND.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final Object result = method.invoke(target, args);
					deliverResult(observer, result);
				} catch (InvocationTargetException e) {
					deliverError(observer, e.getCause() != null ? e.getCause() : e);
				} catch (Throwable t) {
					deliverError(observer, t);
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void deliverResult(final Observer<?> observer, final Object result) {
		if (observer == null) return;
		uiExecutor.execute(new Runnable() {
			@Override
			public void run() {
				((Observer<Object>) observer).onResult(result);
			}
		});
	}

	private void deliverError(final Observer<?> observer, final Throwable error) {
		if (observer == null) {
			error.printStackTrace();
			return;
		}
		uiExecutor.execute(new Runnable() {
			@Override
			public void run() {
				observer.onError(error);
			}
		});
	}

	private static Object defaultValue(Class<?> type) {
		if (!type.isPrimitive() || type == void.class) return null;
		if (type == boolean.class) return Boolean.FALSE;
		if (type == char.class) return Character.valueOf((char) 0);
		if (type == byte.class) return Byte.valueOf((byte) 0);
		if (type == short.class) return Short.valueOf((short) 0);
		if (type == int.class) return Integer.valueOf(0);
		if (type == long.class) return Long.valueOf(0L);
		if (type == float.class) return Float.valueOf(0f);
		return Double.valueOf(0d);
	}
}
