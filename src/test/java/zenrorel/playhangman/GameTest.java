/*
 * Plays whole rounds through the UI and checks what each one leaves. Covered are a stored win and
 * its progress, a loss after six mistakes with its delayed answer, and the round and
 * syllable-order rules. Also covered are Greek labels, a photo's pixels and its closed pack file,
 * levels, the end of a category, settings kept over a restart, and a round kept over activity
 * re-creation. Round state is read from MainActivity.gameBoard by reflection.
 */
package zenrorel.playhangman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/** The game jobs of HangmanScreen, from the game view that the start shows. */
public class GameTest extends AppTest {

	private static int mistakes() {
		return (Integer) get(MainActivity.gameBoard, "mistakes");
	}

	/**
	 * Clicks letters from A upward that are neither in the word nor already guessed, until count
	 * of them have been missed.
	 */
	private static void missLetters(int count) {
		String word = currentWord().word;
		for (char letter = 'A'; count > 0; letter++)
			if (word.indexOf(letter) < 0 && !((String) get(MainActivity.gameBoard, "guessed")).contains(String.valueOf(letter))) {
				click(String.valueOf(letter));
				count--;
			}
	}

	/**
	 * Clicks the word's syllables in order, passing over the space entries.
	 */
	private static GameState buildSyllables() {
		GameState word = currentWord();
		for (String syllable : word.syllables)
			if (!syllable.equals(" "))
				click(syllable);
		return word;
	}

	@Test
	public void letterGameWonIsStoredAndRaisesTheProgress() {
		start();
		click("Letters");
		GameState word = solveLetters();
		assertTrue(word.found);
		assertTrue(texts().contains(word.word));
		// A win is saved under a key of language and category, with the found words as its value.
		assertEquals(word.word, preferences().getString("pref_used_words_en-fruits", ""));

		back();
		assertEquals(0, MainActivity.screenState);
		assertTrue(texts().contains("1/9"));
	}

	@Test
	public void letterGameLostAfterSixMistakesShowsTheAnswer() {
		start();
		click("Letters");
		GameState word = currentWord();
		missLetters(6);
		HangmanView figure = (HangmanView) get(MainActivity.gameBoard, "hangmanView");
		assertEquals(6, get(figure, "mistakeCount"));
		assertFalse(texts().contains(word.word));
		// The answer only appears once the delayed redraw after the figure's animation has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(texts().contains(word.word));
		assertFalse(word.found);
		assertEquals(1, figure.stage);
	}

	@Test
	public void roundRules() {
		start();
		click("Letters");
		GameState word = currentWord();
		String first = word.word.substring(0, 1);
		click(first);
		assertFalse("one right letter of several does not solve", word.found);
		// Builds the expected blanks, for example A in APPLE: the other letters become "_", and
		// replace("", " ") puts a space between all characters, giving "A _ _ _ _".
		assertTrue(texts().contains(word.word.replaceAll("[^" + first + "]", "_").replace("", " ").trim()));

		missLetters(5);
		assertFalse("five mistakes do not lose", texts().contains(word.word));
		missLetters(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(texts().contains(word.word));
		solveLetters();
		// After the loss every click is ignored, so the word stays unfound and the mistakes stay
		// at six.
		assertFalse("no guess counts after the loss", word.found);
		assertEquals(6, mistakes());

		click("Next");
		assertNotSame(word, currentWord());
		assertEquals(0, mistakes());
		click("Previous");
		// Previous returns the very same GameState object, so the word list is kept rather than
		// rebuilt.
		assertSame(word, currentWord());
	}

	@Test
	public void syllableGameBuildsAnEnglishWord() {
		start();
		click("Syllables");
		int gridSize = HangmanScreen.syllableList.size();
		assertTrue(gridSize <= 30);
		GameState word = buildSyllables();
		assertTrue(word.found);
		assertEquals(0, mistakes());
		// The grid shrinks by one entry for each syllable built.
		assertEquals(gridSize - word.syllables.length, HangmanScreen.syllableList.size());
	}

	@Test
	public void syllablesCountOnlyInTheirOrder() {
		start();
		click("Syllables");
		GameState word = currentWord();
		String wrong = null;
		// The last grid entry that differs from the first syllable, clicked twice to show that a
		// wrong syllable stays and counts again.
		for (String syllable : HangmanScreen.syllableList)
			if (!syllable.equals(word.syllables[0]))
				wrong = syllable;
		click(wrong);
		assertEquals(1, mistakes());
		assertTrue("the wrong syllable stays in the grid", HangmanScreen.syllableList.contains(wrong));
		click(wrong);
		assertEquals(2, mistakes());
		buildSyllables();
		assertTrue(word.found);
	}

	@Test
	public void syllableGameBuildsAGreekWord() {
		start();
		click("Language (en)");
		choose("(el)");
		assertEquals("ainigmata", MainActivity.gameData.getCategoryName());
		click("Syllables");
		GameState word = buildSyllables();
		assertTrue(word.found);
		assertEquals(0, mistakes());
		assertTrue("the answer is shown as its label", texts().contains(word.label));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoCategoryShowsTheWordsPicture() throws IOException {
		start();
		click("Category");
		choose("Shapes");
		click("Letters");
		ImageView photo = (ImageView) get(MainActivity.gameBoard, "photoView");
		Bitmap picture = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		// The expected pixel at (100, 120) depends on which of the three shapes came up.
		int expected = currentWord().word.equals("CIRCLE") ? 0xFFC62828 : currentWord().word.equals("SQUARE") ? 0xFF1565C0 : 0xFF2E7D32;
		assertEquals(expected, picture.getPixel(100, 120));

		// The existing comment counts descriptors open on the photo pack under /proc/self/fd; any
		// still open would fail the test.
		int open = 0;	// the photo pack is closed once the picture is read (Linux lists open files here)
		for (File file : new File("/proc/self/fd").listFiles())
			open += file.getCanonicalPath().endsWith("hangman.gin") ? 1 : 0;
		assertEquals(0, open);
	}

	@Test
	public void levelChangeChangesWhichWordsCome() {
		start();
		// A first start shows level 0, and each click moves it on through the level control's
		// cycle.
		click("Level 0");
		click("Letters");
		assertTrue(Arrays.asList("APPLE", "PEAR", "LEMON").contains(currentWord().word));
		back();
		click("Level 1");
		click("Letters");
		assertTrue(Arrays.asList("MELON", "MANGO", "BANANA").contains(currentWord().word));
		start();	// a restart keeps level 2 and shows its control at once
		click("Level 2");
		assertEquals(3, preferences().getInt("level", 0));
	}

	@Test
	public void endOfASmallCategoryStartsItAgain() {
		start();
		click("Category");
		choose("Planets");
		click("Letters");
		// Planets holds three words, so after three wins and Next the category has no word left.
		for (int i = 0; i < 3; i++) {
			solveLetters();
			click("Next");
		}
		assertNull(currentWord());
		assertTrue(texts().contains("No words are left in this category."));

		click("Start again");
		assertFalse(currentWord().found);
		// Start again empties the saved list of found words for the category.
		assertEquals("", preferences().getString("pref_used_words_en-planets", null));
		back();
		assertTrue(texts().contains("0/3"));
	}

	@Test
	public void soundAndKeyboardSettingsAreKeptAcrossARestart() {
		start();
		click("Sound off");
		click("ABC order");
		stopLastProcess();
		start();
		assertTrue(texts().containsAll(Arrays.asList("Sound on", "Keyboard order")));

		click("Letters");
		// With keyboard order chosen, the first key is Q.
		assertEquals("Q", text(MainActivity.instance.letterButtons.get(0)));
		click(currentWord().word.substring(0, 1));
		// Sound is back on after the restart, so one click plays exactly one tone.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void recreationDuringAGameContinuesTheSameWord() {
		start();
		click("Letters");
		GameState word = currentWord();
		click(word.word.substring(0, 1));
		controller.recreate();
		idle();
		// screenState 5 is what re-creation restores while the game dialog is open.
		assertEquals(5, MainActivity.screenState);
		assertTrue(MainActivity.instance.gameDialog.isShowing());
		assertSame(word, currentWord());
		for (AutoSizeTextView button : MainActivity.instance.letterButtons)
			assertEquals(text(button).equals(word.word.substring(0, 1)), !button.hasOnClickListeners());
	}
}
