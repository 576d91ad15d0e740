package zenrorel.playhangman;

/**
 * One word of a pack: its text, hint, subcategories and difficulty, and whether it was shown or
 * found.
 */
public class GameState {

    String word;
    int weight;
    int difficulty;
    String label;
    String[] syllables = null;
    String extra;
    String hint;
    String detail;
    boolean shown = false, found;
    String subs;
}
