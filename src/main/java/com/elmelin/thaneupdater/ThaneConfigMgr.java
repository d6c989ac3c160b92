/*
 * Loads the local updater config, stamps it with this program's version and checks that version
 * against a downloaded remote copy. readConfig must succeed first, because updateVersion and
 * getURL use the record it loads and verifyVersion downloads from that URL. Each step returns
 * false on failure and prints any exception instead of throwing.
 */
package com.elmelin.thaneupdater;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

public class ThaneConfigMgr
{
    private ThaneConfig m_thaneConfig;
    private List<ThaneConfig> m_thaneConfigList;
    private String m_url;
    private final float m_thaneVersion;
    private final String m_localPath;
    /**
     * Built by plain string concatenation, so path must end with a separator, as in "./" +
     * "thaneconfig.json".
     */
    private final String m_localFilenameFullPath;

    public ThaneConfigMgr(float thaneVersion, String path, String localFilename)
    {
        m_thaneVersion = thaneVersion;
        m_localPath = path;
        m_localFilenameFullPath = path + localFilename;
    }

    public String getURL()
    {
        // Needs a prior successful readConfig, which sets the record read here.
        return m_thaneConfig.getURL();
    }

    public boolean readConfig()
    {
        boolean bRet = false;
        
        try
        {
            ObjectMapper mapper = new ObjectMapper();

            File file = new File(m_localFilenameFullPath);

            if (file.exists())
            {
                m_thaneConfig = mapper.readValue(Paths.get(m_localFilenameFullPath).toFile(), ThaneConfig.class);
                bRet = true;
            }
            else
            {
                Common.ShowMessage("Unable to find thaneconfig.json.  Is it in the same directory as thaneupdater?");
                bRet = false;
            }
        }
        catch (Exception ex)
        {
            // A parse or I/O error leaves bRet false.
            ex.printStackTrace();
        }

        return bRet;
    }

    public boolean updateVersion()
    {
        boolean bRet = false;

        try
        {
            ObjectMapper mapper = new ObjectMapper();

            // Overwrites the loaded version with the running program's version and rewrites the
            // whole file, so verifyVersion later reads this value as the local version.
            m_thaneConfig.setThaneVersion(m_thaneVersion);
            mapper.writeValue(Paths.get(m_localFilenameFullPath).toFile(), m_thaneConfig);
            bRet = true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return bRet;
    }

    public boolean verifyVersion(String remoteFilename)
    {
        boolean bRet = false;

        try
        {
            ObjectMapper mapper = new ObjectMapper();

            FileDownload file = new FileDownload();
            File fileLocal = new File(m_localFilenameFullPath);
            ThaneConfig thaneConfigRemote;

            // A missing local file returns false with no message.
            if (fileLocal.exists())
            {
                ThaneConfig thaneConfigLocal = mapper.readValue(Paths.get(m_localFilenameFullPath).toFile(), ThaneConfig.class);

                // The remote config is fetched from the base URL plus its name and saved beside
                // the local one.
                if (file.downloadWithApacheCommons(getURL()+remoteFilename, m_localPath+remoteFilename))
                {
                    thaneConfigRemote = mapper.readValue(Paths.get(m_localPath+remoteFilename).toFile(), ThaneConfig.class);

                    // Versions are truncated before comparing: local 3.0 against remote 3.9 gives
                    // 3 == 3 and passes, while remote 4.0 fails.
                    if ((int)(thaneConfigLocal.getThaneVersion()) != (int)(thaneConfigRemote.getThaneVersion()))
                    {
                        Common.ShowMessage("Thane Updater needs an update!  Grab the latest and try again.");
                        bRet = false;
                    }
                    else
                    {
                        bRet = true;
                    }
                }
                else
                {
                    Common.ShowMessage("Error connecting to remote server for validation, please try again.");
                    bRet = false;
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return bRet;
    }
}
