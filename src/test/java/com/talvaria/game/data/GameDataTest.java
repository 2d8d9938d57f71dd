/*
 * Checks resource loading against the built resources.jar and against archives assembled by
 * GameFixture. The tests cover: every data file comes back byte for byte; deflated entries and an
 * undecodable image load; the shipped settings, levels, image list and text list parse; a level of
 * another version keeps only its header; and text records parse into text, font and glyph codes.
 */
package com.talvaria.game.data;

import com.talvaria.GameFixture;
import com.talvaria.archive.ResourceArchive;
import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.Font;
import java.awt.Panel;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The built resources.jar and the formats GameResources, GameSettings and LevelList read.
 */
public class GameDataTest {
    private static Panel panel;
    private static GameResources resources;

    /**
     * The panel and the loaded GameResources are static and shared by every test in the class,
     * which only read them.
     */
    @BeforeClass
    public static void loadBuiltArchive() {
        panel = GameFixture.showPanel();
        resources = new GameResources("resources.jar", panel);
        resources.initialize();
    }

    @Test
    public void everyEntryOfTheBuiltArchiveLoads() throws Exception {
        File[] files = GameFixture.DATA.listFiles();
        // The archive must hold exactly one entry per data file, each with identical bytes.
        assertEquals(files.length, resources.getArchive().getEntryCount());
        for (File file : files) {
            assertArrayEquals(file.getName(), Files.readAllBytes(file.toPath()), resources.getArchive().getBytes(file.getName()));
        }
    }

    @Test(timeout = 10000)
    public void deflatedEntriesLoadAndAnUndecodableImageReturns() throws Exception {
        byte[] settings = Files.readAllBytes(new File(GameFixture.DATA, "gamesettings.dat").toPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // ZipOutputStream deflates by default. The entry is stored as "GameSettings.dat" but
        // looked up as "gamesettings.dat", so the test also expects name lookup to ignore case.
        zip.putNextEntry(new ZipEntry("GameSettings.dat"));
        zip.write(settings);
        zip.putNextEntry(new ZipEntry("broken.png"));
        zip.write("no image".getBytes());
        zip.close();
        ResourceArchive archive = new ResourceArchive(new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray())), panel);
        archive.load();
        assertEquals(2, archive.getEntryCount());
        assertArrayEquals(settings, archive.getBytes("gamesettings.dat"));
        // Image.getWidth returns -1 while the width is unknown; the broken entry must still yield
        // an Image and not hang, which the 10 s timeout guards.
        assertEquals(-1, archive.getImage("broken.png").getWidth(null));
    }

    @Test
    public void settingsLevelsImagesAndTextsParse() {
        GameSettings settings = resources.getSettings();
        assertEquals(15, settings.getGridColumns());
        assertEquals(14, settings.getGridRows());
        assertEquals(2, settings.getLayerCount());
        assertTrue("play field fits the window", settings.getOriginX() + settings.getGridColumns()
                * settings.getCellWidth() * settings.getCellsAcross() <= 500);
        assertEquals(4, resources.getLevelCount());
        for (int i = 0; i < 4; i++) {
            Level level = resources.getLevel(i);
            assertEquals(2, level.getVersion());
            assertEquals(28, level.getTiles()[1].length);
            int mode = -1;
            // The mask keeps the code above its low 12 bits; the shipped levels must carry modes 0
            // to 3 in list order.
            for (int[] item : level.getItems()) if ((item[2] & 0x0ffff000) == 0x33000) mode = item[2] & 0xfff;
            assertEquals("one level for each mode", i, mode);
        }
        assertEquals(22, resources.buildImageList("imagelist.dat").size());
        Vector texts = resources.buildTextList("statictext.dat");
        int[] ids = {0x01011000, 0x01000000, 0x01001000, 0x01002000, 0x01003000, 0x0100D000, 0x0100E000,
            0x0100F000, 0x01010000, 0x01012000, 0x01013000};
        for (int id : ids) {
            boolean found = false;
            for (Object text : texts) found |= ((TextEntry) text).identifier == id;
            assertTrue(Integer.toHexString(id), found);
        }
    }

    @Test
    public void aLevelOfAnotherVersionLoadsWithoutTiles() throws Exception {
        // The level list is a count line followed by file names. GameFixture.level writes 18 fixed
        // items plus 49 grid cells, the 67 asserted below, at version 3 where the shipped levels
        // are version 2.
        GameResources other = new GameResources(GameFixture.archive(panel, Map.of(
                "levellist.dat", "1\nold.lvl\n".getBytes(),
                "old.lvl", GameFixture.level(3, 0, 1, 5, 3, 0))), panel);
        other.initialize();
        Level level = other.getLevel(0);
        assertEquals(3, level.getVersion());
        assertEquals(67, level.getItemCount());
        assertNull(level.getTiles());
        assertNull(level.getItems());
    }

    @Test
    public void textRecordsSpanLinesAndCarryFontsAndGlyphs() throws Exception {
        // Fields are split by '#' and records end at '%'. A "\r\n" follows the first record and a
        // newline sits inside the second, yet both records parse. In the first text each quote
        // becomes a space and '~' a line break, so A "b"~c reads "A  b ", a newline, then "c".
        // Style code 3 is expected as bold italic, and the glyph fields are read as hex numbers.
        GameResources other = new GameResources(GameFixture.archive(panel, Map.of("texts.dat",
                "00000001#A \"b\"~c#Serif#12#3#ff0000#00ff00%\r\n2#Two#Dialog\n#14#1#ff%".getBytes())), panel);
        other.initialize();
        Vector texts = other.buildTextList("texts.dat");
        assertEquals(2, texts.size());
        TextEntry first = (TextEntry) texts.elementAt(0);
        assertEquals("A  b \nc", first.text);
        assertEquals(Font.BOLD | Font.ITALIC, first.font.getStyle());
        assertEquals(12, first.font.getSize());
        assertArrayEquals(new int[] {0xff0000, 0x00ff00}, first.glyphCodes);
        TextEntry second = (TextEntry) texts.elementAt(1);
        assertEquals(2, second.identifier);
        assertEquals(Font.ITALIC, second.font.getStyle());
        assertArrayEquals(new int[] {0xff}, second.glyphCodes);
    }
}
