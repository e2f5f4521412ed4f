/*
 * Version record from the server; AppCache keeps it with its reply text.
 */
package com.tormeria.data.bean;

public class VersionInfo {
    public int version;
    public String downloadUrl;
    public String forced;
    public String description;
}
