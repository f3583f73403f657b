/*
 * Stores the app's event log in a local SQLite database and serves it back as event objects and
 * per-day statistics. Each row in the event table may point, through id_extended_info, at one row
 * in the scan, threat or license table, chosen by the event type; the appinfo table holds each
 * package name once for scan and threat rows to join against. Every data method borrows one
 * shared, reference-counted connection through openDatabase and returns it through closeDatabase.
 * Successful inserts and updates send an in-app DATABASE_UPDATED broadcast. Asynchronous queries
 * are queued on AsyncDbTask under a generated request id, and onResult uses that id to deliver the
 * result to a weakly held listener.
 */
package com.syvetra.pandaav.eventstore;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvetra.pandaavapi.eventlog.IMwInfo;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as both the SQLiteOpenHelper that creates and upgrades the schema and the event DAO. It is
 * also the DbResultListener that receives asynchronous query results. Public writers are
 * synchronized on this instance, so inserts, status updates, clears and malware-info updates never
 * interleave with one another.
 */
public class EventStoreHandler extends SQLiteOpenHelper implements DbResultListener, EventDao {
    private static final String TAG="EventStoreHandler";

    // Database Version
    private static final int DATABASE_VERSION = 4;

    // Database Name
    private static final String DATABASE_NAME = "eventLog";

    // Table Names
    private static final String TABLE_EVENT = "event";
    private static final String TABLE_SCAN = "scan";
    private static final String TABLE_THREAT = "threat";
    private static final String TABLE_APPINFO = "appinfo";
    private static final String TABLE_LICENSE = "license";

    /////////////////////////////////// Common columns
    private static final String COLUMN_CUSTOM_ID_STR = "custom_id_str";
    private static final String COLUMN_CUSTOM_ID = "custom_id";

    /////////////////////////////////// EVENT table
    private static final String EVENT_COLUMN_ID= "id";
    private static final String EVENT_COLUMN_ID_EXTENDED_INFO = "id_extended_info";
    private static final String EVENT_COLUMN_TYPE = "type";
    private static final String EVENT_COLUMN_DATETIME = "datetime";

    /////////////////////////////////// THREAT table
    private static final String THREAT_COLUMN_ID = "id";
    private static final String THREAT_COLUMN_CODE = "code";
    private static final String THREAT_COLUMN_SCAN_ID = "scan_id";
    private static final String THREAT_COLUMN_CATEGORY = "category";
    private static final String THREAT_COLUMN_MW_TYPE = "mw_type";
    private static final String THREAT_COLUMN_ANALYSIS_TYPE = "analysis_type";
    private static final String THREAT_COLUMN_SCAN_ID_STR = "scan_id_str";

    /////////////////////////////////// SCAN table
    private static final String SCAN_COLUMN_ID = "id";
    private static final String SCAN_COLUMN_TYPE = "type";
    private static final String SCAN_COLUMN_NUM_THREATS = "num_threats";
    private static final String SCAN_COLUMN_NUM_FILES = "num_files";
    private static final String SCAN_COLUMN_STATUS = "status";
    private static final String SCAN_COLUMN_PACKAGE = "package";

    /////////////////////////////////// THREAT table
    private static final String THREAT_COLUMN_PACKAGE = "package";
    private static final String THREAT_COLUMN_SAMPLE_PATH = "sample_path";
    private static final String THREAT_COLUMN_STATUS = "status";
    /**
     * Threat rows reuse the same "type" column name as the event table; the joins in getEvents
     * therefore always qualify it with a table name.
     */
    private static final String THREAT_COLUMN_TYPE = EVENT_COLUMN_TYPE;
    private static final String THREAT_COLUMN_DETECTION_NAME = "detection_name";

    /////////////////////////////////// APPINFO table
    private static final String APPINFO_COLUMN_PACKAGE = "package";
    private static final String APPINFO_COLUMN_APP_NAME = "app_name";

    /////////////////////////////////// LICENSE table
    private static final String LICENSE_COLUMN_ID = "id";
    private static final String LICENSE_COLUMN_TYPE = "type";
    private static final String LICENSE_COLUMN_STATUS = "status";


    /////////////////////////////////// REQUEST DATA
    private enum RequestType { GET_EVENTS, GET_STATS };
    /**
     * Bookkeeping for one pending asynchronous request: the request kind, the caller's listener,
     * and the caller's opaque data object, which is handed back unchanged with the result.
     */
    private class RequestData {
        public RequestType type;
        public WeakReference<EventResultListener> listener = null;
        public Object		data;
    }

    /**
     * In-memory row for the event table; extendedInfoId stays 0 when no detail row was written for
     * the event.
     */
    private class EventRecord {
        public int type;
        public long datetime;
        public long extendedInfoId;
    }

    /**
     * Fields of one scan-table row; packageName is only stored when type is 3.
     */
    private class ScanRecord {
        public int type;
        public long numThreats;
        public long numFiles;
        public int status;
        public String packageName;
        public String customIdStr;
    }

    /**
     * Fields of one threat-table row as written by insertThreat; packageName is only stored when
     * type is 1.
     */
    private class ThreatRecord {
        public int type;
        public String detectionName;
        public int status;
        public String samplePath;
        public String packageName;
        public int code;
        public String scanIdStr;
        public int category;
        public int mwType;
        public int analysisType;
    }

    /**
     * One appinfo row; the package name is the primary key, so repeated inserts of the same
     * package are treated as already present.
     */
    private class AppInfoRecord {
        public String packageName;
        public String appName;
    }

    /**
     * One license-table row: the license type and its current status.
     */
    private class LicenseRecord {
        public int type;
        public int status;
    }

    /**
     * Pending asynchronous requests keyed by request id; entries are added before a task starts
     * and removed once onResult delivers or drops the result.
     */
    private final Map<String, RequestData> requests = new HashMap<String, RequestData>();
    /**
     * Source of unique request ids; it is only read and incremented inside the synchronized
     * nextRequestId.
     */
    private int requestCounter = 0;

    private Context context;
    /**
     * Number of callers currently holding the shared connection; the connection is closed only
     * when this drops back to 0.
     */
    private int openCount=0;

    /**
     * Shared connection opened lazily by openDatabase and reset to null by closeDatabase once the
     * last holder releases it.
     */
    SQLiteDatabase database =null;

    public EventStoreHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context=context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The event table is the common index: type selects which detail table id_extended_info
        // refers to, and datetime is the sort key for every read.
        db.execSQL("CREATE TABLE "+TABLE_EVENT+"("
                + EVENT_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + EVENT_COLUMN_TYPE + " INTEGER,"
                + EVENT_COLUMN_DATETIME + " INTEGER,"
                + EVENT_COLUMN_ID_EXTENDED_INFO + " INTEGER"
                +")");

        // Scan detail rows; package links a per-package scan to its appinfo row so the app name
        // can be joined in.
        db.execSQL("CREATE TABLE "+TABLE_SCAN+"("
                        + SCAN_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + SCAN_COLUMN_TYPE + " INTEGER,"
                        + SCAN_COLUMN_NUM_THREATS + " INTEGER,"
                        + SCAN_COLUMN_NUM_FILES + " INTEGER,"
                        + SCAN_COLUMN_STATUS + " INTEGER,"
                        + SCAN_COLUMN_PACKAGE + " TEXT,"
                        + COLUMN_CUSTOM_ID + " INTEGER,"
                        + COLUMN_CUSTOM_ID_STR + " TEXT,"
                        + " FOREIGN KEY ("+SCAN_COLUMN_PACKAGE+") REFERENCES "+TABLE_APPINFO+"("+THREAT_COLUMN_PACKAGE+")"
                        +")");

        // Threat detail rows; code is the key that addMalwareInfoList uses to rename detections,
        // and package links package threats to appinfo.
        db.execSQL("CREATE TABLE "+TABLE_THREAT+"("
                + THREAT_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + THREAT_COLUMN_TYPE + " INTEGER,"
                + THREAT_COLUMN_DETECTION_NAME + " TEXT,"
                + THREAT_COLUMN_STATUS + " INTEGER,"
                + THREAT_COLUMN_SAMPLE_PATH + " TEXT,"
                + THREAT_COLUMN_PACKAGE + " TEXT,"
                + THREAT_COLUMN_CODE + " INTEGER,"
                + THREAT_COLUMN_SCAN_ID + " INTEGER,"
                + THREAT_COLUMN_CATEGORY + " INTEGER,"
                + THREAT_COLUMN_MW_TYPE + " INTEGER,"
                + THREAT_COLUMN_ANALYSIS_TYPE + " INTEGER,"
                + THREAT_COLUMN_SCAN_ID_STR + " TEXT,"
                + " FOREIGN KEY ("+THREAT_COLUMN_PACKAGE+") REFERENCES "+TABLE_APPINFO+"("+THREAT_COLUMN_PACKAGE+")"
                +")");

        // Package names are the primary key, which makes a second insert of the same package raise
        // a constraint error that insertAppInfo treats as success.
        db.execSQL("CREATE TABLE "+TABLE_APPINFO+"("
                + APPINFO_COLUMN_PACKAGE + " TEXT PRIMARY KEY,"
                + APPINFO_COLUMN_APP_NAME + " TEXT"
                +")");

        db.execSQL("CREATE TABLE "+TABLE_LICENSE+"("
                + LICENSE_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + LICENSE_COLUMN_STATUS + " INTEGER,"
                + LICENSE_COLUMN_TYPE + " INTEGER"
                +")");

    }

    /**
     * Applies each schema step whose target version lies between oldVersion (exclusive) and
     * newVersion (inclusive), in order. For example, going from 2 to 4 skips the first block and
     * runs the blocks for versions 3 and 4.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Existing threat rows get code 0 because the column is declared NOT NULL with a default.
        if ( ( oldVersion < 2 ) && ( newVersion >= 2 ) ) {
            Log.i(TAG, "onUpgrade: Upgrading DB from v." + oldVersion + " to v." + newVersion);
            db.execSQL("ALTER TABLE " + TABLE_THREAT + " ADD " + THREAT_COLUMN_CODE + " INTEGER DEFAULT 0 NOT NULL");
        }
        if ( ( oldVersion < 3 ) && ( newVersion >= 3 ) ) {
            Log.i(TAG, "onUpgrade: Upgrading DB from v." + oldVersion + " to v." + newVersion);
            db.execSQL("ALTER TABLE " + TABLE_SCAN + " ADD " + COLUMN_CUSTOM_ID + " INTEGER DEFAULT 0 NOT NULL");
            db.execSQL("ALTER TABLE " + TABLE_THREAT + " ADD " + THREAT_COLUMN_SCAN_ID + " INTEGER DEFAULT 0 NOT NULL");
            db.execSQL("ALTER TABLE " + TABLE_THREAT + " ADD " + THREAT_COLUMN_CATEGORY + " INTEGER DEFAULT 0 NOT NULL");
            db.execSQL("ALTER TABLE " + TABLE_THREAT + " ADD " + THREAT_COLUMN_MW_TYPE + " INTEGER DEFAULT 0 NOT NULL");
            db.execSQL("ALTER TABLE " + TABLE_THREAT + " ADD " + THREAT_COLUMN_ANALYSIS_TYPE + " INTEGER DEFAULT 0 NOT NULL");

            Log.i(TAG, "onUpgrade: End upgrade");
        }
        // Version 4 adds text forms of the scan and threat ids, and the UPDATE statements copy the
        // old integer values into them. For example, custom_id 7 becomes '7', so old rows still
        // match text lookups.
        if ( ( oldVersion < 4 ) && ( newVersion >= 4 ) ) {
            Log.i(TAG, "onUpgrade: Upgrading DB from v." + oldVersion + " to v." + newVersion);
            db.execSQL("ALTER TABLE " + TABLE_SCAN + " ADD " + COLUMN_CUSTOM_ID_STR + " TEXT DEFAULT NULL");
            db.execSQL("UPDATE " + TABLE_SCAN + " SET " + COLUMN_CUSTOM_ID_STR + "=CAST(" + COLUMN_CUSTOM_ID + " AS TEXT)");
            db.execSQL("ALTER TABLE " + TABLE_THREAT + " ADD " + THREAT_COLUMN_SCAN_ID_STR + " TEXT DEFAULT NULL");
            db.execSQL("UPDATE " + TABLE_THREAT + " SET " + THREAT_COLUMN_SCAN_ID_STR + "=CAST(" + THREAT_COLUMN_SCAN_ID + " AS TEXT)");
        }
    }

    /**
     * Returns 0 when the package row is inserted or already exists, and -1 when appInfo or its
     * package is null or the insert fails for another reason. Callers treat -1 as a signal to
     * abort the whole event insert.
     */
    private long insertAppInfo(SQLiteDatabase db,AppInfoRecord appInfo) {
        long ret=-1;

        if ((appInfo != null) && (appInfo.packageName != null)) {
            ContentValues values = new ContentValues();

            values.put(APPINFO_COLUMN_PACKAGE, appInfo.packageName);
            values.put(APPINFO_COLUMN_APP_NAME, appInfo.appName);

            try {
                ret = db.insertOrThrow(TABLE_APPINFO, null, values);
                // insertOrThrow returns the new rowid, which is positive on success; that id is
                // not needed, so success is normalised to 0.
                if (ret > 0) {
                    ret = 0;
                } else {
                    // Insert fails
                    ret = -1;
                }

            } catch (SQLiteConstraintException sqLiteConstraintException) {
                Log.i(TAG, "Data already exists on AppInfo");         // Data already exists
                // A duplicate package is expected whenever a second event concerns the same app,
                // so it counts as success rather than failure.
                ret = 0;
            } catch (SQLiteException sqLiteException) {
                Log.i(TAG, "Exception inserting data in AppInfo table " + sqLiteException.toString());
            }
        }

        return ret;
    }

    /**
     * Inserts one scan row and returns its new id, or -1 when scanRecord is null or the insert
     * fails. That id becomes the event's id_extended_info.
     */
    private long insertScan(SQLiteDatabase db,ScanRecord scanRecord) {
        long lastId=-1;

        if (scanRecord!=null) {
            ContentValues values = new ContentValues();

            values.put(SCAN_COLUMN_TYPE, scanRecord.type);
            values.put(SCAN_COLUMN_NUM_THREATS, scanRecord.numThreats);
            values.put(SCAN_COLUMN_NUM_FILES, scanRecord.numFiles);
            values.put(SCAN_COLUMN_STATUS, scanRecord.status);
            if (scanRecord.type == 3) {
                // Only type 3 scans are linked to a package
                values.put(SCAN_COLUMN_PACKAGE, scanRecord.packageName);
            }
            // custom_id_str is written for every scan type; a null value simply stores NULL.
            values.put(COLUMN_CUSTOM_ID_STR, scanRecord.customIdStr);

            lastId = db.insert(TABLE_SCAN, null, values);

            if (lastId == -1) {
                Log.i(TAG, "Error inserting data in Scan table");
            }
        }
        return lastId;
    }

    /**
     * Inserts one threat row and returns its id, or -1 on a null record or a failed insert. Both
     * branches store sample_path; only type 1 also stores the package used by the appinfo join.
     */
    private long insertThreat(SQLiteDatabase db,ThreatRecord threat) {
        long lastId=-1;

        if (threat!=null) {
            ContentValues values = new ContentValues();

            values.put(THREAT_COLUMN_TYPE, threat.type);
            values.put(THREAT_COLUMN_DETECTION_NAME, threat.detectionName);
            values.put(THREAT_COLUMN_CODE, threat.code);
            values.put(THREAT_COLUMN_STATUS, threat.status);
            if (threat.type==1) {
                // Threat linked to a package
                values.put(THREAT_COLUMN_PACKAGE, threat.packageName);
                values.put(THREAT_COLUMN_SAMPLE_PATH, threat.samplePath);

            } else {
                values.put(THREAT_COLUMN_SAMPLE_PATH, threat.samplePath);
            }
            // The text scan id, category, malware type and analysis type are stored for every
            // threat type.
            values.put(THREAT_COLUMN_SCAN_ID_STR, threat.scanIdStr);
            values.put(THREAT_COLUMN_CATEGORY, threat.category);
            values.put(THREAT_COLUMN_MW_TYPE, threat.mwType);
            values.put(THREAT_COLUMN_ANALYSIS_TYPE, threat.analysisType);

            lastId= db.insert(TABLE_THREAT, null, values);

            if (lastId==-1) {
                Log.i(TAG, "Error inserting data in Threat table");
            }
        }
        return lastId;
    }

    /**
     * Inserts one license row and returns its id, or -1 on a null record or a failed insert.
     */
    private long insertLicense(SQLiteDatabase db,LicenseRecord licenseRecord) {
        long lastId=-1;

        if (licenseRecord!=null) {
            ContentValues values = new ContentValues();

            values.put(LICENSE_COLUMN_TYPE, licenseRecord.type);
            values.put(LICENSE_COLUMN_STATUS, licenseRecord.status);

            lastId= db.insert(TABLE_LICENSE, null, values);

            if (lastId==-1) {
                Log.i(TAG, "Error inserting data in LicenseIssue table");
            }
        }
        return lastId;
    }

    /**
     * Writes the common event row last, after any detail row exists, so that id_extended_info can
     * hold the detail id. Returns the event rowid, or -1 on a null record or a failed insert.
     */
    private long insertEvent(SQLiteDatabase db,EventRecord eventRecord) {
        long lastId=-1;

        if (eventRecord!=null) {
            ContentValues values = new ContentValues();

            values.put(EVENT_COLUMN_TYPE, eventRecord.type);
            values.put(EVENT_COLUMN_DATETIME, eventRecord.datetime );
            // When no detail row was written, extendedInfoId keeps its default 0, which matches no
            // AUTOINCREMENT id in the detail tables.
            values.put(EVENT_COLUMN_ID_EXTENDED_INFO, eventRecord.extendedInfoId);

            lastId= db.insert(TABLE_EVENT, null, values);

            if (lastId==-1) {
                Log.i(TAG, "Error inserting data in Event table");
            }
        }
        return lastId;

    }

    /**
     * Adds one event and its detail rows in a single transaction. It returns the new event rowid,
     * or -1 if the database could not be opened or any insert failed. Type 2 writes appinfo
     * (severity 1 only), then a threat row. Type 1 writes appinfo (scan type 3 only), then a scan
     * row. Type 5 writes a license row. Any other type writes only the event row.
     */
    @Override
    public synchronized long insertEvent(EventItem evtItem) {
        long ret=0;

        SQLiteDatabase db = openDatabase();

        if (db==null) {
            Log.e(TAG,"Database null. Can't add event to the database");
            ret=-1;
        } else {
            // Everything below runs in one transaction, so a failure at any step leaves no partial
            // threat, scan or appinfo rows behind.
            db.beginTransaction();

            EventRecord	eventRecord=new EventRecord();
            ThreatRecord threatRecord=null;
            ScanRecord scanRecord=null;
            LicenseRecord licenseRecord=null;
            // Stays -1 unless a detail row is inserted; only then is it copied into the event
            // record.
            long eventExtendedId=-1;

            // For threats, the getters map to columns as follows: getThreatName becomes the
            // package (severity 1) or the sample path (other severities), getPackageName becomes
            // detection_name, getSource becomes code, getHash becomes scan_id_str, getAction
            // becomes category, getFlags becomes mw_type, and getCount becomes analysis_type.
            // readThreatEvents applies the same mapping in reverse.
            if (evtItem.getType() == 2) {
                // Threat event
                ThreatEventInfo threatEvent=(ThreatEventInfo)evtItem;
                if (threatEvent.getSeverity()==1) {
                    // Type 1 threats belong to a package, so its app info is saved too
                    AppInfoRecord appInfo = new AppInfoRecord();
                    appInfo.packageName= threatEvent.getThreatName();
                    appInfo.appName=threatEvent.getPath();
                    ret = insertAppInfo(db, appInfo);
                }
                // ret is still 0 here when no appinfo insert was needed, so the threat is written
                // in that case too.
                if(ret!=-1) {
                    threatRecord = new ThreatRecord();

                    threatRecord.type = threatEvent.getSeverity();
                    threatRecord.detectionName = threatEvent.getPackageName();
                    threatRecord.status=threatEvent.getStatus();
                    threatRecord.code=threatEvent.getSource();
                    if (threatEvent.getSeverity()==1) {
                        // Threat linked to a package
                        threatRecord.packageName = threatEvent.getThreatName();
                        threatRecord.samplePath = threatEvent.getDescription();
                    } else {
                        threatRecord.samplePath = threatEvent.getThreatName();
                    }
                    threatRecord.scanIdStr= threatEvent.getHash();
                    threatRecord.category=threatEvent.getAction();
                    threatRecord.mwType=threatEvent.getFlags();
                    threatRecord.analysisType=threatEvent.getCount();

                    ret = insertThreat(db, threatRecord);

                    if (ret!=-1) {
                        // The threat row id is kept for the event link, and ret is reset to 0 so
                        // that the final step can tell success from failure.
                        eventExtendedId = ret;
                        ret=0;
                    }
                }

            } else if (evtItem.getType()==1) {
                // Scan event
                MalwareEventInfo malwareEvent=(MalwareEventInfo)evtItem;
                if (malwareEvent.getError()==3) {
                    // Type 3 scans belong to a package, so its app info is saved too
                    AppInfoRecord appInfo = new AppInfoRecord();
                    appInfo.packageName = malwareEvent.getMalwareName();
                    appInfo.appName = malwareEvent.getSamplePath();

                    ret = insertAppInfo(db, appInfo);
                }
                // For scans, getError becomes the scan type, getDetectionId becomes num_threats,
                // getEventId becomes num_files, getThreatStatus becomes status, and getPackageName
                // becomes custom_id_str; readScanEvents reverses this mapping.
                if (ret!=-1) {
                    scanRecord = new ScanRecord();

                    scanRecord.type = malwareEvent.getError();
                    scanRecord.numThreats = malwareEvent.getDetectionId();
                    scanRecord.numFiles = malwareEvent.getEventId();
                    scanRecord.status = malwareEvent.getThreatStatus();
                    if (malwareEvent.getError()==3) {
                        scanRecord.packageName = malwareEvent.getMalwareName();
                    }
                    scanRecord.customIdStr=malwareEvent.getPackageName();

                    ret = insertScan(db, scanRecord);
                    if (ret!=-1) {
                        eventExtendedId = ret;
                        ret=0;
                    }
                }
            } else if (evtItem.getType()==5) {
                // License issue event
                ScanEvent licenseInfo=(ScanEvent)evtItem;

                licenseRecord=new LicenseRecord();

                // For license events, getScanCount is stored as the license type and getScanResult
                // as its status; deleteEvent later matches on the same type value.
                licenseRecord.type= licenseInfo.getScanCount();
                licenseRecord.status= licenseInfo.getScanResult();

                ret= insertLicense(db,licenseRecord);
                if (ret!=-1) {
                    eventExtendedId = ret;
                    ret=0;
                }
            } else {
                // Types without a detail table still get an event row, with id_extended_info 0.
                ret=0;
            }

            if (ret!=-1) {

                // A failed detail insert skips the event row entirely, so no event ever points at
                // a missing detail row.
                eventRecord.type = evtItem.getType();
                // The datetime column holds getTime(). getDailyStatistics treats this value as
                // seconds since the epoch.
                eventRecord.datetime = evtItem.getTime();
                if (eventExtendedId != -1) {
                    eventRecord.extendedInfoId = eventExtendedId;
                }

                ret = insertEvent(db, eventRecord);
            }
            // The transaction is only marked successful when every step worked; otherwise
            // endTransaction rolls back everything written above.
            if (ret!=-1) {
                db.setTransactionSuccessful();
            }
            // Errors thrown while ending the transaction are logged rather than propagated, so the
            // connection is still released below.
            try {
                db.endTransaction();
            } catch (Exception exception) {
                Log.exception(exception);
            }

            // Balances the openDatabase above; the shared connection closes here if no other
            // caller holds it.
            closeDatabase(db);

            Log.i(TAG, "ddEvent return value ret " + ret);

            // Listeners are told about the addition only after a commit; the extras carry
            // EventAction.ADD and the event type, so receivers can refresh just the affected
            // category.
            if (ret != -1) {
                // Need to send notification
                Intent intentToSend = new Intent();

                intentToSend.setAction("com.syvetra.pandaav.eventlog.DATABASE_UPDATED");
                intentToSend.setPackage(App.getAppContext().getPackageName());
                intentToSend.putExtra("com.syvetra.pandaav.eventlog.DATABASE_UPDATED_ACTION_EXTRA", EventAction.ADD);
                intentToSend.putExtra("com.syvetra.pandaav.eventlog.DATABASE_UPDATED_EVENT_TYPE_EXTRA", evtItem.getType());
                App.getAppContext().sendBroadcast(intentToSend);
                Log.i(TAG, "EventStore sent broadcast intent");
            }
        }
        return ret;

    }

    /**
     * Builds the inner filter on event rowids, with FROM_EVENT_ID taking priority over
     * EVENT_ID_LIST. For example, an id list of 3, 7 and 9 yields " WHERE rowid IN (3,7,9)". Null
     * filters, or an empty or absent list, yield an empty string, so the query runs unfiltered.
     */
    private String buildWhereClause(Map<FilterKey, Object> filters) {
        String whereClause="";

        if ( filters != null ) {
            // The casts assume FROM_EVENT_ID maps to a Long and EVENT_ID_LIST to an ArrayList of
            // Long; a value of any other type throws ClassCastException.
            Long fromEventId=(Long)filters.get(FilterKey.FROM_EVENT_ID);
            if (fromEventId!=null) {
                whereClause+= " WHERE rowid >= "+fromEventId;
            } else {
                ArrayList<Long> eventIdList=(ArrayList<Long>)filters.get(FilterKey.EVENT_ID_LIST);
                if ( ( eventIdList != null ) && ( eventIdList.size() > 0 ) ) {
                    whereClause+=" WHERE rowid IN (";
                    for (int i=0;i<eventIdList.size();i++) {
                        whereClause+= String.valueOf(eventIdList.get(i).longValue());
                        if (i != eventIdList.size()-1) {
                            whereClause += ",";
                        }
                    }
                    whereClause+=")";
                }
            }
        }

        return whereClause;
    }

    /**
     * Collects the first column of each threat event whose threat row matches the given package
     * (type 1) or sample path (types 2 to 4) and whose status differs from the new status. For any
     * other type, only the status test applies. The value is pasted into the SQL as given, so
     * callers pass it with quotes already doubled.
     */
    private ArrayList<Long> getAffectedThreatRows(SQLiteDatabase db,int type,String value,int status) {
        ArrayList<Long> affectedRows = new ArrayList<Long>();

        String query="SELECT rowid ";

        // The event table is wrapped in a subquery that exposes rowid, and the threat join only
        // applies to type 2 events.
        query+=" FROM ((SELECT rowid, * FROM "+TABLE_EVENT;
        query+=" ORDER BY rowid DESC)";
        query+=" AS " + TABLE_EVENT+")";
        query+=" LEFT JOIN "+TABLE_THREAT+" ON "+TABLE_EVENT+"."+EVENT_COLUMN_ID_EXTENDED_INFO+" = "+TABLE_THREAT+"."+THREAT_COLUMN_ID+" AND "+
                TABLE_EVENT+"."+EVENT_COLUMN_TYPE+" = "+2;
        query+=" WHERE "+TABLE_EVENT+"."+EVENT_COLUMN_TYPE+"="+2;

        if (type==1) {
            query+=" AND "+TABLE_THREAT+"."+THREAT_COLUMN_PACKAGE+"='"+value+"'";
        } else if  ((type==2) ||
                (type==3) ||
                (type == 4))  {
            query+=" AND "+TABLE_THREAT+"."+THREAT_COLUMN_SAMPLE_PATH+"='"+value+"'";
        }
        // Only rows whose status is going to change
        query+=" AND "+TABLE_THREAT+"."+THREAT_COLUMN_STATUS+"!="+status;

        Log.i(TAG, "getAffectedThreatRows query " + query);

        // Reads every row from first to last; with an empty result, isAfterLast is true at once
        // and the list comes back empty.
        Cursor cursor = db.rawQuery(query, null);

        if (cursor!=null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long byHandle=cursor.getLong(0);
                Log.i(TAG, "affected row " + byHandle);
                affectedRows.add(new Long(byHandle));
                cursor.moveToNext();
            }
        }
        cursor.close();

        return affectedRows;
    }

    /**
     * Changes the status of existing rows rather than removing them. For type 2 it updates the
     * status of the matching threat rows; for type 5 it updates the status of the license rows
     * with the given type. A broadcast is sent only when at least one row changed.
     */
    @Override
    public synchronized void deleteEvent(EventItem evtItem) {
        int ret=0;

        SQLiteDatabase db = openDatabase();

        if (db==null) {
            Log.e(TAG,"Database null: Can't update events");
        } else {
            ArrayList<Long> affectedRows=null;
            ContentValues values = new ContentValues();

            if (evtItem.getType()==2) { // Threat event
                ThreatEventInfo threatInfo=(ThreatEventInfo)evtItem;

                // The only column written is status; the rows are chosen by the where clause built
                // below.
                values.put(THREAT_COLUMN_STATUS,threatInfo.getStatus());

                // Single quotes are doubled because the value is placed inside a quoted SQL
                // literal.
                String value=threatInfo.getThreatName().replaceAll("'","''");
                String whereClause=null;

                // Severity 1 threats are matched by package. Severities 2, 3 and 4 form one group
                // matched by sample path, so an update under any of them hits all three. Other
                // severities build no clause and change nothing.
                if (threatInfo.getSeverity()==1) {
                    whereClause=THREAT_COLUMN_TYPE+" = "+threatInfo.getSeverity()+
                            " AND "+THREAT_COLUMN_PACKAGE+" = '"+value+"'";
                } else if  ((threatInfo.getSeverity()==2) ||
                        (threatInfo.getSeverity()==3) ||
                        (threatInfo.getSeverity()==4))  {

                    whereClause="("+THREAT_COLUMN_TYPE+" = "+ 2+
                            " OR "+THREAT_COLUMN_TYPE+" = "+ 3+
                            " OR "+THREAT_COLUMN_TYPE+" = "+ 4+
                            ") AND "+THREAT_COLUMN_SAMPLE_PATH+" = '"+value+"'";
                }

                if (whereClause!=null) {
                    Log.i(TAG,whereClause);
                    // The affected rows must be collected before the update, because their status
                    // still differs from the new one only until the update runs.
                    affectedRows=getAffectedThreatRows(db, threatInfo.getSeverity(), value, threatInfo.getStatus());

                    ret = db.update(TABLE_THREAT, values, whereClause, null);

                    Log.i(TAG, "updateEvent ret " + ret);
                }

            } else if (evtItem.getType() == 5) {
                // License issue event
                ScanEvent licenseEvent=(ScanEvent)evtItem;

                values.put(LICENSE_COLUMN_STATUS, licenseEvent.getScanResult());

                // License rows are keyed by their type; every row of that type receives the new
                // status.
                String whereClause=LICENSE_COLUMN_TYPE+" = "+licenseEvent.getScanCount();

                Log.i(TAG, whereClause);

                ret = db.update(TABLE_LICENSE, values, whereClause, null);

                Log.i(TAG, "updateEvent ret " + ret);
            }
            // ret is the row count from the last update; 0 means nothing matched, so no listener
            // is notified.
            if (ret!=0) {

                Intent intentToSend = new Intent();

                intentToSend.setAction("com.syvetra.pandaav.eventlog.DATABASE_UPDATED");
                intentToSend.setPackage(App.getAppContext().getPackageName());
                intentToSend.putExtra("com.syvetra.pandaav.eventlog.DATABASE_UPDATED_ACTION_EXTRA", EventAction.UPDATE);
                intentToSend.putExtra("com.syvetra.pandaav.eventlog.DATABASE_UPDATED_EVENT_TYPE_EXTRA", evtItem.getType());
                // For threat updates, receivers get the event rowids whose status changed, so they
                // can refresh just those entries.
                if (affectedRows!=null) {
                    intentToSend.putExtra("com.syvetra.pandaav.eventlog.DATABASE_AFFECTED_THREAT_ROWS", affectedRows);
                }
                App.getAppContext().sendBroadcast(intentToSend);
                Log.i(TAG, "EventStore sent broadcast intent");
            }

            closeDatabase(db);

        }
    }

    /**
     * Expects the columns rowid, type and datetime at indexes 0 to 2, and appends one plain
     * EventRecord from the eventstore package per row. Rows with detail columns go to the readers
     * below instead.
     */
    private void readBasicEvents(final Cursor cursor,List<EventItem> elements) {
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            int type=cursor.getInt(1);
            EventItem evtItem=new com.syvetra.pandaav.eventstore.EventRecord();

            evtItem.setId(cursor.getLong(0));
            evtItem.setType(type);
            // datetime is read with getInt, so a stored value outside the int range would be
            // truncated.
            evtItem.setTime(cursor.getInt(2));

            elements.add(evtItem);

            cursor.moveToNext();
        }
    }

    /**
     * Welcome events carry no detail table, so the basic reader is enough.
     */
    private void readEventsBasic(final Cursor cursor,List<EventItem> elements) {
        readBasicEvents(cursor, elements);
    }

    /**
     * Update events also have no detail table and use the basic reader.
     */
    private void readUpdateEvents(final Cursor cursor,List<EventItem> elements) {
        readBasicEvents(cursor, elements);
    }

    /**
     * Column indexes follow the scan select in getEvents: 3 to 6 are scan type, threat count, file
     * count and status, 7 is the package, 8 is the joined app name, and 9 is custom_id_str.
     */
    private void readScanEvents(final Cursor cursor,List<EventItem> elements) {
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            int type=cursor.getInt(1);
            MalwareEventInfo scanEvt=new MalwareEventRecord();
            scanEvt.setId(cursor.getLong(0));
            scanEvt.setType(type);
            scanEvt.setTime(cursor.getInt(2));
            scanEvt.setError(cursor.getInt(3));
            scanEvt.setDetectionId(cursor.getLong(4));
            scanEvt.setEventId(cursor.getLong(5));
            scanEvt.setThreatStatus(cursor.getInt(6));

            // Only type 3 scans store a package, so the package and app name are read only for
            // them and stay unset on other scans.
            if (scanEvt.getError()== 3) {
                scanEvt.setMalwareName(cursor.getString(7));
                scanEvt.setSamplePath(cursor.getString(8));
            }
            scanEvt.setPackageName(cursor.getString(9));
            elements.add(scanEvt);

            cursor.moveToNext();
        }
    }

    /**
     * Column indexes follow the threat select in getEvents: 3 is the threat type, 4
     * detection_name, 5 status, 6 sample_path, 7 package, 8 code, 9 the joined app name, and 10 to
     * 13 scan_id_str, category, mw_type and analysis_type.
     */
    private void readThreatEvents(final Cursor cursor,List<EventItem> elements) {
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            int type=cursor.getInt(1);
            ThreatEventInfo threatEvt=new ThreatEventRecord();
            threatEvt.setId(cursor.getLong(0));
            threatEvt.setType(type);
            threatEvt.setTime(cursor.getInt(2));
            threatEvt.setSeverity(cursor.getInt(3));
            threatEvt.setPackageName(cursor.getString(4));
            threatEvt.setStatus(cursor.getInt(5));
            threatEvt.setSource(cursor.getInt(8));
            // Severity 1 rows get back the description, package and app name that insertEvent
            // stored from them. Severities 2 to 4 get the sample path back as the threat name. For
            // any other severity, the threat name is left unset.
            if (threatEvt.getSeverity()== 1) { // Threat linked to a package
                threatEvt.setDescription(cursor.getString(6));
                threatEvt.setThreatName(cursor.getString(7));
                threatEvt.setPath(cursor.getString(9));
            } else if (( threatEvt.getSeverity()==2 ) ||
                    ( threatEvt.getSeverity()==3 ) ||
                    ( threatEvt.getSeverity()==4 )) {
                threatEvt.setThreatName(cursor.getString(6));
            }
            threatEvt.setHash(cursor.getString(10));
            threatEvt.setAction(cursor.getInt(11));
            threatEvt.setFlags(cursor.getInt(12));
            threatEvt.setCount(cursor.getInt(13));

            elements.add(threatEvt);

            cursor.moveToNext();
        }
    }

    /**
     * Column 3 is the license type and column 4 its status, mapped back to the scan-count and
     * scan-result fields used when inserting.
     */
    private void readLicenseEvents(final Cursor cursor,List<EventItem> elements) {
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            int type=cursor.getInt(1);
            ScanEvent licenseEvt=new ScanEventRecord();
            licenseEvt.setId(cursor.getLong(0));
            licenseEvt.setType(type);
            licenseEvt.setTime(cursor.getInt(2));
            licenseEvt.setScanCount(cursor.getInt(3));
            licenseEvt.setScanResult(cursor.getInt(4));

            elements.add(licenseEvt);

            cursor.moveToNext();
        }
    }

    /**
     *
     * @param endIndex
     *            maximum number of events read per category, 0 for no limit.
     * @return a list of element sorted by time
     */
    @Override
    public List<EventItem> getEventsSimple(final int startIndex, final int endIndex,
                                           Set<Integer> queryCategories,boolean descendingOrder) {
        // Same as getEvents with no filters.
        return getEvents(startIndex, endIndex, queryCategories, null, descendingOrder);
    }

    /**
     *
     * @param endIndex
     *            maximum number of events read per category, 0 for no limit.
     * @return a list of element sorted by time
     */
    @Override
    public List<EventItem> getEvents(final int startIndex, final int endIndex,
                                     Set<Integer> queryCategories,Map<FilterKey,Object> filters,boolean descendingOrder) {

        // Runs one query per requested category, appends the results, and then sorts them all by
        // time. A null category set means every category. Returns null if the database cannot be
        // opened. Unlike the writers, this method is not synchronized; only the open and close
        // steps are.
        List<EventItem> events = new ArrayList<EventItem>();

        SQLiteDatabase db = openDatabase();

        if (db==null) {
            Log.e(TAG,"Database null: Can't get events");
            events=null;
        } else {
            String query;
            // The read-only transaction is never marked successful, so ending it just releases it
            // without writing.
            db.beginTransaction();
            Cursor cursor=null;

            // Category 4 covers events whose type is 4, the ones read as welcome events; they need
            // no join.
            if ( ( queryCategories == null ) ||
                 ( queryCategories.contains(4) ) ) {

                // Get welcome event
                query="SELECT rowid,";
                query+=" "+TABLE_EVENT+"."+EVENT_COLUMN_TYPE;
                query+=", "+TABLE_EVENT+"."+EVENT_COLUMN_DATETIME;

                // The LIMIT is applied to all events in time order before the outer WHERE keeps
                // one type. For example, with endIndex 10 and the newest ten events being eight
                // scans and two threats, this query finds only the type 4 events among those ten,
                // even if older ones exist.
                query+=" FROM ((SELECT rowid, * FROM "+TABLE_EVENT;
                // Add filter to restrict the number of records
                query+= buildWhereClause(filters);
                if (descendingOrder) {
                    query+=" ORDER BY  "+EVENT_COLUMN_DATETIME+" DESC";
                } else {
                    query+=" ORDER BY  "+EVENT_COLUMN_DATETIME+" ASC";
                }
                // An endIndex of 0 adds no LIMIT, so every event of the category is read.
                if (endIndex!=0) {
                    query+=" LIMIT "+endIndex;
                }
                query+=") AS " + TABLE_EVENT +")";
                query+=" WHERE "+TABLE_EVENT+"."+EVENT_COLUMN_TYPE+"="+ 4;
                Log.i(TAG, "Welcome evt query " + query);
                cursor = db.rawQuery(query, null);

                readEventsBasic(cursor, events);

                cursor.close();
            }

            if ( ( queryCategories == null ) ||
                 ( queryCategories.contains(1) ) ) {

                query="SELECT rowid,";
                query+=" "+TABLE_EVENT+"."+EVENT_COLUMN_TYPE;
                query+=", "+TABLE_EVENT+"."+EVENT_COLUMN_DATETIME;
                query+=", "+TABLE_SCAN+"."+SCAN_COLUMN_TYPE;
                query+=", "+TABLE_SCAN+"."+SCAN_COLUMN_NUM_THREATS;
                query+=", "+TABLE_SCAN+"."+SCAN_COLUMN_NUM_FILES;
                query+=", "+TABLE_SCAN+"."+SCAN_COLUMN_STATUS;
                query+=", "+TABLE_SCAN+"."+SCAN_COLUMN_PACKAGE;
                query+=", "+TABLE_APPINFO+"."+APPINFO_COLUMN_APP_NAME;
                query+=", "+TABLE_SCAN+"."+COLUMN_CUSTOM_ID_STR;

                query+=" FROM ((SELECT rowid, * FROM "+TABLE_EVENT;
                // Add filter to restrict the number of records
                query+= buildWhereClause(filters);
                if (descendingOrder) {
                    query+=" ORDER BY  "+EVENT_COLUMN_DATETIME+" DESC";
                } else {
                    query+=" ORDER BY  "+EVENT_COLUMN_DATETIME+" ASC";
                }
                if (endIndex!=0) {
                    query+=" LIMIT "+endIndex;
                }
                query+=") AS " + TABLE_EVENT +")";


                // The type condition inside the ON clause keeps scan ids from being joined to
                // events of other types, which may hold the same number in id_extended_info.
                query+=" LEFT JOIN "+TABLE_SCAN+" ON "+TABLE_EVENT+"."+EVENT_COLUMN_ID_EXTENDED_INFO+" = "+TABLE_SCAN+"."+SCAN_COLUMN_ID+" AND "+
                        TABLE_EVENT+"."+EVENT_COLUMN_TYPE+" = "+1;

                // The appinfo join fills in the app name only for scans that stored a package;
                // others get NULL in that column.
                query+=" LEFT JOIN "+TABLE_APPINFO+" ON "+TABLE_SCAN+"."+SCAN_COLUMN_PACKAGE+" = "+TABLE_APPINFO+"."+APPINFO_COLUMN_PACKAGE;
                query+=" WHERE "+TABLE_EVENT+"."+EVENT_COLUMN_TYPE+"="+1;

                Log.i(TAG, "Scan evt query " + query);

                cursor = db.rawQuery(query, null);

                readScanEvents(cursor, events);

                cursor.close();
            }

            if ( ( queryCategories == null ) ||
                 ( queryCategories.contains(2) ) ) {

                query="SELECT rowid,";
                query+=" "+TABLE_EVENT+"."+EVENT_COLUMN_TYPE;
                query+=", "+TABLE_EVENT+"."+EVENT_COLUMN_DATETIME;
                query+=", "+TABLE_THREAT+"."+THREAT_COLUMN_TYPE;
                query+=", "+TABLE_THREAT+"."+THREAT_COLUMN_DETECTION_NAME;
                query+=", "+TABLE_THREAT+"."+THREAT_COLUMN_STATUS;
                query+=", "+TABLE_THREAT+"."+THREAT_COLUMN_SAMPLE_PATH;
                query+=", "+TABLE_THREAT+"."+THREAT_COLUMN_PACKAGE;
                query+=", "+TABLE_THREAT+"."+THREAT_COLUMN_CODE;
                query+=", "+TABLE_APPINFO+"."+APPINFO_COLUMN_APP_NAME;
                query+=", "+TABLE_THREAT+"."+THREAT_COLUMN_SCAN_ID_STR;
                query+=", "+TABLE_THREAT+"."+THREAT_COLUMN_CATEGORY;
                query+=", "+TABLE_THREAT+"."+THREAT_COLUMN_MW_TYPE;
                query+=", "+TABLE_THREAT+"."+THREAT_COLUMN_ANALYSIS_TYPE;

                query+=" FROM ((SELECT rowid, * FROM "+TABLE_EVENT;
                // Add filter to restrict the number of records
                query+= buildWhereClause(filters);

                if (descendingOrder) {
                    query+=" ORDER BY  "+EVENT_COLUMN_DATETIME+" DESC";
                } else {
                    query+=" ORDER BY  "+EVENT_COLUMN_DATETIME+" ASC";
                }
                if (endIndex!=0) {
                    query+=" LIMIT "+endIndex;
                }
                query+=") AS " + TABLE_EVENT +")";
                // The threat join and the appinfo join work like the scan joins above, but are
                // keyed on type 2 and the threat package.
                query+=" LEFT JOIN "+TABLE_THREAT+" ON "+TABLE_EVENT+"."+EVENT_COLUMN_ID_EXTENDED_INFO+" = "+TABLE_THREAT+"."+THREAT_COLUMN_ID+" AND "+
                        TABLE_EVENT+"."+EVENT_COLUMN_TYPE+" = "+2;
                query+=" LEFT JOIN "+TABLE_APPINFO+" ON "+TABLE_THREAT+"."+THREAT_COLUMN_PACKAGE+" = "+TABLE_APPINFO+"."+APPINFO_COLUMN_PACKAGE;
                query+=" WHERE "+TABLE_EVENT+"."+EVENT_COLUMN_TYPE+"="+2;
                // These filters apply to threat rows only. String values have their single quotes
                // doubled before being quoted, and the status is compared as a number.
                if (filters!=null) {
                    // Add package name filter
                    String packageNameFilter=(String)filters.get(FilterKey.THREAT_PACKAGE_NAME);
                    if (packageNameFilter!=null) {
                        query+=" AND "+TABLE_THREAT+"."+THREAT_COLUMN_PACKAGE+"='"+packageNameFilter.replace("'", "''")+"'";
                    }
                    packageNameFilter=(String)filters.get(FilterKey.THREAT_SAMPLE_PATH);
                    if (packageNameFilter!=null) {
                        query+=" AND "+TABLE_THREAT+"."+THREAT_COLUMN_SAMPLE_PATH+"='"+packageNameFilter.replace("'", "''")+"'";
                    }
                    Integer statusFilter=(Integer)filters.get(FilterKey.THREAT_STATUS);
                    if (statusFilter!=null) {
                        query+=" AND "+TABLE_THREAT+"."+THREAT_COLUMN_STATUS+"="+statusFilter;
                    }
                }

                Log.i(TAG, "Threat evt query " + query);

                cursor = db.rawQuery(query, null);

                readThreatEvents(cursor, events);

                cursor.close();
            }

            if ( ( queryCategories == null ) ||
                 ( queryCategories.contains(3) ) ) {

                query="SELECT rowid,";
                query+=" "+TABLE_EVENT+"."+EVENT_COLUMN_TYPE;
                query+=", "+TABLE_EVENT+"."+EVENT_COLUMN_DATETIME;

                // Category 3 is type 3 events with no detail table, read through the basic reader.
                query+=" FROM ((SELECT rowid, * FROM "+TABLE_EVENT;
                // Add filter to restrict the number of records
                query+= buildWhereClause(filters);
                if (descendingOrder) {
                    query+=" ORDER BY  "+EVENT_COLUMN_DATETIME+" DESC";
                } else {
                    query+=" ORDER BY  "+EVENT_COLUMN_DATETIME+" ASC";
                }
                if (endIndex!=0) {
                    query+=" LIMIT "+endIndex;
                }
                query+=") AS " + TABLE_EVENT +")";
                query+=" WHERE "+TABLE_EVENT+"."+EVENT_COLUMN_TYPE+"="+ 3;
                cursor = db.rawQuery(query, null);
                Log.i(TAG, "Update evt query " + query);

                readUpdateEvents(cursor, events);

                cursor.close();
            }

            if ( ( queryCategories == null ) ||
                 ( queryCategories.contains(5) ) ) {
                query="SELECT rowid,";
                query+=" " + TABLE_EVENT + "." + EVENT_COLUMN_TYPE;
                query+=", " + TABLE_EVENT + "." + EVENT_COLUMN_DATETIME;
                query+=", " + TABLE_LICENSE + "." + LICENSE_COLUMN_TYPE;
                query+=", " + TABLE_LICENSE + "." + LICENSE_COLUMN_STATUS;

                // The license query adds no rowid filter from buildWhereClause, so the filters map
                // does not narrow license events.
                query+=" FROM ((SELECT rowid, * FROM " + TABLE_EVENT;
                if (descendingOrder) {
                    query+=" ORDER BY  " + EVENT_COLUMN_DATETIME + " DESC";
                } else {
                    query+=" ORDER BY  " + EVENT_COLUMN_DATETIME + " ASC";
                }
                if (endIndex!=0) {
                    query+=" LIMIT "+endIndex;
                }
                query+=")"+" AS " + TABLE_EVENT +")";
                query+=" LEFT JOIN " + TABLE_LICENSE + " ON " + TABLE_EVENT + "." + EVENT_COLUMN_ID_EXTENDED_INFO + " = " + TABLE_LICENSE + "." + LICENSE_COLUMN_ID + " AND " +
                        TABLE_EVENT + "." + EVENT_COLUMN_TYPE + " = "+5;
                query+=" WHERE "+TABLE_EVENT+"."+EVENT_COLUMN_TYPE+"="+5;

                Log.i(TAG, "LicenseIssue evt query " + query);

                cursor = db.rawQuery(query, null);

                readLicenseEvents(cursor, events);

                cursor.close();
            }

            // Ending the transaction may throw; the error is logged so the connection is still
            // released and the list returned.
            try {
                db.endTransaction();
            } catch (Exception exception) {
                Log.exception(exception);
            }

            // Each category arrived as its own block, so sorting merges them into one timeline.
            // Collections.sort is stable, so events with equal times keep the category order of
            // the queries above.
            Collections.sort(events, new EventComparator(descendingOrder));

            closeDatabase(db);

            Log.i(TAG,"return "+(events!=null?events.size():0) + " elements");
        }
        return events;
    }

    /**
     * Removes every scan, threat, event and license row. The appinfo table is left as is, and no
     * broadcast is sent.
     */
    @Override
    public synchronized void clearEvents() {

        SQLiteDatabase db = openDatabase();

        if (db==null) {
            Log.e(TAG,"Database null: Can't clear events");
        } else {
            db.delete(TABLE_SCAN, null, null);
            db.delete(TABLE_THREAT, null, null);
            db.delete(TABLE_EVENT, null, null);
            db.delete(TABLE_LICENSE, null, null);
            closeDatabase(db);

        }
    }

    /**
     * Asynchronous form of getEventsSimple: same as queryEvents with no filters.
     */
    @Override
    public DbStatus		queryEventsSimple(final EventResultListener listener, Object		data,
                                               final int startIndex, final int endIndex, Set<Integer> queryCategories,boolean descendingOrder) {
        return queryEvents(listener, data, startIndex, endIndex, queryCategories, null, descendingOrder);
    }

    /**
     * Registers the request and starts AsyncDbTask. Returns OK once the task is queued, or
     * ERROR_INVALID_PARAMS for a null listener. The events arrive later through onResult, which
     * passes them to listener.onEventsResult together with the given data object.
     */
    @Override
    public DbStatus		queryEvents(final EventResultListener listener, Object		data,
                                         final int startIndex, final int endIndex, Set<Integer> queryCategories,
                                         Map<FilterKey,Object> filters,boolean descendingOrder) {
        DbStatus status = DbStatus.OK;

        Log.d(TAG, "getEventsAsync: Getting events async...");

        if (listener == null) {
            Log.e(TAG, "getEventsAsync: Error bad Params!!");
            status = DbStatus.ERROR_INVALID_PARAMS;
        } else {
            // Each call gets a new id, so concurrent requests from different callers never share
            // an entry in the map.
            String requestId = nextRequestId();
            RequestData	requestData = new RequestData();

            // The listener is held weakly, so a pending query does not keep the caller alive; if
            // the caller is collected first, the result is dropped in onResult.
            requestData.listener = new WeakReference<EventResultListener>(listener);
            requestData.type = RequestType.GET_EVENTS;
            requestData.data = data;

            EventQuery query=new EventQuery();
            query.query=requestId;
            query.operation=EventQuery.Operation.SELECT;
            query.context=context;
            query.startIndex=startIndex;
            query.endIndex=endIndex;
            // The descending-order flag is passed to the task in the includeHidden field.
            query.includeHidden=descendingOrder;
            query.categories=queryCategories;
            // The task reports back to this handler, not to the caller, so the request map can
            // route the result.
            query.listener=this;
            query.filters=filters;

            // The entry must exist before the task starts, otherwise a fast result could reach
            // onResult before its request data is found.
            saveRequestData(requestId, requestData);

            AsyncDbTask task=new AsyncDbTask();
            task.execute(query);
        }

        return status;

    }

    /**
     * Produces ids such as "REQ_1", "REQ_2" and so on, in call order.
     */
    private synchronized String nextRequestId() {
        ++requestCounter;
        return "REQ_" + requestCounter;
    }

    /**
     * A non-null return from put means an older pending entry was replaced; this is logged as a
     * reused id.
     */
    private synchronized void saveRequestData(String requestId, RequestData requestData) {
        if (requests.put(requestId, requestData) != null) {
            Log.e(TAG, "saveRequestData: Request id:" + requestId + " has been reused!!!");
        }
    }

    private synchronized RequestData getRequestData(String requestId) {
        return requests.get(requestId);
    }

    /**
     * Clears the weak reference before dropping the entry, so the listener can no longer be
     * reached through it.
     */
    private synchronized void removeRequestData(String requestId) {
        RequestData requestData = requests.get(requestId);
        if (requestData != null) {
            if (requestData.listener != null) {
                requestData.listener.clear();
            }
        }

        requests.remove(requestId);
    }

    /**
     * Routes a finished asynchronous operation to its caller. The request id is taken from
     * result.errorMessage, so the task must return it there. Event lists go to onEventsResult and
     * statistics go to onStatisticsResult, always with status OK; the entry is removed after
     * either delivery. A result of any other payload type leaves the entry in the map.
     */
    @Override
    public void onResult(DbResult result) {
        if (result == null) {
            Log.e(TAG, "onDBOperationComplete: Result object returned is null");
        } else {
            String requestId = result.errorMessage;
            RequestData requestData = getRequestData(requestId);

            if (requestData == null) {
                Log.e(TAG, "onDBOperationComplete: Can't retrieve request data for reqId: " + requestId);
            } else if (requestData.listener == null) {
                removeRequestData(requestId);
                Log.e(TAG, "onDBOperationComplete: No listener for request Id = " + requestId);
            } else {
                EventResultListener listener = requestData.listener.get();

                if (listener == null) {
                    removeRequestData(requestId);
                    Log.e(TAG, "onDBOperationComplete: Listener for request Id = " + requestId + " recycled!!");
                } else if (result.payloadType == DbResult.PayloadType.EVENT_LIST) {
                    // An empty result list is logged but still delivered, so the caller always
                    // gets a reply.
                    if ((result.events != null) && (result.events.isEmpty())) {
                        Log.d(TAG, "onDBOperationComplete: The list of events requested has no elements");
                    }
                    listener.onEventsResult(result.events, requestData.data, DbStatus.OK);
                    removeRequestData(requestId);
                } else if (result.payloadType == DbResult.PayloadType.STATS) {
                    if ((result.statistics != null) && (result.statistics.isEmpty())) {
                        Log.d(TAG, "onDBOperationComplete: The list of events requested has no elements");
                    }
                    listener.onStatisticsResult(result.statistics, requestData.data, DbStatus.OK);
                    removeRequestData(requestId);
                }
            }
        }
    }

    /**
     * Opens the writable database on first use and counts every caller. For example, two nested
     * calls raise the count to 2; the first closeDatabase brings it to 1 and keeps the connection
     * open, and the second brings it to 0 and closes it. Returns null if opening fails.
     */
    private synchronized SQLiteDatabase openDatabase() {
        SQLiteDatabase db=null;

        if (database==null) {
            try
            {
                database = this.getWritableDatabase();
                openCount++;
                Log.i(TAG,"opening database");
            } catch (Exception e) {
                Log.e(TAG,"Exception opening database");
                Log.exception(e);
                // On failure the count is not raised, so callers that get null must not call
                // closeDatabase.
                return null;
            }
        } else {
            openCount++;
        }

        if (database!=null)
            db=database;

        Log.i(TAG,"Database open refcount "+openCount);

        return db;
    }

    /**
     * Must be called exactly once for each non-null openDatabase result; the db argument is not
     * used, because the shared connection is what gets closed.
     */
    private synchronized void closeDatabase(SQLiteDatabase db) {
        openCount--;
        Log.i(TAG,"Database close refcount "+openCount);
        if (openCount==0) {
            // Closing database
            Log.i(TAG,"closing database");
            database.close();
            database=null;
        }

    }

    /**
     * Orders events by getTime, ascending or descending by the constructor flag; equal times
     * compare as 0.
     */
    public class EventComparator implements Comparator {
        boolean		descending=false;

        @Override
        public int compare(Object o1, Object o2) {
            return compareEvents((EventItem)o1, (EventItem)o2);
        }

        public EventComparator(boolean descending){
            this.descending=descending;
        }

        /**
         * For example, with times 100 and 200, ascending order returns -1 so 100 comes first, and
         * descending order returns 1 so 200 comes first.
         */
        public int compareEvents(EventItem e1, EventItem e2) {
            int result=0;
            long eTime1=e1.getTime();
            long eTime2=e2.getTime();

            if (descending==false) {
                if (eTime1 <= eTime2) {
                    if (eTime1 == eTime2) {
                        result = 0;
                    } else {
                        result = -1;
                    }
                } else {
                    result = 1;
                }
            } else {
                if (eTime1 <= eTime2) {
                    if (eTime1 == eTime2) {
                        result=0;
                    } else {
                        result=1;
                    }
                } else {
                    result=-1;
                }
            }

            return result;
        }
    }

    /**
     * Counters for one calendar day, built by buildDailyStats; ordering by date lets the result
     * list be sorted with Collections.sort.
     */
    public class DayStat implements Comparable {

        public Calendar date;
        public int		eventCount;
        public int		threatCount;

        @Override
        public int compareTo(Object dayStat) {
            return compareDay((DayStat)dayStat);
        }

        public int compareDay(DayStat dayStat) {
            // Calendar.compareTo compares the instants, so two days at midnight in the same zone
            // sort in date order.
            return this.date.compareTo(dayStat.date);
        }
    }

    /**
     * Counts events per calendar day from date1 to date2. Returns one DayStat per day, in
     * ascending date order, including days with no events. Returns null when the database cannot
     * be opened. It runs two reads, one for scans and one for threats, and then builds the stats
     * after the connection is released.
     */
    @Override
    public ArrayList<DayStat> getDailyStatistics(Calendar date1, Calendar date2) {

        ArrayList<DayStat> statList = null;
        ArrayList<EventItem> events=new ArrayList<EventItem>();
        ArrayList<EventItem> events2=new ArrayList<EventItem>();

        SQLiteDatabase db = openDatabase();

        if (db==null) {
            Log.e(TAG,"Database null: Can't get events");
        } else {
            // First query to get scan stats
            String query="SELECT";
            // The transaction only groups the two reads; it is never marked successful and writes
            // nothing.
            db.beginTransaction();
            Cursor cursor;

            query+=" "+TABLE_EVENT+"."+EVENT_COLUMN_TYPE;
            query+=", "+TABLE_EVENT+"."+EVENT_COLUMN_DATETIME;
            query+=", "+TABLE_SCAN+"."+SCAN_COLUMN_TYPE;
            query+=", "+TABLE_SCAN+"."+SCAN_COLUMN_NUM_THREATS;
            query+=", "+TABLE_SCAN+"."+SCAN_COLUMN_NUM_FILES;

            query+=" FROM "+TABLE_EVENT;
            // No type condition is needed inside this join, because the WHERE clause already keeps
            // only type 1 events.
            query+=" LEFT JOIN "+TABLE_SCAN+" ON "+TABLE_EVENT+"."+EVENT_COLUMN_ID_EXTENDED_INFO+" = "+TABLE_SCAN+"."+SCAN_COLUMN_ID;
            query+=" WHERE "+TABLE_EVENT+"."+EVENT_COLUMN_TYPE+"="+1;

            // Stored datetimes are compared in seconds, so the bounds are converted from
            // milliseconds by whole division; for example, 86,400,500 ms becomes 86,400. BETWEEN
            // includes both bounds.
            query+=" AND "+TABLE_EVENT+"."+EVENT_COLUMN_DATETIME+" BETWEEN "+date1.getTimeInMillis()/1000+" AND "+date2.getTimeInMillis()/1000;

            // Ascending time order lets buildDailyStats reuse the same day entry for consecutive
            // events.
            query+=" ORDER BY  "+EVENT_COLUMN_DATETIME+" ASC";

            Log.i(TAG, "Scan evt query " + query);

            cursor = db.rawQuery(query, null);

            readScanStats(cursor, events);

            cursor.close();

            // Second query to get threats stats
            query="SELECT";

            query+=" "+TABLE_EVENT+"."+EVENT_COLUMN_TYPE;
            query+=", "+TABLE_EVENT+"."+EVENT_COLUMN_DATETIME;
            query+=", "+TABLE_THREAT+"."+THREAT_COLUMN_TYPE;

            query+=" FROM "+TABLE_EVENT;
            query+=" LEFT JOIN "+TABLE_THREAT+" ON "+TABLE_EVENT+"."+EVENT_COLUMN_ID_EXTENDED_INFO+" = "+TABLE_THREAT+"."+THREAT_COLUMN_ID;
            // Threat events are counted without their detail columns, except the threat type.
            query+=" WHERE "+TABLE_EVENT+"."+EVENT_COLUMN_TYPE+"="+2;

            query+=" AND "+TABLE_EVENT+"."+EVENT_COLUMN_DATETIME+" BETWEEN "+date1.getTimeInMillis()/1000+" AND "+date2.getTimeInMillis()/1000;

            query+=" ORDER BY  "+EVENT_COLUMN_DATETIME+" ASC";

            Log.i(TAG, "threat evt query " + query);

            cursor = db.rawQuery(query, null);

            readThreatStats(cursor, events2);

            cursor.close();

            try {
                db.endTransaction();
            } catch (Exception exception) {
                Log.exception(exception);
            }

            closeDatabase(db);

            // The counts are built in memory after the database is released, so the connection is
            // not held during the aggregation.
            statList = buildDailyStats(date1, date2, events, events2);
        }

        return statList;
    }

    /**
     * Creates one empty DayStat for every calendar day from date1 to date2, both included, keyed
     * by a midnight Calendar. For example, a range from 10:30 on one day to 08:00 two days later
     * yields three keys.
     */
    private HashMap<Calendar,DayStat> createDayMap(Calendar date1, Calendar date2) {
        DayStat dayStat;
        HashMap<Calendar,DayStat> dayMap=new HashMap<Calendar,DayStat>();

        // The dates are cloned before being cut to midnight, so the caller's calendars are left
        // unchanged.
        Calendar dateStart=(Calendar)date1.clone();
        Calendar dateEnd=(Calendar)date2.clone();
        dateStart.set(Calendar.HOUR_OF_DAY,0);
        dateStart.set(Calendar.MINUTE,0);
        dateStart.set(Calendar.SECOND,0);
        dateStart.set(Calendar.MILLISECOND,0);

        dateEnd.set(Calendar.HOUR_OF_DAY, 0);
        dateEnd.set(Calendar.MINUTE, 0);
        dateEnd.set(Calendar.SECOND, 0);
        dateEnd.set(Calendar.MILLISECOND, 0);

        // The loop ends after the day of dateEnd; if date1 falls on a later day than date2, the
        // map stays empty.
        while(!dateStart.after(dateEnd)) {
            dayStat=new DayStat();

            dayStat.date=(Calendar)dateStart.clone();

            // The key is the DayStat's own date clone, so later changes to dateStart do not affect
            // stored keys.
            dayMap.put(dayStat.date, dayStat);
            dateStart.add(Calendar.DATE,1);
        }
        return dayMap;
    }

    /**
     * Expects columns event type, datetime, scan type, threat count and file count. It stores them
     * in the same MalwareEventInfo fields that readScanEvents uses, with no row id.
     */
    private void readScanStats(final Cursor cursor,List<EventItem> elements) {
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            int type=cursor.getInt(0);
            MalwareEventInfo scanEvt=new MalwareEventRecord();
            scanEvt.setType(type);
            scanEvt.setTime(cursor.getInt(1));
            scanEvt.setError(cursor.getInt(2));
            scanEvt.setDetectionId(cursor.getLong(3));
            scanEvt.setEventId(cursor.getLong(4));

            elements.add(scanEvt);

            cursor.moveToNext();
        }
    }

    /**
     * Expects columns event type, datetime and threat type, which is stored as the severity; no
     * row id is read.
     */
    private void readThreatStats(final Cursor cursor,List<EventItem> elements) {
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            int type=cursor.getInt(0);
            ThreatEventInfo threatEvt=new ThreatEventRecord();
            threatEvt.setType(type);
            threatEvt.setTime(cursor.getInt(1));
            threatEvt.setSeverity(cursor.getInt(2));

            elements.add(threatEvt);

            cursor.moveToNext();
        }
    }

    /**
     * Adds scan and threat counts into the day map. Type 3 scans add 1 to eventCount, types 1 and
     * 2 add their file count, and each threat adds 1 to both eventCount and threatCount. For
     * example, a day with one type 1 scan of 120 files, one type 3 scan and two threats gives
     * eventCount 123 and threatCount 2.
     */
    private ArrayList<DayStat> buildDailyStats(Calendar date1, Calendar date2, List<EventItem> events, List<EventItem> events2) {

        DayStat dayStat;
        MalwareEventInfo scanEvt;
        ArrayList<DayStat> statList=new ArrayList<DayStat>();
        HashMap<Calendar,DayStat> dayMap=createDayMap(date1, date2);
        Calendar date;

        dayStat=null;
        for (EventItem item : events) {
            date=Calendar.getInstance();
            // Stored times are seconds, so they are multiplied by 1000 and then cut to midnight in
            // the default zone, so that they match the day-map keys.
            date.setTimeInMillis(item.getTime()*1000);
            date.set(Calendar.HOUR_OF_DAY,0);
            date.set(Calendar.MINUTE,0);
            date.set(Calendar.SECOND,0);
            date.set(Calendar.MILLISECOND,0);

            scanEvt=(MalwareEventInfo)item;
            // The day is only looked up again when it changes; the ascending query order keeps
            // same-day events together.
            if ((dayStat==null) ||
                    (dayStat.date.compareTo(date)!=0)) {
                // Day changes, so we get the new day
                dayStat=dayMap.get(date);
                // The lookup depends on Calendar equality, so an event whose day is not among the
                // keys is logged and skipped, and it counts nowhere.
                if (dayStat==null) {
                    // Should not happen
                    Log.e(TAG,"Error day stat not found!!");
                    continue;
                }
            }

            // Scans of any type other than 1, 2 or 3 find their day but add nothing.
            if (scanEvt.getError()== 3) {
                dayStat.eventCount += 1;

            } else if ((scanEvt.getError() == 1) ||
                    (scanEvt.getError() == 2)) {
                // Count the scanned files
                dayStat.eventCount += scanEvt.getEventId();
            }
        }


        // The cached day is reset so the threat pass starts with a fresh lookup.
        dayStat=null;
        for (EventItem item : events2) {
            date=Calendar.getInstance();
            date.setTimeInMillis(item.getTime()*1000);
            date.set(Calendar.HOUR_OF_DAY,0);
            date.set(Calendar.MINUTE,0);
            date.set(Calendar.SECOND,0);
            date.set(Calendar.MILLISECOND,0);

            if ((dayStat==null) ||
                    (dayStat.date.compareTo(date)!=0)) {
                // Day changes, so we get the new day
                dayStat=dayMap.get(date);
                if (dayStat==null) {
                    // Should not happen
                    Log.e(TAG,"Error day stat not found!!");
                    continue;
                }
            }

            dayStat.eventCount+=1;
            dayStat.threatCount+=1;
        }


        statList.addAll(dayMap.values());

        // HashMap values come out in no fixed order, so the list is sorted by DayStat date before
        // it is returned.
        Collections.sort(statList);

        return statList;

    }

    /**
     * Asynchronous form of getDailyStatistics. It registers the request like queryEvents, passes
     * the date range to AsyncDbTask, and the DayStat list arrives through onResult and
     * onStatisticsResult. Returns ERROR_INVALID_PARAMS for a null listener.
     */
    @Override
    public DbStatus queryStatistics(final EventResultListener listener, Object data,
                                    Calendar fromDate, Calendar toDate) {

        DbStatus status = DbStatus.OK;

        Log.d(TAG, "getDailyStatisticsAsync: Getting stats async...");

        if (listener == null) {
            Log.e(TAG, "getEventsAsync: Error bad Params!!");
            status = DbStatus.ERROR_INVALID_PARAMS;
        } else {
            String requestId = nextRequestId();
            RequestData	requestData = new RequestData();

            requestData.listener = new WeakReference<EventResultListener>(listener);
            requestData.type = RequestType.GET_STATS;
            requestData.data = data;

            EventQuery query=new EventQuery();
            query.query=requestId;
            query.operation=EventQuery.Operation.STATS;
            query.context=context;
            query.listener=this;
            query.fromDate=fromDate;
            query.toDate=toDate;

            saveRequestData(requestId, requestData);

            AsyncDbTask task=new AsyncDbTask();
            task.execute(query);
        }

        return status;
    }

    /**
     * Wraps a single entry in a list, so it gets the same all-or-nothing update as a batch.
     */
    @Override
    public void addMalwareInfo(IMwInfo mwInfo) {
        ArrayList<IMwInfo> mwList = new ArrayList<IMwInfo> ();
        mwList.add(mwInfo);
        addMalwareInfoList(mwList);

    }

    /**
     * Sets detection_name on every threat row whose code equals an entry's detection id, for
     * entries whose getError is 0. All updates share one transaction, which commits only if the
     * last update counted changed rows. An empty list, or one with only error entries, commits
     * nothing and sends no broadcast.
     */
    @Override
    public synchronized void addMalwareInfoList(ArrayList<IMwInfo> mwList) {

        int ret=0;

        Log.i(TAG,"Updating malware info");
        SQLiteDatabase db = openDatabase();

        if (db==null) {
            Log.e(TAG,"Database null: Can't update events");
        } else {
            try {
                db.beginTransaction();


                for (IMwInfo curItem : mwList) {
                    // Only entries without error are applied
                    if ( curItem.getError()== 0 ) {

                        ContentValues values = new ContentValues();
                        values.put(THREAT_COLUMN_DETECTION_NAME, curItem.getMalwareName());

                        // Detection ids are numbers, so they are placed in the clause without
                        // quotes.
                        String whereClause = THREAT_COLUMN_CODE + " = " + curItem.getDetectionId();

                        if (whereClause != null) {
                            Log.i(TAG, whereClause);

                            ret = db.update(TABLE_THREAT, values, whereClause, null);

                            // An entry that matches no threat row stops the loop with ret 0, so
                            // the transaction is not committed and every earlier update in the
                            // batch is rolled back.
                            if (ret != 0) {

                                Log.i(TAG, "updateEvent ret " + ret);
                            } else {
                                Log.i(TAG, "Error updating database");
                                break;
                            }
                        }
                    }
                }

                // Exceptions skip this line as well, so a failure part-way through leaves the
                // threat table unchanged.
                if (ret != 0) {

                    db.setTransactionSuccessful(); // This should ensure the data is written to the DB
                }
            } catch (Exception exception) {
                Log.exception(exception);
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception exception) {
                    Log.exception(exception);
                }
            }

            // The UPDATE_MALWARE_INFO broadcast carries no event type, because the renamed threats
            // can belong to any event.
            if (ret!=0) {

                Intent intentToSend = new Intent();

                intentToSend.setAction("com.syvetra.pandaav.eventlog.DATABASE_UPDATED");
                intentToSend.setPackage(App.getAppContext().getPackageName());
                intentToSend.putExtra("com.syvetra.pandaav.eventlog.DATABASE_UPDATED_ACTION_EXTRA", EventAction.UPDATE_MALWARE_INFO);
                App.getAppContext().sendBroadcast(intentToSend);
                Log.i(TAG, "EventStore sent broadcast intent");
            }
            closeDatabase(db);
        }
    }
}
