/*
 * One entry of the downloaded file list, bound from JSON by Jackson: a path that ThaneFileMgr
 * deletes when its mod pack number is selected.
 */
package com.elmelin.thaneupdater;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties
class ThaneFile
{
    private int modPakNum;
    /**
     * Resolved against the working directory; an entry that resolves outside it, or to the
     * directory itself, is skipped.
     */
    private String name;
    /**
     * True selects recursive directory deletion instead of single-file deletion.
     */
    private boolean isDirectory;

    public ThaneFile() {}

    public ThaneFile(int modPakNum, String name, boolean isDirectory)
    {
        this.modPakNum = modPakNum;
        this.name = name;
        this.isDirectory = isDirectory;
    }

    public boolean getIsDirectory()
    {
        return this.isDirectory;
    }

    public void setIsDirectory(boolean isDirectory)
    {
        this.isDirectory = isDirectory;
    }

    public int getModPakNum()
    {
        return this.modPakNum;
    }

    public void setModPakNum(int modPakNum)
    {
        this.modPakNum = modPakNum;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
