package com.ixtatec.fastfurious53d;

import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The chosen language's texts, the screen frame and soft key labels, and the main menu (state
 * 4096): Race, Drift and Chase start a race in mode 0, 1 and 2; More games, shown only with a
 * catalog URL, opens it.
 */
final class MenuScreen
{
    static final String[] LANGUAGES = { "en", "fr", "it", "de", "es" };

    static final int TEXT_YES = 0;
    static final int TEXT_NO = 1;
    static final int TEXT_SELECT = 2;
    /**
     * Entries 4 to 7 are the menu's four lines in order, as render draws TEXT_RACE + i.
     */
    static final int TEXT_RACE = 4;
    static final int TEXT_SPEED = 8;
    static final int TEXT_PLACE = 9;
    static final int TEXT_SCORE = 10;
    static final int TEXT_DAMAGE = 11;
    static final int TEXT_GO = 12;
    static final int TEXT_FINISHED = 13;
    static final int TEXT_DRIFT_SCORE = 14;
    static final int TEXT_BUSTED = 15;
    static final int TEXT_ESCAPED = 16;
    static final int TEXT_PRESS_KEY = 17;

    /** Soft key labels by the numbers drawSoftKeys takes; 0 draws none. */
    static final int[] LEFT_LABELS = { -1, TEXT_YES, TEXT_SELECT };
    static final int[] RIGHT_LABELS = { -1, TEXT_NO };

    MainCanvas game;

    /**
     * Each index in a language file must be below 194, or the store into this array throws.
     */
    String[] texts = new String[194];

    /**
     * A negative value means no language has been chosen yet.
     */
    int language;

    int selected;

    MenuScreen(MainCanvas game) throws Exception
    {
        this.game = game;
        language = game.readSetting(0);
        reloadTexts();
    }

    final boolean isLanguageSet()
    {
        return language >= 0;
    }

    /** Keeps the choice in the record store, so the next start skips the language screen. */
    final void setLanguage(int i)
    {
        language = i;
        game.writeSetting(0, i);
    }

    /** Reads "index=text" lines of the language's resource; English until a language is set. */
    final void reloadTexts() throws Exception
    {
        // The language index picks the file, so 2 reads "/it.txt".
        Reader in = new InputStreamReader(getClass().getResourceAsStream("/" + LANGUAGES[isLanguageSet() ? language : 0] + ".txt"), "UTF-8");
        StringBuffer line = new StringBuffer();
        int c;

        do
        {
            c = in.read();
            // End of stream also closes a line, so a last line without a newline is still kept.
            if (c == '\n' || c == -1)
            {
                String s = line.toString();
                int equals = s.indexOf('=');
                // Lines with no '=', or with '=' first, are skipped, so blank lines do no harm. A
                // non-numeric index throws.
                if (equals > 0)
                {
                    texts[Integer.parseInt(s.substring(0, equals))] = s.substring(equals + 1);
                }
                line.setLength(0);
            }
            else if (c != '\r')
            {
                line.append((char) c);
            }
        } while (c != -1);

        in.close();
    }

    final void drawFrame()
    {
        MainCanvas.renderTarget.setColor(0x80a08c);
        MainCanvas.renderTarget.drawRect(1, 1, game.width - 3, game.height - 3);
    }

    final void drawSoftKeys(int left, int right)
    {
        int y = game.height - game.font.font.getHeight() - 3;

        // An entry of -1 draws no label, which is what index 0 of both tables holds.
        if (LEFT_LABELS[left] >= 0)
        {
            game.font.drawSubstring(texts[LEFT_LABELS[left]], 0, texts[LEFT_LABELS[left]].length(), 4, y, 0);
        }

        if (RIGHT_LABELS[right] >= 0)
        {
            game.font.drawSubstring(texts[RIGHT_LABELS[right]], 0, texts[RIGHT_LABELS[right]].length(), game.width - 4, y, 8);
        }
    }

    final int entryCount()
    {
        return game.hasCatalogUrl ? 4 : 3;
    }

    /** Up and down (2 and 8) move the choice round the entries; fire, 5 or the left soft key take it. */
    final void handleKey(int k) throws Exception
    {
        if ((k & 1) != 0 || (k & 0x40000) != 0)
        {
            // Adding entryCount before taking one keeps the remainder non-negative: from 0 with 3
            // entries it gives 2.
            selected = (selected + entryCount() - 1) % entryCount();
        }
        else if ((k & 2) != 0 || (k & 0x1000000) != 0)
        {
            selected = (selected + 1) % entryCount();
        }
        else if ((k & 0x100) != 0 || (k & 0x200000) != 0 || (k & 0x80) != 0)
        {
            // Entry 3 can be reached only while entryCount is 4.
            if (selected == 3)
            {
                MainCanvas.midlet.platformRequest(game.catalogUrl);
            }
            else
            {
                game.startRace(selected);
            }
        }

        // Any key clears the keys, even one the menu ignores.
        if (k != 0)
        {
            game.clearKeys();
        }
    }

    final void render()
    {
        game.fillRect(0, 0, game.width, game.height, 0);

        for (int i = 0; i < entryCount(); i++)
        {
            // Entries start a quarter of the way down and are 34 apart. At height 320 they sit at
            // 80, 114, 148. The highlight is 30 high and starts 4 above the text.
            int y = (game.height >> 2) + i * 34;
            if (i == selected)
            {
                game.fillRect(4, y - 4, game.width - 8, 30, 0x80a08c);
            }
            game.font.drawSubstring(texts[TEXT_RACE + i], 0, texts[TEXT_RACE + i].length(), game.width >> 1, y, 1);
        }

        drawFrame();
        // Left shows the select label; right shows none.
        drawSoftKeys(2, 0);
    }
}
