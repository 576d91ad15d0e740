package zenrorel.playhangman;

/**
 * Holds the state of the current round.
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
