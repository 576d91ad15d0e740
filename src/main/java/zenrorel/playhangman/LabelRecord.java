package zenrorel.playhangman;

/**
 * A label with its value and weight.
 */
class LabelRecord {
    String label;
    String value;
    int weight;
}
