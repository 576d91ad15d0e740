package zenrorel.playhangman;

/**
 * A subcategory: its name, label and word count.
 */
class LabelRecord {
    String label;
    String name;
    int count;
}
