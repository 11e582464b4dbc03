/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase. Its native libraries
 * are built for Android devices and don't load on a desktop JVM, so this class hands the work on to
 * the SQLite3MultipleCiphers JDBC driver (io.github.willena:sqlite-jdbc), which reads and writes
 * SQLCipher 4 files. Only the members that the app calls are here.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteOpenMode;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = 0x00000000;

    /** Never called with anything but null. */
    public interface CursorFactory {
    }

    private final Connection connection;

    private SQLiteDatabase(Connection connection) {
        this.connection = connection;
    }

    /** The JDBC driver loads its own native library. */
    public static void loadLibs(Context context) {
    }

    /** An empty password opens a plain SQLite file; like OPEN_READWRITE, a missing file fails. */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        SQLiteConfig config = password.isEmpty() ? new SQLiteConfig()
                : SQLiteMCSqlCipherConfig.getV4Defaults().withKey(password).build();
        config.resetOpenMode(SQLiteOpenMode.CREATE);
        try {
            return new SQLiteDatabase(config.createConnection("jdbc:sqlite:" + path));
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; selectionArgs != null && i < selectionArgs.length; i++)
                statement.setString(i + 1, selectionArgs[i]);
            ResultSet rows = statement.executeQuery();
            int columns = rows.getMetaData().getColumnCount();
            String[] names = new String[columns];
            for (int i = 0; i < columns; i++)
                names[i] = rows.getMetaData().getColumnName(i + 1);
            MatrixCursor cursor = new MatrixCursor(names);
            while (rows.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++)
                    row[i] = rows.getObject(i + 1);
                cursor.addRow(row);
            }
            return cursor;
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        StringBuilder sql = new StringBuilder("update " + table + " set ");
        int i = 0;
        for (Map.Entry<String, Object> value : values.valueSet())
            sql.append(i++ > 0 ? ", " : "").append('"').append(value.getKey()).append("\"=?");
        if (whereClause != null) sql.append(" where ").append(whereClause);
        try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            i = 0;
            for (Map.Entry<String, Object> value : values.valueSet())
                statement.setObject(++i, value.getValue());
            for (int j = 0; whereArgs != null && j < whereArgs.length; j++)
                statement.setString(++i, whereArgs[j]);
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }
}
