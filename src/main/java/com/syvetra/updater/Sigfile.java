/*
 * Describes one signature file listed in a catalog: its id, subtype, location, timestamp, checksum
 * and patches. isDateMatch compares its date and hour with a given instant, and getArchiveType
 * works out the archive kind from the file name's extension and caches it.
 */
package com.syvetra.updater;

import com.syvetra.pandaavapi.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Sigfile {

    public enum ArchiveType{
        INVALID,
        NONE,
        ZIP,
        RAR
    }

    public int fileId;
    public int subtype;

    public String fileName;
    public String url;

    public String date;
    public String hour;

    public String md5;

    public String internalId;
    public ArrayList<PatchInfo> patches;

    public ArchiveType archiveType;

    /**
     * archiveType starts as INVALID, which getArchiveType treats as not yet worked out; empty date
     * and hour make isDateMatch fail to parse and return false.
     */
    public Sigfile(){
        this.fileId = 0;
        this.subtype = 0;
        this.fileName = null;
        this.url = null;
        this.date = "";
        this.hour = "";
        this.md5 = null;
        this.internalId = null;
        this.patches=null;
        this.archiveType = ArchiveType.INVALID;
    }

    public Sigfile(int fileId, int subtype, String internalId){
        this.fileId = fileId;
        this.subtype = subtype;
        this.fileName = null;
        this.url = null;
        this.date = "";
        this.hour = "";
        this.md5 = null;
        this.internalId = internalId;
        this.patches=null;
        this.archiveType = ArchiveType.INVALID;
    }

    public String getFullPath(){
        return this.url + "/" + this.fileName;
    }

    public boolean isDateMatch(Date date){
        boolean match = false;

        // Date and hour are read together as one yyyyMMddHHmmss value in UTC, and they match only
        // when the given, non-null Date is the same instant. An unparsable value is logged and
        // gives false.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date myDate = formatter.parse( this.date + this.hour );
            System.out.println(myDate);
            if( date.compareTo(myDate)==0 ){
                match = true;
            }
        } catch (ParseException e) {
            Log.exception(e);
        }

        return match;
    }

    public ArchiveType getArchiveType(){
        // Example: for "a.b.zip" the text after the last '.' is "zip", so ZIP is cached. An
        // unknown extension, no dot, or a name whose only '.' comes first leaves INVALID, and the
        // check runs again on the next call.
        if( archiveType==ArchiveType.INVALID && fileName!=null){

            String extension = "";
            int i = fileName.lastIndexOf('.');

            if (i > 0) {
                extension = fileName.substring(i+1);
            }

            if( extension.compareTo("sig")==0 ){
                archiveType=ArchiveType.NONE;
            }

            if( extension.compareTo("zip")==0 ){
                archiveType=ArchiveType.ZIP;
            }

            if( extension.compareTo("rar")==0 ){
                archiveType=ArchiveType.RAR;
            }
        }

        return archiveType;
    }
}
