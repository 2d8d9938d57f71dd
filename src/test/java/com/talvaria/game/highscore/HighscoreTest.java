/*
 * Drives the high-score flow end to end: a score submitted on a worker thread brings up the name
 * prompt, simulated keys type a name, another key closes the table, and the saved local table is
 * read back. It also checks ScoreTable ordering and ranks, and a HighscoreClient that keeps its
 * table on a local web server.
 */
package com.talvaria.game.highscore;

import com.talvaria.GameFixture;
import com.talvaria.game.data.GameResources;
import host.WebServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.Panel;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.talvaria.GameFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HighscoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The name prompt registers InputHandler only for keys, while showScores also adds it as a
     * mouse listener, which tells the table apart from the prompt.
     */
    private static boolean waitingForAnyInput(Panel panel) {
        for (Object listener : panel.getMouseListeners()) if (listener instanceof ScoreDisplay.InputHandler) return true;
        return false;
    }

    private static Thread submit(HighscoreView view, int points) {
        // submitScore needs its own thread because ScoreDisplay blocks in waitForInput until the
        // test's keys signal it.
        Thread thread = new Thread(() -> view.submitScore(points, new KeyAdapter() {}));
        thread.start();
        return thread;
    }

    @Test
    public void aHigherScoreAsksTheNameAndIsSavedInTheLocalTable() throws Exception {
        Panel panel = GameFixture.showPanel();
        GameResources resources = new GameResources("resources.jar", panel);
        resources.initialize();
        String path = folder.getRoot() + "/resources.jar";
        HighscoreView view = new HighscoreView(panel, path, resources.getArchive(), resources.buildTextList("statictext.dat"));
        File saved = new File(folder.getRoot(), "scores.dat");
        assertEquals("a new table of 20 entries", 60, Files.readAllLines(saved.toPath()).size());

        Thread thread = submit(view, 120);
        waitFor("the name prompt", () -> GameFixture.hasListener(panel, ScoreDisplay.InputHandler.class), 5000);
        // keyTyped keeps only letters, digits and spaces, so '!' is dropped and the name reaches
        // "Anna". Two backspaces leave "An", the final a gives "Ana", and Enter ends typing.
        for (char c : "An!na\b\ba\n".toCharArray()) GameFixture.key(panel, KeyEvent.VK_UNDEFINED, c);
        waitFor("the table", () -> waitingForAnyInput(panel), 5000);
        // Typing is over by now, so keyPressed signals the waiting showScores.
        GameFixture.key(panel, KeyEvent.VK_X, 'x');
        thread.join(5000);
        String[] first = new HighscoreClient(path).getScores(false)[0];
        assertArrayEquals(new String[] {"1", "Ana", "120", first[3]}, first);
    }

    @Test
    public void theTableSortsByScoreWithTiesAndRanks() {
        ScoreTable table = new ScoreTable();
        String[] scores = {"5", "9", "5", "1", "9"};
        String[][] rows = new String[scores.length][];
        for (int i = 0; i < rows.length; i++) rows[i] = new String[] {"", "p" + i, scores[i], ""};
        table.setRows(rows);
        table.sortByScore();
        String[] expected = {"9", "9", "5", "5", "1"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(expected[i], table.getRows()[i][2]);
            assertEquals("" + (i + 1), table.getRows()[i][0]);
        }
        table.addRow(new String[] {"new", "7", "X"});
        // The 7 falls between the 9s and the 5s, taking index 2 and pushing the second 5 to index
        // 4.
        assertEquals("new", table.getRows()[2][1]);
        assertEquals("5", table.getRows()[4][2]);
    }

    private static boolean holds(String[][] rows, String[] entry) {
        // Columns 1 to 3 are compared, leaving out the rank in column 0.
        for (String[] row : rows) if (Arrays.equals(entry, Arrays.copyOfRange(row, 1, 4))) return true;
        return false;
    }

    @Test
    public void theAppletClientKeepsItsTableOnTheWebServer() throws Exception {
        WebServer server = new WebServer(folder.getRoot(), 80);
        try {
            String[] entry = {"Bob Z", "300", "DE"};
            assertTrue("sent and returned", holds(new HighscoreClient("http://127.0.0.1/resources.jar").addScore(entry), entry));
            // A fresh client finding the entry means the server, not the first client, kept the
            // table.
            assertTrue("read by a new client", holds(new HighscoreClient("http://127.0.0.1/resources.jar").getScores(false), entry));
        } finally {
            server.stop();
        }
    }
}
