/*
 * Draws the main game view and the game dialog from MainActivity.gameData, and plays each round
 * inside that dialog. buildGameView is rebuilt whenever a setting changes. The dialog must be
 * assembled in order: createGameDialog, then addAdView, then layoutGame, then setupControls.
 * layoutGame needs dialogLayout and sets controlsTop, and makeButtons sizes the keys from
 * controlsTop and adHeight. Each key hands its text to onLetterGuessed, which updates the round
 * fields (word, guessed, mistakes, built, ended) and redraws through showWord. In syllable mode
 * the round also shares the static syllableList and the gridWords list, and setupControls and
 * moveWord pick the next word from them.
 */
package zenrorel.playhangman;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The game's screen: the game view with the player's choices, and the game dialog where a word is
 * guessed letter by letter (gameMode 1) or built from a grid of syllables (gameMode 2).
 * It is created once, so the round in play outlives activity re-creation.
 */
class HangmanScreen {

	/**
	 * Static, so the level control and the test setup can clear it without an instance. In
	 * gameMode 2 makeButtons lays out exactly these strings as keys, and each right syllable is
	 * removed from it.
	 */
	static ArrayList<String> syllableList = null; // syllables left in the grid, null builds it anew

	// background of the progress steps 0..7, from a little progress to a finished category
	private static final int[] LEVEL_COLORS = { 0xFFFFCDD2, 0xFFFFE0B2, 0xFFFFF9C4, 0xFFDCEDC8,
			0xFFAED581, 0xFF66BB6A, 0xFF388E3C, 0xFF1B5E20 };
	private static final int LETTER_COLOR = 0xFF1565C0;
	private static final int CONTROL_COLOR = 0xFF455A64;
	private static final int PLAY_COLOR = 0xFF2E7D32;
	/**
	 * onLetterGuessed ends the round as lost when mistakes reaches this count.
	 */
	private static final int MAX_MISTAKES = 6;

	/**
	 * Set by createGameDialog; addAdView, layoutGame, makeButtons and showEndOfQuestions all add
	 * to it, so it must exist before they run.
	 */
	private FrameLayout dialogLayout;
	/**
	 * Kept so a second end-of-questions call removes the earlier cover before adding a new one.
	 */
	private FrameLayout endView;
	private HangmanView hangmanView;
	private BigTextView hintView, wordView, progressView;
	private ImageView photoView;
	private ToneGenerator toneGenerator;
	/**
	 * Y position just below the Previous/Next row where the keys start; written by layoutGame and
	 * read by makeButtons.
	 */
	private int controlsTop;
	/**
	 * Stays 0 when no ad view is added; otherwise it is 50dp in pixels, taken off the room left
	 * for keys.
	 */
	private int adHeight;

	// the round in play
	private GameState word = null;
	/**
	 * Every letter pressed in gameMode 1, right or wrong, joined in click order; isHidden and
	 * makeButtons test it with contains.
	 */
	private String guessed = "";
	private int mistakes;
	private boolean ended;
	/**
	 * Handed to buildSyllableGrid and then read as the words of the current grid, in the order
	 * moveWord steps through them.
	 */
	private ArrayList<GameState> gridWords = new ArrayList<>();
	private int gridIndex;
	/**
	 * Also counts the space entries that onLetterGuessed skips, so it can be compared directly
	 * with word.syllables.length.
	 */
	private int built; // syllables of the word built so far

	/**
	 * Returns null when the asset cannot be opened; BitmapFactory.decodeStream also gives null for
	 * data it cannot decode.
	 */
	static Bitmap loadAssetBitmap(String name) {

		try {
			InputStream stream = MainActivity.instance.getAssets().open(name);
			Bitmap bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Clamps at the last entry; for example a step of 9 uses index 7. colorProgress handles
	 * negative steps before calling this.
	 */
	int getLevelColor(int step) {

		// a category with no words gives a step past the last one
		return LEVEL_COLORS[Math.min(step, LEVEL_COLORS.length - 1)];
	}

	/**
	 * Steps 5 to 7 get white text and lower steps get black, so the text stays readable on the
	 * later background entries.
	 */
	int getTextColor(int step) {

		return step >= 5 ? Color.WHITE : Color.BLACK;
	}

	/**
	 * Positions views absolutely by their left and top margins inside the FrameLayout.
	 */
	private void place(FrameLayout layout, View view, int x, int y, int width, int height) {

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		layout.addView(view, params);
	}

	/**
	 * Every label in both screens is made here: the text is centred both ways and sized from the
	 * given height.
	 */
	private BigTextView addText(FrameLayout layout, String text, int x, int y, int width, int height) {

		BigTextView view = new BigTextView(MainActivity.instance);
		view.setTextSize(height);
		view.setText(text);
		view.setHorizontalCenter(true);
		view.enableVerticalCenter();
		place(layout, view, x, y, width, height);
		return view;
	}

	/**
	 * A null listener leaves the view without one. This is how used letters become inert, and how
	 * the tests' click helper tells them apart.
	 */
	private AutoSizeTextView addButton(FrameLayout layout, String text, int color, int x, int y, int width, int height, View.OnClickListener listener) {

		AutoSizeTextView button = new AutoSizeTextView(MainActivity.instance);
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setBackgroundColor(color);
		button.setOnClickListener(listener);
		place(layout, button, x, y, width, height);
		return button;
	}

	/**
	 * A negative step gets plain white with black text instead of a level colour.
	 */
	private void colorProgress(BigTextView view) {

		int step = MainActivity.gameData.getProgressStep();
		view.setBackgroundColor(step < 0 ? Color.WHITE : getLevelColor(step));
		view.setTextColor(step < 0 ? Color.BLACK : getTextColor(step));
	}

	private String getString(int id) {

		return MainActivity.instance.getString(id);
	}

	/**
	 * Rebuilds the whole content view each time, so each toggle below simply calls this again to
	 * show its new label. The row height is a tenth of the screen height below the action bar.
	 */
	void buildGameView() {

		MainActivity activity = MainActivity.instance;
		GameData data = MainActivity.gameData;
		MainActivity.screenState = 0;

		Point size = MainActivity.getScreenSize();
		int padding = MainActivity.getMinScreenSide() / 100;
		int rowHeight = (size.y - MainActivity.getActionBarHeight()) / 10;
		int width = size.x - 2 * padding;

		activity.setContentView(R.layout.game);
		FrameLayout layout = activity.findViewById(R.id.layout);

		addText(layout, data.getCurrentTranslation(), padding, padding, width, rowHeight).useBoldTypeface();
		int top = padding + rowHeight;

		// The sub line only appears when a subcategory is selected, and it pushes the following
		// rows down by half a row.
		if (!data.getSubName().isEmpty()) {
			addText(layout, data.getSubLabel() + " (" + data.getSubCount() + ")", padding, top, width, rowHeight / 2);
			top += rowHeight / 2;
		}

		colorProgress(addText(layout, data.getProgressText(), padding, top, width, rowHeight / 2));
		top += rowHeight / 2 + padding;

		// the controls, two in a row, the games first
		ArrayList<String> texts = new ArrayList<>();
		ArrayList<View.OnClickListener> listeners = new ArrayList<>();

		texts.add(getString(R.string.play_letters));
		listeners.add(v -> activity.startSingleGame(false));
		texts.add(getString(R.string.play_syllables));
		listeners.add(v -> activity.startMultiGame(false));
		texts.add(getString(R.string.language) + " (" + activity.languageManager.getSelectedCode() + ")");
		listeners.add(v -> activity.showLanguages());
		texts.add(getString(R.string.category));
		listeners.add(v -> activity.showCategories());

		if (data.subCategories != null && data.subCategories.size() > 1) {
			texts.add(getString(R.string.subcategory));
			listeners.add(v -> activity.showSubcategories());
		}

		data.loadCategory(false);	// the pack's LEVEL line, which a cached start has not read yet
		// This must follow loadCategory, since isLeveled depends on the LEVEL line it reads.
		if (data.isLeveled()) {
			texts.add(activity.getString(R.string.level, data.getLevel()));
			listeners.add(v -> {
				// Cycles through 1, 2 and 3: a level of 2 goes to 3, and 3 wraps to 1. Clearing
				// syllableList makes the next syllable game build its grid for the new level.
				data.setLevel(data.getLevel() % 3 + 1);
				activity.savePreferences();
				syllableList = null;
				buildGameView();
			});
		}

		texts.add(getString(activity.isMuted() ? R.string.sound_off : R.string.sound_on));
		listeners.add(v -> {
			activity.setMuted(!activity.isMuted());
			buildGameView();
		});
		texts.add(getString(activity.getKeyboardType() == 1 ? R.string.keyboard_qwerty : R.string.keyboard_alphabet));
		listeners.add(v -> {
			// Flips between keyboard types 0 and 1; getLetters uses type 1 to pick the "keyboard"
			// setting.
			activity.setKeyboard(1 - activity.getKeyboardType());
			buildGameView();
		});

		// Two columns with one padding between them.
		int buttonWidth = (width - padding) / 2;
		for (int i = 0; i < texts.size(); i++) {
			addButton(layout, texts.get(i), i < 2 ? PLAY_COLOR : CONTROL_COLOR, padding + (i % 2) * (buttonWidth + padding),
					top + (i / 2) * (rowHeight + padding), buttonWidth, rowHeight, listeners.get(i));
		}
	}

	void refreshCategory() {

		buildGameView();
	}

	void createGameDialog() {

		MainActivity activity = MainActivity.instance;
		// Showing the dialog here gives later builders a dialogLayout to add to.
		activity.gameDialog = new FullScreenDialog(activity, R.style.FullScreenDialogStyle);
		dialogLayout = activity.gameDialog.findViewById(R.id.layout);
		activity.gameDialog.show();
	}

	/**
	 * Adds the banner only outside the test lab; adHeight stays 0 otherwise, so makeButtons uses
	 * the full height.
	 */
	void addAdView() {

		adHeight = 0;
		if (MainActivity.instance.isTestLab())
			return;

		AdView adView = new AdView(MainActivity.instance);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, MainActivity.instance.getResources().getDisplayMetrics());
		dialogLayout.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adHeight, Gravity.BOTTOM));

		// no ad is asked for before the user has answered the consent form
		if (MainActivity.consentGiven)
			adView.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * The figure is a square two fifths of the shorter side, with the hint column to its right and
	 * the word row, navigation row and keys below. For example, on a 1080×1920 screen: padding 10,
	 * figure 432, rowHeight 160, columnLeft 452, columnWidth 618, navigationTop 622, controlsTop
	 * 738.
	 */
	void layoutGame() {

		Point size = MainActivity.getScreenSize();
		int padding = MainActivity.getMinScreenSide() / 100;
		int figure = Math.min(size.x, size.y) * 2 / 5;
		int rowHeight = size.y / 12;
		int columnLeft = figure + 2 * padding; // hint column right of the figure
		int columnWidth = size.x - columnLeft - padding;

		// the figure's stage goes on from the previous dialog
		int stage = hangmanView == null ? 0 : hangmanView.stage;
		hangmanView = new HangmanView(MainActivity.instance);
		hangmanView.stage = stage;
		place(dialogLayout, hangmanView, padding, padding, figure, figure);

		progressView = addText(dialogLayout, "", columnLeft, padding, columnWidth, rowHeight / 2);
		int hintTop = padding + rowHeight / 2;
		// The hint column is as tall as the figure, less the half row used by the progress line.
		int hintHeight = figure - rowHeight / 2;

		photoView = null;
		if (MainActivity.gameData.hasPhoto()) {
			photoView = new ImageView(MainActivity.instance);
			photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			place(dialogLayout, photoView, columnLeft, hintTop, columnWidth, hintHeight / 2);
			hintTop += hintHeight / 2;
			// Subtracting half rather than setting half keeps any odd pixel; for example a height
			// of 353 gives the photo 176 and the hint 177.
			hintHeight -= hintHeight / 2;
		}

		hintView = addText(dialogLayout, "", columnLeft, hintTop, columnWidth, hintHeight);
		wordView = addText(dialogLayout, "", padding, figure + 2 * padding, size.x - 2 * padding, rowHeight);
		wordView.useBoldTypeface();

		int navigationTop = figure + 3 * padding + rowHeight;
		int navigationWidth = (size.x - 3 * padding) / 2;
		addButton(dialogLayout, getString(R.string.previous), CONTROL_COLOR, padding, navigationTop, navigationWidth, rowHeight * 2 / 3, v -> moveWord(true));
		addButton(dialogLayout, getString(R.string.next), CONTROL_COLOR, 2 * padding + navigationWidth, navigationTop, navigationWidth, rowHeight * 2 / 3, v -> moveWord(false));
		controlsTop = navigationTop + rowHeight * 2 / 3 + padding;
	}

	/**
	 * With full set, a round already in play is kept, as after activity re-creation. With full
	 * false, a new word or grid always starts, as from Next at the end of a grid or from Start
	 * again.
	 */
	void setupControls(boolean full) {

		GameData data = MainActivity.gameData;

		// a new word or grid, unless a round is in play to go on with
		if (!full || word == null || (MainActivity.gameMode == 2 && syllableList == null)) {
			if (MainActivity.gameMode == 1) {
				startWord(data.nextWord(false));
			} else {
				// The grid is rebuilt from the category's current data; an empty gridWords means
				// nothing is left to play, so the end cover is shown instead.
				data.refreshSafely();
				syllableList = data.buildSyllableGrid(gridWords);
				gridIndex = 0;
				if (gridWords.isEmpty()) {
					showEndOfQuestions();
					return;
				}
				startWord(gridWords.get(0));
			}
		}

		if (word != null)
			beginWord();
	}

	/**
	 * next must not be null, because next.word is read here. Resetting guessed, mistakes, built
	 * and ended gives every word a fresh round.
	 */
	private void startWord(GameState next) {

		// a word of null means that the category has no word left
		word = next.word == null ? null : next;
		guessed = "";
		mistakes = 0;
		built = 0;
		ended = false;
	}

	/**
	 * Previous and Next. In gameMode 1 GameData chooses the word. In gameMode 2 the grid is
	 * walked: for example, with gridIndex 1, words 2 and 3 found and four words in all, going
	 * forward tries 2, 3, then 4, and 4 starts a new grid. Going back before index 0 does nothing.
	 */
	private void moveWord(boolean back) {

		if (MainActivity.gameMode == 1) {
			startWord(MainActivity.gameData.nextWord(back));
		} else {
			// found words of the grid are passed over
			int index = gridIndex;
			do {
				index += back ? -1 : 1;
			} while (index >= 0 && index < gridWords.size() && gridWords.get(index).found);

			if (index < 0)
				return;
			if (index >= gridWords.size()) {
				setupControls(false);
				return;
			}
			gridIndex = index;
			startWord(gridWords.get(index));
		}

		if (word != null)
			beginWord();
	}

	/**
	 * Shows a word's round in this order: photo, figure, keys, then text. showWord reads the state
	 * that the earlier steps leave.
	 */
	private void beginWord() {

		if (photoView != null)
			photoView.setImageBitmap(MainActivity.gameData.loadPhoto(word.word));
		hangmanView.setMistakes(mistakes);
		makeButtons();
		showWord();
	}

	/**
	 * Keyboard type 1 reads the "keyboard" setting and any other type reads "alphabet". An empty
	 * setting gives no letter keys and hides no letter.
	 */
	private String getLetters() {

		String name = MainActivity.instance.getKeyboardType() == 1 ? "keyboard" : "alphabet";
		return MainActivity.gameData.getSetting(name, "");
	}

	/**
	 * Old keys are removed through the activity's list because they share dialogLayout with the
	 * figure, texts and navigation buttons. Rows are a ceiling division: 26 letters in 7 columns
	 * need 4 rows. The key height is the column width unless the space below controlsTop, less the
	 * ad, is smaller.
	 */
	private void makeButtons() {

		MainActivity activity = MainActivity.instance;
		if (activity.letterButtons != null) {
			for (AutoSizeTextView button : activity.letterButtons)
				dialogLayout.removeView(button);
		}
		activity.letterButtons = new ArrayList<>();

		ArrayList<String> keys = new ArrayList<>();
		if (MainActivity.gameMode == 1) {
			String letters = getLetters();
			for (int i = 0; i < letters.length(); i++)
				keys.add(letters.substring(i, i + 1));
		} else
			keys.addAll(syllableList);

		Point size = MainActivity.getScreenSize();
		int padding = MainActivity.getMinScreenSide() / 100;
		int columns = MainActivity.gameMode == 1 ? 7 : 5;
		int rows = Math.max(1, (keys.size() + columns - 1) / columns);
		int width = (size.x - padding) / columns;
		int height = Math.min(width, (size.y - controlsTop - adHeight) / rows);

		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			// Only letter keys are ever greyed. A wrong syllable stays active, and a right one is
			// simply gone from syllableList.
			boolean used = MainActivity.gameMode == 1 && guessed.contains(key);
			AutoSizeTextView button = addButton(dialogLayout, key, used ? Color.parseColor("#858585") : LETTER_COLOR,
					padding + (i % columns) * width, controlsTop + (i / columns) * height, width - padding, height - padding,
					used ? null : activity);
			activity.letterButtons.add(button);
		}
	}

	// a letter of the language's letters stays hidden until it is guessed; others show at once
	private boolean isHidden(String letter) {

		return getLetters().contains(letter) && !guessed.contains(letter);
	}

	/**
	 * After the end of a round, the answer (or its label, when the pack has labels) replaces the
	 * blanks. In gameMode 1 each letter is followed by a space; for example APPLE with only A
	 * guessed gives "A _ _ _ _". In gameMode 2 a space entry gives a double gap, and syllables
	 * before built are shown. trim drops the last trailing space.
	 */
	private void showWord() {

		GameData data = MainActivity.gameData;
		StringBuilder text = new StringBuilder();

		if (ended) {
			text.append(data.hasLabels() && !word.label.isEmpty() ? word.label : word.word);
		} else if (MainActivity.gameMode == 1) {
			for (int i = 0; i < word.word.length(); i++) {
				String letter = word.word.substring(i, i + 1);
				text.append(isHidden(letter) ? "_" : letter).append(' ');
			}
		} else {
			for (int i = 0; i < word.syllables.length; i++) {
				if (word.syllables[i].equals(" "))
					text.append("  ");
				else
					text.append(i < built ? word.syllables[i] : "_").append(' ');
			}
		}

		wordView.setText(text.toString().trim());
		// The detail line is added only once the round has ended.
		hintView.setText(ended && !word.detail.isEmpty() ? word.hint + "\n" + word.detail : word.hint);
		progressView.setText(data.getHeader() + " " + data.getProgressText());
		colorProgress(progressView);
	}

	/**
	 * In gameMode 2 the word is done when built reaches the end of the syllables. In gameMode 1 it
	 * is done when no letter of the word is still hidden.
	 */
	private boolean isSolved() {

		if (MainActivity.gameMode == 2)
			return built >= word.syllables.length;

		for (int i = 0; i < word.word.length(); i++) {
			if (isHidden(word.word.substring(i, i + 1)))
				return false;
		}
		return true;
	}

	/**
	 * Keys are ignored with no word or after the round has ended, so later clicks change neither
	 * mistakes nor found.
	 */
	void onLetterGuessed(String letter) {

		if (word == null || ended)
			return;

		boolean right;
		if (MainActivity.gameMode == 1) {
			// Appended even when wrong, so makeButtons greys the key either way.
			guessed += letter;
			right = word.word.contains(letter);
		} else {
			// only the next syllable of the word counts, and it leaves the grid
			right = letter.equals(word.syllables[built]);
			if (right) {
				// ArrayList.remove(Object) takes out one matching syllable, so a duplicate in the
				// grid stays for another word.
				syllableList.remove(letter);
				built++;
				// Skipping the space entries keeps built on a real syllable or at the end, so the
				// next comparison never meets a space.
				while (built < word.syllables.length && word.syllables[built].equals(" "))
					built++;
			}
			// the clicked syllable comes back while another word may need it
			makeButtons();
		}

		if (right) {
			// A win marks the word found through GameData and takes the figure back a stage; a
			// loss advances it.
			if (isSolved()) {
				ended = true;
				MainActivity.gameData.markWordFound(word);
				hangmanView.undoStage();
			}
		} else {
			mistakes++;
			hangmanView.setMistakes(mistakes);
			if (mistakes >= MAX_MISTAKES) {
				ended = true;
				hangmanView.advanceStage();
			}
		}

		if (!MainActivity.instance.isMuted()) {
			// The tone generator is created on the first sound, at volume 50 on the music stream,
			// and each tone lasts 150 ms.
			if (toneGenerator == null)
				toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 50);
			toneGenerator.startTone(right ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_NACK, 150);
		}

		// a lost word's answer comes once the last part of the figure is drawn
		if (ended && !right) {
			// word is checked again because showEndOfQuestions may have cleared it before the
			// delay runs out.
			hangmanView.postDelayed(() -> {
				if (word != null)
					showWord();
			}, hangmanView.animationDuration);
		} else
			showWord();
	}

	/**
	 * Clearing word makes onLetterGuessed ignore keys. The cover is clickable, so touches do not
	 * reach the keys under it. Start again removes it, resets the game data and starts a new
	 * round.
	 */
	void showEndOfQuestions() {

		word = null;
		if (endView != null)
			dialogLayout.removeView(endView);

		Point size = MainActivity.getScreenSize();
		endView = new FrameLayout(MainActivity.instance);
		endView.setBackgroundColor(Color.WHITE);
		endView.setClickable(true);
		dialogLayout.addView(endView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		addText(endView, getString(R.string.no_more_words), size.x / 10, size.y / 4, size.x * 8 / 10, size.y / 6);
		addButton(endView, getString(R.string.start_again), PLAY_COLOR, size.x / 4, size.y / 2, size.x / 2, size.y / 10, v -> {
			dialogLayout.removeView(endView);
			MainActivity.gameData.resetGame();
			setupControls(false);
		});
	}
}
