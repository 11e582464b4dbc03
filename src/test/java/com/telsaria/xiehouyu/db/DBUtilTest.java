/*
 * Checks how progress is carried over from an earlier database when the app starts. Each test
 * makes an earlier file in one of two ways: it renames the current copy to xiehouyu_1.db, or it
 * writes a plain SQLite file named xiehouyu.db through the JDBC driver. The test then starts the
 * app and checks the level shown, getCurId and whether the old file still exists. A file that
 * can't be read as a database must leave progress at zero and stay on disk.
 */
package com.telsaria.xiehouyu.db;

import static com.telsaria.xiehouyu.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telsaria.xiehouyu.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

@RunWith(RobolectricTestRunner.class)
public class DBUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final XhyDao dao = new XhyDao();
    /**
     * Named for version 1, which these tests treat as earlier than the running version.
     */
    private final File earlier = context.getDatabasePath("xiehouyu_1.db");

    /** A plain SQLite file of an earlier version: levels 1 to 4, of which passedId is passed. */
    static void writePlainDatabase(File file, int passedId) throws SQLException {
        // The databases folder may not exist yet before the first start.
        file.getParentFile().mkdirs();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            // Only id and ispass are written, and the riddle columns are left out.
            connection.createStatement().executeUpdate("create table xiehouyu (id INTEGER PRIMARY KEY, ispass INTEGER DEFAULT 0)");
            PreparedStatement insert = connection.prepareStatement("insert into xiehouyu (id, ispass) values (?, ?)");
            for (int id = 1; id <= 4; id++) {
                insert.setInt(1, id);
                // Only one row is passed; passedId 3 gives ispass values 0, 0, 1, 0.
                insert.setInt(2, id == passedId ? 1 : 0);
                insert.executeUpdate();
            }
        }
    }

    @Test
    public void upgradeCarriesPassesOverFromEarlierVersion() {
        start();
        // Levels 1 to 3 are passed before the rename, so the renamed file holds that progress.
        for (int id = 1; id <= 3; id++) dao.setCurLevelPass(context, id);
        File current = context.getDatabasePath("xiehouyu_" + CommonUtil.getPackageVersionCode(context) + ".db");
        assertTrue(current.renameTo(earlier));

        // The level shown is getCurId + 1 = 4, so the three passes came over from the renamed
        // file.
        assertTrue(start().startsWith("4/20\n"));
        assertEquals(3, dao.getCurId(context));
        assertFalse(earlier.exists());

        // Another start of the same version keeps its copy and progress.
        dao.setCurLevelPass(context, 4);
        start();
        // getCurId stays 4, so this start didn't replace the copy that holds the fourth pass.
        assertEquals(4, dao.getCurId(context));
    }

    @Test
    public void upgradeCarriesPassesOverFromPlainDatabase() throws SQLException {
        File plain = context.getDatabasePath("xiehouyu.db");
        writePlainDatabase(plain, 3);
        start();
        // Only row 3 was marked passed in the plain file, and getCurId reports 3.
        assertEquals(3, dao.getCurId(context));
        assertFalse(plain.exists());
    }

    @Test
    public void unreadableEarlierFileIsKept() throws Exception {
        earlier.getParentFile().mkdirs();
        // Plain text instead of a SQLite header, so the file can't be opened as a database.
        Files.write(earlier.toPath(), "not a database".getBytes());
        assertTrue(start().startsWith("1/20\n"));
        assertEquals(0, dao.getCurId(context));
        assertTrue(earlier.exists());
    }
}
