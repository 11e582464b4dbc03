/*
 * Tests how EncryptedDbUtil upgrades the encrypted database in DIR. restart() resets the class's
 * static flags through reflection, as if a new process had started. Writing a chosen version_code
 * before checkThisVerFstRun lets a test decide whether the next init sees a new version. Before
 * each test DIR is emptied. Each test then counts passed rows with passedCount and checks which
 * files remain.
 */
package com.telsaria.xiehouyu.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telsaria.xiehouyu.util.CommonUtil;
import com.telsaria.xiehouyu.util.SharedPrefers;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class EncryptedDbUtilTest {
    /** Where EncryptedDbUtil writes; a real folder under Robolectric. */
    public static final String DIR = "/data/data/com.telsaria.xiehouyu/databases/";
    private final Context context = RuntimeEnvironment.getApplication();

    /** A new process: EncryptedDbUtil's static state starts over. */
    private static void restart() throws Exception {
        // These names must match EncryptedDbUtil's private static fields; if one is renamed there,
        // getDeclaredField throws.
        for (String name : new String[]{"isInit", "isUnecryptedDBExists", "isFstIns"}) {
            Field field = EncryptedDbUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            // isFstIns goes back to true, and the other two go back to false.
            field.setBoolean(null, name.equals("isFstIns"));
        }
    }

    public static void clearIdiomDatabases() {
        File[] files = new File(DIR).listFiles();
        // listFiles returns null when DIR doesn't exist yet, as before the first install.
        if (files != null) for (File file : files) file.delete();
    }

    @Before
    public void freshInstall() throws Exception {
        clearIdiomDatabases();
        restart();
    }

    /** Installs, passes level 2, then starts again after a run that stored storedCode. */
    private void passLevelTwoAndRestart(int storedCode) throws Exception {
        // The first init installs the database, and then level 2 is passed directly through
        // SQLCipher.
        EncryptedDbUtil.init(context);
        SQLiteDatabase db = EncryptedDbUtil.getSQLiteDatabase(context);
        ContentValues val = new ContentValues();
        val.put("ispass", 1);
        db.update(SharedPrefers.sqlTableName, val, "id=?", new String[]{"2"});
        db.close();

        restart();
        // Stores the code the last run is meant to have left; checkThisVerFstRun compares it with
        // the current code to set isThisVerFstRun.
        context.getSharedPreferences("xiehouyu", Context.MODE_PRIVATE).edit().putInt("version_code", storedCode).commit();
        SharedPrefers.checkThisVerFstRun(context);
        EncryptedDbUtil.init(context);
    }

    /**
     * Opens a new handle, counts the rows with ispass = 1 and closes the handle before returning.
     */
    private int passedCount() {
        SQLiteDatabase db = EncryptedDbUtil.getSQLiteDatabase(context);
        Cursor cursor = db.rawQuery("select count(*) from " + SharedPrefers.sqlTableName + " where ispass=?", new String[]{"1"});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }

    @Test
    public void newVersionCarriesPassesIntoFreshCopy() throws Exception {
        // A stored code one below the current one sets isThisVerFstRun to true.
        passLevelTwoAndRestart(CommonUtil.getPackageVersionCode(context) - 1);
        // Every level below the highest passed one counts as passed in the new copy.
        assertEquals(2, passedCount());
        // No file named idiom_encrypted1.db may be left in DIR after the upgrade.
        assertFalse(new File(DIR + "idiom_encrypted1.db").exists());
    }

    @Test
    public void sameVersionLeavesDatabaseAlone() throws Exception {
        passLevelTwoAndRestart(CommonUtil.getPackageVersionCode(context));
        // Equal codes leave isThisVerFstRun false, so only level 2 is counted as passed.
        assertEquals(1, passedCount());
    }

    @Test
    public void plainDatabaseIsMigratedAndDeleted() throws Exception {
        DBUtilTest.writePlainDatabase(new File(DIR + "idiom.db"), 2);
        EncryptedDbUtil.init(context);
        // Levels 1 and 2 count, since every level up to the highest passed one is marked.
        assertEquals(2, passedCount());
        assertFalse(new File(DIR + "idiom.db").exists());
    }
}
