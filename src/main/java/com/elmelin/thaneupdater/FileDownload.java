/*
 * Downloads a URL to a local file through Commons IO and reports success as a boolean instead of
 * throwing.
 */
package com.elmelin.thaneupdater;

import java.io.File;
import java.net.URI;

import org.apache.commons.io.FileUtils;

public class FileDownload
{
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 60000;

    public boolean downloadWithApacheCommons(String url, String localFilename)
    {
        boolean bRet = false;

        try
        {
            FileUtils.copyURLToFile(new URI(url).toURL(), new File(localFilename), CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
            bRet = true;
        }
        catch (Exception ex)
        {
            // Any failure, from a malformed URL to a timeout or an HTTP error, ends here and
            // leaves the result false.
            ex.printStackTrace();
        }

        return bRet;
    }
}
