/*
 * Reads a JSON array of file entries and deletes each one whose mod pack number is in the given
 * set, provided its path lies strictly inside the working directory. It returns true once every
 * entry has been checked. Any exception stops the loop, keeps the deletions already made and
 * returns false.
 */
package com.elmelin.thaneupdater;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class ThaneFileMgr
{
    private List<ThaneFile> m_thaneFileList;
    private final String m_localFilenameFullPath;

    public ThaneFileMgr(String localFilenameFullPath)
    {
        m_localFilenameFullPath = localFilenameFullPath;
    }   

    public boolean process(Set modPaksToApplySet)
    {
        boolean bRet = false;

        try
        {
            ObjectMapper mapper = new ObjectMapper();
            m_thaneFileList = Arrays.asList(mapper.readValue(Paths.get(m_localFilenameFullPath).toFile(), ThaneFile[].class));
            // The base for the containment check is the process working directory, not the
            // location of the list file.
            Path basePath = Paths.get("").toAbsolutePath().normalize();

            for (ThaneFile thaneFile : m_thaneFileList)
            {
                File fullPath = new File(thaneFile.getName());
                Path targetPath = fullPath.toPath().toAbsolutePath().normalize();

                // An entry such as "." normalizes to the base itself and is skipped. The int pack
                // number is boxed before equals, matching the Integer values in the set.
                if (targetPath.startsWith(basePath) && !targetPath.equals(basePath)
                    && modPaksToApplySet.stream().anyMatch(o -> o.equals(thaneFile.getModPakNum())))
                {
                    if (thaneFile.getIsDirectory())
                    {
                        FileUtils.deleteDirectory(fullPath);
                    }
                    else
                    {
                        fullPath.delete();
                    }
                }
            }
            
            bRet = true;
        }
        catch (Exception ex)
        {
           ex.printStackTrace();
        }

        return bRet;
    }
}
