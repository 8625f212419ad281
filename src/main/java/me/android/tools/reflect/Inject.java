package me.android.tools.reflect;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Binds an activity's annotated members to the views of its content view, by name.
 * A field {@code @Inject.Content TextView calle;} gets the view with id {@code calle}; a method
 * {@code @Inject.Listener void calle_OnClick(View)} becomes that view's click listener, and
 * {@code @Inject.Listener boolean calle_OnEditorAction(TextView, int, KeyEvent)} its editor action
 * listener. Calling it again rebinds, so it may run after every setContentView.
 */
public class Inject {

	/** Marks a field that receives the view whose id name equals the field name. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Content {
	}

	/** Marks a method named {@code <id>_OnClick} or {@code <id>_OnEditorAction}. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Listener {
	}

	static final String ON_CLICK = "_OnClick";
	static final String ON_EDITOR_ACTION = "_OnEditorAction";

	/**
	 * target must be an Activity whose content view is set. Views missing from the layout leave
	 * their fields as they are and their listeners unbound.
	 */
	public static void into(Object target) {
		if (!(target instanceof Activity))
			throw new IllegalArgumentException("Inject.into needs an Activity, got " + target);
		Activity activity = (Activity) target;
		Set<String> boundFields = new HashSet<String>();
		Set<String> boundMethods = new HashSet<String>();
		for (Class<?> c = target.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Content.class) && boundFields.add(field.getName()))
					bindField(activity, field);
			}
			for (Method method : c.getDeclaredMethods()) {
				// the most derived declaration wins; invoking it dispatches to overrides anyway
				if (method.isAnnotationPresent(Listener.class) && boundMethods.add(method.getName()))
					bindListener(activity, method);
			}
		}
	}

	private static boolean isFrameworkClass(Class<?> c) {
		String name = c.getName();
		return name.startsWith("android.") || name.startsWith("java.");
	}

	private static View findView(Activity activity, String idName) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		return id == 0 ? null : activity.findViewById(id);
	}

	private static void bindField(Activity activity, Field field) {
		View view = findView(activity, field.getName());
		if (view == null) return;
		if (!field.getType().isInstance(view))
			throw new IllegalStateException("View '" + field.getName() + "' is a " + view.getClass().getName()
					+ ", but field " + field.getDeclaringClass().getName() + "." + field.getName()
					+ " needs a " + field.getType().getName());
		try {
			field.setAccessible(true);
			field.set(activity, view);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void bindListener(final Activity activity, final Method method) {
		String name = method.getName();
		Class<?>[] params = method.getParameterTypes();
		method.setAccessible(true);
		if (name.endsWith(ON_CLICK) && params.length == 1 && params[0] == View.class) {
			View view = findView(activity, name.substring(0, name.length() - ON_CLICK.length()));
			if (view == null) return;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					call(activity, method, v);
				}
			});
		} else if (name.endsWith(ON_EDITOR_ACTION) && params.length == 3 && params[0] == TextView.class
				&& params[1] == int.class && params[2] == KeyEvent.class) {
			View view = findView(activity, name.substring(0, name.length() - ON_EDITOR_ACTION.length()));
			if (!(view instanceof TextView)) return;
			((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					Object handled = call(activity, method, v, actionId, event);
					return handled instanceof Boolean && (Boolean) handled;
				}
			});
		} else {
			throw new IllegalStateException("Unknown listener " + method.getDeclaringClass().getName() + "." + name);
		}
	}

	/** Calls the handler, passing on what it throws (checked exceptions wrapped). */
	private static Object call(Object target, Method method, Object... args) {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			if (cause instanceof Error) throw (Error) cause;
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
