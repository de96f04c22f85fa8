/*
 * Tests FinishProgrammerPanel by building it over real IzPack install data with a mocked
 * InstallerFrame and UninstallDataWriter, activating it, then walking its Swing component tree
 * with find to check labels, the launch check box and the script button. The panel helper builds
 * the install data, and shown adds the uninstaller stub and a visible window before panelActivate.
 * The launch test starts a second JVM that runs main and exits, then counts the trace lines the
 * installed tool left. The script test drives the modal save dialog through the event queue and
 * checks that the chosen file reaches the frame.
 */
package com.st.CustomPanels;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.izforge.izpack.api.GuiId;
import com.izforge.izpack.api.data.GUIPrefs;
import com.izforge.izpack.api.data.LocaleDatabase;
import com.izforge.izpack.api.data.Pack;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.gui.IconsDatabase;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.data.UninstallData;
import com.izforge.izpack.installer.data.UninstallDataWriter;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.util.Platforms;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FinishProgrammerPanelTest {

    /**
     * Pack name the launch box depends on; the match is exact, so a lower-cased copy gets no box.
     */
    private static final String PACK = "STM32CubeProgrammer";
    /**
     * Component name of the script button, which find matches through getName.
     */
    private static final String AUTO = GuiId.FINISH_PANEL_AUTO_BUTTON.id;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * JUnit 4 makes a fresh test instance per test method, so these mocks and their verify counts
     * never carry over between tests.
     */
    private final InstallerFrame frame = mock(InstallerFrame.class);
    private final UninstallDataWriter uninstallDataWriter = mock(UninstallDataWriter.class);
    private final UninstallData uninstallData = new UninstallData();

    /** Builds the panel as the installer does, after an install into path of the named packs. */
    private FinishProgrammerPanel panel(String path, boolean success, String... packs) {
        // The platform is fixed to Linux, matching the '/' separators the assertions use to build
        // paths.
        GUIInstallData installData = new GUIInstallData(new DefaultVariables(), Platforms.LINUX);
        // English langpack from the IzPack jar; the expected messages such as "Installation has
        // completed successfully." come from it.
        installData.setMessages(new LocaleDatabase(LocaleDatabase.class.getResourceAsStream(
                "/com/izforge/izpack/bin/langpacks/installer/eng.xml"), null));
        installData.guiPrefs = new GUIPrefs();
        installData.setInstallPath(path);
        installData.setInstallSuccess(success);
        List<Pack> selected = new ArrayList<>();
        for (String name : packs) {
            // Only the name differs between packs, because the panel is tested only on which names
            // are selected.
            selected.add(new Pack(name, null, null, null, null, false, true, false, null, true, 0));
        }
        installData.setSelectedPacks(selected);
        when(frame.getIcons()).thenReturn(new IconsDatabase());
        // Frame size the panel measures against; "/opt" plus 40 times "/folder" gives a
        // 284-character path before "/Uninstaller", far wider than 640 pixels at the default font.
        when(frame.getSize()).thenReturn(new Dimension(640, 480));
        return new FinishProgrammerPanel(new Panel(), frame, installData, null, uninstallDataWriter,
                uninstallData, new Log(installData));
    }

    /** The panel activated on screen, as the installer shows it, with the uninstaller written. */
    private FinishProgrammerPanel shown(String path, String... packs) {
        // Makes the panel list the uninstaller path; without this stub the mock returns false.
        when(uninstallDataWriter.isUninstallRequired()).thenReturn(true);
        FinishProgrammerPanel panel = panel(path, true, packs);
        JFrame window = new JFrame();
        window.add(panel);
        // The panel is put on screen before activation, so its fonts and sizes are real when the
        // shrink test compares them.
        window.setVisible(true);
        panel.panelActivate();
        return panel;
    }

    /**
     * Depth-first search in component order that returns the first match or null; a predicate that
     * is always true finds the first component of that type.
     */
    private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> match) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type, match) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void successWithProgrammerPackShowsLaunchBoxUninstallerAndScriptButton() {
        String path = temp.getRoot().getPath();
        FinishProgrammerPanel panel = shown(path, "Documentation", PACK);

        JLabel result = find(panel, JLabel.class, l -> GuiId.FINISH_PANEL_LABEL.id.equals(l.getName()));
        assertEquals("Installation has completed successfully.", result.getText());
        // The launch box is the only check box and starts ticked.
        assertTrue(find(panel, JCheckBox.class, box -> true).isSelected());
        assertNotNull(find(panel, JLabel.class, l -> (path + "/Uninstaller").equals(l.getText())));
        assertNotNull(find(panel, JButton.class, b -> AUTO.equals(b.getName())));
        verify(frame).lockNextButton();
        verify(frame).lockPrevButton();
        verify(frame).setQuitButtonText("Done");
    }

    @Test
    public void noLaunchBoxWithoutTheExactProgrammerPack() {
        // Once with no packs and once with a lower-cased pack name; neither gets a box.
        assertNull(find(shown("/opt/tools"), JCheckBox.class, box -> true));
        assertNull(find(shown("/opt/tools", PACK.toLowerCase()), JCheckBox.class, box -> true));
    }

    @Test
    public void failedInstallShowsFailureOnly() {
        // Never shown and with no uninstall stub, so only the failure path is exercised.
        FinishProgrammerPanel panel = panel("/opt/tools", false, PACK);
        panel.panelActivate();
        assertNotNull(find(panel, JLabel.class, l -> "Installation has failed!".equals(l.getText())));
        assertNull(find(panel, JCheckBox.class, box -> true));
        assertNull(find(panel, JButton.class, b -> AUTO.equals(b.getName())));
    }

    @Test
    public void longUninstallerPathIsShrunkToFitTheFrame() {
        String path = "/opt" + "/folder".repeat(40);
        FinishProgrammerPanel panel = shown(path);
        JLabel text = find(panel, JLabel.class, l -> (path + "/Uninstaller").equals(l.getText()));
        // Shrunk below the default JLabel font size.
        assertTrue(text.getFont().getSize2D() < new JLabel().getFont().getSize2D());
    }

    @Test
    public void toolIsLaunchedOnceAtExitOnlyWhenTheBoxIsTicked() throws Exception {
        assertEquals(1, launches(true));
        assertEquals(0, launches(false));
    }

    /** Installs the stand-in tool, which leaves a trace, runs the panel in a JVM that then exits, counts the traces. */
    private int launches(boolean ticked) throws Exception {
        // The folder name contains a space, so the launch is exercised on a path with a space in
        // it.
        File bin = new File(temp.newFolder(), "install path/bin");
        bin.mkdirs();
        File tool = new File(bin, PACK);
        // Relative path, so the test must run from the project root.
        Files.copy(new File("stubs/programmer-tool").toPath(), tool.toPath());
        tool.setExecutable(true);
        String java = System.getProperty("java.home") + "/bin/java";
        // Child JVM on the same class path runs main with the install root (the parent of bin) and
        // the tick flag; waitFor returns once it has exited.
        new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), getClass().getName(),
                bin.getParent(), String.valueOf(ticked)).inheritIO().start().waitFor();
        // The launched tool outlives the installer: wait for it before reading its trace.
        ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().orElse("").contains(bin.getPath()))
                .forEach(p -> p.onExit().join());
        File trace = new File(bin, "launches.log");
        // One line per launch; a missing file counts as zero launches.
        return trace.exists() ? Files.readAllLines(trace.toPath()).size() : 0;
    }

    /** The installer's JVM: shows the finish panel for an install at args[0], ticks the box or not, exits. */
    public static void main(String[] args) {
        // main is static, so a new test instance supplies the mocks for building the panel.
        FinishProgrammerPanel panel = new FinishProgrammerPanelTest().panel(args[0], true, PACK);
        panel.panelActivate();
        // Set after activation and just before exit, so the box state at exit decides whether the
        // tool is launched.
        find(panel, JCheckBox.class, box -> true).setSelected(Boolean.parseBoolean(args[1]));
        System.exit(0);
    }

    @Test
    public void scriptButtonHandsTheChosenFileToTheFrame() throws Exception {
        // No packs selected and never shown, yet the script button must still appear.
        FinishProgrammerPanel panel = panel(temp.getRoot().getPath(), true);
        panel.panelActivate();
        File script = new File(temp.getRoot(), "script.xml");
        // invokeLater keeps the test thread free while the click blocks the event thread in the
        // modal dialog.
        SwingUtilities.invokeLater(find(panel, JButton.class, b -> AUTO.equals(b.getName()))::doClick);
        // Runs inside the modal save dialog that the click opens.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                // Searches every window for the chooser that is on screen; approveSelection closes
                // the dialog with the file as the answer.
                JFileChooser chooser = find(window, JFileChooser.class, c -> c.isShowing());
                if (chooser != null) {
                    chooser.setSelectedFile(script);
                    chooser.approveSelection();
                }
            }
        });
        // Queued after the click, so it runs once the click has handed the file on.
        SwingUtilities.invokeAndWait(() -> { });
        // Must be the same UninstallData instance that was passed to the panel's constructor.
        verify(frame).writeInstallationRecord(script, uninstallData);
    }
}
