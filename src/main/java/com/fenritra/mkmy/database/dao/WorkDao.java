/*
 * Stores Work objects in the ScWork SQLite table and reads them back, using EntryDbHelper for
 * database access. Plain fields go straight into columns. List and object fields (thumbs, detail,
 * mug models, widths, heights) are written as fastjson text and parsed back into typed objects on
 * read. Each method gets its own database from the helper, runs one insert, update, query or
 * delete, and closes cursor and database in a finally block. addWork re-reads the inserted row
 * through queryRow to return it with its generated _id, which updateWork, queryOneById and
 * deleteWorkByID then use as the row key. Exceptions are caught and printed, not thrown, so
 * callers see null, an empty map or the unchanged mid instead of an error.
 */
package com.fenritra.mkmy.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.fenritra.mkmy.database.db.EntryDbHelper;
import com.fenritra.mkmy.model.Image;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.MugModel;
import com.fenritra.mkmy.model.Work;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class WorkDao {
    /**
     * Selection shared by updateWork and deleteWorkByID. Its single placeholder is bound to the
     * Work's mid string, so a mid of "12" matches the row whose _id is 12.
     */
    public static final String WHERE_MID = "_id = ?";

    /**
     * Created once per DAO in the constructor. No method keeps the database it returns: each call
     * opens one and closes it before returning.
     */
    EntryDbHelper dbHelper;
    Context context;

    public WorkDao(Context context) {
        super();
        this.context = context;
        // The helper is built from the given Context, so every DAO instance has its own helper.
        this.dbHelper = new EntryDbHelper(context);
    }

    /**
     * 通过这种方法获取插入行的id
     */
    public Work addWork(Work work) {
        // Stays null unless the insert returns a row id and queryRow can read that row back, so
        // null is the only failure signal a caller gets.
        Work work1 = null;
        SQLiteDatabase sdb = null;
        try {
            // Any exception from opening the database or writing the row is caught below, so
            // addWork returns null instead of throwing.
            sdb = dbHelper.getWritableDatabase();
            if (sdb.isOpen()) {
                // The transaction covers only the single insert. It is ended before queryRow runs,
                // so the re-read sees committed data.
                sdb.beginTransaction();
                ContentValues cv = new ContentValues();
                // wid is always stored as an empty string, on insert and on update, so any wid set
                // on the Work passed in is not saved.
                cv.put("wid", "");
                cv.put("state", work.getState());
                cv.put("fatherzip", work.getFatherzip());
                cv.put("authname", work.getAuthname());
                cv.put("type", work.getType());
                cv.put("name", work.getName());
                cv.put("time", work.getTime());
                // List fields are turned into JSON text here. queryRow, queryOneById and queryAll
                // read them back with JSON.parseArray, so the element types used there (String,
                // Image, Model) must match what these getters hold.
                String thumbsjson = JSON.toJSONString(work.getThumbs());
                cv.put("thumbs", thumbsjson);
                String thumbslocaljson = JSON.toJSONString(work.getThumbs_local());
                cv.put("thumbs_local", thumbslocaljson);
                String thumbs_bottom = JSON.toJSONString(work.getThumbs_bottom());
                cv.put("thumbs_bottom", thumbs_bottom);
                // minsize, maxsize, width and height are stored as given. All three readers fetch
                // them back with getString, so a numeric value returns as its text form.
                cv.put("minsize", work.getMinSize());
                cv.put("maxsize", work.getMaxSize());
                cv.put("width", work.getWidth());
                cv.put("height", work.getHeight());
                cv.put("json", work.getJson());
                cv.put("namemodel", work.getNamemodel());
                cv.put("coverurl", work.getCoverurl());
                // detail and detail_client are both serialized lists. The readers parse each one
                // back as a list of Model.
                String detailjson = JSON.toJSONString(work.getDetail());
                cv.put("detail", detailjson);

                String detailjson_client =
                    JSON.toJSONString(work.getDetail_client());
                cv.put("detail_client", detailjson_client);

                // Each mug model is stored as one JSON object, not a list, and is parsed back with
                // JSON.parseObject into MugModel.
                String mugmodel_left = JSON.toJSONString(work.getMug_left());
                cv.put("mug_left", mugmodel_left);

                String mugmodel_right = JSON.toJSONString(work.getMug_right());
                cv.put("mug_right", mugmodel_right);
                cv.put("binding", work.getBinding());

                String widths = JSON.toJSONString(work.getWidths());
                cv.put("widths", widths);

                String heights = JSON.toJSONString(work.getHeights());
                cv.put("heights", heights);

                // SQLiteDatabase.insert returns the new row's rowid, or -1 if the insert failed.
                // That value is what decides whether the row is read back.
                long id = sdb.insert("ScWork", null, cv);
                // 设置事务的执行结果设置事务的成功标志是，如果事务执行过程中设置了事务的标志为成功
                sdb.setTransactionSuccessful();
                // 结束一个事务 如果事务设置为成功，提交事务。如果没有设回滚
                sdb.endTransaction();
                // On -1 nothing is re-read and null is returned, although the transaction was
                // still marked successful and ended just above.
                if (id != -1) {
                    // Reads the row back by the rowid from insert, so the returned Work carries
                    // the database-generated mid and the stored values, not the caller's object.
                    work1 = queryRow(id);
                    work1.getMid();
                }
            }
        } catch (Exception e) {
            // A failure here leaves work1 as it was. That is null unless the re-read already
            // succeeded.
            e.printStackTrace();
        } finally {
            // Runs after success or failure. The database is null only if getWritableDatabase
            // itself threw.
            if (sdb != null) {
                sdb.close();
            }
        }
        // A new Work built from the stored row, or null if the database was not open, the insert
        // returned -1 or an exception occurred.
        return work1;
    }

    /**
     * Overwrites every column of the row whose _id equals work.getMid(), using the same column
     * mapping as addWork. That includes resetting wid to an empty string.
     */
    public String updateWork(Work work) {
        SQLiteDatabase sdb = null;
        try {
            // Opened fresh for this call and closed in the finally block below. No connection is
            // shared with other DAO methods.
            sdb = dbHelper.getWritableDatabase();
            if (sdb.isOpen()) {
                sdb.beginTransaction();
                // Built field by field exactly as in addWork. A column added to one method must be
                // added to both, and to the three readers, or the fields drift apart.
                ContentValues cv = new ContentValues();
                cv.put("wid", "");
                cv.put("state", work.getState());
                cv.put("fatherzip", work.getFatherzip());
                cv.put("authname", work.getAuthname());
                cv.put("type", work.getType());
                cv.put("name", work.getName());
                cv.put("time", work.getTime());
                String thumbsjson = JSON.toJSONString(work.getThumbs());
                cv.put("thumbs", thumbsjson);
                String thumbslocaljson = JSON.toJSONString(work.getThumbs_local());
                cv.put("thumbs_local", thumbslocaljson);
                String thumbs_bottom = JSON.toJSONString(work.getThumbs_bottom());
                cv.put("thumbs_bottom", thumbs_bottom);
                cv.put("minsize", work.getMinSize());
                cv.put("maxsize", work.getMaxSize());
                cv.put("width", work.getWidth());
                cv.put("height", work.getHeight());
                cv.put("json", work.getJson());
                cv.put("namemodel", work.getNamemodel());
                cv.put("coverurl", work.getCoverurl());
                String detailjson = JSON.toJSONString(work.getDetail());
                cv.put("detail", detailjson);
                String detailjson_client =
                    JSON.toJSONString(work.getDetail_client());
                cv.put("detail_client", detailjson_client);

                String mugmodel_left = JSON.toJSONString(work.getMug_left());
                cv.put("mug_left", mugmodel_left);

                String mugmodel_right = JSON.toJSONString(work.getMug_right());
                cv.put("mug_right", mugmodel_right);
                cv.put("binding", work.getBinding());

                String widths = JSON.toJSONString(work.getWidths());
                cv.put("widths", widths);

                String heights = JSON.toJSONString(work.getHeights());
                cv.put("heights", heights);

                // The inner try/finally makes endTransaction run even if update throws. In that
                // case the transaction was never marked successful, so it is rolled back before
                // the outer catch prints the error.
                try {
                    // The count of changed rows is ignored. An unknown mid updates nothing and is
                    // reported exactly like a successful update.
                    sdb.update("ScWork", cv, WHERE_MID, new String[] { work.getMid() });
                    // 设置事务的执行结果设置事务的成功标志是，如果事务执行过程中设置了事务的标志为成功
                    sdb.setTransactionSuccessful();
                } finally {
                    // 结束一个事务 如果事务设置为成功，提交事务。如果没有设回滚
                    sdb.endTransaction();
                }
            }
        } catch (Exception e) {
            // Errors are only printed. The caller still gets the mid back as if the update had
            // happened.
            e.printStackTrace();
        } finally {
            if (sdb != null) {
                sdb.close();
            }
        }
        // Echoes the mid passed in, whether or not a row matched or the update succeeded.
        return work.getMid();
    }

    // 根据rowid查询刚插入的那一行
    public static final String QUERY_ROW = "select * from ScWork where rowid = ?";

    /**
     * Builds a Work from the row with the given rowid. addWork uses it to fetch a row it has just
     * inserted. Returns null when no row matches or reading fails.
     */
    public Work queryRow(long rowid) {
        Work work = null;
        SQLiteDatabase sdb = null;
        Cursor cursor = null;
        try {
            sdb = dbHelper.getReadableDatabase();
            if (sdb.isOpen()) {
                // The rowid is bound as decimal text, so rowid 7 is passed as "7" to the
                // placeholder in QUERY_ROW.
                cursor = sdb.rawQuery(QUERY_ROW, new String[] { String.valueOf(rowid) });
                // moveToFirst inside a loop that ends in break runs the body at most once. An
                // empty result makes moveToFirst false, and work stays null.
                while (cursor.moveToFirst()) {
                    work = new Work();
                    // _id is read as an int and stored as a string mid, so 42 becomes "42", the
                    // form that WHERE_MID and queryOneById expect.
                    int mid = cursor.getInt(cursor.getColumnIndex("_id"));
                    String wid = cursor.getString(cursor.getColumnIndex("wid"));
                    // state is the only column besides _id read with getInt. All other columns
                    // come back as strings.
                    int state = cursor.getInt(cursor.getColumnIndex("state"));
                    String fatherzip = cursor.getString(cursor.getColumnIndex("fatherzip"));
                    String authname = cursor.getString(cursor.getColumnIndex("authname"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String time = cursor.getString(cursor.getColumnIndex("time"));
                    String thumbs = cursor.getString(cursor.getColumnIndex("thumbs"));
                    String thumbs_local = cursor.getString(cursor.getColumnIndex("thumbs_local"));
                    String thumbs_bottom = cursor.getString(cursor.getColumnIndex("thumbs_bottom"));
                    String detail = cursor.getString(cursor.getColumnIndex("detail"));
                    String detail_client = cursor.getString(cursor.getColumnIndex("detail_client"));
                    String minsize = cursor.getString(cursor.getColumnIndex("minsize"));
                    String maxsize = cursor.getString(cursor.getColumnIndex("maxsize"));
                    String width = cursor.getString(cursor.getColumnIndex("width"));
                    String height = cursor.getString(cursor.getColumnIndex("height"));
                    String json = cursor.getString(cursor.getColumnIndex("json"));
                    String namemodel = cursor.getString(cursor.getColumnIndex("namemodel"));
                    String coverurl = cursor.getString(cursor.getColumnIndex("coverurl"));

                    String mug_left = cursor.getString(cursor.getColumnIndex("mug_left"));
                    String mug_right = cursor.getString(cursor.getColumnIndex("mug_right"));
                    String binding = cursor.getString(cursor.getColumnIndex("binding"));

                    String widths = cursor.getString(cursor.getColumnIndex("widths"));
                    String heights = cursor.getString(cursor.getColumnIndex("heights"));

                    work.setMid(String.valueOf(mid));
                    work.setWid(wid);
                    work.setState(state);
                    work.setFatherzip(fatherzip);
                    work.setAuthname(authname);
                    work.setType(type);
                    work.setName(name);
                    work.setTime(time);
                    // Parses the JSON text written by addWork or updateWork back into typed lists.
                    // Text that does not match the element type throws, is caught below, and ends
                    // the method.
                    work.setThumbs(JSON.parseArray(thumbs, String.class));
                    work.setThumbs_local(JSON.parseArray(thumbs_local, Image.class));
                    work.setThumbs_bottom(JSON.parseArray(thumbs_bottom, String.class));
                    work.setDetail(JSON.parseArray(detail, Model.class));
                    work.setDetail_client(JSON.parseArray(detail_client, Model.class));
                    work.setMinSize(minsize);
                    work.setMaxSize(maxsize);
                    work.setWidth(width);
                    work.setHeight(height);
                    work.setJson(json);
                    work.setNamemodel(namemodel);
                    work.setCoverurl(coverurl);
                    // The mug columns hold single JSON objects, so they use parseObject, not
                    // parseArray.
                    work.setMug_left(JSON.parseObject(mug_left,MugModel.class));
                    work.setMug_right(JSON.parseObject(mug_right,MugModel.class));

                    work.setBinding(binding);

                    work.setWidths(JSON.parseArray(widths, String.class));
                    work.setHeights(JSON.parseArray(heights, String.class));
                    break; // 只查询一个
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed before its database, and each is checked for null because
            // either can fail to open.
            if (cursor != null) {
                cursor.close();
            }
            if (sdb != null) {
                sdb.close();
            }
        }
        // Null when no row had this rowid, the database was not open, or an exception was caught.
        return work;
    }

    public static final String QUERY_ID_ONE_ID = "SELECT * FROM ScWork WHERE _id = ?";

    /**
     * Looks a row up by its _id string, the mid held by Work objects, and maps it with the same
     * column-to-field rules as queryRow.
     */
    public Work queryOneById(String mid) {
        Work work = null;
        SQLiteDatabase sdb = null;
        Cursor cursor = null;
        try {
            //申请数据库链接
            sdb = dbHelper.getReadableDatabase();
            if (sdb.isOpen()) {
                //根据查询语句查询数据库
                cursor = sdb.rawQuery(QUERY_ID_ONE_ID, new String[] { mid });
                //循环查询的游标得到结果
                while (cursor.moveToNext()) {
                    // moveToNext moves from before the first row onto the first, and the break at
                    // the end of the body means at most one Work is built.
                    work = new Work();
                    int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String wid = cursor.getString(cursor.getColumnIndex("wid"));
                    int state = cursor.getInt(cursor.getColumnIndex("state"));
                    String fatherzip = cursor.getString(cursor.getColumnIndex("fatherzip"));
                    String authname = cursor.getString(cursor.getColumnIndex("authname"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String time = cursor.getString(cursor.getColumnIndex("time"));
                    String thumbs = cursor.getString(cursor.getColumnIndex("thumbs"));
                    String thumbs_local = cursor.getString(cursor.getColumnIndex("thumbs_local"));
                    String thumbs_bottom = cursor.getString(cursor.getColumnIndex("thumbs_bottom"));
                    String detail = cursor.getString(cursor.getColumnIndex("detail"));
                    String detail_client = cursor.getString(cursor.getColumnIndex("detail_client"));
                    String minsize = cursor.getString(cursor.getColumnIndex("minsize"));
                    String maxsize = cursor.getString(cursor.getColumnIndex("maxsize"));
                    String width = cursor.getString(cursor.getColumnIndex("width"));
                    String height = cursor.getString(cursor.getColumnIndex("height"));
                    String json = cursor.getString(cursor.getColumnIndex("json"));
                    String namemodel = cursor.getString(cursor.getColumnIndex("namemodel"));
                    String coverurl = cursor.getString(cursor.getColumnIndex("coverurl"));

                    String mug_left = cursor.getString(cursor.getColumnIndex("mug_left"));
                    String mug_right = cursor.getString(cursor.getColumnIndex("mug_right"));
                    String binding = cursor.getString(cursor.getColumnIndex("binding"));


                    String widths = cursor.getString(cursor.getColumnIndex("widths"));
                    String heights = cursor.getString(cursor.getColumnIndex("heights"));

                    // The mid is rebuilt from the int _id, so a caller passing "007" gets back a
                    // Work whose mid is "7" if the row matches.
                    work.setMid(String.valueOf(_id));
                    work.setWid(wid);
                    work.setState(state);
                    work.setFatherzip(fatherzip);
                    work.setAuthname(authname);
                    work.setType(type);
                    work.setName(name);
                    work.setTime(time);
                    // Same JSON parsing as queryRow. A parse failure abandons the lookup and
                    // returns null through the catch below.
                    work.setThumbs(JSON.parseArray(thumbs, String.class));
                    work.setThumbs_local(JSON.parseArray(thumbs_local, Image.class));
                    work.setThumbs_bottom(JSON.parseArray(thumbs_bottom, String.class));
                    work.setDetail(JSON.parseArray(detail, Model.class));
                    work.setDetail_client(JSON.parseArray(detail_client, Model.class));
                    work.setMinSize(minsize);
                    work.setMaxSize(maxsize);
                    work.setWidth(width);
                    work.setHeight(height);
                    work.setJson(json);
                    work.setNamemodel(namemodel);
                    work.setCoverurl(coverurl);


                    work.setMug_left(JSON.parseObject(mug_left,MugModel.class));
                    work.setMug_right(JSON.parseObject(mug_right,MugModel.class));

                    work.setBinding(binding);

                    work.setWidths(JSON.parseArray(widths, String.class));
                    work.setHeights(JSON.parseArray(heights, String.class));
                    break; //只查询一个数据break
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sdb != null) {
                sdb.close();
            }
        }
        // Null when no row had this _id or when the lookup failed.
        return work;
    }

    /**
     * The type filter is fixed to 'photobook' in the SQL and rows are ordered by the time column,
     * newest first. No argument is bound to this query.
     */
    public static final String QUERY_ID_ALL_BY_TYPE = "SELECT * FROM ScWork WHERE type == 'photobook' ORDER BY time DESC";

    /**
     * 取得所有的作品，按时间降序，以_id为键
     */
    public HashMap<String, Work> queryAll(String type) {  //其实这里的type都是用不到的
        // LinkedHashMap keeps insertion order, so iterating the result follows the query order.
        // Rows with _id 5 then 3 give keys "5", "3" in that order.
        HashMap<String, Work> works = new LinkedHashMap<String, Work>();
        SQLiteDatabase sdb = null;
        Cursor cursor = null;
        try {
            sdb = dbHelper.getReadableDatabase();
            if (sdb.isOpen()) {
                //根据查询语句查询数据库 根据order by 语句进行排序 升序 降序desc
                cursor = sdb.rawQuery(QUERY_ID_ALL_BY_TYPE, null);
                // No break here: every matching row becomes a Work, unlike the single-row lookups
                // above.
                while (cursor.moveToNext()) {
                    Work work = new Work();
                    int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String wid = cursor.getString(cursor.getColumnIndex("wid"));
                    int state = cursor.getInt(cursor.getColumnIndex("state"));
                    String fatherzip = cursor.getString(cursor.getColumnIndex("fatherzip"));
                    String authname = cursor.getString(cursor.getColumnIndex("authname"));
                    // Named typeDB so the column value does not clash with the method parameter
                    // type. The stored type is what gets set on each Work.
                    String typeDB = cursor.getString(cursor.getColumnIndex("type"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String time = cursor.getString(cursor.getColumnIndex("time"));
                    String thumbs = cursor.getString(cursor.getColumnIndex("thumbs"));
                    String thumbs_local = cursor.getString(cursor.getColumnIndex("thumbs_local"));
                    String thumbs_bottom = cursor.getString(cursor.getColumnIndex("thumbs_bottom"));
                    String detail = cursor.getString(cursor.getColumnIndex("detail"));
                    String detail_client = cursor.getString(cursor.getColumnIndex("detail_client"));
                    String minsize = cursor.getString(cursor.getColumnIndex("minsize"));
                    String maxsize = cursor.getString(cursor.getColumnIndex("maxsize"));
                    String width = cursor.getString(cursor.getColumnIndex("width"));
                    String height = cursor.getString(cursor.getColumnIndex("height"));
                    String json = cursor.getString(cursor.getColumnIndex("json"));
                    String namemodel = cursor.getString(cursor.getColumnIndex("namemodel"));
                    String coverurl = cursor.getString(cursor.getColumnIndex("coverurl"));


                    String mug_left = cursor.getString(cursor.getColumnIndex("mug_left"));
                    String mug_right = cursor.getString(cursor.getColumnIndex("mug_right"));
                    String binding = cursor.getString(cursor.getColumnIndex("binding"));

                    String widths = cursor.getString(cursor.getColumnIndex("widths"));
                    String heights = cursor.getString(cursor.getColumnIndex("heights"));

                    // Same mapping as queryRow and queryOneById, so each entry's mid equals its
                    // map key.
                    work.setMid(String.valueOf(_id));
                    work.setWid(wid);
                    work.setState(state);
                    work.setFatherzip(fatherzip);
                    work.setAuthname(authname);
                    work.setType(typeDB);
                    work.setName(name);
                    work.setTime(time);
                    work.setThumbs(JSON.parseArray(thumbs, String.class));
                    work.setThumbs_local(JSON.parseArray(thumbs_local, Image.class));
                    work.setThumbs_bottom(JSON.parseArray(thumbs_bottom, String.class));
                    work.setDetail(JSON.parseArray(detail, Model.class));
                    work.setDetail_client(JSON.parseArray(detail_client, Model.class));
                    work.setMinSize(minsize);
                    work.setMaxSize(maxsize);
                    work.setWidth(width);
                    work.setHeight(height);
                    work.setJson(json);
                    work.setNamemodel(namemodel);
                    work.setCoverurl(coverurl);


                    work.setMug_left(JSON.parseObject(mug_left,MugModel.class));
                    work.setMug_right(JSON.parseObject(mug_right,MugModel.class));

                    work.setBinding(binding);

                    work.setWidths(JSON.parseArray(widths, String.class));
                    work.setHeights(JSON.parseArray(heights, String.class));



                    // Keyed by the _id string, so a caller can go from a key straight to
                    // updateWork, queryOneById or deleteWorkByID.
                    works.put(String.valueOf(_id), work);
                }
            }
        } catch (Exception e) {
            // An exception mid-loop keeps the rows already added, so the returned map may hold
            // only some of the matching rows.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sdb != null) {
                sdb.close();
            }
        }
        // Never null: an empty map when nothing matched, the database was not open, or the query
        // failed before the first row.
        return works;
    }

    // 根据_id删除作品
    public void deleteWorkByID(String mid) {
        // Null until getWritableDatabase succeeds. The finally block closes it only if it was
        // opened.
        SQLiteDatabase sdb = null;
        try {
            sdb = dbHelper.getWritableDatabase();
            if (sdb.isOpen()) {
                sdb.beginTransaction();
                // As in updateWork, the inner finally always ends the transaction. A throwing
                // delete is rolled back because success was never marked.
                try {
                    // Deletes by the mid string through WHERE_MID. An unknown mid deletes nothing,
                    // and no result is reported either way.
                    sdb.delete("ScWork", WHERE_MID, new String[] { mid });
                    // 设置事务的执行结果设置事务的成功标志是，如果事务执行过程中设置了事务的标志为成功
                    sdb.setTransactionSuccessful();
                } finally {
                    // 结束一个事务 如果事务设置为成功，提交事务。如果没有设回滚
                    sdb.endTransaction();
                }
            }
        } catch (Exception e) {
            // Failures are printed only. The caller cannot tell whether a row was removed.
            e.printStackTrace();
        } finally {
            if (sdb != null) {
                sdb.close();
            }
        }
    }
}
