/*
 * Persists the local player, recent opponents, one stored version number and saved games in the
 * database from DatabaseHelper. It mirrors the local user and that number in public fields.
 * loadLocalUser fills those fields at startup, and the save and reset methods keep the tables and
 * fields in step. User lists come back as one comma-joined string of id,name pairs, while games
 * come back as Cursors that this class does not close. Row filters are built by joining ids into
 * the where clause.
 */
package game;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.pellania.elburro.R;

import framework.GameContext;

public class GameStore {
    /**
     * Static, so every screen that checks it before playing a sound sees the same setting.
     */
    public static boolean soundEnabled=true;
    SQLiteDatabase writableDb;
    SQLiteDatabase readableDb;
    DatabaseHelper h;
    public String localName="";
    /**
     * -1 means no local user is registered; loadGames and OpponentScreen both test for it.
     */
    public int localId=-1;
    public int gcmVersion=-1;
    public String opponentName="";

    /**
     * Both handles are closed, so no query or write here may run afterwards.
     */
    public void close() {
        readableDb.close();
        writableDb.close();
    }

    public GameStore(DatabaseHelper helper) {
        h=helper;
        writableDb = helper.getWritableDatabase();
        readableDb = h.getReadableDatabase();
    }
    /**
     * Builds "id,name,id,name" from rows with local 0 and drops the trailing comma, so two rows
     * give four fields. It returns "" when there are none, which OpponentScreen treats as no
     * recent opponents.
     */
    public String listRemoteUsers()
    {
        String []fields={"id_user","name"};
        Cursor cur=readableDb.query("users",fields, "local=0", null, null, null, null);

        String out="";

        while(cur.moveToNext()) {
            out+=cur.getInt(cur.getColumnIndexOrThrow("id_user"))+","+cur.getString(cur.getColumnIndexOrThrow("name"))+",";
        }

        cur.close();

        if(!out.equals(""))
            return out.substring(0,out.length()-1);
        else
            return out;
    }
    public void loadLocalUser(GameContext context)
    {
        String []fields={"id_user","name"};
        Cursor cur=readableDb.query("users",fields, "local=1", null, null, null, null);

        // Only the first local row is read. The stored number is loaded only when a local user
        // exists. Otherwise localId keeps its current value and the name falls back to the
        // localized default.
        if(cur.moveToFirst())
        {
            localId=cur.getInt(cur.getColumnIndexOrThrow("id_user"));
            localName=cur.getString(cur.getColumnIndexOrThrow("name"));
            cur.close();

            String []fields2={"nver"};
            cur=readableDb.query("gcm",fields2,null, null, null, null, null);

            if(cur.moveToFirst())
            {
                gcmVersion=cur.getInt(cur.getColumnIndexOrThrow("nver"));
            }
            cur.close();
        }
        else
        {
            cur.close();
            localName=context.getString(R.string.me);
        }
    }

    public void resetLocalUser(GameContext context)
    {
        localId=-1;
        localName=context.getString(R.string.me);

        // Only the local row is deleted; remote users and saved games stay.
        writableDb.delete("users","local=1",null);
    }

    public void saveLocalUser(int id,String lName)
    {
        // The local column is left out, so its default of 1 marks this row as the local user.
        ContentValues values = new ContentValues();
        values.put("id_user", id);
        values.put("name", lName);
        writableDb.insert("users", null, values);

        localId=id;
        localName=lName;
    }

    public void saveGcmVersion(int version)
    {
        ContentValues values = new ContentValues();
        values.put("nver", version);
        // Deleting before inserting keeps at most one row in the gcm table.
        writableDb.delete("gcm", null, null);
        writableDb.insert("gcm", null, values);

        gcmVersion=version;
    }

    public void saveRemoteUser(String remoteName, int remoteId)
    {
        // The count covers every users row, the local one included.
        long count=DatabaseUtils.queryNumEntries(h.getWritableDatabase(), "users");		//cuenta las filas existentes

        // Once six rows exist (five opponents, as many as the opponent screen lists), the new
        // opponent is not saved.
        if(count>5)
            return;

        ContentValues values = new ContentValues();
        values.put("id_user", remoteId);
        values.put("name", remoteName);
        values.put("local", 0);

        // Removing any row with the same id first lets a known opponent be saved again under a new
        // name instead of colliding on the primary key.
        deleteUser(remoteId);
        writableDb.insert("users", null, values);
    }

    public void deleteUser(int remoteId)
    {
        writableDb.delete("users","id_user="+remoteId,null);
    }

    public void deleteAllGames()
    {
        // Rows where either id is 0 are kept.
        writableDb.delete("game","remote_id!=0 AND local_id!=0",null);
    }

    public void deleteGame(int localId,int remoteId)
    {
        writableDb.delete("game","local_id="+localId+" AND remote_id="+remoteId,null);
    }

    public Cursor loadGames() {

        String selection;

        // With no local user, only games stored under local id -1 are listed. Once a user is
        // registered, every game with any other local id is listed.
        if(localId==-1)
            selection="local_id=-1";
        else
            selection="local_id!=-1";

        String[] fields= {"local_id", "remote_id", "turn","local_name","remote_name"};
        return readableDb.query("game",fields, selection, null, null, null, null);
    }

    /**
     * Matches at most one row, because the id pair is the primary key.
     */
    public Cursor loadGame(int localId, int remoteId)
    {
        String[] fields= {"local_id","remote_id", "turn", "chosen","local_name","remote_name","local_cards","remote_cards"};
        return readableDb.query("game",fields, "local_id="+localId+" AND remote_id="+remoteId, null, null, null, null);
    }
    public void insertGame(int localId, int remoteId, int turn, int chosen,String localName,String remoteName,String localCards,String remoteCards)
    {
        ContentValues values = new ContentValues();
        values.put("local_id", localId);
        values.put("remote_id", remoteId);
        values.put("turn", turn);
        values.put("chosen", chosen);
        values.put("local_name", localName);
        values.put("remote_name", remoteName);
        values.put("local_cards",localCards);
        values.put("remote_cards",remoteCards);
        writableDb.insert("game", null, values);
    }
    /**
     * chosen takes its default of 0 and both card columns stay null.
     */
    public void insertGameSimple(int localId, int remoteId, int turn,String localName,String remoteName)
    {
        ContentValues values = new ContentValues();
        values.put("local_id", localId);
        values.put("remote_id", remoteId);
        values.put("turn", turn);
        values.put("local_name", localName);
        values.put("remote_name", remoteName);
        writableDb.insert("game", null, values);
    }
    /**
     * Ids and names are left as stored; only the turn, the chosen value and both card strings are
     * rewritten.
     */
    public void updateGame(int localId, int remoteId, int turn, int chosen,String localCards, String remoteCards)
    {
        ContentValues values = new ContentValues();
        values.put("turn", turn);
        values.put("chosen", chosen);
        values.put("local_cards",localCards);
        values.put("remote_cards",remoteCards);
        writableDb.update("game", values, "local_id="+localId+" AND remote_id="+remoteId, null);
    }
}
