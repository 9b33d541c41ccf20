/*
 * Defines one SQLite table, ScWork, with an autoincrement key and many required text columns. It
 * creates the table the first time the database is opened. When the schema version changes, it
 * drops the table and rebuilds it empty, so stored rows are lost. The single-Context constructor
 * fixes the file name and version, while the other constructors pass their arguments straight to
 * SQLiteOpenHelper.
 */
package com.fenritra.mkmy.database.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenritra.mkmy.utils.log.LogUtils;

public class EntryDbHelper extends SQLiteOpenHelper
{

    public static final String TABLE_NAME_WORK="ScWork";
    public static final String MID = "_id";
    public static final String WID = "wid";
    public static final String FATHERZIP = "fatherzip";
    public static final String STATE = "state";
    public static final String AUTHNAME = "authname";
    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String TIME = "time";
    public static final String THUMBS = "thumbs";
    public static final String THUMBS_LOCAL = "thumbs_local";
    public static final String THUMBS_BOTTOM = "thumbs_bottom";
    public static final String MINSIZE = "minsize";
    public static final String MAXSIZE = "maxsize";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String JSON = "json";
    public static final String NAMEMODEL = "namemodel";
    public static final String COVERURL = "coverurl";
    public static final String DETAIL = "detail";
    public static final String DETAIL_CLIENT = "detail_client";
    public static final String MUG_LEFT = "mug_left";
    public static final String MUG_RIGHT = "mug_right";
    public static final String BINDING = "binding";
    public static final String WIDTHS = "widths";
    public static final String HEIGHTS = "heights";



    /**
     * Every column except _id is TEXT NOT NULL, so each insert must supply a value for all of
     * them, even size-like columns such as width and minsize, which are stored as text. IF NOT
     * EXISTS makes running this statement against an existing table a no-op.
     */
    public static final String CREATE_TABLE_WORK="CREATE TABLE IF NOT EXISTS "+TABLE_NAME_WORK+"("
            +MID+" INTEGER PRIMARY KEY AUTOINCREMENT"+" , "
            +WID+" TEXT NOT NULL"+" , "
            +FATHERZIP+" TEXT NOT NULL"+" , "
            +STATE+" TEXT NOT NULL"+" , "
            +AUTHNAME+" TEXT NOT NULL"+" , "
            +TYPE+" TEXT NOT NULL"+" , "
            +NAME+" TEXT NOT NULL"+" , "
            +TIME+" TEXT NOT NULL"+" , "
            +THUMBS+" TEXT NOT NULL"+" , "
            +THUMBS_LOCAL+" TEXT NOT NULL"+" , "
            +THUMBS_BOTTOM+" TEXT NOT NULL"+" , "
            +MINSIZE+" TEXT NOT NULL"+" , "
            +MAXSIZE+" TEXT NOT NULL"+" , "
            +WIDTH+" TEXT NOT NULL"+" , "
            +HEIGHT+" TEXT NOT NULL"+" , "
            +JSON+" TEXT NOT NULL"+" , "
            +NAMEMODEL + " TEXT NOT NULL"+" , "
            +COVERURL + " TEXT NOT NULL"+" , "
            +DETAIL + " TEXT NOT NULL"+" ,"
            +DETAIL_CLIENT + " TEXT NOT NULL"+" ,"
            +MUG_LEFT + " TEXT NOT NULL"+" ,"
            +MUG_RIGHT + " TEXT NOT NULL"+" , "
            +BINDING + " TEXT NOT NULL"+" , "
            +WIDTHS + " TEXT NOT NULL"+" , "
            +HEIGHTS + " TEXT NOT NULL"
            +")";

    public  EntryDbHelper(Context context)
    {
        // SQLiteOpenHelper compares the version stored in the database file with 4. A higher value
        // here makes it call onUpgrade, which wipes the table.
        super(context, "ScWork.db", null, 4);
    }

    public  EntryDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version, DatabaseErrorHandler errorHandler)
    {
        super(context, name, factory, version, errorHandler);

    }



    public EntryDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version)
    {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        LogUtils.e("database onUpgrade oldVersion = "+oldVersion+", newVersion = "+newVersion);
        try
        {
            // The drop and the recreate run in one transaction, so the table is rebuilt from
            // CREATE_TABLE_WORK rather than migrated, and no old rows survive an upgrade.
            db.beginTransaction();
            db.execSQL("DROP TABLE " + TABLE_NAME_WORK);
            db.execSQL(CREATE_TABLE_WORK);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        catch (Exception e)
        {
            // Exceptions are only printed, so opening the database carries on and the caller is
            // not told that the upgrade failed.
            e.printStackTrace();
        }
    }


    /**
     * Called from onCreate, and public so other callers can run it too. Because of IF NOT EXISTS,
     * repeat calls leave an existing table and its rows untouched.
     */
    public void createTable(SQLiteDatabase db)
    {
        try
        {
            db.beginTransaction();
            db.execSQL(CREATE_TABLE_WORK);
            // The transaction must be marked successful before endTransaction, otherwise ending it
            // rolls the CREATE back.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
