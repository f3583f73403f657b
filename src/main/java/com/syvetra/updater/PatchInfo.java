package com.syvetra.updater;

/**
 * One PATCH entry of a catalog SIGFILE: name, MD5, base URL and the file name under that URL.
 */
public class PatchInfo {
    public String name;
    public String md5;
    public String url;
    public String fileName;
}
