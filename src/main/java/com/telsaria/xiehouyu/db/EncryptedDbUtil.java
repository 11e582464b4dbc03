/*
 * Copies the encrypted idiom database from assets and carries the player's progress forward across
 * installs. init chooses one of three cases. On a fresh install, the asset goes straight to the
 * main name. When only the legacy unencrypted file exists, the asset is copied to the main name,
 * progress is read from the legacy file, and the legacy file is deleted. When the encrypted file
 * exists and this version is running for the first time, the asset goes to a backup name, progress
 * moves from the old main file into it, the old file is deleted and the backup is renamed to the
 * main name. isInit makes later init calls in the same process return early.
 */
package com.telsaria.xiehouyu.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.telsaria.xiehouyu.util.SharedPrefers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

public class EncryptedDbUtil {
    private static final String DATABASE_PATH = "/data/data/com.telsaria.xiehouyu/databases/";

    /**
     * Set when the legacy unencrypted file is the migration source; it then decides which files
     * are opened and which are deleted.
     */
    private static boolean isUnecryptedDBExists = false;

    private static final String ENCRYPED_DATABASE_NAME = "idiom_encrypted.db";  //加密后的数据库文件名
    private static final String ENCRYPED_DATABASE_NAME_BAK = "idiom_encrypted1.db";  //加密后的数据库文件名（临时副本）
    private static final String UNENCRYPTED_DATABASE_NAME = "idiom.db";
    private static final String PWD = "DB_PASSWORD_PLACEHOLDER";
    private static boolean isInit;
    /**
     * Starts true and is cleared when any earlier database is found, which switches on the
     * migration after the copy.
     */
    private static boolean isFstIns = true;

    public synchronized static void init(Context context) {
        // Runs before the isInit check, so the SQLCipher native libraries are loaded on every
        // call.
        SQLiteDatabase.loadLibs(context);
        if (isInit) return;
        // 判断数据库文件是否存在，若不存在则执行导入，否则直接打开数据库
        String dbPath = DATABASE_PATH + ENCRYPED_DATABASE_NAME;

        if (new File(DATABASE_PATH + ENCRYPED_DATABASE_NAME).exists()) {
            // When the flag shows this version has already run, the existing encrypted file is
            // used as it is and nothing is copied.
            if (!SharedPrefers.isThisVerFstRun) {
                isInit = true;
                Log.w("aaaaaaaaa", "");
                return;
            } else {
                isFstIns = false;
                // The fresh copy goes to the backup name so that the old main file stays readable
                // as the migration source.
                dbPath = DATABASE_PATH + ENCRYPED_DATABASE_NAME_BAK;
            }
        } else if (new File(DATABASE_PATH + UNENCRYPTED_DATABASE_NAME).exists()) {
            isFstIns = false;
            isUnecryptedDBExists = true;
        }

        File dirFile = new File(DATABASE_PATH);
        if (!dirFile.exists())  //判断文件夹是否存在,不存在就新建一个
            dirFile.mkdirs();

        // 导入数据库
        InputStream stream = null;
        OutputStream output = null;
        try {
            // assets/idiom_encrypted.db
            stream = context.getAssets().open(ENCRYPED_DATABASE_NAME);
            output = new FileOutputStream(dbPath);
            byte[] buffer = new byte[2048];
            int length;
            while ((length = stream.read(buffer)) > 0)
                output.write(buffer, 0, length);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A partial copy must neither replace the existing database nor stay to be used on
            // later starts. isInit stays false, so the next init tries again.
            deleteFile(dbPath);
            return;
        } finally {
            try {
                // Flushing and closing happen in finally, so they run after the copy loop and also
                // after a FileNotFoundException.
                output.flush();
                output.close();
            } catch (IOException e) {
            }
            try {
                stream.close();
            } catch (IOException e) {
            }
        }

        // srcDB is either the legacy file, opened with an empty key, or the old encrypted main
        // file. desDB is the file just copied.
        if (!isFstIns) {  //非首次安装时迁移数据，并且删除旧的
            SQLiteDatabase desDB;
            SQLiteDatabase srcDB;
            if (isUnecryptedDBExists) {
                desDB = SQLiteDatabase.openDatabase(DATABASE_PATH + ENCRYPED_DATABASE_NAME, PWD, null, SQLiteDatabase.OPEN_READWRITE);
                srcDB = SQLiteDatabase.openDatabase(DATABASE_PATH + UNENCRYPTED_DATABASE_NAME, "", null, SQLiteDatabase.OPEN_READWRITE);
            } else {
                desDB = SQLiteDatabase.openDatabase(DATABASE_PATH + ENCRYPED_DATABASE_NAME_BAK, PWD, null, SQLiteDatabase.OPEN_READWRITE);
                srcDB = SQLiteDatabase.openDatabase(DATABASE_PATH + ENCRYPED_DATABASE_NAME, PWD, null, SQLiteDatabase.OPEN_READWRITE);
            }
            // getCurId closes srcDB and upCurLevel closes desDB.
            upCurLevel(getCurId(srcDB), desDB);

            if (isUnecryptedDBExists) {
                deleteFile(DATABASE_PATH + UNENCRYPTED_DATABASE_NAME);
            } else {
                // The old main file is deleted first because renameFile leaves things alone when
                // the target name already exists. After the rename, the migrated copy takes the
                // main name that getSQLiteDatabase opens.
                deleteFile(DATABASE_PATH + ENCRYPED_DATABASE_NAME);
                renameFile(DATABASE_PATH, ENCRYPED_DATABASE_NAME_BAK, ENCRYPED_DATABASE_NAME);
            }
        }

        isInit = true;
    }

    /**
     * An aggregate without GROUP BY always returns exactly one row, and the ifnull wrapping makes
     * its value one more than the highest passed id, or 1 when nothing is passed. For example,
     * passed ids up to 37 give 38. If the configured table name fails, the query runs again
     * against the table xiehouyu. It closes db.
     */
    public static int getCurId(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select ifnull(max(ifnull(id,0)),0)+1 from " + SharedPrefers.sqlTableName + " where ispass=1", null);
        } catch (Exception e) {
            cursor = db.rawQuery("select ifnull(max(ifnull(id,0)),0)+1 from xiehouyu where ispass=1", null);
        }

        HashMap<String, String> map = null;
        while (cursor.moveToNext()) {
            map = new HashMap<>();
            map.put("cur_id", cursor.getString(0));
        }
        cursor.close();
        db.close();

        return Integer.parseInt(map.get("cur_id"));
    }

    // 更新数据库里的当前过关状态，curid之前的都是pass状态
    private static void upCurLevel(int curid, SQLiteDatabase db) {
        ContentValues val = new ContentValues();
        val.put("ispass", "1");
        // The strict "<" pairs with the +1 from getCurId. A curid of 38 marks ids 1 to 37, and a
        // curid of 1 marks nothing.
        db.update(SharedPrefers.sqlTableName, val, "id<?", new String[]{curid + ""});
        db.close();
    }

    /**
     * 删除单个文件
     *
     * @param filePathName 要删除的文件的文件名
     * @return 单个文件删除成功返回true, 否则返回false
     */
    public static boolean deleteFile(String filePathName) {
        // Returns true once an existing regular file was found and delete() was called; the
        // outcome of the delete is not checked.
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
     * 重命名文件或文件夹
     * @param rootpath   [必须]文件或者文件夹的目录
     * @param preFileName   [必须]旧文件或旧文件夹的文件名或文件夹名
     * @param nowFileName  [必须]新文件或新文件夹的文件名或文件夹名
     */
    public static void renameFile(String rootpath, String preFileName, String nowFileName) {

        // 判断新文件名和旧文件名是否一样
        if (!preFileName.equals(nowFileName)) {
            File oldfile = new File(rootpath + preFileName);
            File newfile = new File(rootpath + nowFileName);
            // 如果新文件已存在，则提示该文件名已存在，否则重命名
            if (!oldfile.exists()) {
                return;
            } else if (newfile.exists()) {
                Log.v("mytag:", nowFileName+"已经存在！");
            } else {
                oldfile.renameTo(newfile);
            }
        } else {
            Log.v("mytag:", "新文件名和旧文件名相同...");
        }
    }

    /**
     * Loads the native libraries and opens a new connection to the main encrypted file on each
     * call, so the caller owns the handle and must close it.
     */
    public static SQLiteDatabase getSQLiteDatabase(Context context) {
        SQLiteDatabase.loadLibs(context);
        return SQLiteDatabase.openDatabase(DATABASE_PATH + ENCRYPED_DATABASE_NAME, PWD, null, SQLiteDatabase.OPEN_READWRITE);
    }
}
