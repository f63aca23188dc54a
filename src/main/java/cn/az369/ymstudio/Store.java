/*
 * Keeps notes in one SQLite table and offers listing, fetching, saving and deleting them. Row
 * reads its cursor by position, so each query selects id, updated, name, body in that order. all()
 * cuts each body to its first 90 characters for previews, while one() returns the full text.
 * save() inserts when the id is 0 and otherwise updates, stamping the current time each time.
 */
package cn.az369.ymstudio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

final class Store extends SQLiteOpenHelper {
    static final class Row {
        long id, updated;
        String name, body;

        Row(Cursor c) {
            id = c.getLong(0);
            updated = c.getLong(1);
            name = c.getString(2);
            body = c.getString(3);
        }
    }

    Store(Context c) {
        super(c, "local_notes.db", null, 1);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT, updated INTEGER NOT NULL, name TEXT NOT NULL, body TEXT NOT NULL)");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising the database version makes opening fail here rather than migrating or dropping
        // data.
        throw new IllegalStateException("Migration required");
    }

    List<Row> all() {
        ArrayList<Row> rows = new ArrayList<>();
        // When two notes share an updated time, the higher id comes first.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,updated,name,substr(body,1,90) FROM notes ORDER BY updated DESC,id DESC", null)) {
            while (c.moveToNext())
                rows.add(new Row(c));
        }
        return rows;
    }

    Row one(long id) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,updated,name,body FROM notes WHERE id=?", new String[] { Long.toString(id) })) {
            return c.moveToFirst() ? new Row(c) : null;
        }
    }

    long save(long id, String name, String body) {
        ContentValues values = new ContentValues();
        values.put("updated", System.currentTimeMillis());
        values.put("name", name);
        values.put("body", body);
        if (id == 0)
            return getWritableDatabase().insertOrThrow("notes", null, values);
        // If no row matches the id, this throws rather than inserting a new note.
        if (getWritableDatabase().update("notes", values, "id=?", new String[] { Long.toString(id) }) != 1)
            throw new SQLiteException("Not found");
        return id;
    }

    void remove(long id) {
        getWritableDatabase().delete("notes", "id=?", new String[] { Long.toString(id) });
    }
}
