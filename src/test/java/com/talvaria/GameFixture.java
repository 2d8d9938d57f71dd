/*
 * Builds the helpers the game tests share: a visible panel, resource archives zipped in memory
 * from the data folder, level files written byte by byte, and input events handed straight to a
 * component's listeners. The archive and level builders only produce bytes and streams, which
 * tests pass to the game's own loaders. The event helpers call each listener on the calling thread
 * rather than through the AWT event queue, so a listener's effect is visible when the helper
 * returns. field reads private state by reflection, and waitFor polls a condition until it holds
 * or fails the test.
 */
package com.talvaria;

import com.talvaria.archive.ResourceArchive;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.fail;

/**
 * Shared test helpers: a panel in a frame, archives and levels in the game's formats, the game's
 * own input listeners fed with events, and a look at private state.
 */
public final class GameFixture {
    /** The game's data folder; tests run in target/. */
    public static final File DATA = new File("../src/main/archive");

    /**
     * The frame is shown so that the panel is displayable; AWT's createImage returns null for a
     * component that is not, and ScoreDisplay draws through panel.createImage.
     */
    public static Panel showPanel() {
        Frame frame = new Frame("Arkadia test");
        Panel panel = new Panel(new FlowLayout());
        frame.add(panel, "Center");
        frame.setSize(500, 460);
        frame.setVisible(true);
        return panel;
    }

    /** The data folder zipped as resources.jar is, with the given entries added or replaced. */
    public static ResourceArchive archive(Component component, Map<String, byte[]> entries) throws IOException {
        // A TreeMap writes the entries in name order, and putAll lets a given entry replace a data
        // file of the same name.
        Map<String, byte[]> files = new TreeMap<>();
        for (File file : DATA.listFiles()) files.put(file.getName(), Files.readAllBytes(file.toPath()));
        files.putAll(entries);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            ZipEntry entry = new ZipEntry(file.getKey());
            CRC32 crc = new CRC32();
            crc.update(file.getValue());
            // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
            // throws a ZipException.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(file.getValue().length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(file.getValue());
        }
        zip.close();
        return new ResourceArchive(new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray())), component);
    }

    /**
     * A level in the layout of the shipped ones (450 x 420 pixels, a 7 x 7 grid at 210, 180 with
     * walls below, the player at 0, 125 and one spawn row at x 30), where bombs of the 200 spawns
     * are bombs. Presets are (row, column, block type) triples; block types are 2-4 for pieces 1-3,
     * 5 wild and 6 blank.
     */
    public static byte[] level(int version, int mode, int target, int lives, int queueLimit, int bombs, int... presets) throws IOException {
        // The level is written big-endian by DataOutputStream: the "LVL" tag, one version byte, 64
        // zero bytes, an item count, two tile layers, then the items.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write("LVL".getBytes());
        out.write(version);
        out.write(new byte[64]);
        // Each row is x, y, code and parameter; the mode goes into the low 12 bits of the 0x33000
        // code, with the target as its parameter.
        int[][] items = {
            {0, 380, 0x3000, 0}, {0, 0, 0x2000, 180}, {30, 0, 0x1000, 40},
            {225, 5, 0x4000, 0}, {375, 5, 0x5000, 0}, {225, 100, 0x6000, 0}, {300, 55, 0x33000 | mode, target},
            {0, 0, 0x30000, queueLimit}, {0, 0, 0x31000, 3}, {0, 0, 0x32000, lives}, {0, 0, 0x8000, bombs},
            {0, 0, 0x00801000, 2}, {0, 0, 0x00802000, 3}, {0, 0, 0x00803000, 4},
            {0, 0, 0x008F1000, 0}, {0, 0, 0x008FA000, 5}, {0, 0, 0x008FD000, 6},
            {0, 125, 0x01200000, 387}};
        // The count covers these 18 items plus the 49 cells of the 7 x 7 grid written last, 67 in
        // all.
        out.writeShort(items.length + 49);
        for (int layer = 0; layer < 2; layer++) {
            for (int row = 0; row < 28; row++) {
                for (int col = 0; col < 30; col++) {
                    // Because && binds tighter than ||, a wall is either in the bottom two rows
                    // from column 14 on, or in column 13 from row 12 down.
                    boolean wall = row >= 26 && col >= 14 || col == 13 && row >= 12;
                    out.writeInt(layer == 0 ? 0x00200000 : wall ? 0x00201000 : 0);
                }
            }
        }
        for (int[] item : items) writeItem(out, item[0], item[1], item[2], item[3]);
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                int type = 0;
                // Every triple is scanned, so when two presets name the same cell the later one
                // wins; a cell without a preset gets type 0.
                for (int i = 0; i < presets.length; i += 3) {
                    if (presets[i] == row && presets[i + 1] == col) type = presets[i + 2];
                }
                // For example, row 1, column 2 lands at x 270, y 210.
                writeItem(out, 210 + 30 * col, 180 + 30 * row, 0x00A00000 | type, 0);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Each item takes 12 bytes: two shorts for the position and two ints for code and parameter.
     */
    private static void writeItem(DataOutputStream out, int x, int y, int code, int parameter) throws IOException {
        out.writeShort(x);
        out.writeShort(y);
        out.writeInt(code);
        out.writeInt(parameter);
    }

    /** Presses and releases a key on every key listener the component has now. */
    public static void key(Component component, int keyCode, char keyChar) {
        // All three events share one timestamp. A KEY_TYPED event must carry VK_UNDEFINED as its
        // key code, and, as in AWT, it is sent only for a key that produces a character.
        long now = System.currentTimeMillis();
        KeyEvent pressed = new KeyEvent(component, KeyEvent.KEY_PRESSED, now, 0, keyCode, keyChar);
        KeyEvent released = new KeyEvent(component, KeyEvent.KEY_RELEASED, now, 0, keyCode, keyChar);
        for (KeyListener listener : component.getKeyListeners()) listener.keyPressed(pressed);
        if (keyChar != KeyEvent.CHAR_UNDEFINED) {
            for (KeyListener listener : component.getKeyListeners()) listener.keyTyped(new KeyEvent(component, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, keyChar));
        }
        for (KeyListener listener : component.getKeyListeners()) listener.keyReleased(released);
    }

    public static void click(Component component) {
        // Only mousePressed is called, at 100, 100 with a click count of 1; no release or click
        // follows.
        MouseEvent event = new MouseEvent(component, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 100, 100, 1, false);
        for (MouseListener listener : component.getMouseListeners()) listener.mousePressed(event);
    }

    public static void moveMouse(Component component, int x) {
        MouseEvent event = new MouseEvent(component, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, 200, 0, false);
        for (MouseMotionListener listener : component.getMouseMotionListeners()) listener.mouseMoved(event);
    }

    public static boolean hasListener(Component component, Class<?> type) {
        // Only key listeners are searched, so a listener that is registered only for the mouse is
        // not found.
        for (Object listener : component.getKeyListeners()) if (type.isInstance(listener)) return true;
        return false;
    }

    /** A private field of an object, or a static one of a class. */
    public static Object field(Object owner, String name) {
        try {
            // A Class owner means a static field, read with a null instance. The search climbs the
            // superclasses; past Object it rethrows NoSuchFieldException, which ends up wrapped in
            // an IllegalStateException.
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            while (true) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(owner instanceof Class ? null : owner);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                    if (type == null) throw e;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the deadline, so one that turns true late still passes; a
        // 5000 ms limit with 20 ms sleeps gives about 250 polls before fail throws.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
