/*
 * Base for the Robolectric tests of the app. Before each test the default locale is set to English
 * and the statics of MainActivity and HangmanScreen are cleared, so every test starts as a new
 * process would. start launches MainActivity through its launch intent. The helpers walk the view
 * tree of the activity, or of the game dialog while it shows, and read the drawn text through
 * reflection. click, choose and back each run queued main-looper work afterwards, and after each
 * test the background thread is stopped and joined.
 */
package zenrorel.playhangman;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

/** Starts MainActivity as the launcher does, on a fresh process state, and reads its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	ActivityController<MainActivity> controller;

	@Before
	public void englishDevice() {
		Locale.setDefault(Locale.ENGLISH);
		freshProcess();
	}

	/**
	 * The statics outlive an activity within one JVM, so clearing them imitates a process death
	 * while the saved preferences stay.
	 */
	static void freshProcess() {
		MainActivity.instance = null;
		MainActivity.gameData = null;
		MainActivity.gameBoard = null;
		MainActivity.screenState = 0;
		MainActivity.gameMode = 1;
		MainActivity.consentGiven = false;
		HangmanScreen.syllableList = null;
	}

	@After
	public void stopThread() throws InterruptedException {
		BackgroundThread thread = MainActivity.backgroundThread;
		MainActivity.backgroundThread = null;
		if (thread != null) {
			thread.stopThread();
			thread.join();
		}
	}

	/**
	 * Any earlier activity is torn down first; setup() takes the new one through create, start,
	 * resume and visible.
	 */
	MainActivity start() {
		stopLastProcess();
		android.content.Context context = RuntimeEnvironment.getApplication();
		android.content.Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		idle();
		return controller.get();
	}

	/** A new process: the statics go, the saved preferences stay. */
	void stopLastProcess() {
		if (controller != null)
			controller.pause().stop().destroy();
		controller = null;
		freshProcess();
	}

	/**
	 * Runs only 20 ms of queued work; longer posted delays, such as the lost-word animation, need
	 * an explicit longer idle.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/**
	 * Reads a field declared on the object's own class only, not an inherited one; a missing field
	 * fails the test.
	 */
	static Object get(Object object, String name) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The text a BigTextView or AutoSizeTextView draws. */
	static String text(View view) {
		// Newlines become spaces so a multi-line hint can be matched as one line.
		return ((String) get(view, "text")).replace('\n', ' ');
	}

	static void collect(View view, ArrayList<View> views) {
		views.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), views);
	}

	/** The views on the activity, or on the game dialog while it is open. */
	static ArrayList<View> views() {
		ArrayList<View> views = new ArrayList<>();
		collect(root(), views);
		return views;
	}

	static ArrayList<String> texts() {
		ArrayList<String> texts = new ArrayList<>();
		for (View view : views())
			if (view instanceof BigTextView || view instanceof AutoSizeTextView)
				texts.add(text(view));
		return texts;
	}

	static View root() {
		MainActivity activity = MainActivity.instance;
		if (activity.gameDialog != null && activity.gameDialog.isShowing())
			return activity.gameDialog.getWindow().getDecorView();
		return activity.getWindow().getDecorView();
	}

	/**
	 * Takes the first AutoSizeTextView with exactly this text and a listener, so greyed, used
	 * letters are never clicked.
	 */
	static void click(String text) {
		for (View view : views())
			if (view instanceof AutoSizeTextView && text(view).equals(text) && view.hasOnClickListeners()) {
				view.performClick();
				idle();
				return;
			}
		throw new AssertionError("no control " + text + " in " + texts());
	}

	/** Picks the row of the list on screen whose text holds the given text. */
	static void choose(String text) {
		for (View view : views())
			if (view instanceof android.widget.ListView) {
				android.widget.ListView list = (android.widget.ListView) view;
				for (int i = 0; i < list.getAdapter().getCount(); i++)
					if (list.getAdapter().getItem(i).toString().contains(text)) {
						list.performItemClick(null, i, i);
						idle();
						return;
					}
			}
		throw new AssertionError("no row " + text);
	}

	static void back() {
		// The dialog gets the key whenever it exists, even if it is no longer showing.
		if (MainActivity.instance.gameDialog != null)
			MainActivity.instance.gameDialog.onBackPressed();
		else
			MainActivity.instance.onBackPressed();
		idle();
	}

	/**
	 * Clicks each distinct letter once, at its first position, unless it was already guessed; for
	 * example APPLE clicks A, P, L and E.
	 */
	static GameState solveLetters() {
		GameState word = currentWord();
		for (int i = 0; i < word.word.length(); i++) {
			String letter = word.word.substring(i, i + 1);
			if (word.word.indexOf(letter) == i && !((String) get(MainActivity.gameBoard, "guessed")).contains(letter))
				click(letter);
		}
		return word;
	}

	/**
	 * Read from MainActivity.gameBoard, the object holding the round fields; it is null once the
	 * category has no word left.
	 */
	static GameState currentWord() {
		return (GameState) get(MainActivity.gameBoard, "word");
	}

	static android.content.SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("default", 0);
	}
}
