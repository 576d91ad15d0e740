/*
 * Holds the fixed list of selectable game languages and the index of the chosen one.
 * populateLanguages must run first: it builds the list and moves the device's language, or English
 * if that is not listed, to position 0, so every index here refers to that reordered list.
 * showLanguagePicker fills a list screen with each language's name, code and flag image from
 * assets, and a tap passes the row position to the activity's selectLanguage. Each change of
 * selection through setSelectedIndex also resets the game data's digraphs.
 */
package zenrorel.playhangman;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class LanguageManager {

    private ArrayList<LanguageEntry> languages;

    private int selectedIndex;

    /**
     * Tries the device locale's language code, then "en", then falls back to 0. After
     * populateLanguages has run, it returns 0, because that method moved the matching entry to the
     * top.
     */
    int
    findDeviceLanguageIndex() {
        String language = java.util.Locale.getDefault().getLanguage();
        for (int i = 0; i < languages.size(); i++) {
            LanguageEntry entry = languages.get(i);
            if (entry.code.equals(language)) {
                return i;
            }
        }
        for (int i = 0; i < languages.size(); i++) {
            LanguageEntry entry = languages.get(i);
            if (entry.code.equals("en")) {
                return i;
            }
        }
        return 0;
    }

    public int
    getSelectedIndex() {
        return selectedIndex;
    }

    void
    populateLanguages() {
        languages = new ArrayList<LanguageEntry>();
        languages.add(new LanguageEntry("bg", "Български"));
        languages.add(new LanguageEntry("de", "Deutsche"));
        languages.add(new LanguageEntry("el", "Ελληνικά"));
        // Captured just before English is added, so it is English's index and the default to move
        // to the top.
        int englishIndex = languages.size();
        languages.add(new LanguageEntry("en", "English"));
        languages.add(new LanguageEntry("es", "Español"));
        languages.add(new LanguageEntry("fr", "Français"));
        languages.add(new LanguageEntry("it", "Italiano"));
        languages.add(new LanguageEntry("nl", "Nethrlands"));
        languages.add(new LanguageEntry("pt", "Português"));
        languages.add(new LanguageEntry("ru", "Русский язык"));

        // move the device language (or English) to the top of the list
        String language = java.util.Locale.getDefault().getLanguage();
        int matchIndex = englishIndex;
        for (int i = 0; i < languages.size(); i++) {
            LanguageEntry entry = languages.get(i);
            if (entry.code.equals(language)) {
                matchIndex = i;
                break;
            }
        }
        // Removing and reinserting keeps the rest in their order; for example, a device set to
        // "fr" (index 5) yields fr, bg, de, el, en, es, it, nl, pt, ru.
        LanguageEntry first = languages.get(matchIndex);
        languages.remove(matchIndex);
        languages.add(0, first);
    }

    /**
     * Every selection change passes through here, so the game data's digraphs are reset whenever
     * the language changes.
     */
    void
    setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        MainActivity.gameData.resetDigraphs();
    }

    /**
     * An unknown code selects index 0, the top of the reordered list.
     */
    public void
    selectLanguageByCode(String code) {
        int index = 0;
        for (int i = 0; i < languages.size(); i++) {
            LanguageEntry language = languages.get(i);
            if (language.code.equals(code)) {
                index = i;
                break;
            }
        }
        setSelectedIndex(index);
    }

    public String
    getSelectedCode() {
        // A negative index yields an empty code instead of a list lookup.
        if (selectedIndex < 0) {
            return "";
        } else {
            return languages.get(selectedIndex).code;
        }
    }

    /**
     * Reads the named PNG from the app's assets. Any read failure prints the error and returns
     * null, which the picker passes on as the flag.
     */
    Bitmap
    loadFlagBitmap(String flagName) {
        AssetManager assetManager = MainActivity.instance.getAssets();
        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(flagName + ".png");
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    public String getCodeAt(int index) {
        // Out-of-range indexes give an empty string instead of an exception.
        if (index >= languages.size() || index < 0) {
            return "";
        }

        return languages.get(index).code;
    }

    void
    showLanguagePicker() {
        int smallSide = MainActivity.getMinScreenSide();
        String prompt = MainActivity.instance.getResources().getString(R.string.selectlanguage);
        ListView list = MainActivity.instance.buildListLayout(prompt);

        // Row height is an eighth of the screen's shorter side. Rows are added in list order, so a
        // tapped position is the language's list index.
        LanguageAdapter languageAdapter = new LanguageAdapter(MainActivity.instance, smallSide / 8);
        for (int i = 0; i < languages.size(); i++) {
            languageAdapter.addLanguage(
                    languages.get(i).name + " (" + languages.get(i).code + ")",
                    loadFlagBitmap(languages.get(i).code));
        }
        list.setAdapter(languageAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent, View view, int position, long id) {
                // Errors from the selection are printed and swallowed, so they do not propagate
                // out of the click handler.
                try {
                    MainActivity.instance.selectLanguage(position);
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        });
    }
}
