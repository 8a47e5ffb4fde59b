/*
 * Opens a SQLite database file chosen by the current user's master id, and creates the message,
 * bankbin, history and payment tables in it. The bankbin table and its rows come from the bundled
 * asset bankbin.sql, while the history and payment schemas are borrowed from HistoryDAO and
 * PaymentDAO. Each DAO builds its own DBHelper, so every one of them reads and writes the same
 * per-user file.
 */
package com.mivavel.gf.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mivavel.gf.utils.PreferenceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DBHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 3;
    private Context mContext;
    private static String CREATE_MESSAGE_TABLE = "create table IF NOT EXISTS message(" +
            "id text primary key," +
            "type int," +
            "content text," +
            "time long" +
            ")";

    public DBHelper(Context context)
    {
        // The file name is computed before the instance exists, so it reflects the master id
        // stored at construction time.
        super(context, getUserDatabaseName(context), null, DB_VERSION);
        mContext = context;
    }

    /**
     * One database file per user, e.g. master id 42 gives "42_gf.db".
     */
    private static String getUserDatabaseName(Context context){
        // The master id is concatenated into a string, so a user switch only takes effect for
        // helpers constructed afterwards.
        PreferenceUtil preferenceUtil = new PreferenceUtil(context);
        String userId = "" + preferenceUtil.getMasterId();
        return userId + "_gf.db";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_MESSAGE_TABLE);
        executeAssetsSQL(db, "bankbin.sql");
        db.execSQL(HistoryDAO.HISTORY_CREATE);
        db.execSQL(PaymentDAO.PAYMENT_CREATE);
    }

    /**
     * Reruns onCreate rather than migrating; the CREATE statements use IF NOT EXISTS, so existing
     * tables and their rows are kept and only missing tables are added.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        onCreate(db);
    }

    /**
     * Runs a semicolon-terminated SQL script from the app assets one statement at a time. Lines
     * are appended with no separator until a line ends in ';', then every ';' in the buffer is
     * removed and the statement executed. Text after the last ';' is never run, and an IOException
     * is only logged, so onCreate continues with the remaining tables.
     */
    private void executeAssetsSQL(SQLiteDatabase db, String schemaName) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(mContext.getAssets().open(schemaName)));
            String line;
            String buffer = "";
            while ((line = in.readLine()) != null) {
                buffer += line;
                if (line.trim().endsWith(";")) {
                    db.execSQL(buffer.replace(";", ""));
                    buffer = "";
                }
            }
        } catch (IOException e) {
            Log.e("db-error", e.toString());
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                Log.e("db-error", e.toString());
            }
        }
    }

}
