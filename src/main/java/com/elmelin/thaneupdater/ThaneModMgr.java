/*
 * Works out which remote mod packs are missing locally, then downloads and applies them, either
 * synchronously through process or from a Start button that runs a SwingWorker and reports
 * progress. preProcess must run first: it downloads the remote mod list, fills the shared set of
 * pack numbers to apply and saves the base URL that the worker uses. Once every selected pack is
 * applied, the remote list is written as the new local list, so the next run selects only packs
 * added since. After a successful run the worker disposes the static frame built by
 * createAndShowGUI.
 */
package com.elmelin.thaneupdater;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class ThaneModMgr extends JPanel implements ActionListener, PropertyChangeListener
{
    private List<ThaneMod> m_thaneModListLocal;
    private List<ThaneMod> m_thaneModListRemote;
    private final String m_localDirectory;
    private final String m_filenameLocal;
    private final String m_filenameRemote;
    /**
     * Holds boxed Integer pack numbers, and the same instance is returned by preProcess and
     * getModPakSet.
     */
    private Set m_modPaksToApplySet;
    /**
     * The base download URL, saved by preProcess for the background worker.
     */
    private String m_URL; 
    /**
     * Static so that the worker can dispose the frame shown by createAndShowGUI.
     */
    private static JFrame s_frame;
    
    private JProgressBar m_progressBar;
    private JButton m_startButton;
    private TaskProcessModPaks m_taskProcessModPaks;

    /**
     * Runs the download-and-apply loop off the event dispatch thread and publishes progress in
     * percent through the SwingWorker progress property.
     */
    class TaskProcessModPaks extends SwingWorker<Void, Void>
    {
        private final ThaneModMgr m_modMgr;

        TaskProcessModPaks(ThaneModMgr modMgr)
        {
            m_modMgr = modMgr;
        }

        @Override
        public Void doInBackground()
        {
            boolean bRet = false;
        
            try
            {
                int iProgress = 0;
                FileDownload file = new FileDownload();

                // Each remote pack counts two steps, download and then apply, so 3 packs give a
                // maximum of 6.
                int iProgressMax = m_thaneModListRemote.size()*2;
                // The maximum is set on the event dispatch thread, and propertyChange later scales
                // the percentages by it.
                SwingUtilities.invokeLater(() -> m_modMgr.m_progressBar.setMaximum(iProgressMax));
                setProgress(0);

                for (ThaneMod thaneModRemote : m_thaneModListRemote)
                {
                    if (m_modPaksToApplySet.contains(thaneModRemote.getModPakNum()))
                    {
                        SwingUtilities.invokeLater(() -> m_modMgr.m_progressBar.setString("Fetching modpak" + thaneModRemote.getModPakNum()));
                        // The name must stay inside the local directory before it is fetched from
                        // the base URL plus that name.
                        if (isWithinDirectory(m_modMgr.m_localDirectory, thaneModRemote.getName())
                            && file.downloadWithApacheCommons(m_URL + thaneModRemote.getName(), m_modMgr.m_localDirectory + thaneModRemote.getName()))
                        {
                            iProgress++;
                            // setProgress takes 0 to 100, so steps become a percentage: with a
                            // maximum of 6, step 1 gives 1*100/6 = 16.
                            setProgress(iProgress * 100 / iProgressMax);
                            SwingUtilities.invokeLater(() -> m_modMgr.m_progressBar.setString("Applying modpak" + thaneModRemote.getModPakNum()));
                            
                            // Any name containing ".7z" is extracted into the local directory and
                            // the archive is deleted; other files stay as downloaded.
                            if (thaneModRemote.getName().contains(".7z"))
                            {
                                SevenZ.decompress(m_modMgr.m_localDirectory + thaneModRemote.getName(), new File(m_modMgr.m_localDirectory));
                                new File(m_modMgr.m_localDirectory + thaneModRemote.getName()).delete();
                            }

                            iProgress++;
                            setProgress(iProgress * 100 / iProgressMax);
                        }
                        else
                        {
                            String sMsg = "Something went wrong applying modpak " + thaneModRemote.getName() + ", run in a command prompt for more information";
                            Common.ShowMessage(sMsg);
                            // Throwing skips the remaining packs, updateModfileLocal and the frame
                            // disposal.
                            throw new Exception(sMsg);
                        }
                    }
                    else
                    {
                        // A pack that is already installed counts both of its steps at once, so
                        // the total still reaches 100 percent.
                        iProgress += 2;
                        setProgress(iProgress * 100 / iProgressMax);
                    }
                }

                // Records the remote list as installed only after every selected pack has
                // succeeded.
                bRet = updateModfileLocal();

                try 
                {
                    Thread.sleep(500);
                } 
                catch(InterruptedException e) {}
                
                //Close the dialog
                s_frame.dispose();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        
            return null;
        }

        @Override
        public void done() 
        {
        }
    }

    /**
     * Create the GUI and show it.  For thread safety,
     * this method should be invoked from the
     * event dispatch thread.
     */
    public static void createAndShowGUI(ThaneModMgr modMgr)
    {
        //Create and set up the window.
        s_frame = new JFrame();
        // Closing this window exits the whole JVM, including the polling loop on the main thread.
        s_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        s_frame.setLocationRelativeTo(null);

        //Create and set up the content pane.
        modMgr.setOpaque(true); //content panes must be opaque
        // The manager panel itself becomes the content pane, so the window shows its button and
        // bar.
        s_frame.setContentPane(modMgr);

        //Display the window.
        s_frame.pack();
        s_frame.setVisible(true);
    }

    /**
     * Builds the Start button and a bar running from 0 to 100 until the worker resets its maximum.
     * Names are appended to modDirectory by concatenation, so modDirectory must end with a
     * separator.
     */
    public ThaneModMgr(String modDirectory, String filenameLocal, String filenameRemote)
    {
        super(new BorderLayout());

        //Create the UI.
        m_startButton = new JButton("Start");
        m_startButton.setActionCommand("start");
        m_startButton.addActionListener(this);

        m_progressBar = new JProgressBar(0, 100);
        m_progressBar.setValue(0);
        m_progressBar.setStringPainted(true);

        JPanel panel = new JPanel();
        panel.add(m_startButton);
        panel.add(m_progressBar);

        add(panel, BorderLayout.PAGE_START);
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    
        m_localDirectory = modDirectory;
        m_filenameLocal = filenameLocal;
        m_filenameRemote = filenameRemote;
        m_modPaksToApplySet = new HashSet();
    }

    public int getMaxProgress()
    {
        return m_progressBar.getMaximum();
    }

    public Set getModPakSet()
    {
        return m_modPaksToApplySet;
    }

    /**
     * Read by the polling loop on the main thread to detect completion.
     */
    public int getProgress()
    {
        return m_progressBar.getValue();
    }

    /**
     * Downloads the remote mod list and adds each remote pack number that is absent from the local
     * list, or every remote number when no local list exists. For example, remote 1, 2, 3 against
     * local 1, 2 adds only 3. A failed download leaves the remote list unset and returns the set
     * unchanged.
     */
    public Set preProcess(String URL)
    {
        try
        {
            m_URL = URL;
            FileDownload file = new FileDownload();
            ObjectMapper mapper = new ObjectMapper();

            if (file.downloadWithApacheCommons(m_URL + m_filenameRemote, m_localDirectory + m_filenameRemote))
            {
                m_thaneModListRemote = Arrays.asList(mapper.readValue(Paths.get(m_localDirectory + m_filenameRemote).toFile(), ThaneMod[].class));
                File fileLocalThaneModfile = new File(m_localDirectory + m_filenameLocal);

                if (fileLocalThaneModfile.exists())
                {
                    m_thaneModListLocal = Arrays.asList(mapper.readValue(Paths.get(m_localDirectory + m_filenameLocal).toFile(), ThaneMod[].class));

                    for (ThaneMod thaneModRemote : m_thaneModListRemote)
                    {
                        boolean bMatchFound = false;
                        
                        for (ThaneMod thaneModLocal : m_thaneModListLocal)
                        {
                            // The results are OR-ed over the whole local list, so any local entry
                            // with the same number counts as installed.
                            bMatchFound |= (thaneModLocal.getModPakNum() == thaneModRemote.getModPakNum());
                        }

                        if (!bMatchFound)
                        {
                            m_modPaksToApplySet.add(thaneModRemote.getModPakNum());
                        }
                    }
                }
                else
                {
                    //Add all modpaks to the apply list
                    for (ThaneMod thaneModRemote : m_thaneModListRemote)
                    {
                        m_modPaksToApplySet.add(thaneModRemote.getModPakNum());
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return m_modPaksToApplySet;
    }

    /**
     * Applies the selected packs as the worker does, but on the calling thread, without progress,
     * and from the URL passed in; the first failing pack makes it return false.
     */
    public boolean process(String URL)
    {
        boolean bRet = false;
        
        try
        {
            int iProgress = 0;
            FileDownload file = new FileDownload();
            
            for (ThaneMod thaneModRemote : m_thaneModListRemote)
            {
                if (m_modPaksToApplySet.contains(thaneModRemote.getModPakNum()))
                {
                    if (isWithinDirectory(m_localDirectory, thaneModRemote.getName())
                        && file.downloadWithApacheCommons(URL + thaneModRemote.getName(), m_localDirectory + thaneModRemote.getName()))
                    {
                        if (thaneModRemote.getName().contains(".7z"))
                        {
                            SevenZ.decompress(m_localDirectory + thaneModRemote.getName(), new File(m_localDirectory));
                            new File(m_localDirectory + thaneModRemote.getName()).delete();
                        }
                    }
                    else
                    {
                        String sMsg = "Something went wrong applying modpak " + thaneModRemote.getName() + ", run in a command prompt for more information";
                        Common.ShowMessage(sMsg);
                        throw new Exception(sMsg);
                    }
                }
            }

            bRet = updateModfileLocal();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return bRet;
    }
    
    /**
     * True only for a path strictly inside the directory after normalizing. With directory "./",
     * the name "../x" normalizes into the parent and is rejected, and an empty name equals the
     * base and is also rejected.
     */
    private static boolean isWithinDirectory(String directory, String name)
    {
        Path base = Paths.get(directory).toAbsolutePath().normalize();
        Path target = Paths.get(directory + name).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Replaces the local mod list file with the whole remote list, which is what preProcess
     * compares against next time.
     */
    public boolean updateModfileLocal()
    {
        boolean bRet = false;

        try
        {
            ObjectMapper mapper = new ObjectMapper();

            //Overwrite the whole list
            mapper.writeValue(Paths.get(m_localDirectory + m_filenameLocal).toFile(), m_thaneModListRemote);
            bRet = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return bRet;
    }
    
    /**
     * Invoked when the user presses the start button.
     */
    @Override
    public void actionPerformed(ActionEvent event) 
    {
        // Disabled so that a second click cannot start another worker over the same set.
        m_startButton.setEnabled(false);

        m_taskProcessModPaks = new TaskProcessModPaks(this);
        m_taskProcessModPaks.addPropertyChangeListener(this);

        //Execute the SwingWorker; the GUI will not freeze
        m_taskProcessModPaks.execute();
    }

    /**
     * Invoked when task's progress property changes.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Only the progress property is handled; other SwingWorker changes, such as state, are
        // ignored.
        if ("progress" == event.getPropertyName()) 
        {
            int iProgress = (Integer) event.getNewValue();
            
            // Converts the percentage back to bar units: 50 percent of a maximum of 6 gives 3, and
            // 100 percent gives exactly the maximum that the main loop waits for.
            m_progressBar.setValue(iProgress * m_progressBar.getMaximum() / 100);
         } 
     } 
}
