/*
 * Reads and updates the puzzle table named by SharedPrefers.sqlTableName in the current-version
 * database from DBUtil. Each method opens its own connection, runs one query or update and closes
 * the connection before returning, so no state is shared between calls. getSpecGridItems builds
 * the 24 shuffled single-character tiles for a puzzle from its answer plus filler characters taken
 * from other answers.
 */
package com.telsaria.xiehouyu.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telsaria.xiehouyu.util.SharedPrefers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.sqlcipher.database.SQLiteDatabase;

public class XhyDao {

    public int getTotalCount(Context context) {
        SQLiteDatabase db = DBUtil.getSQLiteDatabase(context);
        Map<String, String> map = new HashMap<>();
        // count(*) always returns one row, so this preset is only used if the cursor yields
        // nothing.
        map.put("count", "710");
        Cursor cursor = db.rawQuery("select count(*) from " + SharedPrefers.sqlTableName, null);
        while (cursor.moveToNext())
            map.put("count", cursor.getString(0));
        cursor.close();
        db.close();
        return Integer.parseInt(map.get("count"));
    }

    /**
     * Returns the highest id with ispass=1, or 0 when no row has passed, because the HAVING clause
     * then removes the only group.
     */
    public int getCurId(Context context) {
        SQLiteDatabase db = DBUtil.getSQLiteDatabase(context);
        Map<String, String> map = new HashMap<>();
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

    /**
     * Reads columns by position 0 to 7, so it depends on the table's column order. If no row has
     * the id, it returns an empty map.
     */
    public Map<String, Object> getSpecItem(Context context, int id) {
        Map<String, Object> map = new HashMap<>();
        SQLiteDatabase db = DBUtil.getSQLiteDatabase(context);
        Cursor cursor = db.rawQuery("select * from " + SharedPrefers.sqlTableName + " where id=?", new String[]{id + ""});
        while (cursor.moveToNext()) {
            map.put("id", cursor.getString(0));
            map.put("content", cursor.getString(1));
            map.put("answer", cursor.getString(2));
            map.put("otheranswer", cursor.getString(3));
            map.put("imgpath", cursor.getString(4));
            map.put("exp", cursor.getString(5));
            map.put("from", cursor.getString(6));
            map.put("ispass", cursor.getString(7));
        }
        cursor.close();
        db.close();

        return map;
    }

    public List<String> getSpecGridItems(Context context, String ans) {
        SQLiteDatabase db = DBUtil.getSQLiteDatabase(context);
        List<String> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("select answer from " + SharedPrefers.sqlTableName + " where answer<>?", new String[]{ans});

        // Any candidate answer that shares even one character with ans is skipped. Because of
        // this, the filler tiles never repeat a character of the answer.
        SELE:
        while (cursor.moveToNext()) {
            for (int i = 0; i < ans.length(); i++)
                if (cursor.getString(0).contains(ans.substring(i, i + 1)))
                    continue SELE;

            list.add(cursor.getString(0));
        }
        cursor.close();
        db.close();

        StringBuffer buffer = new StringBuffer();
        // 保证不要插入相同的字
        while (buffer.length() + ans.length() < 24) {
            // Needs enough distinct characters among the candidates; if the list runs out,
            // nextInt(0) throws IllegalArgumentException.
            int ranInt = new Random().nextInt(list.size());
            if (list.get(ranInt).equals(ans)) continue;
            buffer.append(list.get(ranInt));
            list.remove(ranInt);
            buffer = getRepeatCharsWiped(buffer);
        }

        // Trims the filler to exactly 24 - ans.length() characters so that the answer brings the
        // total to 24 tiles.
        String words = buffer.substring(0, 24 - ans.length());
        buffer = new StringBuffer(words + ans);
        List<String> retList = new ArrayList<>();
        for (int i = 0; i < buffer.length(); i++)
            retList.add(buffer.substring(i, i + 1));
        Collections.shuffle(retList);
        return retList;
    }

    // 去掉重复的字
    private StringBuffer getRepeatCharsWiped(StringBuffer buffer) {
        List<Character> list = new LinkedList<>();
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < buffer.length(); i++) {
            char c = buffer.charAt(i);

            if (!list.contains(c)) {
                result.append(c);
                list.add(c);
            }
        }
        return result;
    }

    /**
     * Marks only the row with this id as passed.
     */
    public void setCurLevelPass(Context context, int id) {
        SQLiteDatabase db = DBUtil.getSQLiteDatabase(context);
        ContentValues val = new ContentValues();
        val.put("ispass", 1);
        db.update(SharedPrefers.sqlTableName, val, "id=?", new String[]{id + ""});
        db.close();
    }
}
