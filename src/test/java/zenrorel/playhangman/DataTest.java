/*
 * Runs the shipped word packs through the UI and through GameData. It checks the language list and
 * each language's first word against its alphabet, the category and subcategory counts, and that
 * an unreadable pack leaves the others playable. Private parsing and word picking are called by
 * reflection to check the pack rules, and the subcategory cache is checked under its preference
 * key.
 */
package zenrorel.playhangman;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/** The shipped word data, read through GameData as the program joins it, and the pack rules. */
public class DataTest extends AppTest {

	/**
	 * The toString of every row of every ListView on screen, which is how the list texts and
	 * counts are compared.
	 */
	private static ArrayList<String> rows() {
		ArrayList<String> rows = new ArrayList<>();
		for (View view : views())
			if (view instanceof ListView) {
				ListAdapter adapter = ((ListView) view).getAdapter();
				for (int i = 0; i < adapter.getCount(); i++)
					rows.add(adapter.getItem(i).toString());
			}
		return rows;
	}

	@Test
	public void languageListShowsTenFlagsWithTheDeviceLanguageFirst() {
		// A Greek default locale must pick the Greek category on start and put Greek first in the
		// list; screenState 1 is the language list.
		Locale.setDefault(new Locale("el"));
		start();
		assertEquals("ainigmata", MainActivity.gameData.getCategoryName());
		click("Language (el)");
		assertEquals(1, MainActivity.screenState);
		assertEquals(10, rows().size());
		assertTrue(rows().get(0).endsWith("(el)"));
	}

	@Test
	public void eachLanguageLoadsItsCategoriesAndAWord() {
		start();
		for (String code : new String[] { "bg", "de", "el", "en", "es", "fr", "it", "nl", "pt", "ru" }) {
			MainActivity.instance.showLanguages();
			choose("(" + code + ")");
			assertEquals(code, preferences().getString("language", ""));
			assertEquals(0, MainActivity.screenState);
			GameState word = MainActivity.gameData.nextWord(false);
			assertFalse(word.hint.isEmpty());
			String alphabet = MainActivity.gameData.getSetting("alphabet", "");
			// Each character of the word must be in the alphabet, otherwise isHidden would show it
			// from the start.
			for (int i = 0; i < word.word.length(); i++)
				assertTrue(code + " " + word.word, alphabet.indexOf(word.word.charAt(i)) >= 0);
		}
	}

	@Test
	public void categoryListShowsCountsAndThePhotoMark() {
		start();
		click("Category");
		assertEquals(Arrays.asList("Fruits (0/9)", "Animals (0/8)", "Shapes (photo) (0/3)", "Planets (0/3)"), rows());
		// The first back leaves the category list for the game view, and the second leaves the
		// app.
		back();
		assertEquals(0, MainActivity.screenState);
		assertEquals("fruits", MainActivity.gameData.getCategoryName());
		back();
		assertTrue("Back on the game view leaves", MainActivity.instance.isFinishing());
	}

	@Test
	public void subListShowsTheWholeCategoryFirstAndCountsFoundWords() {
		start();
		click("Category");
		choose("Animals");
		assertEquals(Arrays.asList("All animals (0/8)", "Farm animals (0/4)", "Wild animals (0/4)"), rows());
		back();
		assertEquals(2, MainActivity.screenState);

		choose("Animals");
		choose("Farm animals");
		assertTrue(texts().containsAll(Arrays.asList("Animals", "Farm animals (4)", "0/8")));
		click("Letters");
		// One found farm word raises both the farm count and the whole-category count.
		assertTrue(solveLetters().subs.contains("farm"));
		back();
		click("Subcategory");
		assertEquals(Arrays.asList("All animals (1/8)", "Farm animals (1/4)", "Wild animals (0/4)"), rows());

		// The subs field wraps its comma list in bars, so one found word counts once in every sub
		// it names and once in the whole category.
		GameState both = new GameState();	// a word of two subs, as the pack line "BOTH|||||farm,wild|1" gives it
		both.word = "BOTH";
		both.subs = "|farm,wild|";
		MainActivity.gameData.markWordFound(both);
		back();
		choose("Animals");
		assertEquals(Arrays.asList("All animals (2/8)", "Farm animals (2/4)", "Wild animals (1/4)"), rows());
	}

	@Test
	public void aCategoryWhosePackCannotBeOpenedLeavesTheOthersPlayable() {
		start();
		click("Category");
		// Index 3 is Planets, the fourth row of the list above.
		MainActivity.gameData.categories.get(3).name = "missing";	// no en/missing.gan in the assets
		choose("Planets");
		click("Letters");
		assertTrue(texts().contains("No words are left in this category."));
		back();
		click("Category");
		choose("Fruits");
		click("Letters");
		assertNotNull(currentWord());
	}

	/**
	 * Calls a private GameData method with the given parameter types.
	 */
	private static Object call(GameData data, String name, Class<?>[] types, Object... arguments) throws Exception {
		Method method = GameData.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(data, arguments);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void packRules() throws Exception {
		GameData data = new GameData();
		// The pack as parseData reads it: the first line is skipped, then come the header, the SUB
		// lines (name, count, label, with an empty name for the whole category), LEVEL, key =
		// value settings, NOSPACE, and then seven-field word lines whose last field is a weight.
		String pack = "skipped\nHeader\nSUB ,3,All\nSUB a,2,First\nLEVEL 2\ncolor = red\nNOSPACE\n"
				+ "ONE||h1|||b|5\nTWO||h2|||a|1\nSIX||h3|||a,b|9\n";
		InputStream stream = new ByteArrayInputStream(pack.getBytes(StandardCharsets.UTF_8));
		call(data, "parseData", new Class<?>[] { InputStream.class, boolean.class }, stream, false);

		assertEquals("Header", data.getHeader());
		assertEquals("", data.subCategories.get(0).name);
		assertEquals(3, data.subCategories.get(0).count);
		assertEquals("First", data.subCategories.get(1).label);
		assertTrue(data.isLeveled());

		((Map<String, String>) get(data, "params")).put("color", "blue");
		((Map<String, String>) get(data, "params")).put("alphabet", "AB");
		// A value from the pack wins over one put in params later, while a key the pack lacks
		// comes from params.
		assertEquals("red", data.getSetting("color", ""));
		assertEquals("AB", data.getSetting("alphabet", ""));

		// LEVEL 2 turns the weights round: the heaviest word is the easiest
		ArrayList<GameState> words = (ArrayList<GameState>) get(data, "words");
		assertEquals(3, words.size());
		assertEquals(2, words.get(0).difficulty);
		assertEquals(3, words.get(1).difficulty);
		assertEquals(1, words.get(2).difficulty);

		// a sub matches a whole name of the list only
		data.setSelectedSub("a");
		for (int i = 0; i < 10; i++)
			assertNotEquals(0, call(data, "pickNextWord", new Class<?>[0]));
		data.setSelectedSub("b");
		words.get(0).found = true;
		// With ONE found, SIX at index 2 is the only b word left, since TWO lists only a.
		assertEquals(2, call(data, "pickNextWord", new Class<?>[0]));
	}

	@Test
	public void subcategoriesAreCachedByPackPath() {
		start();
		GameData data = MainActivity.gameData;
		data.setCurrentIndex(1);
		// The cached value is a leading number, then colon-separated entries of name, count and
		// label.
		assertEquals("214:,8,All animals:farm,4,Farm animals:wild,4,Wild animals", preferences().getString("sub_en/animals.gan", ""));

		preferences().edit().putString("sub_en/animals.gan", "214:,8,All:cached,1,Cached").commit();
		// With the same leading number, setCurrentIndex takes the cached list as it stands.
		data.setCurrentIndex(1);
		assertEquals("Cached", data.subCategories.get(1).label);

		data.loadCategory(false);	// as the background thread does, before the header is parsed again
		// A changed leading number makes the cache stale, so the real subcategories are read from
		// the pack again.
		preferences().edit().putString("sub_en/animals.gan", "213:,8,All:cached,1,Cached").commit();
		data.setCurrentIndex(1);
		assertEquals("Farm animals", data.subCategories.get(1).label);
		assertFalse("the header parse leaves the pack to be loaded again", data.nextWord(false).word.isEmpty());
	}
}
