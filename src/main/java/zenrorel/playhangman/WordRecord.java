package zenrorel.playhangman;

/**
 * Record for one word: its title, category, hint, level and whether it is solved.
 */
class WordRecord {
    String title;
    String category;
    String hint;
    int level;
    boolean solved;
}
