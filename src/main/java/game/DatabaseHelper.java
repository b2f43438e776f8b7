/*
 * Defines the SQLite schema: a game table keyed by the local and remote id pair, holding names,
 * turn, a chosen value and two card strings; a users table whose local flag defaults to 1; and a
 * one-column gcm table. Any version change, up or down, rebuilds all three tables empty.
 */
package game;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // Version 1. Opening a database stored under another version triggers onUpgrade or
        // onDowngrade.
        super(context, "elburro.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE game (local_id INT, remote_id INT, turn INT, chosen INT DEFAULT 0, local_name VARCHAR(32), remote_name VARCHAR(32), local_cards VARCHAR(80), remote_cards VARCHAR(80)," +
                "PRIMARY KEY (local_id,remote_id)); ");
        db.execSQL( "CREATE TABLE users (id_user INT NOT NULL, name VARCHAR(32), local INT DEFAULT 1, PRIMARY KEY(id_user));");
        db.execSQL( "CREATE TABLE gcm (nver INT NOT NULL, PRIMARY KEY(nver));");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade takes the same drop-and-recreate path as an upgrade, so stored games and
        // users are lost either way.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped here before the tables are created again.
        db.execSQL("DROP TABLE IF EXISTS game;");
        db.execSQL("DROP TABLE IF EXISTS users;");
        db.execSQL("DROP TABLE IF EXISTS gcm;");
        onCreate(db);
    }
}
