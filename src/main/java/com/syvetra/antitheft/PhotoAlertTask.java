package com.syvetra.antitheft;

/**
 * Plain holder for one photo: file path, date, task id and a type code.
 */
public class PhotoAlertTask
{
    public String path;
    public String date;
    public String taskId;
    public int type;
}
