/*
 * Extends the installer's finish panel so that, after a successful install that included the
 * programmer pack, the user can choose to start the installed tool. panelActivate builds the
 * screen: a success message, an optional launch checkbox, the uninstaller path, and the
 * automatic-installation button when not on Mac. On failure it shows only a failure message. On
 * success it also registers a JVM shutdown hook once. When the installer process exits, that hook
 * calls launchTool, which reads the checkbox and a one-shot flag and then starts the executable in
 * a way that depends on the operating system.
 */
package com.st.CustomPanels;

import com.izforge.izpack.api.GuiId;
import com.izforge.izpack.api.data.Pack;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.ButtonFactory;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.data.UninstallData;
import com.izforge.izpack.installer.data.UninstallDataWriter;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.finish.FinishPanel;
import com.izforge.izpack.util.OsVersion;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class FinishProgrammerPanel extends FinishPanel {

    private UninstallDataWriter         uninstallDataWriter;
    /**
     * Stays null unless the programmer pack was selected and the install succeeded, and launchTool
     * treats null as "do not launch".
     */
    private JCheckBox                   launchToolCheckBox = null;
    private final Log log;
    /**
     * Set as soon as a launch is committed and never reset, so any later call to launchTool
     * returns at once, even if the earlier attempt failed.
     */
    private boolean                     toolLaunchTriggered;
    /**
     * Keeps repeated panel activations from registering more than one hook, which would queue
     * several launch attempts at exit.
     */
    private boolean                     shutdownHookAdded = false;

    /**
     * The constructor.
     *
     * @param panel The panel meta data.
     * @param parent The parent window.
     * @param installData The installation data. 
     * @param resources The resources.
     * @param uninstallDataWriter The uninstallation data writer.
     * @param uninstallData The uninstallation data.
     * @param log The log. 
     */
    public FinishProgrammerPanel(Panel panel, InstallerFrame parent, GUIInstallData installData,
                Resources resources, UninstallDataWriter uninstallDataWriter,
                UninstallData uninstallData, Log log)
    {	
        super( panel,  parent,  installData,  resources,  uninstallDataWriter,  uninstallData, log);
        // Kept here because panelActivate needs isUninstallRequired to decide whether to show the
        // uninstaller path.
        this.uninstallDataWriter = uninstallDataWriter;        
        this.log = log;
    }
    /**
     * Matches pack names exactly and case-sensitively, and returns false when no packs are
     * selected.
     */
    private boolean  isProgrammerPackInstalled()
    {
        boolean retVal = false;
        for (Pack p : installData.getSelectedPacks()) {
            if ("STM32CubeProgrammer".equals(p.getName())) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    /**
     * Builds the finish screen when the panel is shown.
     */
    @Override
	public void panelActivate()
    {
        // Locks navigation and relabels the quit button, because this is the last screen and
        // quitting is the only way on.
        parent.lockNextButton();
        parent.lockPrevButton();
        parent.setQuitButtonText(getString("FinishPanel.done"));
        parent.setQuitButtonIcon("done");

        BorderLayout layout = new BorderLayout();
        setLayout(layout);
        JPanel panelcenter = new JPanel();
        add(panelcenter, BorderLayout.CENTER);
        BoxLayout boxLayout = new BoxLayout(panelcenter, BoxLayout.Y_AXIS);
        panelcenter.setLayout(boxLayout);

        JLabel label;

        if (installData.isInstallSuccess())
        {
            label = LabelFactory.create(getString("FinishPanel.success"), parent.getIcons().get("preferences"), SwingConstants.LEADING);
            label.setName(GuiId.FINISH_PANEL_LABEL.id);
            panelcenter.add(label);
            panelcenter.add(Box.createVerticalStrut(20));

            if(isProgrammerPackInstalled())
            {
                // Add launch tool checkbox
                launchToolCheckBox = new JCheckBox("Launch the tool after installation");
                // Pre-ticked, so the tool launches at exit unless the user clears the box.
                launchToolCheckBox.setSelected(true);
                panelcenter.add(launchToolCheckBox);
                panelcenter.add(Box.createVerticalStrut(10));
            }

            if (uninstallDataWriter.isUninstallRequired())
            {
                String uninstPath = translatePath("$INSTALL_PATH") + File.separator + "Uninstaller";
                label = LabelFactory.create(getI18nStringForClass("uninst.info"), parent
                        .getIcons().get("preferences"), SwingConstants.LEADING);
                panelcenter.add(label, boxLayout);

                // Create and add an uninstaller path panel
                panelcenter.add(Box.createVerticalStrut(5));

                // Calculate the font size to avoid long strings are aliased,
                // and one-line one big label
                // Take place scrollbar (horizontal and vertical) into account
                float fontSizeFactor = (float) (parent.getSize().width - 180) / panelcenter.getGraphics().getFontMetrics().stringWidth(uninstPath);

                JLabel textPath = new JLabel(uninstPath);
                // The factor is the usable width (frame width less 180 pixels for scrollbars)
                // divided by the path's pixel width. For example, a 980-pixel frame and a
                // 1000-pixel string give 800/1000 = 0.8, so a 12pt font shrinks to 9.6pt. A factor
                // of 1 or more keeps the default font.
                if (fontSizeFactor < 1)
                {
                    Font curFont = textPath.getFont();
                    float curSize = curFont.getSize2D();
                    curSize *= fontSizeFactor;
                    textPath.setFont(curFont.deriveFont(curSize));
                }
                panelcenter.add(textPath, boxLayout);
            }

            // Mac installs get no automatic-installation button, so the south area stays empty.
            if (!OsVersion.IS_MAC)
            {
                autoButton = ButtonFactory.createButton(getI18nStringForClass("auto"), parent.getIcons().get("bookmark"), installData.buttonsHColor);
                autoButton.setName(GuiId.FINISH_PANEL_AUTO_BUTTON.id);
                autoButton.setToolTipText(getI18nStringForClass("auto.tip"));
                autoButton.addActionListener( this );
                JPanel bppanel = new JPanel();
                FlowLayout bplayout = new FlowLayout( FlowLayout.CENTER );
                bppanel.setLayout( bplayout );
                bppanel.add( autoButton );
                add( bppanel, BorderLayout.SOUTH );
            } 

            // Registered only on the success branch, so a failed install never schedules a launch.
            registerLaunchShutdownHook();
        }
        else
        {
            label = LabelFactory.create(getI18nStringForClass("fail"), parent.getIcons().get("stop"), SwingConstants.LEADING);
            panelcenter.add(label, boxLayout);
        }
        // We let the user to read the summary.
        log.informUser();
    }

    /**
     * Idempotent because of shutdownHookAdded, so it is safe to call on every activation.
     */
    private void registerLaunchShutdownHook() {
        if (shutdownHookAdded) {
            return;
        }
        shutdownHookAdded = true;
        // The hook runs while the JVM shuts down after the user quits. It therefore reads the
        // checkbox state as it was at exit. Any Throwable is caught and printed so a launch
        // problem does not disturb shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    launchTool("shutdownHook");
                } catch (Throwable t) {
                    System.out.println("Error in shutdown hook: " + t);
                }
            }
        }, "LaunchToolShutdownHook"));
    }

    private void launchTool(String source) {

        // Checks run in order: the one-shot flag first, then success, a present checkbox and its
        // ticked state. Only when all pass is the flag set, before the launch is tried.
        if (toolLaunchTriggered) {
            return;
        }
        if (installData.isInstallSuccess() && launchToolCheckBox != null && launchToolCheckBox.isSelected()) {
            toolLaunchTriggered = true;
        } else {
            return;
        }
        try {
            String installPath = installData.getInstallPath();
            // The name is lowercased before matching, and "win" is tested first. An OS name that
            // matches none of the three branches launches nothing.
            String os = System.getProperty("os.name").toLowerCase();
            String binPath = installPath + File.separator + "bin" + File.separator;
            if (os.contains("win")) {
                File binDir = new File(binPath);
                File cubeProgFilePath = new File(binDir, "STM32CubeProgrammer.exe");
                // A missing executable returns silently, and the flag remains set.
                if (!cubeProgFilePath.exists()) {
                    return;
                }
                ProcessBuilder pb = new ProcessBuilder(cubeProgFilePath.getAbsolutePath());
                // Starts the process with the bin directory as its working directory.
                pb.directory(binDir);
                pb.start();
            } else if (os.contains("linux")) {
                Runtime rt = Runtime.getRuntime();
                // The path is wrapped in double quotes inside the bash command string, so an
                // install path containing spaces reaches the shell as one word.
                String[] cmd = {"/bin/bash", "-c", '"' + binPath + "STM32CubeProgrammer" + '"' };
                rt.exec(cmd);
            } else if (os.contains("mac")) {
                Runtime rt = Runtime.getRuntime();
               // Opens the application bundle at the install root rather than under bin.
               String[] cmd = { "/usr/bin/open",  installPath + "/STM32CubeProgrammer.app" };
                rt.exec(cmd);
            }
        } catch (Exception ex) {
            // Failures are only printed to standard output. There is no retry because
            // toolLaunchTriggered is already true.
            System.out.println("Error launching the tool: " + ex);
        }
    }
}
