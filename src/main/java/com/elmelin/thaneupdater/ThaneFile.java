package com.elmelin.thaneupdater;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties
class ThaneFile
{
    private int modPakMum;
    private String name;
    private boolean isDirectory;

    public ThaneFile() {}

    public ThaneFile(int modPakMum, String name, boolean isDirectory)
    {
        this.modPakMum = modPakMum;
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
        return this.modPakMum;
    }

    public void setModPakNum(int modPakMum)
    {
        this.modPakMum = modPakMum;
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
