package zenrorel.playhangman;

/**
 * Holds the state of the current round.
 */
public class GameState {

    String word;
    int wrongGuesses;
    int maxWrong;
    String guessedLetters;
    String[] letters = null;
    String lastGuess;
    String hint;
    String solution;
    boolean started = false, finished;
    String category;
}
