/*
 * Holds one updater config record (target OS, updater version and base download URL), which
 * Jackson reads from and writes to JSON through the no-argument constructor and the getter and
 * setter pairs.
 */
package com.elmelin.thaneupdater;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties
class ThaneConfig
{
    private String OS;
    /**
     * Only the integer part of this value is compared between the local and remote copies.
     */
    private float thaneVersion;
    private String URL;

    public ThaneConfig() {}

    public ThaneConfig(String OS, float version, String URL)
    {
        this.OS = OS;
        this.thaneVersion = version;
        this.URL = URL;
    }

    public String getOS()
    {
        return this.OS;
    }

    public void setOS(String OS)
    {
        this.OS = OS;
    }

    public float getThaneVersion()
    {
        return this.thaneVersion;
    }

    public void setThaneVersion(float version)
    {
        this.thaneVersion = version;
    }

    public String getURL()
    {
        return this.URL;
    }

    public void setURL(String URL)
    {
        this.URL = URL;
    }
}
