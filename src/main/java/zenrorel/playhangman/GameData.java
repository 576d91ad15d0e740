/*
 * Loads the word pack of the selected category from app assets and serves words to the game.
 * openPack RSA-decrypts the pack's first 256 bytes with a key read from an asset, puts the result
 * in front of the remaining bytes and unzips the first entry. parseData turns its lines into
 * settings, subcategories and GameState words, which assignDifficulties splits into three weight
 * bands. setCurrentIndex picks a category, reloads stored used words and the subcategory cache and
 * flags a reload, so the next nextWord or refreshWords parses the pack, with loadLock keeping that
 * apart from the background thread. pickNextWord filters by found, shown, level and subcategory,
 * the syllable splitters feed buildSyllableGrid, and found words and subcategory counts are kept
 * in the "default" SharedPreferences.
 */
package zenrorel.playhangman;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GameData {
    /**
     * Asset folder holding categories.txt, params.txt and the .gan packs; a category's own folder
     * field overrides it only for photos in loadPhoto.
     */
    private String folder;

    /**
     * Asset path of the pack last parsed in full; loadCategory parses again only when getAssetPath
     * differs, and "-" is written to force that, since getAssetPath never returns "-".
     */
    private String lastLoadedPath = "";

    /**
     * Words returned by nextWord, oldest first and capped at 20, so nextWord(true) can step back;
     * cleared on category and level changes.
     */
    private ArrayList<GameState> recentWords = new ArrayList<>();

    /**
     * Also -1 when no category is chosen, as switchFolder sets it, which the getters check before
     * indexing categories.
     */
    private int currentIndex; //index in categories of current category
    /**
     * 0 disables level filtering; 1 to 3 keeps only words of that difficulty band, and only while
     * mode is non-zero.
     */
    private int level = 0;
    /**
     * name=value lines of the current pack; getSetting looks here before params. Cleared by
     * parseData and setCurrentIndex.
     */
    private Map<String, String> settings = new HashMap<>();
    /**
     * name=value lines of the folder's params.txt, the fallback for getSetting.
     */
    private Map<String, String> params = new HashMap<>();
    /**
     * Words already found in this category, used as a set where every value is 1; filled from
     * preferences by loadUsedWords and written back by markWordFound.
     */
    private HashMap<String, Integer> usedWords = new HashMap<>();

    /**
     * Set by parseData once any word row has a non-empty label field.
     */
    private boolean hasLabels;
    /**
     * Set by setCurrentIndex and resetGame and consumed by refreshWords, which then reloads the
     * pack on the calling thread.
     */
    private boolean needsReload;
    /**
     * Name of the subcategory filter; empty means none. A null value is turned into "" by
     * parseData, getSubCount and selectSub.
     */
    private String selectedSub;
    /**
     * Held while parseData rebuilds words and subCategories, so loadCategory and loadSubCategories
     * on different threads do not parse at the same time.
     */
    private final Lock loadLock = new ReentrantLock();

    /**
     * Word rows of the current pack, replaced by a new list on every parseData; null before the
     * first parse.
     */
    private ArrayList<GameState> words;
    /**
     * Subcategories from the pack's SUB lines or from the preference cache read in
     * loadSubCategories.
     */
    ArrayList<LabelRecord> subCategories;
    /**
     * Rows of categories.txt in file order; currentIndex indexes this list.
     */
    ArrayList<WordRecord> categories;
    /**
     * Consonant pairs the splitters keep in one syllable; only the keys matter. resetDigraphs
     * fills it only when Greek is selected.
     */
    private HashMap<String, Integer> digraphs = new HashMap<>();
    /**
     * folder/file of the asset now held in the cache file, or "" when the last copy did not
     * finish.
     */
    private String lastAsset = "";

    /**
     * Second line of the pack, kept as text.
     */
    private String header;
    /**
     * Value of the pack's LEVEL line, 0 when absent; non-zero enables level filtering and 2
     * reverses the difficulty bands in assignDifficulties.
     */
    private int mode = 0;

    /**
     * Splits a phrase at single spaces and runs each piece through the splitter for the selected
     * language, writing the syllables in order into syllables with a " " entry between pieces.
     * Returns the count, or 0 for a null field, no language manager, or any language outside el,
     * en, es, fr, it, nl and pt. Example in Greek: "ΚΑΛΗ ΜΕΡΑ" gives ΚΑ, ΛΗ, " ", ΜΕ, ΡΑ and
     * returns 5. syllables must hold the whole result; the callers pass 100 slots.
     */
    private int splitSyllables(String field, String[] syllables, String[] buffer) {
        int n;
        int length;
        String syllable, suffix;

        if (field == null)
            return 0;

        LanguageManager languageManager = MainActivity.instance.languageManager;
        if (languageManager == null)
            return 0;

        String languageCode = languageManager.getSelectedCode();
        int i = 0;
        String prefix = field;
        while (!prefix.isEmpty()) {
            syllable = "";
            suffix = "";
            int pos = prefix.indexOf(" ");
            if (pos < 0) {
                syllable = prefix;
            } else {
                syllable = prefix.substring(0, pos);
                suffix = prefix.substring(pos + 1);
            }
            if (languageCode.equals("el")) {
                length = syllable.length();
                // The Greek splitter can write one entry per letter, so a word longer than buffer
                // gets a fresh array of its length here; only this local reference changes.
                if (length > buffer.length) {
                    buffer = new String[length];
                }
                n = splitGreekSyllables(syllable, buffer);
            } else if (languageCode.equals("en") || languageCode.equals("es") || languageCode.equals("fr") || languageCode.equals("it") || languageCode.equals("nl") || languageCode.equals("pt")) {
                n = splitLatinSyllables(syllable, buffer);
            } else
                return 0;
            // Appends the piece's syllables after those of earlier pieces, with i as the running
            // write position.
            for (int l = 0; l < n; l++) {
                syllables[i] = buffer[l];
                i++;
            }
            // A separator is added only when text follows the space, so a trailing space adds
            // nothing; two spaces in a row give an empty piece with no syllables and a second " "
            // entry.
            if (!suffix.isEmpty()) {
                syllables[i] = " ";
                i++;
            }
            prefix = suffix;
        }
        return i;
    }

    /**
     * Builds syllables letter by letter for upper-case Greek without accents; any other character,
     * lower-case letters included, counts as a consonant. A vowel after a consonant joins the
     * current syllable, two vowels stay together only for the six listed pairs, a consonant after
     * a vowel opens a syllable unless it ends the word, and of two consonants in a row the first
     * moves back to the syllable before, unless the word starts with them or the pair is in
     * digraphs. Example: "ΑΡΤΑ" gives ΑΡ, ΤΑ, while "ΑΣΤΟ" gives Α, ΣΤΟ because ΣΤ is listed.
     */
    private int splitGreekSyllables(String field, String[] syllables) {
        int k = 0;
        String previousLetter = "--";
        int n = field.length();
        int i = 0;

        while (i < n) {
            String letter = field.substring(i, i + 1);
            // The first letter opens the first syllable, so k is at least 1 for every later step
            // that writes syllables[k - 1].
            if (i == 0) {
                syllables[k] = letter;
                k++;
            } else {
                if ("ΑΕΗΙΟΥΩ".contains(letter)) {
                    if ("ΑΕΗΙΟΥΩ".contains(previousLetter) == false) {
                        syllables[k - 1] = syllables[k - 1] + letter;
                    } else { // this letter and the previous one contains vowels
                        String pair = previousLetter + letter;
                        // Listed pairs such as ΟΥ stay in one syllable; any other pair of vowels,
                        // such as ΕΑ, starts a new syllable at the second vowel.
                        if (pair.equals("ΟΥ") || pair.equals("ΑΥ") || pair.equals("ΕΥ") || pair.equals("ΟΙ") || pair.equals("ΕΙ") || pair.equals("ΑΙ")) {
                            syllables[k - 1] = syllables[k - 1] + letter;
                        } else {
                            if ("ΑΕΗΙΟΥΩ".contains(previousLetter) == false) {
                                syllables[k - 1] = letter;
                            } else { // this letter and the previous one contains vowels
                                syllables[k] = letter;
                                k++;
                            }
                        }
                    }
                } else { // The current letter is not vowel
                    if ("ΑΕΗΙΟΥΩ".contains(previousLetter)) {
                        // A final consonant closes the last syllable, so "ΚΑΣ" stays one syllable
                        // instead of ending in a lone Σ.
                        if (i == n - 1) { // At the end of a word
                            syllables[k - 1] = syllables[k - 1] + letter;
                        } else {
                            syllables[k] = letter;
                            k++;
                        }
                    } else { // The current letter and the previous one are not vowels
                        // Two consonants at the start of a word stay together, so "ΣΤΟ" is built
                        // as Σ, then ΣΤ, then ΣΤΟ.
                        if (i == 1) {
                            syllables[k - 1] = syllables[k - 1] + letter;
                        } else {
                            String pair = previousLetter + letter;
                            if (digraphs.containsKey(pair)) {
                                syllables[k - 1] = syllables[k - 1] + letter;
                            } else {
                                // The previous consonant opened syllables[k - 1] on its own, so it
                                // is appended to the syllable before and the current letter takes
                                // its slot; with a single syllable so far the letter opens a new
                                // one instead.
                                if (k > 1) {
                                    syllables[k - 2] = syllables[k - 2] + syllables[k - 1];
                                    syllables[k - 1] = letter;
                                } else {
                                    syllables[k] = letter;
                                    k++;
                                }
                            }
                        }
                    }
                }
            }
            previousLetter = letter;
            i++;
        }
        return k;
    }

    /**
     * Same letter-by-letter scheme as the Greek splitter for upper-case Latin text, where only A,
     * E, I, O and U count as vowels. Example: "PORTA" gives POR, TA and "CASA" gives CA, SA.
     */
    private int splitLatinSyllables(String field, String[] syllables) {
        int k = 0;
        String previousLetter = "--";
        int n = field.length();
        int i = 0;

        while (i < n) {
            String letter = field.substring(i, i + 1);
            if (i == 0) {
                syllables[k] = letter;
                k++;
            } else {
                if ("AEIOU".contains(letter)) {
                    if ("AEIOU".contains(previousLetter) == false) {
                        syllables[k - 1] = syllables[k - 1] + letter;
                    } else { // this letter and the previous one contains vowels
                        String pair = previousLetter + letter;
                        if (pair.equals("ΟΥ") || pair.equals("ΑΥ") || pair.equals("ΕΥ") || pair.equals("ΟΙ") || pair.equals("ΕΙ") || pair.equals("ΑΙ")) {
                            syllables[k - 1] = syllables[k - 1] + letter;
                        } else {
                            if ("AEIOU".contains(previousLetter) == false) {
                                syllables[k - 1] = syllables[k - 1] + letter;
                            } else { // this letter and the previous one contains vowels
                                syllables[k] = letter;
                                k++;
                            }
                        }
                    }
                } else { // The current letter is not vowel
                    if ("AEIOU".contains(previousLetter)) {
                        // A final consonant stays in the last syllable, so "SOL" comes out as the
                        // single syllable SOL.
                        if (i == n - 1) { // At the end of a word
                            syllables[k - 1] = syllables[k - 1] + letter;
                        } else {
                            syllables[k] = letter;
                            k++;
                        }
                    } else { // The current letter and the previous one are not vowels
                        if (i == 1) {
                            syllables[k - 1] = syllables[k - 1] + letter;
                        } else {
                            String pair = previousLetter + letter;
                            if (digraphs.containsKey(pair)) {
                                syllables[k - 1] = letter;
                            } else {
                                if (k > 1) {
                                    syllables[k - 2] = syllables[k - 2] + syllables[k - 1];
                                    syllables[k - 1] = letter;
                                } else {
                                    syllables[k] = letter;
                                    k++;
                                }
                            }
                        }
                    }
                }
            }
            previousLetter = letter;
            i++;
        }
        return k;
    }

    /**
     * Copies in 1 KB chunks until read reports no more bytes; neither stream is closed here, which
     * stays with the caller.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int len = is.read(buffer);
            if (len <= 0) {
                break;
            }
            os.write(buffer, 0, len);
        }
    }

    /**
     * Cuts line at each single-character delimiter into exactly n strings, filling unused slots
     * with "" and dropping text past the n-th field. Example: splitFields(",", "x,3,Label", 3)
     * gives x, 3, Label; "x,3" gives x, 3, ""; "a,b,c,d" with n 3 gives a, b, c. An empty line
     * gives n empty strings.
     */
    private String[] splitFields(String delimiter, String line, int n) {
        String[] array = new String[n];
        int i = 0;
        while (!line.isEmpty() && (i + 1 <= n)) {
            int k = line.indexOf(delimiter);
            if (k == -1) {
                array[i] = line;
                line = "";
                i++;
                break;
            }
            array[i] = line.substring(0, k);
            line = line.substring(k + 1);
            i++;
        }
        for (int j = i; j < n; j++) {
            array[j] = "";
        }
        return array;
    }

    /**
     * Reads the key.key asset, XORs it with a repeating key string and decodes the result as an
     * X.509-encoded RSA public key for openPack.
     */
    private PublicKey loadPublicKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        InputStream inputStream = MainActivity.instance.getAssets().open("key.key");
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        // The whole asset is read in one go, sized by available().
        int length = inputStream.available();
        byte[] bytes = new byte[length];
        dataInputStream.readFully(bytes);
        dataInputStream.close();

        String pwd = new StringBuilder().append("XOR_KEY_PART_1").append("XOR_KEY_PART_2").toString() + "XOR_KEY_PART_3";
        byte[] pwdBytes = new byte[length];
        // The output has the asset's length; the key string wraps around as often as needed, see
        // xorBytes.
        xorBytes(bytes, length, pwd.getBytes(), pwd.length(), pwdBytes);

        X509EncodedKeySpec spec = new X509EncodedKeySpec(pwdBytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(spec);
    }

    private InputStream openAsset(String packPath) throws IOException {
        return MainActivity.instance.getAssets().open(packPath);
    }

    /**
     * Builds the readable pack: the asset's first 256 bytes are decrypted with the RSA public key,
     * the decrypted bytes replace them at the front, and the joined bytes are unzipped.
     */
    private InputStream openPack() {
        String packPath = getAssetPath();

        try (InputStream inputStream = openAsset(packPath)) {
            PublicKey key = loadPublicKey();
            // available() is taken as the full size of the asset stream before anything is read
            // from it.
            long length = inputStream.available();
            long size = 256;
            byte[] encryptedHeader = new byte[256];
            inputStream.read(encryptedHeader, 0, 256);
            byte[] decryptedHeader = RsaDecryptor.decryptRsa(key, encryptedHeader);
            // Example: a 10,256-byte asset whose block decrypts to 200 bytes gives a 10,200-byte
            // buffer, with the other 10,000 bytes read in at offset 200.
            byte[] data = new byte[(int)(length - size + decryptedHeader.length)];
            inputStream.read(data, decryptedHeader.length, (int)(data.length - decryptedHeader.length));
            System.arraycopy(decryptedHeader, 0, data, 0, decryptedHeader.length);    // put the decrypted header in front of the rest

            // Only the first zip entry is returned. Any IOException, key or decryption failure
            // ends in null, and parseData then leaves the pack with no words.
            return unzipStream(new ByteArrayInputStream(data));
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        catch (RuntimeException e) {    // RsaDecryptor throws a failed decryption unchecked
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends in file order, so the list position, not the index argument, is what currentIndex
     * later refers to.
     */
    private void addCategory(int index, int categoryCount, String category, String label, int count, String folder, boolean hasPhoto) {
        WordRecord row = new WordRecord();
        row.name = category;
        row.label = label;
        row.count = count;
        row.folder = folder;
        row.hasPhoto = hasPhoto;

        categories.add(row);
    }

    /**
     * Copies an asset into the one shared cache file, hangman.gin, and returns its path; a
     * repeated call for the same asset reuses the file.
     */
    private String copyAssetToCache(String folder, String file) throws IOException {
        String path = MainActivity.instance.getApplicationContext().getCacheDir() + "/hangman.gin";
        // if it is already saved skip it, if it had an error the lastAsset is ""
        if ((folder + "/" + file).equals(lastAsset))
            return path;
        InputStream inputStream = MainActivity.instance.getAssets().open(folder + "/" + file);
        // Clearing before the copy and setting it only after both streams are closed is what makes
        // an interrupted copy count as not saved, so it is copied again rather than read half
        // written.
        lastAsset = "";
        OutputStream outputStream = new FileOutputStream(path);
        copyStream(inputStream, outputStream);
        outputStream.flush();
        outputStream.close();
        inputStream.close();
        lastAsset = folder + "/" + file;

        return path;
    }

    /**
     * Rebuilds words, subCategories, settings, header and mode from the decrypted pack text. The
     * first line is skipped and the second kept as header; a line without "|" is a keyword line,
     * and a line with "|" is a word row word|label|hint|detail|extra|subs|weight. With headerOnly
     * the parse stops at the first word row, leaving words empty and difficulties unassigned.
     */
    private void parseData(InputStream inputStream, boolean headerOnly) {
        if (selectedSub == null)
            selectedSub = "";
        // Everything is reset before any reading, so nothing from the previous pack survives a
        // failed or partial parse.
        settings.clear();
        words = new ArrayList<>();
        subCategories = new ArrayList<>();
        mode = 0;

        header = "";
        hasLabels = false;
        if (inputStream == null)    // openPack failed: the pack is left with no words
            return;
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            int linecount = 0;
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                linecount += 1;
                if (linecount == 1)
                    continue;
                if (linecount == 2) {
                    header = line;
                    continue;
                }
                if (line.indexOf("|") == -1) {
                    int k = line.indexOf(" ");
                    // A keyword line needs a space after its keyword; a line such as "A=1" with no
                    // space is skipped.
                    if (k < 0)
                        continue;
                    String keyword = line.substring(0, k);
                    if (keyword.equals("SUB")) {
                        // substring(4) drops "SUB " and the rest is name,count,label; "SUB
                        // birds,5,Birds" gives name birds and count 5, and the "0" prefix reads an
                        // empty count as 0. A non-numeric count throws NumberFormatException,
                        // which propagates to the caller.
                        String[] fields = splitFields(",", line.substring(4), 3);
                        LabelRecord row = new LabelRecord();
                        row.name = fields[0];
                        row.count = Integer.valueOf("0" + fields[1]);
                        row.label = fields[2];
                        subCategories.add(row);
                    } else if (keyword.equals("LEVEL")) {
                        // "LEVEL 2" parses "02" as 2, and "LEVEL " with nothing after it gives 0.
                        mode = Integer.parseInt("0" + line.substring("LEVEL".length() + 1));
                    } else {
                        // a general keyword
                        k = line.indexOf("=");
                        // Other keyword lines store name and value around the first "="; both are
                        // trimmed, so "lives = 6" stores lives as 6.
                        if (k > 0) {
                            String variableName = line.substring(0, k).trim();
                            String value = line.substring(k + 1).trim();
                            settings.put(variableName, value);
                        }
                    }
                    continue;
                }
                // Ten slots are read though seven are used; missing trailing fields come back as
                // "".
                String[] fields = splitFields("|", line, 10);
                // A header-only read ends here, so SUB and setting lines placed after the first
                // word row are seen only by a full parse.
                if (headerOnly)
                    return;

                GameState gameState = new GameState();
                gameState.word = fields[0];
                // Words found in earlier sessions start as shown, so the first pass of
                // pickNextWord passes them over.
                gameState.shown = usedWords.containsKey(gameState.word);
                gameState.label = fields[1];
                if (!hasLabels && !gameState.label.isEmpty())
                    hasLabels = true;
                gameState.hint = fields[2];
                gameState.detail = fields[3];
                gameState.extra = fields[4];
                gameState.subs = fields[5];
                // Wrapping as "|a,b|" puts a delimiter on both sides of every name, which the
                // subcategory checks in pickNextWord and buildSyllableGrid rely on.
                if (!gameState.subs.isEmpty())
                    gameState.subs = "|" + gameState.subs + "|";
                // The "0" prefix maps an empty weight to 0 and " 12" to 12.
                gameState.weight = Integer.parseInt("0" + fields[6].trim());
                words.add(gameState);
            }
            bufferedReader.close();
            // Runs only after all rows are read, because the band sizes depend on the total word
            // count.
            assignDifficulties();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes sure words are loaded before a pick: a pending reload parses the current pack on this
     * thread, and an empty list gets one more load attempt unless it was just reloaded. If the
     * list is still empty the end-of-questions screen is shown; a null list shows nothing.
     */
    private void refreshWords() {
        boolean reloaded = false;
        if (needsReload) {
            needsReload = false;
            reloaded = true;
            loadCategory(false);    // get word from the same thread
        }

        if (words == null || words.size() == 0) {
            if (!reloaded)
                loadCategory(false);    // get word from the same thread
            if (words != null && words.size() == 0) {
                MainActivity.gameBoard.showEndOfQuestions();
            }
        }
    }

    /**
     * Returns the first archive entry read fully into memory, or null for an archive with no
     * entries; later entries are ignored.
     */
    private InputStream unzipStream(InputStream inputStream) throws IOException {
        ZipInputStream zipIS = new ZipInputStream(inputStream);
        byte[] buffer = new byte[1024];
        ZipEntry zipEntry = zipIS.getNextEntry();
        if (zipEntry == null)
            return null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int size;
        while ((size = zipIS.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, size);
        }
        zipIS.closeEntry();
        zipIS.close();
        byte[] bytes = byteArrayOutputStream.toByteArray();
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    /**
     * Ranks words by weight and splits them into three bands of about a third each. The key pads
     * weight to nine digits and index to five, so text order in the TreeMap matches numeric order
     * with ties kept in file order; weight 42 at index 7 becomes "000000042-00007". With 10 words
     * level1 is 3 and level2 is 6, so ranks 1-3 get difficulty 1, 4-6 get 2 and 7-10 get 3.
     */
    private void assignDifficulties() {
        TreeMap<String, Integer> map = new TreeMap<>();

        if (words == null)
            return;
        for (int j = 0; j < words.size(); j++) {
            String key = String.format("%09d-%05d", words.get(j).weight, j);
            map.put(key, j);
        }

        Iterator<Map.Entry<String, Integer>> iterator = map.entrySet().iterator();

        int level1 = map.size() / 3;
        int level2 = map.size() * 2 / 3;
        int rank = 0;

        while (iterator.hasNext()) {
            rank++;
            Map.Entry<String, Integer> element = iterator.next();
            int wordIndex = element.getValue();

            int difficulty;
            if (rank <= level1)
                difficulty = 1;
            else if (rank <= level2)
                difficulty = 2;
            else
                difficulty = 3;
            // In mode 2 the outer bands swap, so the heaviest words get difficulty 1 and the
            // lightest 3.
            if (mode == 2) {
                if (difficulty == 1)
                    difficulty = 3;
                else if (difficulty == 3)
                    difficulty = 1;
            }
            words.get(wordIndex).difficulty = difficulty;
        }
    }

    /**
     * Greek consonant pairs that splitGreekSyllables keeps together; the value 1 only marks
     * presence.
     */
    private void initGreekDigraphs() {
        digraphs.put("ΒΓ", 1);
        digraphs.put("ΒΔ", 1);
        digraphs.put("ΒΛ", 1);
        digraphs.put("ΒΡ", 1);
        digraphs.put("ΓΔ", 1);
        digraphs.put("ΓΚ", 1);
        digraphs.put("ΓΛ", 1);
        digraphs.put("ΓΝ", 1);
        digraphs.put("ΓΡ", 1);
        digraphs.put("ΔΝ", 1);
        digraphs.put("ΔΡ", 1);
        digraphs.put("ΘΛ", 1);
        digraphs.put("ΘΝ", 1);
        digraphs.put("ΘΡ", 1);
        digraphs.put("ΚΒ", 1);
        digraphs.put("ΚΛ", 1);
        digraphs.put("ΚΝ", 1);
        digraphs.put("ΚΡ", 1);
        digraphs.put("ΚΤ", 1);
        digraphs.put("ΜΝ", 1);
        digraphs.put("ΜΠ", 1);
        digraphs.put("ΝΤ", 1);
        digraphs.put("ΠΛ", 1);
        digraphs.put("ΠΝ", 1);
        digraphs.put("ΠΡ", 1);
        digraphs.put("ΠΤ", 1);
        digraphs.put("ΠΦ", 1);
        digraphs.put("ΣΒ", 1);
        digraphs.put("ΣΓ", 1);
        digraphs.put("ΣΘ", 1);
        digraphs.put("ΣΚ", 1);
        digraphs.put("ΣΛ", 1);
        digraphs.put("ΣΜ", 1);
        digraphs.put("ΣΝ", 1);
        digraphs.put("ΣΠ", 1);
        digraphs.put("ΣΤ", 1);
        digraphs.put("ΣΦ", 1);
        digraphs.put("ΣΧ", 1);
        digraphs.put("ΤΖ", 1);
        digraphs.put("ΤΜ", 1);
        digraphs.put("ΤΡ", 1);
        digraphs.put("ΤΣ", 1);
        digraphs.put("ΦΘ", 1);
        digraphs.put("ΦΚ", 1);
        digraphs.put("ΦΛ", 1);
        digraphs.put("ΦΡ", 1);
        digraphs.put("ΦΤ", 1);
        digraphs.put("ΦΧ", 1);
        digraphs.put("ΧΘ", 1);
        digraphs.put("ΧΛ", 1);
        digraphs.put("ΧΝ", 1);
        digraphs.put("ΧΡ", 1);
        digraphs.put("ΧΤ", 1);
    }

    /**
     * Greedily adds words whose new distinct syllables keep the running total at or below
     * maxSyllables. A word that does not fit is skipped, not used to stop, so later shorter words
     * can still fill the grid. Single-syllable words and words that cannot be split are never
     * chosen.
     */
    private int selectWords(ArrayList<GameState> words, ArrayList<String> used, int maxSyllables, ArrayList<GameState> result, int syllableCount, String[] syllables, String[] buffer) {
        // Select as many words as possible while using at most maxSyllables distinct syllables
        for (GameState gameState : words) {
            if (gameState.syllables == null) {
                // syllables not precomputed in the background yet
                int numberOfSyllables = splitSyllables(gameState.word, syllables, buffer);
                // A word the splitter cannot handle keeps null syllables and is skipped, to be
                // tried again on the next call.
                if (numberOfSyllables == 0)
                    continue;
                gameState.syllables = new String[numberOfSyllables];
                System.arraycopy(syllables, 0, gameState.syllables, 0, numberOfSyllables);
            }
            String[] currentWord = gameState.syllables;
            if (currentWord.length == 1)
                continue;
            // Counts the syllables this word would add. A syllable repeated inside the word is
            // counted at each occurrence here but once in the update below, so "ΜΑΜΑ" is checked
            // as 2 new syllables and then adds 1.
            int missingSyllableCount = 0;
            for (String string : currentWord) {
                if (string.isEmpty() || string.equals(" "))
                    continue;
                if (!used.contains(string)) {
                    missingSyllableCount += 1;
                }
            }
            // this is a new word, it should not make the count higher than maxSyllables, else skip it, but there may be other words
            if (syllableCount + missingSyllableCount > maxSyllables)
                continue;
            for (String string : currentWord) {
                if (string.isEmpty() || string.equals(" "))
                    continue;

                if (!used.contains(string)) {
                    syllableCount += 1;
                }
                used.add(string);
            }
            result.add(gameState);
        }
        // The updated total is returned so a second call can go on from it with the same used
        // list.
        return syllableCount;
    }

    /**
     * XORs the first len1 bytes of a1 with a2 repeated from its start; j % len2 picks the key
     * byte, so with len2 4 position 5 uses key byte 1. Both bytes are widened to 0-255 before the
     * XOR.
     */
    private void xorBytes(byte[] a1, int len1, byte[] a2, int len2, byte[] result) {
        for (int j = 0; j < len1; j++) {
            int c1 = a1[j] < 0 ? a1[j] + 256 : a1[j];
            int c2 = a2[j % len2] < 0 ? a2[j % len2] + 256 : a2[j % len2];
            result[j] = (byte)(c1 ^ c2);
        }
    }

    /**
     * Fills subCategories for the current pack, from a preference cache when possible. The entry
     * under "sub_" plus the asset path looks like "214:birds,5,Birds:fish,3,Fish" and is used only
     * when its part before the first colon equals 214; otherwise the pack header is parsed and the
     * entry rewritten in that form. A label may contain commas but not colons.
     */
    private void loadSubCategories() {
        long time1 = System.nanoTime();

        String subPref = "sub_" + getAssetPath();
        SharedPreferences sharedPref = MainActivity.instance.getSharedPreferences("default", Context.MODE_PRIVATE);
        String data = sharedPref.getString(subPref, "");
        int pos = data.indexOf(":");
        String dataVersion = "";

        // With no colon the whole value is the version and there are no records, so a pack without
        // SUB lines is stored as just "214" and later read back as an empty list without parsing.
        // A missing entry reads as "" and never matches.
        if (pos < 0) {
            pos = data.length();
            dataVersion = data;
            data = "";
        }
        else {
            dataVersion = data.substring(0, pos);
            data = data.substring(pos + 1);
        }

        if (dataVersion.equals(Integer.toString(214))) {
            // create subCategories array from data
            subCategories = new ArrayList<>();
            while (!data.isEmpty()) {
                LabelRecord subRecord = new LabelRecord();
                pos = data.indexOf(":");
                String cachedLine = "";
                String cachedLabel = "";
                if (pos < 0) {
                    cachedLine = data;
                    data = "";
                }
                else {
                    cachedLine = data.substring(0, pos);
                    data = data.substring(pos + 1);
                }
                pos = cachedLine.indexOf(",");
                // Records lacking two commas or with a non-numeric count are dropped, and the loop
                // goes on with the next one.
                if (pos < 0) {
                    continue;
                }
                cachedLabel = cachedLine.substring(0, pos);
                subRecord.name = cachedLabel;
                cachedLine = cachedLine.substring(pos + 1);
                pos = cachedLine.indexOf(",");
                if (pos < 0) {
                    continue;
                }
                try {
                    int value = Integer.parseInt(cachedLine.substring(0, pos));
                    subRecord.count = value;
                } catch (NumberFormatException e) {
                    continue;
                }
                cachedLine = cachedLine.substring(pos + 1);
                subRecord.label = cachedLine;
                subCategories.add(subRecord);
            }
        }
        else {
            loadLock.lock();    // the background thread may be parsing the same pack
            parseData(openPack(), true);
            lastLoadedPath = "-";    // a header parse leaves no words, so the next load parses the pack again
            loadLock.unlock();

            // read all sub categories and store them

            String newData = Integer.toString(214);
            // Written in the same colon and comma format that the branch above reads.
            for (LabelRecord subRecord: subCategories)
                newData += ":" + subRecord.name + "," + Integer.toString(subRecord.count) + "," + subRecord.label;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(subPref, newData);
            editor.apply();
        }

        MainActivity.logTiming("LoadInfoFromCache", time1);
    }

    /**
     * Rebuilds usedWords from the "|"-separated preference string under usedWordsKey. A "|" is
     * appended so the last word is terminated too: "cat|dog" becomes "cat|dog|" and yields cat and
     * dog; empty and repeated entries are skipped.
     */
    private void loadUsedWords() {
        usedWords.clear();
        Context context = MainActivity.instance.getApplicationContext();
        String usedWordsText = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString(MainActivity.instance.usedWordsKey(), "") + "|";

        while (true) {
            int k = usedWordsText.indexOf("|");
            if (k == -1) {
                break;
            }
            String word = usedWordsText.substring(0, k);
            usedWordsText = usedWordsText.substring(k + 1);

            if (usedWords.containsKey(word) || word.isEmpty())
                continue;

            usedWords.put(word, 1);
        }
    }

    /**
     * Reads two bytes as an unsigned little-endian value: the loop starts at the last byte, so
     * bytes 0x34, 0x12 give 0x1234, that is 4660.
     */
    private int readUnsignedShort(RandomAccessFile randomAccessFile) throws IOException {
        byte[] buffer = new byte[2];

        randomAccessFile.read(buffer, 0, buffer.length);
        int value = 0;
        for (int i = buffer.length - 1; i >= 0; i--)
            value = (value << 8) + (buffer[i] < 0 ? buffer[i] + 256 : buffer[i]);
        return value;
    }

    /**
     * Returns a random index into words, or -1 when nothing is left. The first pass keeps words
     * not found, not shown, not already used, in the active band when leveled, and tagged with the
     * selected subcategory. If that leaves none, a second pass starts a new round.
     */
    private int pickNextWord() {
        int availableCount = words.size();
        int[] availableIndices = new int[availableCount];
        int k = 0;

        for (int j = 0; j < availableCount; j++) {
            GameState word = words.get(j);
            if (word.found) {
                continue;
            }

            // A subcategory name must sit between "|" or "," on both sides, so "bird" does not
            // match a word tagged "|birds|".
            if ((word.shown) || ((level != 0) && (mode != 0) && (word.difficulty != level)) || (!selectedSub.isEmpty() && !word.subs.contains("|" + selectedSub + "|") && !word.subs.contains("|" + selectedSub + ",") && !word.subs.contains("," + selectedSub + ",") && !word.subs.contains("," + selectedSub + "|"))) {
                continue;
            }
            if (!usedWords.containsKey(word.word)) {
                availableIndices[k] = j;
                k++;
            }
        }

        // The second pass clears shown on every word not found and keeps those matching the level
        // only, ignoring the subcategory and the used words.
        if (k == 0) {
            for (int j = 0; j < availableCount; j++) {
                GameState word = words.get(j);
                if (word.found) {
                    continue;
                }
                word.shown = false;

                if ((level == 0) || (mode == 0) || (word.difficulty == level)) {
                    availableIndices[k] = j;
                    k++;
                }
            }
        }

        if (k == 0) {
            return -1;
        }

        // A single candidate is taken directly; otherwise nextInt(k) picks uniformly among the k
        // collected indices.
        Random generator = new Random();
        int choice;
        if (k == 1)
            choice = 0;
        else
            choice = generator.nextInt(k);
        return availableIndices[choice];
    }

    /**
     * Points the object at another asset folder and returns the old currentIndex. categories is
     * emptied and currentIndex set to -1, so loadCategories and setCurrentIndex are needed before
     * the getters return anything.
     */
    int switchFolder(String newFolder) {
        this.folder = newFolder;
        int index = this.currentIndex;
        this.currentIndex = -1;
        this.categories = new ArrayList<>();
        return index;
    }

    public String getHeader() {
        return this.header;
    }

    public int getIndex() {
        return currentIndex;
    }

    public String getCategoryName() {
        if (this.categories == null)
            return "";
        if (currentIndex < 0)
            return "";
        if (this.currentIndex < categories.size())
            return this.categories.get(this.currentIndex).name;
        else
            return "";
    }

    /**
     * The level is reported only while a valid category is selected and the pack is leveled;
     * otherwise 0.
     */
    public int getActiveLevel() {
        if (this.categories == null)
            return 0;
        if (currentIndex < 0)
            return 0;
        if (this.currentIndex >= categories.size())
            return 0;
        if ((this.level > 0) && (this.mode != 0))
            return this.level;
        else
            return 0;
    }

    public String getCurrentTranslation() {
        if (this.categories == null)
            return "";
        if (currentIndex < 0)
            return "";
        if (this.currentIndex < categories.size())
            return this.categories.get(this.currentIndex).label;
        else
            return "";
    }

    /**
     * An empty selection matches a SUB record with an empty name, if the pack has one; 0 when
     * nothing matches.
     */
    int getSubCount() {
        if (selectedSub == null)
            selectedSub = "";
        for (LabelRecord labelRecord : subCategories) {
            if (labelRecord.name.equals(selectedSub)) {
                return labelRecord.count;
            }
        }
        return 0;
    }

    /**
     * Returns selectedSub only while it is still one of the loaded subcategories.
     */
    public String getSubName() {
        if (selectedSub.isEmpty())
            return "";
        for (int i = 0; i < subCategories.size(); i++) {
            if (subCategories.get(i).name.equals(selectedSub))
                return subCategories.get(i).name;
        }
        return "";
    }

    String getSubLabel() {
        if (selectedSub.isEmpty())
            return "";
        for (int i = 0; i < subCategories.size(); i++) {
            if (subCategories.get(i).name.equals(selectedSub))
                return subCategories.get(i).label;
        }
        return "";
    }

    /**
     * For folder "words" and category "animals" this gives "words/animals.gan". Only a negative
     * index is checked, so currentIndex must lie within categories.
     */
    String getAssetPath() {
        if (currentIndex < 0)
            return "";
        return this.folder + "/" + this.categories.get(currentIndex).name + ".gan";
    }

    /**
     * Reads one image from the category's .gin asset after copying it to the cache file. The file
     * starts with a two-byte little-endian header length and one text line of entries
     * "name|offset|length" separated by "$"; offsets count from just past the length field and
     * that many header bytes. Returns null with no valid category, no matching entry or any
     * IOException.
     */
    Bitmap loadPhoto(String photoName) {
        if (currentIndex < 0)
            return null;
        if (currentIndex >= categories.size())
            return null;

        WordRecord categoryRecord = categories.get(currentIndex);
        // A category with an empty folder field takes its photos from the main folder.
        String folder = categoryRecord.folder.isEmpty() ? this.folder : categoryRecord.folder;

        try {
            String path = copyAssetToCache(folder, categoryRecord.name + ".gin");

            File file = new File(path);
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {

                int fileHeaderLength = readUnsignedShort(randomAccessFile);

                // Prefixing "$" lets the first entry be found with the same "$name" search as the
                // others.
                String fileHeader = "$" + randomAccessFile.readLine();

                int headerLineLength = fileHeaderLength + 2;
                int i1 = fileHeader.indexOf("$" + photoName);
                if (i1 < 0)
                    return null;
                // entry format: $name|offset|length
                i1 += 1;
                // An entry ends at the next "$", so the last entry is found only when the line
                // also ends with "$".
                int i2 = fileHeader.indexOf("$", i1);
                if (i2 < 0)
                    return null;
                String photoInformation = fileHeader.substring(i1, i2);
                String[] photoParams = photoInformation.split(Pattern.quote("|"));
                if (photoParams.length < 3)
                    return null;
                int photoOffset = Integer.parseInt(photoParams[1]);
                int photoLength = Integer.parseInt(photoParams[2]);
                byte[] photoBytes = new byte[photoLength];
                // Example: header length 300 and offset 1000 seek to 1302, past the 2 length bytes
                // and the 300 header bytes.
                randomAccessFile.seek(headerLineLength + photoOffset);
                randomAccessFile.read(photoBytes, 0, photoBytes.length);
                return BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    public int getLevel() {
        return this.level;
    }

    /**
     * Pack settings win over folder params when a name is in both.
     */
    String getSetting(String name, String defaultValue) {
        if (settings.containsKey(name)) {
            return settings.get(name);
        } else if (params.containsKey(name)) {
            return params.get(name);
        } else
            return defaultValue;
    }

    /**
     * Maps progress to a colour step 0-6, or -1 when nothing is used. usedCount is capped at the
     * category's word count, which also keeps a zero count from being divided by. Example: 5 of 20
     * gives 35 / 20 = 1.75, so 1; all 20 give 7, and % 7 turns that into 0.
     */
    protected int getProgressStep() {
        int words;
        if ((this.categories != null) && (this.currentIndex >= 0) && (this.currentIndex < categories.size()))
            words = categories.get(currentIndex).count;
        else
            words = 0;
        int usedCount = usedWords.size() > words ? words : usedWords.size();
        if (usedCount == 0)
            return -1;
        return ((int) ((double) usedCount * 7.0 / (double) words)) % 7;
    }

    /**
     * Same cap as getProgressStep, so 25 used words in a 20-word category show "20/20".
     */
    protected String getProgressText() {
        int words;
        if ((this.categories != null) && (this.currentIndex >= 0) && (this.currentIndex < categories.size()))
            words = categories.get(currentIndex).count;
        else
            words = 0;
        int usedCount = usedWords.size() > words ? words : usedWords.size();
        return Integer.toString(usedCount) + "/" + Integer.toString(words);
    }

    public boolean hasPhoto() {
        if (this.categories == null)
            return false;
        if (currentIndex < 0)
            return false;
        if (this.currentIndex < categories.size())
            return this.categories.get(this.currentIndex).hasPhoto;
        else
            return false;
    }

    protected boolean isLeveled() {
        return (this.mode != 0);
    }

    boolean hasLabels() {
        return hasLabels;
    }

    /**
     * Parses the current pack into words unless it is already loaded. A caller from the background
     * thread returns if the lock is taken; any other caller polls for it every 10 ms, and an
     * interrupt only prints its trace while polling goes on.
     */
    void loadCategory(boolean calledFromBackgroundThread) {
        long time1 = System.nanoTime();

        if (currentIndex == -1)
            return;
        if (!loadLock.tryLock()) {
            // if another thread is loading, a background caller leaves, others wait
            if (calledFromBackgroundThread)
                return;
            while (!loadLock.tryLock()) {   // wait until lock is released
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Compared with the path last parsed, so repeated calls for the same pack cost no parse.
        if (!getAssetPath().equals(lastLoadedPath)) {
            parseData(openPack(), false);
            lastLoadedPath = getAssetPath();
        }
        loadLock.unlock();
        MainActivity.logTiming("readCategory " + getAssetPath() + (calledFromBackgroundThread ? " thread " : ""), time1);
    }

    /**
     * Runs on the background thread to fill each word's syllables ahead of buildSyllableGrid,
     * stopping as soon as that thread is gone or no longer running. Words the splitter rejects
     * keep null syllables.
     */
    void precomputeSyllables() {
        long time1 = System.nanoTime();

        if (words == null)
            return;
        // Each word must split into at most 100 entries, separators included.
        String[] syllables = new String[100];
        String[] buffer = new String[100];
        for (GameState gameState : words) {
            BackgroundThread backgroundThread = MainActivity.backgroundThread;
            if (backgroundThread == null || !backgroundThread.isRunning())
                break;
            int numberOfSyllables = splitSyllables(gameState.word, syllables, buffer);
            if (numberOfSyllables == 0)
                continue;
            gameState.syllables = new String[numberOfSyllables];
            System.arraycopy(syllables, 0, gameState.syllables, 0, numberOfSyllables);
        }
        MainActivity.logTiming("BackgroundCompute ", time1);
    }

    /**
     * Selects a category and resets per-category state. currentIndex is set first because
     * loadSubCategories uses getAssetPath, which reads it. The pack is not parsed here:
     * needsReload defers that to the next refreshWords, and the background thread, if there is
     * one, is given the new path.
     */
    public void setCurrentIndex(int index) {
        this.currentIndex = index;
        settings.clear();
        recentWords.clear();
        needsReload = true;
        selectedSub = "";
        loadUsedWords();
        loadSubCategories();
        BackgroundThread backgroundThread = MainActivity.backgroundThread;
        if (backgroundThread == null)
            return;
        backgroundThread.requestRefresh(getAssetPath());
    }

    /**
     * Greek splitting uses its consonant pairs only after this has run with Greek selected; other
     * languages get an empty table.
     */
    public void resetDigraphs() {
        digraphs.clear();
        if (MainActivity.instance.languageManager.getSelectedCode().equals("el"))
            initGreekDigraphs();
    }

    /**
     * Tries an exact name first, then each fallback name in the listed order, then the first
     * category. categories must not be empty, since index 0 is used without a check.
     */
    protected void selectCategoryByName(String name) {
        int index = -1;
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).name.equals(name)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            setCurrentIndex(index);
            return;
        }
        String[] candidateCategories = {"ainigmata", "riddles", "proverbs", "olympicsports"};
        for (String categoryName : candidateCategories) {
            for (int cat = 0; cat < this.categories.size(); cat++) {
                if (categories.get(cat).name.equals(categoryName)) {
                    setCurrentIndex(cat);
                    return;
                }
            }
        }
        // ignore error, set first category
        setCurrentIndex(0);
    }

    /**
     * Shows the category list, each label followed by "used/total" and a photo note where hasPhoto
     * is set. Used counts come from the "pref_used_words_" key for the language and category,
     * counting non-empty "|"-separated entries. Rows with progress get the level colour for
     * floor(used * 7 / count), so 5 of 20 gives 1; other rows are white with black text. A tap
     * passes the row position to selectCategory, which matches the categories index because labels
     * keep that order.
     */
    void showCategoryList() {
        // Row height is a tenth of the shorter screen side and the font 70% of that.
        int itemHeight = MainActivity.getMinScreenSide() / 10;
        int fontSize = (int) (itemHeight * 0.7);
        String activityTitle = MainActivity.instance.getResources().getString(R.string.select_category);
        ListView table = MainActivity.instance.buildListLayout(activityTitle);
        ArrayList<String> values = new ArrayList<>();
        Context context = MainActivity.instance.getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        final ArrayList<String> labels = new ArrayList<>();
        final HashMap<Integer, Integer> colors = new HashMap<>();

        for (int i = 0; i < categories.size(); i++) {
            String label = categories.get(i).label;
            if (categories.get(i).hasPhoto)
                label += " " + MainActivity.instance.getString(R.string.photo);
            String categoryName = MainActivity.instance.languageManager.getSelectedCode() + "-" + categories.get(i).name;
            String usedWords = pref.getString("pref_used_words_" + categoryName, "") + "|";
            int usedCount = 0;
            while (!usedWords.isEmpty()) {
                int k = usedWords.indexOf("|");
                if (k == -1)
                    break;
                if (k > 0)
                    usedCount += 1;
                usedWords = usedWords.substring(k + 1);
            }
            label += " (" + Integer.toString(usedCount) + "/" + Integer.toString(categories.get(i).count) + ")";
            if (usedCount > 0) {
                colors.put(i, (int) ((double) usedCount * 7.0 / (double) (categories.get(i).count)));
            }
            labels.add(label);
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.instance, R.layout.table1_row, values) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = MainActivity.instance.getLayoutInflater();
                // A new row is inflated on every call; convertView is not reused.
                View rowView = inflater.inflate(R.layout.table1_row, null, true);
                BigTextView row = rowView.findViewById(R.id.row);
                if (position < labels.size() && position >= 0) {
                    String label = labels.get(position);
                    row.setText(label);
                    row.setTag(label);
                }
                Integer levelIndex = -1;

                if (colors.containsKey(position))
                    levelIndex = colors.get(position);
                int textColor;
                if (levelIndex >= 0) {
                    row.setBackgroundColor(MainActivity.gameBoard.getLevelColor(levelIndex));
                    textColor = MainActivity.gameBoard.getTextColor(levelIndex);
                } else {
                    row.setBackgroundColor(Color.WHITE);
                    textColor = Color.BLACK;
                }
                row.setTextColor(textColor);
                row.setTextSize(fontSize);
                row.enableVerticalCenter();
                rowView.setMinimumHeight(itemHeight);
                return row;
            }
        };
        for (String value : labels) {
            adapter.add(value);
        }
        table.setAdapter(adapter);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                try {
                    MainActivity.instance.selectCategory(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Picks words for the syllable game and returns the sorted syllables they use, clearing
     * selectedWords and filling it with the chosen words. Eligible words are not found, carry the
     * selected subcategory and are not among the used words; those in the active band or not yet
     * shown are tried first, the rest only when the first pass leaves fewer than 29 distinct
     * syllables. Both lists are shuffled, so results differ between calls, and the distinct total
     * stays at most 30.
     */
    ArrayList<String> buildSyllableGrid(ArrayList<GameState> selectedWords) {
        long time1 = System.nanoTime();

        ArrayList<String> usedSyllables = new ArrayList<>();

        if (words == null)
            return usedSyllables;

        ArrayList<GameState> unusedWords = new ArrayList<>();
        // Local list of lower-priority words; it hides the field of the same name, which is
        // reached below as this.usedWords.
        ArrayList<GameState> usedWords = new ArrayList<>();

        // select words that not used in the game
        for (GameState word: words) {
            if (word.found)
                continue;
            if (!selectedSub.isEmpty() && !word.subs.contains("|" + selectedSub + "|") && !word.subs.contains("|" + selectedSub + ",") && !word.subs.contains("," + selectedSub + ",") && !word.subs.contains("," + selectedSub + "|"))
                continue;

            if (this.usedWords.containsKey(word.word))
                continue;

            // words of the current level or not shown yet come first
            if (((level != 0) && (mode != 0) && (word.difficulty == level)) || !word.shown)
                unusedWords.add(word);
            else
                usedWords.add(word);
        }

        selectedWords.clear();
        Collections.shuffle(unusedWords);
        int totalSyllables = 0;
        String[] syllables = new String[100];
        String[] buffer = new String[100];

        // select from the best ones
        totalSyllables = selectWords(unusedWords, usedSyllables, 30, selectedWords, totalSyllables, syllables, buffer);

        // The second pass starts from the first pass's total and syllable list, so together they
        // still stay within 30.
        if (totalSyllables < 29) {
            Collections.shuffle(usedWords);
            selectWords(usedWords, usedSyllables, 30, selectedWords, totalSyllables, syllables, buffer);
        }

        Collections.sort(usedSyllables);
        MainActivity.logTiming("ComputeSyllableGrid", time1);
        return usedSyllables;
    }

    /**
     * Shows subcategories with "found/total" and the same seven colour steps as the category list.
     * A named subcategory takes its count from the "foundsub_" preference for this pack, while a
     * record with an empty name counts the category's used words: "cat|dog|owl" has two "|" and is
     * non-empty, so 3. A tap passes the row position to selectSubcategory.
     */
    void showSubList() {
        int itemHeight = MainActivity.getMinScreenSide() / 10;
        int fontSize = (int) (itemHeight * 0.7);

        String title = MainActivity.instance.getResources().getString(R.string.selectsub);
        ListView table = MainActivity.instance.buildListLayout(title);
        final ArrayList<String> labels = new ArrayList<>();
        final Context context = MainActivity.instance.getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        // One colour per record, indexed by row position since labels are added in the same order;
        // -1 means no progress and a white row.
        final int[] colors = new int[subCategories.size()];

        long k;
        for (LabelRecord labelRecord : subCategories) {
            if (!labelRecord.name.isEmpty())
                k = pref.getLong("foundsub_" + getAssetPath() + "_" + labelRecord.name, 0);
            else {
                String usedWords = pref.getString("pref_used_words_" + MainActivity.instance.languageManager.getSelectedCode() + "-" + getCategoryName(), "");
                k = 0;
                for (int i = 0; i < usedWords.length(); i++) {
                    if (usedWords.charAt(i) == '|')
                        k += 1;
                }
                if (!usedWords.isEmpty())
                    k += 1;
            }
            String label = labelRecord.label + " (" + Long.toString(k) + "/" + Integer.toString(labelRecord.count) + ")";
            int levelColor = (int) ((double) k * 7.0 / (double) labelRecord.count);
            if (k > 0)
                colors[labels.size()] = levelColor;
            else
                colors[labels.size()] = -1;
            labels.add(label);
        }

        final ArrayList<String> values = new ArrayList<>();
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.instance, R.layout.table1_row, values) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = MainActivity.instance.getLayoutInflater();
                View rowView = inflater.inflate(R.layout.table1_row, null, true);
                BigTextView row = rowView.findViewById(R.id.row);
                String subcategoryName = labels.get(position);
                row.setText(subcategoryName);
                int levelIndex = colors[position];
                int textColor;
                if (levelIndex >= 0) {
                    row.setBackgroundColor(MainActivity.gameBoard.getLevelColor(levelIndex));
                    textColor = MainActivity.gameBoard.getTextColor(levelIndex);
                } else {
                    row.setBackgroundColor(Color.WHITE);
                    textColor = Color.BLACK;
                }
                row.setTextColor(textColor);
                row.setTextSize(fontSize);
                row.enableVerticalCenter();
                rowView.setMinimumHeight(itemHeight);
                return row;
            }
        };
        String usedWords = pref.getString("pref_used_words_" + MainActivity.instance.languageManager.getSelectedCode() + "-" + getCategoryName(), "") + "|";
        while (!usedWords.isEmpty()) {
            int i = usedWords.indexOf("|");
            if (i == -1)
                break;
            usedWords = usedWords.substring(i + 1);
        }
        for (String value : labels) {
            adapter.add(value);
        }
        table.setAdapter(adapter);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                try {
                    MainActivity.instance.selectSubcategory(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected String getSelectedSub() {
        return this.selectedSub;
    }

    /**
     * Reads categories.txt, one category per line as index|categoryCount|name|label|word
     * count|photo flag|folder, and returns how many were loaded. The first field is parsed without
     * a "0" prefix, so a blank line throws NumberFormatException; any photo flag other than
     * exactly "photo" means no photos. categories must already exist, as switchFolder creates it.
     */
    int loadCategories() throws IOException {
        categories.clear();
        String path = this.folder + "/categories.txt";
        InputStream inputStream = MainActivity.instance.getAssets().open(path);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        while (true) {
            String line = bufferedReader.readLine();
            if (line == null) {
                break;
            }
            String[] fields = splitFields("|", line, 7);
            int index = Integer.parseInt(fields[0]);
            int categoryCount = Integer.parseInt("0" + fields[1]);
            String category = fields[2];
            String label = fields[3];
            int count = Integer.parseInt("0" + fields[4]);
            boolean hasPhoto = fields[5].equals("photo");
            this.addCategory(index, categoryCount, category, label, count, fields[6], hasPhoto);
        }
        bufferedReader.close();
        return categories.size();
    }

    /**
     * Lines are split at the first "=" without trimming, unlike pack settings; a missing
     * params.txt is caught and leaves params empty.
     */
    void loadParams() {
        params.clear();
        try {
            String path = this.folder + "/params.txt";
            InputStream inputStream = MainActivity.instance.getAssets().open(path);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                int k = line.indexOf("=");
                if (k == -1) {
                    continue;
                }
                String variableName = line.substring(0, k);
                String value = line.substring(k + 1);
                params.put(variableName, value);
            }

            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from the reload is printed and dropped, so callers go on with whatever words
     * remain.
     */
    void refreshSafely() {
        try {
            refreshWords();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the category over: clears used words in memory and preferences, sets the finish flag
     * for the category to 1, zeroes each subcategory's found counter, then reloads. lastLoadedPath
     * "-" together with needsReload makes refreshSafely parse the pack again, so the shown and
     * found flags come back fresh. words must be non-null on entry.
     */
    void resetGame() {
        usedWords.clear();
        needsReload = true;
        words.clear();
        lastLoadedPath = "-";
        HangmanScreen.syllableList = null;
        SharedPreferences pref = MainActivity.instance.getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(MainActivity.instance.usedWordsKey(), "");
        prefEditor.putLong("finish_" + MainActivity.instance.usedWordsKey(), 1);
        prefEditor.putString(MainActivity.instance.usedWordsKey(), "");
        // reset statistics for subcategories
        for (LabelRecord labelRecord : subCategories) {
            prefEditor.putLong("foundsub_" + getAssetPath() + "_" + labelRecord.name, 0);
        }
        prefEditor.apply();
        refreshSafely();    // reload words
    }

    /**
     * Records a solved word: adds it to usedWords, saves the whole set, raises the found counter
     * of each subcategory it carries and sets found, which keeps it out of later picks and grids.
     */
    void markWordFound(GameState gameState) {
        // put word to list of used words
        usedWords.put(gameState.word, 1);
        // write how many times subcategories were found
        SharedPreferences pref = MainActivity.instance.getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);
        // Saved "|"-joined, the format loadUsedWords reads back; the order follows the HashMap and
        // is not stable between saves.
        String usedWordsString = TextUtils.join("|", usedWords.keySet().toArray(new String[0]));
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(MainActivity.instance.usedWordsKey(), usedWordsString);
        // subs is "|a,b|": each name between "|" and "," counts
        String foundSubs = gameState.subs.replace(",", "|");
        while (!foundSubs.isEmpty()) {
            int k = foundSubs.indexOf("|");
            String subcategory;
            String remaining;
            if (k < 0) {
                subcategory = foundSubs;
                remaining = "";
            } else {
                subcategory = foundSubs.substring(0, k);
                remaining = foundSubs.substring(k + 1);
            }
            // skip empty entries
            if (subcategory.isEmpty()) {
                foundSubs = remaining;
                continue;
            }

            // Example: subs "|a,b|" becomes "|a|b|", so the counters for a and b under this pack's
            // path each go up by 1.
            String keyid = "foundsub_" + getAssetPath() + "_" + subcategory;
            long oldValue = pref.getLong(keyid, 0);
            oldValue += 1;
            prefEditor.putLong(keyid, oldValue);
            foundSubs = remaining;
        }
        prefEditor.apply();
        gameState.found = true;
    }

    // If wantBack is true it returns the previous word from the recent words
    GameState nextWord(boolean wantBack) {
        // Refreshes words, then either steps back in recentWords or picks a new word, moving one
        // level up and retrying once when the current band is empty. Going back returns the
        // second-newest entry and removes it, so with recent A, B, C it returns B and leaves A, C.
        // When nothing can be picked even then, the end screen is shown and an empty GameState
        // returned.
        refreshWords();

        int newIndex = pickNextWord();
        if (wantBack && (recentWords.size() > 1)) {
            GameState prev = recentWords.get(recentWords.size() - 2);
            recentWords.remove(recentWords.size() - 2);
            return prev;
        } else {
            if (newIndex < 0) {
                // From level 0 this moves to 1, which filters only when the pack is leveled.
                if (level < 3) {
                    setLevel(level + 1);
                    newIndex = pickNextWord();
                }
                if (newIndex < 0) {
                    MainActivity.gameBoard.showEndOfQuestions();
                    return new GameState();
                }
            }
        }
        GameState result = words.get(newIndex);
        // Literal backslash-n pairs in the hint become blank lines; a later call finds none left
        // to change.
        result.hint = result.hint.replace("\\n", "\n\n");
        words.get(newIndex).shown = true;
        recentWords.add(result);
        // Keeps only the 20 newest entries.
        if (recentWords.size() > 20)
            recentWords.remove(0);
        return result;
    }

    /**
     * Sets the level clamped to 0-3, stores it under a key built from folder, subcategory and
     * category label, clears the back history and reassigns difficulties. The early return
     * compares the unclamped value, so setLevel(5) at level 3 still rewrites the stored value.
     * currentIndex must point at a valid category.
     */
    protected void setLevel(int newLevel) {
        if (level == newLevel)
            return;
        level = newLevel;
        if (newLevel < 0)
            level = 0;
        else if (newLevel > 3)
            level = 3;
        String levelid = folder + "_" + selectedSub + "_" + categories.get(currentIndex).label + "_level";
        Context context = MainActivity.instance.getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putInt(levelid, level);
        prefEditor.apply();
        recentWords.clear();
        assignDifficulties();
    }

    /**
     * An index at or past the end of subCategories clears the filter; choosing the subcategory
     * already selected changes nothing.
     */
    protected void selectSub(int newIndex) {
        if (selectedSub == null)
            selectedSub = "";
        if (newIndex >= subCategories.size()) {  // clear subcategory
            if (selectedSub.equals(""))
                return;
            selectedSub = "";
        } else {
            String newSub = subCategories.get(newIndex).name;
            if (newSub.equals(selectedSub))
                return;
            else
                setSelectedSub(newSub);
        }
    }

    /**
     * An unknown name falls back to index 0, the first subcategory, or clears the filter when the
     * list is empty.
     */
    protected void selectSubByName(String name) {
        int subIndex = 0;
        for (int i = 0; i < subCategories.size(); i++) {
            if (subCategories.get(i).name.equals(name)) {
                subIndex = i;
                break;
            }
        }
        selectSub(subIndex);
    }

    protected void setSelectedSub(String name) {
        selectedSub = name;
    }

    /**
     * Leveled packs start at level 1 and others at 0.
     */
    protected void updateLevel() {
        level = mode > 0 ? 1 : 0;
    }
}
