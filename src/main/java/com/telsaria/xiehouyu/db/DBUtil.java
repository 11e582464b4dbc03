/*
 * Copies the encrypted puzzle database from the app's assets into the database directory under a
 * file name carrying the package version code. On the first start of a new version, it carries
 * progress over from an older file found in that directory and then deletes that file. init picks
 * the current file name and the directory and stores them in static fields; the migration reads
 * the highest passed id from the old file and marks every row up to it as passed in the new copy.
 * getSQLiteDatabase works out the same name again, so it can open the file without init having
 * run, but the file only exists once init has copied it.
 */
package com.telsaria.xiehouyu.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telsaria.xiehouyu.util.CommonUtil;
import com.telsaria.xiehouyu.util.SharedPrefers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

public class DBUtil {
    /**
     * Overwritten by init with the real parent directory of the current database, so this literal
     * only holds until init runs.
     */
    private static String DATABASE_PATH = "/data/data/com.telsaria.xiehouyu/databases/";

    /**
     * Set by both init and getSQLiteDatabase to "xiehouyu_<versionCode>.db"; for example, version
     * code 12 gives "xiehouyu_12.db".
     */
    private static String CUR_DB_NAME = "";
    /**
     * Name of the first other file found by the scan in init; it stays empty when no older file
     * exists.
     */
    private static String PRE_DB_NAME = "";

    private static SQLiteDatabase dbInstance;
    private static final String ASSETS_DB_NAME = "xiehouyu_encrypted.db";  //加密后的数据库文件名
    private static final String UNENC_DATABASE_NAME = "xiehouyu.db";
    private static final String PWD = "DB_PASSWORD_PLACEHOLDER";

    public synchronized static void init(Context context) {
        // 判断数据库文件是否存在，若不存在则执行导入，否则直接打开数据库
        String xhypath = context.getDatabasePath(CUR_DB_NAME = "xiehouyu_" + CommonUtil.getPackageVersionCode(context) + ".db").getPath();

        //得到数据库的导入目录
        DATABASE_PATH = context.getDatabasePath(CUR_DB_NAME).getParent() + File.separator;

        // A file already under this version's name means the copy and any migration have already
        // happened, so older files are left untouched.
        if (new File(xhypath).exists()) {
            return;
        }

        File dirFile = new File(DATABASE_PATH);
        if (!dirFile.exists())  //判断文件夹是否存在,不存在就新建一个
            dirFile.mkdirs();

        // 导入数据库
        InputStream stream = null;
        FileOutputStream output = null;
        try {
            stream = context.getAssets().open(ASSETS_DB_NAME);
            output = new FileOutputStream(xhypath);
            byte[] buffer = new byte[2048];
            int length;
            // read returns -1 at end of stream, so the loop stops there and writes only the bytes
            // actually read each time.
            while ((length = stream.read(buffer)) > 0)
                output.write(buffer, 0, length);
            output.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A partial copy must not stay under this version's name, or later starts would skip
            // the copy and the migration. The earlier file stays for the next start.
            deleteFile(xhypath);
            return;
        } finally {
            try {
                output.close();
            } catch (IOException e) {
            }
            try {
                stream.close();
            } catch (IOException e) {
            }
        }

        //扫描数据库目录下，是否存在以前旧版本的数据库
        for (File file : dirFile.listFiles()) {
            if (file.isFile() && !file.getName().equalsIgnoreCase(CUR_DB_NAME)
                    && file.getName().contains("xiehouyu")) {
                PRE_DB_NAME = file.getName();
                break;
            }
        }
        if ("".equals(PRE_DB_NAME)) return; //如果就是第一次安装，退出

        // The legacy file "xiehouyu.db" is opened with an empty key, while any other earlier file
        // is opened with the same key as the new copy.
        String prePWD = PRE_DB_NAME.equals(UNENC_DATABASE_NAME) ? "" : PWD;

        SQLiteDatabase desDB = null;
        SQLiteDatabase srcDB = null;
        try {
            desDB = SQLiteDatabase.openDatabase(DATABASE_PATH + CUR_DB_NAME, PWD, null, SQLiteDatabase.OPEN_READWRITE);
            srcDB = SQLiteDatabase.openDatabase(DATABASE_PATH + PRE_DB_NAME, prePWD, null, SQLiteDatabase.OPEN_READWRITE);
            // getCurId closes srcDB and upCurLevel closes desDB, so neither handle is used again
            // after this line.
            upCurLevel(getCurId(srcDB), desDB);

            //删除旧版本的数据库
            // Only reached when nothing above threw, so a failed migration keeps the earlier file.
            deleteFile(DATABASE_PATH + PRE_DB_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (srcDB != null) srcDB.close();
            if (desDB != null) desDB.close();
        }
    }

    /**
     * Groups rows by ispass and keeps only the ispass=1 group, so the query returns the highest
     * passed id. With no passed rows it returns no row at all, and the preset "0" is what gets
     * parsed. It closes the db it is given.
     */
    public static int getCurId(SQLiteDatabase db) {
        HashMap<String, String> map = new HashMap<>();
        map.put("cur_id", "0");
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select max(id) from " + SharedPrefers.sqlTableName + " group by ispass having ispass=1", null);
            while (cursor.moveToNext())
                map.put("cur_id", cursor.getString(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) cursor.close();
        db.close();

        return Integer.parseInt(map.get("cur_id"));
    }

    // 更新数据库里的当前过关状态，curid之前的都是pass状态
    private static void upCurLevel(int curid, SQLiteDatabase db) {
        ContentValues val = new ContentValues();
        val.put("ispass", "1");
        db.update(SharedPrefers.sqlTableName, val, "id<=?", new String[]{curid + ""});
        db.close();
    }

    /**
     * 删除单个文件
     *
     * @param filePathName 要删除的文件的文件名
     * @return 单个文件删除成功返回true, 否则返回false
     */
    public static boolean deleteFile(String filePathName) {
        // flag becomes true whenever the path names an existing regular file; the boolean result
        // of delete() is not looked at.
        boolean flag = false;
        File file = new File(filePathName);
        // 路径为文件且不为空则进行删除
        if (file.isFile() && file.exists()) {
            file.delete();
            flag = true;
        }
        return flag;
    }

    /**
     * Each call opens a new connection to the current-version file, and the callers in XhyDao
     * close it after use.
     */
    public static SQLiteDatabase getSQLiteDatabase(Context context) {
        if (dbInstance != null) return dbInstance;
        String xhypath = context.getDatabasePath(CUR_DB_NAME = "xiehouyu_" + CommonUtil.getPackageVersionCode(context) + ".db").getPath();
        return SQLiteDatabase.openDatabase(xhypath, PWD, null, SQLiteDatabase.OPEN_READWRITE);
    }
}
