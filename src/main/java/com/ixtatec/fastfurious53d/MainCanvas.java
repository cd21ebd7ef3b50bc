/*
 * Runs the game on one canvas with its own loop thread: each pass measures the elapsed
 * milliseconds, calls update for the current screen, then repaints at once and sleeps 20 ms. Key
 * presses are kept as a bit mask that the intro, menu and race read each frame. GameData's boot
 * work fills the track, scenery and texture-animation tables through loadTrack, which reads
 * /game.dat with the open, read and close section calls, keyed by byte offset. startRace builds
 * the cars and the camera, updateRace steps driving, collisions and the camera each frame,
 * renderRace draws the 3D scene and then the text bands, and endRace frees it all and goes back to
 * the menu. Angles are 24 bits a turn, cut to 16 or 8 bits for the sine table lookups.
 */
package com.ixtatec.fastfurious53d;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: the frame loop, keys, screens (intro, main menu 4096, race), 2D drawing,
 * the game data, the fixed-point math every part uses, and the race with its camera.
 */
final class MainCanvas extends Canvas implements Runnable
{
    /**
     * Set by GameMIDlet.startApp before the canvas is constructed.
     */
    static MIDlet midlet;

    /** The Graphics being painted; SceneRenderer binds it for 3D. */
    static Graphics renderTarget;

    static final int STATE_INTRO = 0;
    static final int STATE_MENU = 4096;
    static final int STATE_RACE = 8192;

    /** The race's own states: racing, finished, chase ended. */
    static final int RACE_RUNNING = 1;
    /**
     * Set by updateRace once the player's finishPlace becomes non-zero.
     */
    static final int RACE_FINISHED = 3;
    /**
     * renderRace shows the busted text for this state instead of the mode's own result text.
     */
    static final int RACE_TAKEDOWN = 5;

    /** Wall push strength the race passes to Car.tick and Car.update, as Car.spawnAt does. */
    static final int WALL_PUSH = 655;

    /**
     * The index in this array is also the slot in renderer.meshSets that startRace loads the file
     * into.
     */
    static final String[] SCENE_MESHES = { "trees.m3g", "houses.m3g" };

    /**
     * width and height follow sizeChanged, so the drawing code always uses the current canvas
     * size.
     */
    int width;
    int height;
    /**
     * Bits from keyBit, set in keyPressed and cleared in keyReleased, so a held key stays set
     * until it is released or clearKeys runs.
     */
    int keys;
    /**
     * Both fields are volatile because the host's callbacks write them while the loop thread reads
     * them.
     */
    volatile boolean running;
    volatile Thread thread;
    /**
     * Starts at -1 so the first setState(STATE_INTRO) in the constructor does not try to stop an
     * intro that does not exist yet.
     */
    int state = -1;

    IntroController intro;
    MenuScreen menuScreen;
    GameFont font = new GameFont();
    String messageText;
    boolean showNotice = true;
    GameData data;
    Runnable bootTask;
    boolean hasCatalogUrl;
    String catalogUrl;
    int savedOption;
    boolean soundOn;
    PlayerEntry hitSound;
    /**
     * Indexed by image number, so an id must be below 300; the constructor loads 294 before the
     * intro starts.
     */
    Image[] images = new Image[300];
    /**
     * Open streams keyed by their starting byte offset; a second open at the same offset replaces
     * the first stream in the map.
     */
    Hashtable sections = new Hashtable();

    //  Math
    short[] sineTable = new short[320];
    Random rng = new Random();

    //  Race
    RaceSettings raceSettings = new RaceSettings();
    Car[] players = new Car[1];
    Car playerCar;
    Car[] cars = new Car[10];
    /**
     * Sized by raceSettings.carCount, so it has three entries in a chase and is empty otherwise.
     */
    Car[] pursuers;
    int gameState;
    /**
     * raceTime counts from the start of the race, countdown included; startTimer and lapTimer only
     * advance once raceTime reaches 4000.
     */
    int raceTime;
    int racePhase;
    int startTimer;
    int lapTimer;
    int frameCount;
    int finishedCount;
    int wallTime;
    int flipTime;
    int hitShake;
    int hitShakePhase;
    boolean hitFlash;
    /**
     * Ground contact on the previous frame, used by updateRace to find the frame where a new
     * contact begins.
     */
    boolean contact;
    int screenShake;
    boolean stuntActive;
    boolean analogDrift;
    int pursuitSteerLimit;
    int catchUpNodes;
    int catchUpBoost;
    int leadNodes;
    int leadPenalty;
    /**
     * The track's sample divided by 256, so a stored 384 gives 1.5.
     */
    float damageScale;

    //  Track
    int nodeCount;
    /**
     * Five samples per node: x and z in node units, which placeCar shifts left by 4 into world
     * units, and the heading at index 2, 65536 to a turn; altLine uses the same layout.
     */
    short[] mainTrack;
    short[] altLine;
    CollisionMesh terrain = new CollisionMesh();
    short[] nodeScene;

    //  Camera
    int viewMode;
    /**
     * cameraDistance over CHASE_DISTANCE: 1 behind the car, 0 in the car view.
     */
    float cameraBlend;
    int cameraDistance = CHASE_DISTANCE;
    int cameraX;
    int cameraZ;
    /**
     * A 24-bit angle, masked to 0xffffff after each step.
     */
    int cameraYaw;
    Transform cameraTransform = new Transform();
    int lightX;
    int lightZ;
    int optionFlags;
    int scrollPos;
    int shadowScale;

    static final int CHASE_DISTANCE = 1536;

    //  Scene
    SceneRenderer renderer = new SceneRenderer(this);
    int skyColour;
    int tileOffsetY;
    int entryCount;
    /**
     * The texture-animation tables below are parallel arrays read in loadTrack, with one index per
     * register.
     */
    short[] entrySlots;
    int[] stepSize;
    int[] period;
    int[] mode;
    int[] direction;
    int[] speed;
    int[] scale;
    /**
     * One buffer per entry, each given four two-component texture coordinates in loadTrack.
     */
    VertexBuffer[] texBuffers;
    int[][] visibleLists;
    int listIndex;
    int visibleMask;
    int visibleCount;
    int nearCount;
    short[] nearPairs;
    /**
     * Four ints per transform: x, height and z shifted into world units, then the angle widened to
     * 24 bits.
     */
    int[] nodeData;
    short[] meshRows;
    short[] meshCols;
    int transformCount;

    MainCanvas() throws Exception
    {
        // Full screen mode is set before the size is read, so width and height are the full
        // display.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();

        for (int i = 0; i < sineTable.length; i++)
        {
            // 256 steps to a turn, scaled by 16384; index 64 holds 16384. The 320 entries let sin
            // read index 256 and cosFine read up to 319 without wrapping.
            sineTable[i] = (short) (Math.sin(i * Math.PI / 128) * 16384);
        }

        menuScreen = new MenuScreen(this);
        data = new GameData(this);
        bootTask = data;
        loadImage(294, false);
        // Runs last because the IntroController it creates may use the menu, data and image set up
        // above.
        setState(STATE_INTRO);
    }

    /** An assertion: a false condition stops the game with the file and line it names. */
    static void check(boolean ok, String file, int line, MainCanvas game)
    {
        // running is cleared before the throw, so a loop thread still running ends on its next
        // check.
        if (!ok)
        {
            if (game != null)
            {
                game.running = false;
            }
            throw new RuntimeException(file + ":" + line);
        }
    }

    // ═════════════════════════════════════════════════════════
    //  FRAME LOOP, KEYS AND SCREENS
    // ═════════════════════════════════════════════════════════

    final void start()
    {
        running = true;
        // A new thread on every start; the old loop sees that thread no longer matches and ends.
        thread = new Thread(this);
        thread.start();
    }

    final void stop()
    {
        running = false;
    }

    public void run()
    {
        long last = System.currentTimeMillis();

        // A loop left behind by a quick pause and restart ends here, as its thread is replaced.
        while (running && thread == Thread.currentThread())
        {
            long now = System.currentTimeMillis();

            try
            {
                // The first pass gets about 0 ms, because last was taken just before the loop.
                update((int) (now - last));
            }
            catch (Exception e)
            {
                throw new RuntimeException(e.toString());
            }

            last = now;
            // serviceRepaints waits until paint has run, so on this thread a frame's paint never
            // overlaps the next update.
            repaint();
            serviceRepaints();

            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    final void update(int ms) throws Exception
    {
        switch (state)
        {
            case STATE_INTRO:
                intro.update(ms);
                // The intro takes a key as it is pressed, and once a press.
                if (keys != 0)
                {
                    intro.handleKey(keys);
                    clearKeys();
                }
                break;
            case STATE_MENU:
                // The menu gets the held key mask every frame and clears it itself, or not at all.
                menuScreen.handleKey(keys);
                break;
            case STATE_RACE:
                updateRace(ms);
                break;
        }
    }

    protected void paint(Graphics g)
    {
        // Stored first because GameFont and the drawing helpers all draw through renderTarget.
        renderTarget = g;

        switch (state)
        {
            case STATE_INTRO:
                intro.render();
                break;
            case STATE_MENU:
                menuScreen.render();
                break;
            case STATE_RACE:
                renderRace();
                break;
        }
    }

    protected void sizeChanged(int w, int h)
    {
        width = w;
        height = h;
    }

    /**
     * Leaving the intro stops it; each entry to the intro builds a new controller.
     */
    final void setState(int s) throws Exception
    {
        if (state == STATE_INTRO && s != STATE_INTRO)
        {
            intro.stop();
        }

        state = s;
        // Clearing keys keeps the press that caused the change from acting on the new screen.
        clearKeys();

        if (s == STATE_INTRO)
        {
            intro = new IntroController(this);
            intro.start();
        }
    }

    /** Key bits: 1 up, 2 down, 4 left, 8 right, 0x100 fire, 0x80 and 0x40 the soft keys, 1 << (16 + n) digit n. */
    private int keyBit(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            // MIDP digit codes are consecutive, so digit 0 gives 0x10000, the camera toggle in
            // updateCamera, and digit 9 gives bit 25.
            return 1 << (16 + keyCode - KEY_NUM0);
        }

        if (keyCode == -6)
        {
            return 0x80;
        }

        if (keyCode == -7)
        {
            return 0x40;
        }

        // Any key that maps to none of these game actions returns 0 and so changes nothing in
        // keys.
        switch (getGameAction(keyCode))
        {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 0x100;
        }

        return 0;
    }

    protected void keyPressed(int keyCode)
    {
        keys |= keyBit(keyCode);
    }

    protected void keyReleased(int keyCode)
    {
        keys &= ~keyBit(keyCode);
    }

    final void clearKeys()
    {
        keys = 0;
    }

    // ═════════════════════════════════════════════════════════
    //  2D DRAWING AND TEXT
    // ═════════════════════════════════════════════════════════

    final void setClip(int x, int y, int w, int h)
    {
        // Draws through renderTarget, so this and the helpers below work only while paint is
        // running.
        renderTarget.setClip(x, y, w, h);
    }

    final void fillRect(int x, int y, int w, int h, int rgb)
    {
        renderTarget.setColor(rgb);
        renderTarget.fillRect(x, y, w, h);
    }

    /** Images by number, from the placeholder "img<number>.png" resources. */
    final void loadImage(int id, boolean flag)
    {
        images[id] = SceneRenderer.loadImage("img" + id + ".png");
    }

    final void unloadImage(int id)
    {
        images[id] = null;
    }

    final void drawImage(int id, int x, int y)
    {
        renderTarget.drawImage(images[id], x, y, Graphics.TOP | Graphics.LEFT);
    }

    final int imageWidth(int id)
    {
        return images[id].getWidth();
    }

    final int imageHeight(int id)
    {
        return images[id].getHeight();
    }

    final String convertText(String s)
    {
        return s;
    }

    // ═════════════════════════════════════════════════════════
    //  SETTINGS AND SOUND
    // ═════════════════════════════════════════════════════════

    /** One record of the "settings" store: byte 0 the language, byte 1 the sound choice; -1 unset. */
    final int readSetting(int index)
    {
        try
        {
            // Opening with create set to true makes an empty store on first use; the settings are
            // kept in record 1 alone.
            RecordStore store = RecordStore.openRecordStore("settings", true);
            byte[] record = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            // The byte is sign-extended, so a stored value above 127 reads back negative; any
            // failure also reads as -1.
            return record == null ? -1 : record[index];
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    final void writeSetting(int index, int value)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // A new record starts as two unset bytes, so writing one setting leaves the other
            // reading -1.
            byte[] record = store.getNumRecords() > 0 ? store.getRecord(1) : new byte[] { -1, -1 };
            record[index] = (byte) value;

            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, record, 0, 2);
            }
            else
            {
                // In an empty store the first added record gets id 1, which is the id readSetting
                // later asks for.
                store.addRecord(record, 0, 2);
            }

            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /** Reads the kept sound choice and makes the hit sound; with no audio line the game stays silent. */
    final void loadSound()
    {
        savedOption = readSetting(1);
        // An unset choice (-1) or a stored 0 leaves sound off.
        soundOn = savedOption > 0;

        try
        {
            hitSound = new PlayerEntry(1, Manager.createPlayer(getClass().getResourceAsStream("/hit.wav"), "audio/x-wav"));
        }
        catch (Exception e)
        {
            // With no hit sound, onPlayerHit does nothing for the rest of the run.
            hitSound = null;
        }
    }

    /** Keeps the sound choice and turns the sound on or off (0). */
    final void applySavedOption(int v)
    {
        savedOption = v;
        writeSetting(1, v);
        soundOn = v != 0;
    }

    final void onPlayerHit()
    {
        if (soundOn && hitSound != null)
        {
            try
            {
                hitSound.player.start();
            }
            catch (Exception e)
            {
                // A player that fails to start is dropped, so later hits skip it and don't throw
                // again.
                hitSound = null;
            }
        }
    }

    // ═════════════════════════════════════════════════════════
    //  GAME DATA: 16-BIT SAMPLES OF /game.dat
    // ═════════════════════════════════════════════════════════

    final int openSection(int offset) throws Exception
    {
        // Every open reads the resource again from its start and skips to offset, and the offset
        // itself serves as the handle.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/game.dat"));
        in.skipBytes(offset);
        sections.put(new Integer(offset), in);
        return offset;
    }

    final short readSample(int section) throws Exception
    {
        // readShort reads big-endian, high byte first.
        return ((DataInputStream) sections.get(new Integer(section))).readShort();
    }

    final void closeSection(int offset) throws Exception
    {
        ((DataInputStream) sections.remove(new Integer(offset))).close();
    }

    /** A 32-bit value kept as two samples, high then low. */
    private int readPair(int section) throws Exception
    {
        // Java evaluates left to right, so the high sample is read first; masking the low sample
        // stops its sign from spreading, so high 1 and low -1 give 0x0001ffff.
        return readSample(section) << 16 | readSample(section) & 0xffff;
    }

    private short[] readSamples(int section, int count) throws Exception
    {
        short[] samples = new short[count];

        for (int i = 0; i < count; i++)
        {
            samples[i] = readSample(section);
        }

        return samples;
    }

    /**
     * The texture at path, tinted by colour entry colour of palette row group; the palettes stand
     * at offset as [rows, colours per row, then each colour as two samples, high and low].
     */
    final Image getTextureImage(String path, int group, int offset, int colour)
    {
        try
        {
            // The whole palette table is read and the section closed before the one colour is
            // picked out.
            int s = openSection(offset);
            int rows = readSample(s);
            int perRow = readSample(s);
            short[] palette = readSamples(s, rows * perRow * 2);
            closeSection(offset);
            // Each colour is two samples; with 4 colours per row, group 1 and colour 2 name entry
            // 6, samples 12 and 13.
            int tint = palette[(group * perRow + colour) * 2] << 16 | palette[(group * perRow + colour) * 2 + 1] & 0xffff;

            Image image = Image.createImage(path);
            int[] pixels = new int[image.getWidth() * image.getHeight()];
            image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

            for (int i = 0; i < pixels.length; i++)
            {
                int p = pixels[i];
                // Each channel is scaled by the tint's channel over 255 and alpha is kept: red 200
                // under a tint red of 128 gives 100.
                pixels[i] = (p & 0xff000000)
                        | ((p >> 16 & 0xff) * (tint >> 16 & 0xff) / 255) << 16
                        | ((p >> 8 & 0xff) * (tint >> 8 & 0xff) / 255) << 8
                        | (p & 0xff) * (tint & 0xff) / 255;
            }

            // With processAlpha false the new image is fully opaque, whatever alpha the pixels
            // carry.
            return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), false);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Reads the track section: the main and alternative nodes, each node's scene row, the race
     * settings, the ground, the scene objects, their visible lists, the nearby pairs and the
     * texture animation tables.
     */
    final void loadTrack() throws Exception
    {
        // The first sample of the file holds the byte offset of the track section, which is then
        // opened by itself.
        int s = openSection(0);
        int offset = readSample(s);
        closeSection(0);
        s = openSection(offset);

        // The reads below must follow the file's order exactly; adding or dropping one read shifts
        // every later field.
        nodeCount = readSample(s);
        mainTrack = readSamples(s, nodeCount * 5);
        altLine = readSamples(s, nodeCount * 5);
        // Per node: visible list, lane, visible mask and scenery tile image.
        nodeScene = readSamples(s, nodeCount * 4);

        optionFlags = readSample(s);
        analogDrift = readSample(s) != 0;
        pursuitSteerLimit = readSample(s);
        catchUpNodes = readSample(s);
        catchUpBoost = readSample(s);
        leadNodes = readSample(s);
        leadPenalty = readSample(s);
        damageScale = readSample(s) / 256.0F;
        tileOffsetY = readSample(s);
        skyColour = readPair(s);
        shadowScale = readSample(s);

        // The count is read first as the argument, then that many ground samples.
        terrain.loadData(readSamples(s, readSample(s)));

        transformCount = readSample(s);
        nodeData = new int[transformCount << 2];
        meshRows = new short[transformCount];
        meshCols = new short[transformCount];

        for (int i = 0; i < transformCount; i++)
        {
            // x, height and z are stored in node units, the angle in 65536 a turn.
            nodeData[(i << 2) + 0] = readSample(s) << 4;
            nodeData[(i << 2) + 1] = readSample(s) << 4;
            nodeData[(i << 2) + 2] = readSample(s) << 4;
            // Masking reads the sample as unsigned before widening it to 24 bits: -16384 becomes
            // 49152, then 12582912, three quarters of a turn.
            nodeData[(i << 2) + 3] = (readSample(s) & 0xffff) << 8;
            meshRows[i] = readSample(s);
            meshCols[i] = readSample(s);
        }

        visibleLists = new int[readSample(s)][];

        for (int i = 0; i < visibleLists.length; i++)
        {
            visibleLists[i] = new int[readSample(s)];

            for (int j = 0; j < visibleLists[i].length; j++)
            {
                // Each list entry is a 32-bit value made of two samples.
                visibleLists[i][j] = readPair(s);
            }
        }

        nearCount = readSample(s);
        // Two samples per nearby pair.
        nearPairs = readSamples(s, nearCount << 1);

        int registers = readSample(s);
        stepSize = new int[registers];
        period = new int[registers];
        mode = new int[registers];
        direction = new int[registers];
        speed = new int[registers];
        scale = new int[registers];

        for (int i = 0; i < registers; i++)
        {
            stepSize[i] = readSample(s);
            period[i] = readSample(s);
            mode[i] = readSample(s);
            direction[i] = readSample(s);
            // speed is the one 32-bit field of a register; the others are single samples.
            speed[i] = readPair(s);
            scale[i] = readSample(s);
        }

        entryCount = readSample(s);
        entrySlots = readSamples(s, entryCount);
        texBuffers = new VertexBuffer[entryCount];

        for (int i = 0; i < entryCount; i++)
        {
            texBuffers[i] = new VertexBuffer();
            // Four vertices of two 16-bit components, with scale 1 and no bias.
            texBuffers[i].setTexCoords(0, new VertexArray(4, 2, 2), 1.0F, null);
        }

        closeSection(offset);
    }

    // ═════════════════════════════════════════════════════════
    //  MATH: ANGLES 65536 A TURN (FINE: 256), RESULTS x16384
    // ═════════════════════════════════════════════════════════

    final int sin(int a)
    {
        // The top 8 bits of the 16-bit angle pick the table step and the low 8 interpolate toward
        // the next one: 0x4080 gives 16384 + ((16379 - 16384) * 128 >> 8), which is 16381.
        a &= 0xffff;
        int i = a >> 8;
        return sineTable[i] + ((sineTable[i + 1] - sineTable[i]) * (a & 0xff) >> 8);
    }

    final int cos(int a)
    {
        // A quarter turn is 16384 in 16-bit angle units.
        return sin(a + 16384);
    }

    final int sinFine(int a)
    {
        // An 8-bit angle with no interpolation; cosFine adds the 64-step quarter turn.
        return sineTable[a & 0xff];
    }

    final int cosFine(int a)
    {
        return sineTable[(a & 0xff) + 64];
    }

    /** The 24-bit angle whose sine goes with a and cosine with b. */
    final int atan2(int a, int b)
    {
        float y = Math.abs((float) a);
        float x = Math.abs((float) b);

        if (x == 0 && y == 0)
        {
            return 0;
        }

        // atan of the smaller over the larger, within 0.005 radians, then unfolded by octant.
        float t = y > x ? x / y : y / x;
        // Uses a polynomial for atan of a ratio between 0 and 1, so the folds below bring in the
        // other octants.
        float angle = t * (0.7853982F + 0.273F * (1 - t));

        if (y > x)
        {
            angle = 1.5707964F - angle;
        }

        if (b < 0)
        {
            angle = 3.1415927F - angle;
        }

        if (a < 0)
        {
            angle = -angle;
        }

        // A turn of 2π maps to 16777216, and masking wraps negative angles up: a = b = 1 gives
        // π/4, which is 2097152.
        return (int) (angle * (16777216 / 6.2831855F)) & 0xffffff;
    }

    /** 65536 * e^(x / 1024). */
    final int decay(int x)
    {
        return exp(x / 1024.0F);
    }

    /** 65536 * e^(x / 65536); its range ends at -1040384, where it has reached 0. */
    final int decayWide(int x)
    {
        return exp(x / 65536.0F);
    }

    /** 65536 * e^y from (1 + y / 1024) squared ten times. */
    private static int exp(float y)
    {
        // Returns 0 below -20, where 65536 * e^y is already below 1.
        if (y < -20)
        {
            return 0;
        }

        float r = 1 + y / 1024;

        // (1 + y/1024) raised to the power 1024 approximates e^y; y = 0 gives exactly 65536.
        for (int i = 0; i < 10; i++)
        {
            r *= r;
        }

        return (int) (r * 65536);
    }

    final int random()
    {
        return rng.nextInt();
    }

    /** A random int that is never negative. */
    final int randomInt()
    {
        // The unsigned shift clears the sign bit, which halves the range.
        return rng.nextInt() >>> 1;
    }

    // ═════════════════════════════════════════════════════════
    //  RACE
    // ═════════════════════════════════════════════════════════

    final void setGameState(int s)
    {
        gameState = s;
    }

    /**
     * Sets up a race of the given mode on the grid and switches to it: slot 0 the player, then AI
     * racers (mode 0 and 1) or pursuers (mode 2), a traffic car coming the other way on the
     * alternative line in mode 0; the other slots stay disabled.
     */
    final void startRace(int raceMode) throws Exception
    {
        raceSettings.mode = raceMode;
        // Pursuers exist only in mode 2, three of them.
        raceSettings.carCount = raceMode == 2 ? 3 : 0;
        raceTime = 0;
        racePhase = 0;
        startTimer = 0;
        lapTimer = 0;
        finishedCount = 0;
        wallTime = 0;
        flipTime = 0;
        hitShake = 0;
        screenShake = 0;
        hitFlash = false;
        // Starting as true means the first frame cannot start a flash.
        contact = true;
        stuntActive = false;
        gameState = RACE_RUNNING;
        pursuers = new Car[raceSettings.carCount];

        // The renderer is set up again and the scene meshes reloaded for each race, and endRace
        // releases them.
        renderer.initRenderer();
        renderer.updateProjection();
        renderer.meshSets = new Mesh[SCENE_MESHES.length][];

        for (int i = 0; i < SCENE_MESHES.length; i++)
        {
            renderer.loadMeshSet(SCENE_MESHES[i], i);
        }

        // One scenery tile image per node, freed again in endRace.
        for (int i = 0; i < nodeCount; i++)
        {
            loadImage(tileImage(i), false);
        }

        // All ten slots are rebuilt and disabled; only the cars started below are driven.
        for (int i = 0; i < cars.length; i++)
        {
            cars[i] = new Car(this);
            cars[i].reset(i);
            cars[i].gridSlot = i;
            cars[i].disabled = true;
        }

        players[0] = playerCar = cars[0];
        playerCar.isPlayer = true;
        playerCar.driftMode = raceMode == 1;
        playerCar.skyColour = skyColour;
        playerCar.offsetY = tileOffsetY;
        // Mode 2 uses 4 cars, the player and 3 pursuers; other modes use 5, the player and 4
        // racers.
        int used = raceMode == 2 ? 1 + raceSettings.carCount : 5;

        // The grid fills pairs of nodes from node 1, even slots at side -600 and odd at +600: slot
        // 1 at node 1, slots 2 and 3 at node 2, slot 4 at node 3.
        for (int i = 0; i < used; i++)
        {
            Car car = cars[i];
            car.disabled = false;
            car.view.setVariant(i == 0 ? 0 : -1);
            car.isPursuer = raceMode == 2 && i > 0;
            // The body mesh: 1 for a pursuer, 2 for the player and the racers, 3 for traffic.
            car.view.setMode(car.isPursuer ? 1 : 2);
            // Mode 4 holds the AI on the grid, braking and not steering, until the countdown ends.
            car.aiMode = 4;
            if (car.isPursuer)
            {
                pursuers[i - 1] = car;
            }
            // A chase starts with the player four nodes ahead of the pursuers.
            placeCar(car, mainTrack, (raceMode == 2 && i == 0 ? 5 : 1) + (i >> 1), (i & 1) == 0 ? -600 : 600);
        }

        if (raceMode == 0)
        {
            // cars[used] is slot 5, the first slot the grid left unused.
            Car traffic = cars[used];
            traffic.disabled = false;
            traffic.view.setVariant(-1);
            traffic.view.setMode(3);
            traffic.aiMode = 4;
            traffic.onAltTrack = true;
            traffic.reverseDirection = true;
            traffic.altTrack = altLine;
            // Placed eight nodes before the line's end, on the centre line, and turned round by
            // placeCar.
            placeCar(traffic, altLine, nodeCount - 8, 0);
        }

        cameraYaw = playerCar.yaw;
        // ms of 0 means no easing, so the camera starts behind the car before the first frame is
        // drawn.
        updateCamera(0);
        setState(STATE_RACE);
    }

    private void placeCar(Car car, short[] track, int node, int side)
    {
        // The node's 16-bit heading, narrowed to 8 bits for the fine sine table below.
        int heading = track[node * 5 + 2];
        car.setTrack(track, nodeCount, car.role);
        // The side offset follows the heading's sine for x and cosine for z: at heading 0 a side
        // of 600 adds 0 to x and 600 to z.
        car.posX = (track[node * 5 + 0] << 4) + (sinFine(heading >> 8) * side >> 14);
        car.posZ = (track[node * 5 + 1] << 4) + (cosFine(heading >> 8) * side >> 14);
        car.placeOnTrack();
        if (car.reverseDirection)
        {
            // Half a turn in 24-bit angle units.
            car.yaw += 8388608;
        }
        car.spawnAt(car.trackIndex);
    }

    final void endRace() throws Exception
    {
        for (int i = 0; i < cars.length; i++)
        {
            cars[i].release();
        }

        for (int i = 0; i < nodeCount; i++)
        {
            unloadImage(tileImage(i));
        }

        renderer.release();
        renderer.releaseMeshes();
        setState(STATE_MENU);
    }

    final void updateRace(int ms) throws Exception
    {
        if (gameState != RACE_RUNNING)
        {
            // After the race ends, any key returns to the menu; keys were cleared at the end, so
            // this takes a new press.
            if (keys != 0)
            {
                endRace();
            }
            return;
        }

        // A long frame, such as after a pause, is cut to 60 ms so the physics stays stable.
        if (ms > 60)
        {
            ms = 60;
        }

        raceTime += ms;
        frameCount++;

        // The countdown lasts 4000 ms; on the first frame past it, every car's AI leaves the grid
        // mode, and racePhase 1 keeps that from running again.
        if (raceTime >= 4000)
        {
            if (racePhase == 0)
            {
                for (int i = 0; i < cars.length; i++)
                {
                    cars[i].aiMode = 0;
                }
            }

            racePhase = 1;
            startTimer += ms;
            lapTimer += ms;
        }

        boolean contactBefore = contact;
        hitFlash = false;

        // Every car moves first, so each collision check below sees all the new positions; 10 cars
        // make 45 pairs.
        for (int i = 0; i < cars.length; i++)
        {
            cars[i].tick(ms, WALL_PUSH);
            cars[i].update(ms, WALL_PUSH);
        }

        for (int i = 0; i < cars.length; i++)
        {
            for (int j = i + 1; j < cars.length; j++)
            {
                cars[i].collide(cars[j], ms, 64);
            }
        }

        for (int i = 0; i < cars.length; i++)
        {
            // Rotation is applied last, after collisions may have changed it.
            cars[i].integrateRotation(ms);
        }

        // Car sets hitFlash on every frame of the player's ground contact; the screen flashes once, as
        // the contact begins.
        contact = hitFlash;
        hitFlash = contact && !contactBefore;
        updateCamera(ms);

        if (playerCar.finishPlace != 0 && gameState == RACE_RUNNING)
        {
            setGameState(RACE_FINISHED);
        }

        if (gameState != RACE_RUNNING)
        {
            racePhase = 2;
            // racePhase 2 marks the end, and clearing keys stops a key held at the finish from
            // ending the race at once.
            clearKeys();
        }
    }

    /**
     * The chase camera: follows the player's yaw, CHASE_DISTANCE behind (or in the car in view
     * mode 2, which key 0 toggles), jolted by hitShake and screenShake; the scene rows follow the
     * player's node.
     */
    private void updateCamera(int ms)
    {
        if ((keys & 0x10000) != 0)
        {
            viewMode = viewMode == 2 ? 0 : 2;
            // The bit is cleared so a held key toggles the view once.
            keys &= ~0x10000;
        }

        int target = viewMode == 2 ? 0 : CHASE_DISTANCE;
        // Closes the gap by min(ms, 200)/200: going into the car view from 1536 at 20 ms adds -153
        // on that frame.
        cameraDistance += (target - cameraDistance) * Math.min(ms, 200) / 200;
        cameraBlend = (float) cameraDistance / CHASE_DISTANCE;

        // The shifts sign-extend the 24-bit difference, so the camera turns the short way: yaw 100
        // against 16777000 gives 316, not -16776900.
        int turn = (playerCar.yaw - cameraYaw) << 8 >> 8;
        cameraYaw = cameraYaw + turn * Math.min(ms, 200) / 200 & 0xffffff;
        cameraX = playerCar.posX + (sin(cameraYaw >> 8) * cameraDistance >> 14);
        cameraZ = playerCar.posZ + (cos(cameraYaw >> 8) * cameraDistance >> 14);

        // hitShake fades 2 per ms and screenShake 1 per ms, neither going below 0.
        hitShake = Math.max(0, hitShake - ms * 2);
        screenShake = Math.max(0, screenShake - ms);
        hitShakePhase += ms;
        int jolt = cos(hitShakePhase * 1500) * hitShake + sin(raceTime * 3000) * screenShake >> 17;

        cameraTransform.setIdentity();
        // World units divided by 256; the camera rises 200 above the car plus an eighth of its
        // distance, plus the jolt.
        cameraTransform.postTranslate(cameraX * 0.00390625F, (playerCar.height + 200 + (cameraDistance >> 3) + jolt) * 0.00390625F, cameraZ * 0.00390625F);
        // 360 / 16777216 degrees per unit of 24-bit angle.
        cameraTransform.postRotate(cameraYaw * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
        cameraTransform.postRotate(-6.0F, 1.0F, 0.0F, 0.0F);

        // The sun stands far off to the north-west of the camera.
        lightX = cameraX - 1048576;
        lightZ = cameraZ - 1048576;
        scrollPos = cameraYaw;

        // Four scene samples per node, indexed by the player's current node.
        int node = playerCar.trackIndex << 2;
        listIndex = nodeScene[node];
        playerCar.laneId = nodeScene[node + 1];
        visibleMask = nodeScene[node + 2];
    }

    /** The scenery tile image of a node. */
    private int tileImage(int node)
    {
        return nodeScene[(node << 2) + 3];
    }

    final int tileWidth(int node)
    {
        return imageWidth(tileImage(node));
    }

    final int tileHeight(int node)
    {
        return imageHeight(tileImage(node));
    }

    final void drawTile(int node, int x, int y)
    {
        drawImage(tileImage(node), x, y);
    }

    final void drawStrip(int x, int y, int w, int h, int c)
    {
        fillRect(x, y, w, h, c);
    }

    /** Place among the racers: one more than the racers that finished or stand ahead. */
    final int playerPlace()
    {
        if (playerCar.finishPlace != 0)
        {
            return playerCar.finishPlace;
        }

        int place = 1;

        for (int i = 1; i < cars.length; i++)
        {
            Car car = cars[i];
            // Counts each active racer on the main line that has finished, or leads on gap, or is
            // level on gap and ahead on segmentProgress: two ahead and one behind gives place 3.
            if (!car.disabled && !car.onAltTrack && (car.finishPlace != 0 || car.gapToPlayer > 0 || car.gapToPlayer == 0 && car.segmentProgress > playerCar.segmentProgress))
            {
                place++;
            }
        }

        return place;
    }

    final void renderRace()
    {
        renderer.drawScenery();
        renderer.beginFrame();
        // The viewport leaves a 29-pixel band at the top and a 14-pixel band at the bottom for the
        // text.
        renderer.setViewport(0, 29, width, height - 29 - 14);
        renderer.setFov(60.0F);
        renderer.animateTextures();
        renderer.renderVisibleObjects();
        renderer.renderNearby();

        for (int i = 0; i < cars.length; i++)
        {
            cars[i].render();
        }

        playerCar.view.renderMarker(playerCar.posX, playerCar.height, playerCar.posZ);
        renderer.endFrame();

        if (hitFlash)
        {
            // White covers the whole frame for one paint, then the flag is cleared.
            fillRect(0, 0, width, height, 0xffffff);
            hitFlash = false;
        }

        // The bands: speed and the mode's figure at the top, the time since the start at the bottom.
        fillRect(0, 0, width, 29, 0);
        fillRect(0, height - 14, width, 14, 0);
        messageText = menuScreen.texts[MenuScreen.TEXT_SPEED] + " " + playerCar.playerSpeedDisplay();
        font.drawSubstring(messageText, 0, messageText.length(), 4, 6, 0);

        if (raceSettings.mode == 0)
        {
            messageText = menuScreen.texts[MenuScreen.TEXT_PLACE] + " " + playerPlace();
        }
        else if (raceSettings.mode == 1)
        {
            // driftScore * 6553 >> 16 is about a tenth (1000 gives 99); the long keeps the product
            // from overflowing.
            messageText = menuScreen.texts[MenuScreen.TEXT_SCORE] + " " + (playerCar.totalScore + (playerCar.driftScore * 6553L >> 16));
        }
        else
        {
            // Capped at 100: a takedownDamage of 44800 shows 50%.
            messageText = menuScreen.texts[MenuScreen.TEXT_DAMAGE] + " " + Math.min(100, playerCar.takedownDamage * 100 / 89600) + "%";
        }

        font.drawSubstring(messageText, 0, messageText.length(), width - 4, 6, 8);
        // Minutes, then tens of seconds, then seconds: 83500 ms shows 1:23.
        messageText = lapTimer / 60000 + ":" + lapTimer / 10000 % 6 + lapTimer / 1000 % 10;
        renderTarget.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        renderTarget.setColor(0xffffff);
        renderTarget.drawString(messageText, width >> 1, height - 14, Graphics.TOP | Graphics.HCENTER);

        if (raceTime < 5000)
        {
            // Shows 4 in the first second and 1 in the fourth, then the go text until 5000 ms.
            messageText = raceTime < 4000 ? String.valueOf(4 - raceTime / 1000) : menuScreen.texts[MenuScreen.TEXT_GO];
            font.drawSubstring(messageText, 0, messageText.length(), width >> 1, height / 3, 1);
        }

        if (gameState != RACE_RUNNING)
        {
            if (gameState == RACE_TAKEDOWN)
            {
                messageText = menuScreen.texts[MenuScreen.TEXT_BUSTED];
            }
            else if (raceSettings.mode == 0)
            {
                messageText = menuScreen.texts[MenuScreen.TEXT_FINISHED];
            }
            else if (raceSettings.mode == 1)
            {
                messageText = menuScreen.texts[MenuScreen.TEXT_DRIFT_SCORE];
            }
            else
            {
                messageText = menuScreen.texts[MenuScreen.TEXT_ESCAPED];
            }

            int dollar = messageText.indexOf('$');
            if (dollar >= 0)
            {
                // Only the first $ is replaced: by the total score in drift mode, and by the place
                // in the other modes.
                messageText = messageText.substring(0, dollar) + (raceSettings.mode == 1 ? playerCar.totalScore : playerPlace()) + messageText.substring(dollar + 1);
            }

            fillRect(8, height / 3 - 8, width - 16, 90, 0x203040);
            font.drawWrapped(messageText, 0, messageText.length(), width - 32, width >> 1, height / 3, 1, 0, -1, -1);
            font.drawWrapped(menuScreen.texts[MenuScreen.TEXT_PRESS_KEY], 0, menuScreen.texts[MenuScreen.TEXT_PRESS_KEY].length(), width - 32, width >> 1, height / 3 + 50, 1, 0, -1, -1);
        }
    }
}
