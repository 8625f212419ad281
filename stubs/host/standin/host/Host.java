/*
 * Stand-in for the Android host under Robolectric (the device's activity manager and its screen):
 * it starts the manifest's MAIN/LAUNCHER activity, then each activity the app itself starts, as a
 * device would, runs the main looper while the app's background work answers, and reads the
 * screen a person would see. Used by the start command (StartApp) and by the tests.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Host {

	/** Activities not yet destroyed, oldest first; the last one is on screen. */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	public Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER activity. */
	public Activity launch() {
		return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		Class<? extends Activity> type;
		try {
			type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).get().getClass() == type) {
					while (stack.size() > i) {
						remove(stack.get(stack.size() - 1));
					}
					break;
				}
			}
		}
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
			if (top.get().getClass() == type && singleTop(intent)) {
				top.newIntent(intent);
				idle();
				return top.get();
			}
			top.pause().stop();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
		stack.add(c);
		c.setup();
		idle();
		return c.get();
	}

	/** A singleTop activity on top gets the intent through onNewIntent, as the activity manager does. */
	private boolean singleTop(Intent intent) {
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
			return true;
		}
		try {
			return app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void remove(ActivityController<? extends Activity> c) {
		stack.remove(c);
		try {
			if (!c.get().isFinishing()) {
				c.get().finish();
			}
			c.pause().stop().destroy();
		} catch (RuntimeException e) {
			// already past that state
		}
	}

	/** Ends the app as the device does when it reclaims the process: every screen is destroyed. */
	public void kill() {
		while (!stack.isEmpty()) {
			remove(stack.get(stack.size() - 1));
		}
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs what is due on the main looper, then follows activities started or finished. */
	public boolean idle() {
		shadowOf(Looper.getMainLooper()).idle();
		boolean moved = false;
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (next.getComponent() == null) {
				// another app's screen (the dialer, the camera): not this host's to show
				continue;
			}
			start(next);
			moved = true;
		}
		for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
			if (c.get().isFinishing()) {
				boolean wasTop = c == stack.get(stack.size() - 1);
				remove(c);
				if (wasTop && !stack.isEmpty()) {
					stack.get(stack.size() - 1).restart().resume();
				}
				moved = true;
			}
		}
		if (moved) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return moved;
	}

	/** Lets the app and the servers work, in real time, until the condition holds. */
	public boolean await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Waits until the given screen is on top, or fails telling what is on screen instead. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T await(final Class<T> screen, long millis) {
		if (!await(() -> screen.isInstance(current()), millis)) {
			throw new AssertionError("expected " + screen.getSimpleName() + " but the screen is " + screen());
		}
		return (T) current();
	}

	/** Lets real time pass while the main looper runs. */
	public void settle(long millis) {
		await(() -> false, millis);
	}

	/** Moves the device clock on, so delayed work of the app (polls, alarms) runs. */
	public void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		idle();
	}

	public <V extends View> V view(String idName) {
		Activity a = current();
		int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
		V v = a.findViewById(id);
		if (v == null) {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) {
				v = d.findViewById(id);
			}
		}
		if (v == null) {
			throw new AssertionError("no view " + idName + " on " + screen());
		}
		return v;
	}

	public void click(String idName) {
		view(idName).performClick();
		idle();
	}

	/** Taps the button on screen (or in its dialog) that shows the text. */
	public void clickText(String text) {
		android.widget.Button b = button(current().getWindow().getDecorView(), text);
		Dialog d = ShadowDialog.getLatestDialog();
		if (b == null && d != null && d.isShowing()) {
			b = button(d.getWindow().getDecorView(), text);
		}
		if (b == null) {
			throw new AssertionError("no button " + text + " on " + screen());
		}
		b.performClick();
		idle();
	}

	private static android.widget.Button button(View v, String text) {
		if (v instanceof android.widget.Button && ((android.widget.Button) v).getText().toString().equals(text)) {
			return (android.widget.Button) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				android.widget.Button b = button(g.getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	public void type(String idName, String text) {
		View v = view(idName);
		if (!(v instanceof EditText)) {
			v = findEditText(v);
		}
		((EditText) v).setText(text);
	}

	private static EditText findEditText(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				EditText e = findEditText(g.getChildAt(i));
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}

	public void back() {
		current().onBackPressed();
		idle();
	}

	/** Presses a button of the dialog on screen: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
	public void answer(int which) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof android.app.AlertDialog) {
			((android.app.AlertDialog) d).getButton(which).performClick();
		} else {
			((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
		}
		idle();
	}

	/** What a person sees: the activity on top, its visible texts, an open dialog and the last toast. */
	public String screen() {
		Activity a = current();
		StringBuilder sb = new StringBuilder(a == null ? "(no activity)" : a.getClass().getSimpleName());
		if (a != null) {
			texts(a.getWindow().getDecorView(), sb);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			sb.append("\n  dialog:");
			texts(d.getWindow().getDecorView(), sb);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			sb.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String s = t.getText().toString();
			if (s.isEmpty() && t.getHint() != null) {
				s = "(" + t.getHint() + ")";
			}
			if (t.getError() != null) {
				s += " !" + t.getError();
			}
			if (!s.isEmpty()) {
				sb.append(v instanceof android.widget.Button ? " [" + s + "]" : " | " + s);
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), sb);
			}
		}
	}
}
