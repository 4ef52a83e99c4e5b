/*
 * Splits a name into tokens for FuzzyMatcher. Runs of Latin-1 characters make LATIN tokens, each
 * Chinese character makes its own PINYIN token whose target is its pinyin in capitals without
 * tone marks (ü written as V, as in LVXING), and runs of other characters make UNKNOWN tokens;
 * whitespace only ends a token. The pinyin comes from Android's ICU transliteration (Han-Latin),
 * so no character table is kept here; a Chinese character that ICU cannot convert becomes an
 * UNKNOWN token holding the character itself.
 */
package com.obtatec.launcher.search;

import android.icu.text.Transliterator;

import java.util.ArrayList;
import java.util.Locale;

public class HanziToPinyin {

    /**
     * ICU's Han-Latin gives toned pinyin such as lǚ; the marks are split off, ü becomes v, and the
     * remaining marks are dropped.
     */
    private static final String RULES = ":: Han-Latin; :: NFD; u\u0308 > v; U\u0308 > V; "
            + ":: [:Nonspacing Mark:] Remove; :: NFC;";

    private static HanziToPinyin sInstance;

    private final Transliterator mTransliterator;

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        /** The characters of the name this token covers. */
        public String source;
        /** The pinyin of a PINYIN token, else the source itself. */
        public String target;

        public Token() {
        }

        public Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    private HanziToPinyin() {
        mTransliterator = Transliterator.createFromRules("HanziToPinyin", RULES,
                Transliterator.FORWARD);
    }

    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    /**
     * Tokens of input in order; an empty list for null or empty input.
     */
    public synchronized ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (input == null || input.length() == 0) {
            return tokens;
        }

        StringBuilder run = new StringBuilder();
        int runType = Token.LATIN;
        final int len = input.length();
        for (int i = 0; i < len;) {
            final int cp = input.codePointAt(i);
            final int count = Character.charCount(cp);
            final String ch = input.substring(i, i + count);
            i += count;

            if (Character.isWhitespace(cp)) {
                addRun(tokens, run, runType);
            } else if (cp < 256) {
                if (runType != Token.LATIN) {
                    addRun(tokens, run, runType);
                }
                runType = Token.LATIN;
                run.append(ch);
            } else if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                addRun(tokens, run, runType);
                String pinyin = mTransliterator.transliterate(ch);
                if (pinyin.equals(ch)) {
                    tokens.add(new Token(Token.UNKNOWN, ch, ch));
                } else {
                    tokens.add(new Token(Token.PINYIN, ch, pinyin.toUpperCase(Locale.ROOT)));
                }
            } else {
                if (runType != Token.UNKNOWN) {
                    addRun(tokens, run, runType);
                }
                runType = Token.UNKNOWN;
                run.append(ch);
            }
        }
        addRun(tokens, run, runType);
        return tokens;
    }

    private static void addRun(ArrayList<Token> tokens, StringBuilder run, int type) {
        if (run.length() > 0) {
            String text = run.toString();
            tokens.add(new Token(type, text, text));
            run.setLength(0);
        }
    }
}
