/*
 * Looks up bank descriptions by card BIN in the bankbin table of the per-user database that
 * DBHelper opens. A single shared instance is handed out by getInstance, so its helper, and the
 * database file that helper names, is fixed by whichever context and master id exist on the first
 * call.
 */
package com.mivavel.gf.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class BankDAO {
    private static BankDAO instance;
    private DBHelper helper;
    private SQLiteDatabase db;

    private BankDAO(Context context){
        this.helper = new DBHelper(context);
    }

    /**
     * Creates the instance lazily on the first call; later calls ignore their context argument and
     * return the same object.
     */
    public static BankDAO getInstance(Context context){
        if(instance == null){
            instance = new BankDAO(context);
        }
        return instance;
    }

    /**
     * Matches bank_bin exactly and collects the bank_description of every matching row in cursor
     * order. A BIN with no rows gives an empty list, not null, and the database is closed before
     * returning.
     */
    public List<String> getInfoByBin(String binStr){
        this.db = helper.getWritableDatabase();
        List<String> infos = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from bankbin where bank_bin = ?"
                ,new String[]{binStr});
        if(cursor != null){
            while(cursor.moveToNext()){
                String info = cursor.getString(cursor.getColumnIndex("bank_description"));
                infos.add(info);
            }
            cursor.close();
        }
        db.close();
        return infos;
    }
}
