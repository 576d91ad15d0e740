/*
 * Pairs a language code with its display name for the picker.
 */
package zenrorel.playhangman;

class LanguageEntry {

    String code;

    String name;

    LanguageEntry(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
