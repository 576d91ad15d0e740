/*
 * Tests MainActivity's launch behaviour by starting it through start() and then reading its views,
 * dialogs, started intents and stored preferences. The rate-prompt test reuses the same
 * preferences across its launches, so each step relies on the launch count and the "pref_app_rate"
 * flag left by the one before. The menu tests use a RoboMenu, and its contents depend on whether a
 * package named com.android.vending is installed. A "firebase.test.lab" system setting switches
 * the activity into a mode with no dialogs, ads or menu.
 */
package zenrorel.playhangman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;


/** The start, the rate prompt, the menu and Test Lab mode. Run alone, it is the program's start. */
public class StartTest extends AppTest {

	@Test
	public void launcherStartShowsTheGameView() {
		MainActivity activity = start();
		System.out.println("Game view: " + texts());
		assertEquals(0, MainActivity.screenState);
		assertEquals("en", activity.languageManager.getSelectedCode());
		assertTrue(texts().containsAll(java.util.Arrays.asList("Fruits", "0/9", "Letters", "Syllables", "Category")));
	}

	/**
	 * Stores a launch count, starts the activity and returns the first AlertDialog still showing,
	 * or null when none is showing.
	 */
	private AlertDialog rateDialogAtLaunch(long launchCount) {
		preferences().edit().putLong("pref_launch_count", launchCount).commit();
		start();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing())
				return (AlertDialog) dialog;
		return null;
	}

	@Test
	public void ratePromptComesOnTheTenthLaunchWithThreeAnswers() {
		// A stored 8 becomes 9 after the start, so the start adds one before any check; a stored 9
		// becomes the tenth launch and shows the prompt.
		assertNull(rateDialogAtLaunch(8));
		assertEquals(9, preferences().getLong("pref_launch_count", 0));
		stopLastProcess();
		AlertDialog dialog = rateDialogAtLaunch(9);
		assertNotNull(dialog);

		// The neutral answer leaves "pref_app_rate" true, so the prompt shows again at the
		// twentieth launch.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertTrue(preferences().getBoolean("pref_app_rate", true));

		dialog = rateDialogAtLaunch(19);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent market = shadowOf(MainActivity.instance).getNextStartedActivity();
		assertEquals("market://details?id=zenrorel.playhangman", market.getDataString());
		assertFalse(preferences().getBoolean("pref_app_rate", true));

		// Resets the flag that the positive answer cleared, so the thirtieth launch can test the
		// negative answer.
		preferences().edit().putBoolean("pref_app_rate", true).commit();
		dialog = rateDialogAtLaunch(29);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Intent chooser = shadowOf(MainActivity.instance).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertFalse(preferences().getBoolean("pref_app_rate", true));
		// After the negative answer clears the flag, the fortieth launch shows no prompt.
		assertNull(rateDialogAtLaunch(39));
	}

	/**
	 * Registers a package named com.android.vending with Robolectric's package manager, which is
	 * what makes the options menu fill.
	 */
	private void installStore() {
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		store.applicationInfo = new android.content.pm.ApplicationInfo();
		store.applicationInfo.packageName = store.packageName;
		store.applicationInfo.nonLocalizedLabel = "Play Store";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
	}

	/**
	 * Fails unless the activity handles the item, then returns the activity it started, or null
	 * when it started none.
	 */
	private Intent select(MainActivity activity, Menu menu, int id) {
		assertTrue(activity.onOptionsItemSelected(menu.findItem(id)));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void menuWithAStoreOpensEachItem() {
		MainActivity activity = start();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// With no store installed, the activity adds no items to the menu.
		assertEquals(0, menu.size());

		installStore();
		activity.onCreateOptionsMenu(menu);
		assertEquals(5, menu.size());
		assertEquals("market://details?id=zenrorel.playhangman", select(activity, menu, R.id.action_rate).getDataString());
		assertEquals(Intent.ACTION_VIEW, select(activity, menu, R.id.action_webpage).getAction());
		Intent invite = select(activity, menu, R.id.action_invite);
		assertEquals(Intent.ACTION_SEND, ((Intent) invite.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertTrue(select(activity, menu, R.id.action_other_apps).getDataString().contains("developer"));

		// The GDPR item starts no activity and instead shows exactly one new dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		assertNull(select(activity, menu, R.id.action_gdpr));
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void testLabModeHasNoAdsConsentOrMenu() {
		// Setting this system value before the start puts the activity in Test Lab mode, even with
		// a store installed.
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "firebase.test.lab", "true");
		installStore();
		MainActivity activity = start();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(0, menu.size());

		click("Letters");
		for (android.view.View view : views())
			assertFalse(view instanceof AdView);
		assertFalse(MainActivity.instance.letterButtons.isEmpty());
	}
}
