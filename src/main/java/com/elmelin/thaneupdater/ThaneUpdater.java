/*
 * Runs the update as a chain of stages: read the local config, stamp it with this program's
 * version, check the major version against the remote config, download the file list, select the
 * new mod packs, delete the listed files for those packs, then show the window that downloads and
 * applies them. Each stage runs only if the previous one succeeded, and each failure shows its own
 * message. The main thread then polls the progress bar until it reaches its maximum, and then
 * cleans up.
 */
package com.elmelin.thaneupdater;

import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;

public class ThaneUpdater
{
    /**
     * Written into the local config before verification, so only its integer part, 3, has to match
     * the remote version.
     */
    private static final float THANE_VERSION = 3.0f;
    private static final String OUTPUT_DIRECTORY = "/tmp";
    private static final String SEVEN_ZIP_SUFFIX = ".7z";
    private static final String MULTIPLE_RESOURCES = "/example-multiple-resources";
    private static final String RECURSIVE_DIRECTORY = "/example-recursive-directory";
    private static final String MULTIPLE_RESOURCES_PATH = OUTPUT_DIRECTORY + MULTIPLE_RESOURCES + SEVEN_ZIP_SUFFIX;
    private static final String RECURSIVE_DIRECTORY_PATH = OUTPUT_DIRECTORY + RECURSIVE_DIRECTORY + SEVEN_ZIP_SUFFIX;
    /**
     * These directories are joined to file names by concatenation, so each ends with a separator.
     */
    private static final String UPDATERCFG_DIRECTORY = "./";
    private static final String UPDATERCFG_FILENAMELOCAL = "thaneconfig.json";
    private static final String UPDATERCFG_FILENAMEREMOTE = "thaneconfigremote.json";
    private static final String UPDATERMOD_DIRECTORY  = "./";
    private static final String UPDATERMOD_FILENAMELOCAL  = "thanemodlocal.json";
    private static final String UPDATERMOD_FILENAMEREMOTE  = "thanemodremote1.json";
    private static final String UPDATERCMD_DIRECTORY  = "./";
    private static final String UPDATERCMD_FILENAME  = "thanefile.json";
    private static final String MOD_DIRECTORY  = "./";
    private static final String MOD_FILENAME  = "modpak1.7z";

    public static void main(String... args) throws IOException
    {
        final ThaneConfigMgr thaneConfigMgr = new ThaneConfigMgr(THANE_VERSION, UPDATERCFG_DIRECTORY, UPDATERCFG_FILENAMELOCAL);

        Common.ShowMessage("Welcome to Thane.  Click OK to synchronize your files with the latest.");
        
        if (thaneConfigMgr.readConfig())
        {
            if (thaneConfigMgr.updateVersion())
            {
                // Compares the freshly stamped local version with the remote one, so it passes
                // whenever the remote integer part is 3.
                if (thaneConfigMgr.verifyVersion(UPDATERCFG_FILENAMEREMOTE))
                {
                    String URL = thaneConfigMgr.getURL();
                    FileDownload file = new FileDownload();

                    if (file.downloadWithApacheCommons(URL+UPDATERCMD_FILENAME, UPDATERCMD_DIRECTORY+UPDATERCMD_FILENAME))
                    {
                        // Reads the list just downloaded, because the bare name and "./" plus the
                        // name resolve to the same file.
                        ThaneFileMgr thaneFileMgr = new ThaneFileMgr(UPDATERCMD_FILENAME);
                        final ThaneModMgr thaneModMgr = new ThaneModMgr(UPDATERMOD_DIRECTORY, UPDATERMOD_FILENAMELOCAL, UPDATERMOD_FILENAMEREMOTE);

                        // preProcess supplies the new pack numbers, so only the files tied to
                        // packs about to be applied are deleted.
                        if (thaneFileMgr.process(thaneModMgr.preProcess(URL)))
                        {
                            Common.ShowMessage("Preprocessing complete.  Click Start to download and apply the latest modpaks.");

                            // The window is created on the event dispatch thread while main
                            // continues into the polling loop.
                            SwingUtilities.invokeLater(new Runnable() 
                            {
                                @Override
                                public void run() 
                                {
                                    ThaneModMgr.createAndShowGUI(thaneModMgr);
                                }
                            });

                            // The bar starts at 0 of 100, and the loop ends only when the worker's
                            // progress has raised the value to the maximum.
                            while (thaneModMgr.getProgress() < thaneModMgr.getMaxProgress())
                            {
                                //Sleep for one second.
                                try 
                                {
                                    Thread.sleep(1000);
                                } 
                                catch(InterruptedException e) {}
                            } 

                            //Delete temp files
                            new File(UPDATERCMD_FILENAME).delete();
                            // Removes the downloaded file list and the remote mod list, while the
                            // local mod list written by the worker is kept.
                            new File(UPDATERMOD_FILENAMEREMOTE).delete();
                            
                            Common.ShowMessage("Update complete!  You are all set to connect.");
                        }
                        else
                        {
                            Common.ShowMessage("Something went wrong processing thanelist, run in a command prompt for more information");
                        }
                    }
                    else 
                    {
                        Common.ShowMessage("Unable to find files in remote data store");
                    }
                }
                else
                {
                    Common.ShowMessage("Thaneupdater needs updating!");
                }
            }
            else 
            {
                Common.ShowMessage("Error: Thaneupdater could not write to its version file.");
            }
        }
        else 
        {
            Common.ShowMessage("Thaneconfig.json not found.");
        }
    }
}
