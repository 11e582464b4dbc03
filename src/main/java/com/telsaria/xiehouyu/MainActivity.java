package com.telsaria.xiehouyu;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.telsaria.xiehouyu.db.DBUtil;
import com.telsaria.xiehouyu.db.EncryptedDbUtil;
import com.telsaria.xiehouyu.db.XhyDao;
import com.telsaria.xiehouyu.util.SharedPrefers;

import java.util.Map;

/**
 * Sets the databases up, then shows the next level to play: its number of the total, the riddle
 * and its 24 tiles.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPrefers.checkThisVerFstRun(this);
        // EncryptedDbUtil also loads the SQLCipher libraries that DBUtil needs.
        EncryptedDbUtil.init(this);
        DBUtil.init(this);

        XhyDao dao = new XhyDao();
        int total = dao.getTotalCount(this);
        int id = Math.min(dao.getCurId(this) + 1, total);
        Map<String, Object> item = dao.getSpecItem(this, id);
        TextView view = new TextView(this);
        view.setText(id + "/" + total + "\n" + item.get("content") + "\n"
                + TextUtils.join(" ", dao.getSpecGridItems(this, (String) item.get("answer"))));
        setContentView(view);
    }
}
