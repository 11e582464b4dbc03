/*
 * Tests XhyDao on the database that DBUtil.init sets up before each test. It checks the level
 * count and the row fields, the 24 tiles of every level, and how passing levels moves the current
 * one. Row values come back as strings, and an unknown id gives an empty map.
 */
package com.telsaria.xiehouyu.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class XhyDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final XhyDao dao = new XhyDao();

    @Before
    public void install() {
        DBUtil.init(context);
    }

    @Test
    public void readsCountAndLevels() {
        assertEquals(20, dao.getTotalCount(context));
        Map<String, Object> item = dao.getSpecItem(context, 1);
        // Every column value arrives as a String, including id and ispass.
        assertEquals("1", item.get("id"));
        assertEquals("竹篮打水", item.get("content"));
        assertEquals("一场空", item.get("answer"));
        assertEquals("0", item.get("ispass"));
        // 999 is beyond the 20 levels, and the result is an empty map rather than null.
        assertTrue(dao.getSpecItem(context, 999).isEmpty());
    }

    @Test
    public void everyLevelGetsTwentyFourTiles() {
        for (int id = 1; id <= dao.getTotalCount(context); id++) {
            String answer = (String) dao.getSpecItem(context, id).get("answer");
            List<String> tiles = dao.getSpecGridItems(context, answer);
            assertEquals(answer, 24, tiles.size());
            for (String c : answer.split("")) {
                // remove takes out one copy for each answer character, so a repeated character
                // must appear that many times among the tiles.
                assertTrue(answer, tiles.remove(c));
            }
            // What is left is filler, and none of it comes from the answer.
            for (String c : tiles) assertFalse(answer, answer.contains(c));
        }
    }

    @Test
    public void passingLevelsMovesCurrentLevel() {
        assertEquals(0, dao.getCurId(context));
        dao.setCurLevelPass(context, 5);
        dao.setCurLevelPass(context, 3);
        // Passing 3 after 5 leaves getCurId at 5, so a later, lower pass doesn't move the level
        // back.
        assertEquals(5, dao.getCurId(context));
        assertEquals("1", dao.getSpecItem(context, 3).get("ispass"));
    }
}
