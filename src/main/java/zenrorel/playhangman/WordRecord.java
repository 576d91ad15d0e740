package zenrorel.playhangman;

/**
 * Record for one category: its name, label, folder, word count and whether it has photos.
 */
class WordRecord {
    String name;
    String label;
    String folder;
    int count;
    boolean hasPhoto;
}
