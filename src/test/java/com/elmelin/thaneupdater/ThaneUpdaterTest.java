/*
 * Runs the updater end to end against a local HTTP server and a scripted user, and also unit-tests
 * its managers and progress window. The server answers each request from the folder in s_served.
 * That folder starts at the remote.dir fixtures in every test and moves to the per-test temp
 * folder once serve() is called. A global AWT listener stands in for the user, so a test can call
 * main and then read back the dialog messages in the order they appeared. Tests then check those
 * messages and the files left in the working folder.
 */
package com.elmelin.thaneupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// Runs in the working folder that surefire sets, as the program runs in its own; needs a display.
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ThaneUpdaterTest
{
    /**
     * Fixture folder the server serves by default; also the reference for the expected local mod
     * list.
     */
    private static final Path REMOTE = Paths.get(System.getProperty("remote.dir"));
    private static final File WORK = new File(System.getProperty("work.dir"));
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Message of each dialog in opening order; the event thread adds while the test thread reads,
     * hence the concurrent list.
     */
    private static final List<Object> s_messages = new CopyOnWriteArrayList<>();
    /**
     * Root folder read by the server's handler thread; volatile because tests set it from their
     * own thread.
     */
    private static volatile Path s_served;
    /**
     * The modpak window once it opens; a test polls it to learn when that window is gone.
     */
    private static volatile Window s_modWindow;
    /**
     * Repeating timer that disposes the newest dialog; kept so it can be stopped when another
     * dialog opens.
     */
    private static Timer s_closer;
    private static String s_url;

    @TempDir
    Path m_temp;

    @BeforeAll
    static void startRemoteAndUser() throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange ->
        {
            // Strips the leading slash from the path, so a request for /thanefile.json reads
            // thanefile.json in s_served.
            Path file = s_served.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A missing file gets 404 with length -1, which tells HttpServer there is no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
            {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        s_url = "http://localhost:" + server.getAddress().getPort() + "/";

        // The user: reads and closes each message, and presses Start in the modpak window.
        Toolkit.getDefaultToolkit().addAWTEventListener(event ->
        {
            Window window = ((WindowEvent) event).getWindow();
            if (event.getID() != WindowEvent.WINDOW_OPENED)
            {
                return;
            }
            if (window instanceof JDialog)
            {
                // Relies on JOptionPane dialogs holding the option pane as the first child of
                // their content pane.
                s_messages.add(((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage());
                // Closes it again until the next one opens: a close that comes before the dialog's modal loop has started is lost.
                if (s_closer != null)
                {
                    s_closer.stop();
                }
                // Fires at once, then again every 100 ms until the next dialog stops it.
                s_closer = new Timer(100, closeEvent -> window.dispose());
                s_closer.setInitialDelay(0);
                s_closer.start();
            }
            else if (window instanceof JFrame && ((JFrame) window).getContentPane() instanceof ThaneModMgr)
            {
                s_modWindow = window;
                ((ThaneModMgr) ((JFrame) window).getContentPane()).actionPerformed(null);
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
    }

    @BeforeEach
    void cleanWorkingFolder() throws IOException
    {
        FileUtils.cleanDirectory(WORK);
        s_messages.clear();
        s_served = REMOTE;
    }

    /**
     * Local config at version 2.0 pointing at the given server; the update tests expect the
     * version raised to 3.0.
     */
    private static void writeConfig(String url) throws IOException
    {
        Files.writeString(Paths.get("thaneconfig.json"), "{\"os\": \"linux\", \"thaneVersion\": 2.0, \"url\": \"" + url + "\"}");
    }

    /**
     * Switches the server to the temp folder for the rest of the test, so every file the test then
     * needs must be served this way.
     */
    private void serve(String name, String json) throws IOException
    {
        s_served = m_temp;
        Files.writeString(m_temp.resolve(name), json);
    }

    /**
     * Compares parsed JSON trees, so the local list must match the fixture remote list in content,
     * not in layout.
     */
    private static void assertLocalListIsRemoteList() throws IOException
    {
        assertEquals(MAPPER.readTree(REMOTE.resolve("thanemodremote1.json").toFile()), MAPPER.readTree(new File("thanemodlocal.json")));
    }

    @Test
    void startWithoutConfigEnds() throws IOException
    {
        ThaneUpdater.main();

        // Index 0 is not checked; index 1 is the missing-config error and index 2 the closing
        // notice.
        assertEquals(3, s_messages.size());
        assertTrue(s_messages.get(1).toString().startsWith("Unable to find thaneconfig.json"));
        assertEquals("Thaneconfig.json not found.", s_messages.get(2));
    }

    @Test
    void updateRemovesStaleFilesAndAppliesModpaksFromWindow() throws Exception
    {
        writeConfig(s_url);
        Files.createDirectories(Paths.get("mods/pak1"));
        Files.writeString(Paths.get("mods/pak1/stale.txt"), "stale");
        Files.writeString(Paths.get("pak2.cfg"), "stale");

        ThaneUpdater.main();
        // The update ends when the modpak window is disposed; poll for that, with the class
        // timeout bounding the wait.
        while (s_modWindow.isDisplayable())
        {
            Thread.sleep(50);
        }

        assertEquals(List.of("Welcome to Thane.  Click OK to synchronize your files with the latest.",
            "Preprocessing complete.  Click Start to download and apply the latest modpaks.",
            "Update complete!  You are all set to connect."), s_messages);
        assertEquals(3.0, MAPPER.readTree(new File("thaneconfig.json")).get("thaneVersion").asDouble());
        assertEquals("Modpak 1 content\n", Files.readString(Paths.get("mods/pak1/pak1.txt")));
        assertTrue(new File("mods/pak2/pak2.txt").exists());
        assertFalse(new File("mods/pak1/stale.txt").exists());
        assertFalse(new File("pak2.cfg").exists());
        assertFalse(new File("modpak1.7z").exists());
        assertFalse(new File("thanefile.json").exists());
        assertFalse(new File("thanemodremote1.json").exists());
        assertLocalListIsRemoteList();
    }

    @Test
    void updateAppliesMoreThanFiftyModpaksFromWindow() throws IOException
    {
        writeConfig(s_url);
        serve("thaneconfigremote.json", "{\"thaneVersion\": 3.0}");
        serve("thanefile.json", "[]");
        StringBuilder list = new StringBuilder();
        for (int i = 1; i <= 51; i++)
        {
            serve("pak" + i + ".txt", "x");
            // Builds a JSON array: i == 1 opens it with a bracket and each later entry starts with
            // a comma, so entry 2 adds a comma and then {"modPakNum": 2, "name": "pak2.txt"}.
            list.append(i == 1 ? "[" : ",").append("{\"modPakNum\": " + i + ", \"name\": \"pak" + i + ".txt\"}");
        }
        serve("thanemodremote1.json", list + "]");

        ThaneUpdater.main();

        assertEquals("Update complete!  You are all set to connect.", s_messages.get(2));
        assertTrue(new File("pak51.txt").exists());
    }

    @Test
    void updateStopsWithoutRemoteFileList() throws IOException
    {
        writeConfig(s_url);
        // Only the remote config is served, so the request for thanefile.json gets 404.
        serve("thaneconfigremote.json", "{\"thaneVersion\": 3.0}");

        ThaneUpdater.main();

        assertEquals("Unable to find files in remote data store", s_messages.get(1));
        assertEquals(2, s_messages.size());
    }

    @Test
    void verifyVersionNeedsSameWholeVersionFromReachableServer() throws IOException
    {
        // Built with 3.0f; the asserts below accept a remote 3.9 and refuse 4.0, so only the
        // whole-number part has to match.
        ThaneConfigMgr configMgr = new ThaneConfigMgr(3.0f, "./", "thaneconfig.json");
        writeConfig(s_url);
        assertTrue(configMgr.readConfig() && configMgr.updateVersion());

        serve("thaneconfigremote.json", "{\"thaneVersion\": 3.9}");
        assertTrue(configMgr.verifyVersion("thaneconfigremote.json"));
        assertTrue(s_messages.isEmpty());

        serve("thaneconfigremote.json", "{\"thaneVersion\": 4.0}");
        assertFalse(configMgr.verifyVersion("thaneconfigremote.json"));
        assertEquals("Thane Updater needs an update!  Grab the latest and try again.", s_messages.get(0));

        // Port 1 on localhost is expected to refuse the connection, which exercises the
        // unreachable-server message.
        writeConfig("http://localhost:1/");
        assertTrue(configMgr.readConfig());
        assertFalse(configMgr.verifyVersion("thaneconfigremote.json"));
        assertEquals("Error connecting to remote server for validation, please try again.", s_messages.get(1));
    }

    @Test
    void fileMgrDeletesOnlyChosenModpaksInsideWorkingFolder() throws IOException
    {
        // An absolute path in the temp folder, outside the working folder, listed under modpak 1.
        Path outside = Files.writeString(m_temp.resolve("outside.txt"), "keep");
        Files.createDirectories(Paths.get("mods/pak1/sub"));
        Files.createDirectories(Paths.get("mods/pak3"));
        Files.writeString(Paths.get("pak2.cfg"), "stale");
        Files.writeString(Paths.get("thanefile.json"), "[{\"modPakNum\": 1, \"name\": \"mods/pak1\", \"isDirectory\": true},"
            + "{\"modPakNum\": 2, \"name\": \"pak2.cfg\", \"isDirectory\": false},"
            + "{\"modPakNum\": 3, \"name\": \"mods/pak3\", \"isDirectory\": true},"
            + "{\"modPakNum\": 1, \"name\": \"" + outside + "\", \"isDirectory\": false}]");

        // Only paks 1 and 2 are chosen: their entries in the working folder go, while pak 3 and
        // the outside file stay.
        assertTrue(new ThaneFileMgr("thanefile.json").process(Set.of(1, 2)));

        assertFalse(new File("mods/pak1").exists());
        assertFalse(new File("pak2.cfg").exists());
        assertTrue(new File("mods/pak3").exists());
        assertTrue(Files.exists(outside));
    }

    @Test
    void preProcessChoosesModpaksMissingFromLocalList() throws IOException
    {
        // With no local list, both paks in the fixture remote list are chosen; with pak 1 recorded
        // locally, only pak 2 is.
        assertEquals(Set.of(1, 2), new ThaneModMgr("./", "thanemodlocal.json", "thanemodremote1.json").preProcess(s_url));

        Files.writeString(Paths.get("thanemodlocal.json"), "[{\"modPakNum\": 1, \"name\": \"modpak1.7z\"}]");
        assertEquals(Set.of(2), new ThaneModMgr("./", "thanemodlocal.json", "thanemodremote1.json").preProcess(s_url));
    }

    @Test
    void processAppliesModpaksWithoutWindow() throws IOException
    {
        Files.createDirectories(Paths.get("mods/pak1"));
        Files.writeString(Paths.get("mods/pak1/pak1.txt"), "old");
        ThaneModMgr modMgr = new ThaneModMgr("./", "thanemodlocal.json", "thanemodremote1.json");
        // preProcess chooses the modpaks that process then applies; both take the server URL.
        modMgr.preProcess(s_url);

        assertTrue(modMgr.process(s_url));

        assertEquals("Modpak 1 content\n", Files.readString(Paths.get("mods/pak1/pak1.txt")));
        assertTrue(new File("mods/pak2/pak2.txt").exists());
        assertFalse(new File("modpak2.7z").exists());
        assertLocalListIsRemoteList();
    }

    @Test
    void processFailsOnModpakMissingFromServer() throws IOException
    {
        // Lists an archive the temp folder does not hold, so its download gets 404.
        serve("thanemodremote1.json", "[{\"modPakNum\": 1, \"name\": \"missing.7z\"}]");
        ThaneModMgr modMgr = new ThaneModMgr("./", "thanemodlocal.json", "thanemodremote1.json");
        modMgr.preProcess(s_url);

        assertFalse(modMgr.process(s_url));

        assertTrue(s_messages.get(0).toString().startsWith("Something went wrong applying modpak missing.7z"));
        // A failed apply leaves no local list, so a later preProcess would still choose the
        // modpak.
        assertFalse(new File("thanemodlocal.json").exists());
    }

    @Test
    void progressWindowShowsWhatItIsGiven() throws Exception
    {
        SwingUtilities.invokeAndWait(() ->
        {
            ProgressBar progressBar = (ProgressBar) ProgressBar.createAndShowGUI();
            progressBar.setMinimum(2);
            progressBar.setMaximum(6);
            progressBar.setString("Fetching modpak1");
            // Value 4 in the range 2 to 6 gives (4 - 2) / (6 - 2) = 0.5 complete.
            progressBar.setValue(4);

            // The progress window's first child is a panel whose first child is the actual
            // JProgressBar.
            JProgressBar bar = (JProgressBar) ((JPanel) progressBar.getComponent(0)).getComponent(0);
            assertEquals(0.5, bar.getPercentComplete());
            assertEquals("Fetching modpak1", bar.getString());
            assertTrue(bar.isShowing());
            SwingUtilities.getWindowAncestor(progressBar).dispose();
        });
    }
}
