/*
 * One mod pack entry of the local or remote mod list: its number, and the file name that is
 * appended to the base URL and to the local directory when downloading. Unknown JSON keys are
 * ignored.
 */
package com.elmelin.thaneupdater;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class ThaneMod
{
    private int modPakNum;
    private String name;

    public ThaneMod() {}

    public ThaneMod(int modPakNum, String name)
    {
        this.modPakNum = modPakNum;
        this.name = name;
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
