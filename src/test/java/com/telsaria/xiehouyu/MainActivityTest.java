/*
 * Robolectric tests that launch MainActivity with the database folder emptied and read back the
 * single TextView it shows. The text's first line is "id/total", the second is the riddle and the
 * third holds the tiles, separated by spaces. start() is also used by DBUtilTest. Each test begins
 * with the files in EncryptedDbUtilTest.DIR deleted.
 */
package com.telsaria.xiehouyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsaria.xiehouyu.db.EncryptedDbUtilTest;
import com.telsaria.xiehouyu.db.XhyDao;
import com.telsaria.xiehouyu.util.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the app and returns the text that its screen shows. */
    public static String start() {
        // setup() runs onCreate through resume, so the databases are ready before the text is
        // read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // MainActivity sets a bare TextView as its content, so it is the only child of
        // android.R.id.content.
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Before
    public void freshInstall() {
        EncryptedDbUtilTest.clearIdiomDatabases();
    }

    @Test
    public void freshInstallShowsLevelOne() {
        String screen = start();
        System.out.println(screen);

        String[] lines = screen.split("\n");
        // On a fresh install getCurId is 0, so the id shown is min(0 + 1, 20) = 1.
        assertEquals("1/20", lines[0]);
        assertEquals("竹篮打水", lines[1]);
        List<String> tiles = Arrays.asList(lines[2].split(" "));
        assertEquals(24, tiles.size());
        // split("") gives one string per character, so each of the three answer characters must be
        // among the tiles.
        for (String c : "一场空".split("")) assertTrue(tiles.contains(c));
        // The copied database's file name carries the current versionCode.
        assertTrue(context.getDatabasePath("xiehouyu_" + CommonUtil.getPackageVersionCode(context) + ".db").exists());
        assertTrue(new File(EncryptedDbUtilTest.DIR + "idiom_encrypted.db").exists());
    }

    @Test
    public void showsLastLevelWhenAllArePassed() {
        start();
        // With all 20 levels passed, min(20 + 1, 20) keeps the level shown at 20.
        for (int id = 1; id <= 20; id++) new XhyDao().setCurLevelPass(context, id);
        assertTrue(start().startsWith("20/20\n"));
    }
}
