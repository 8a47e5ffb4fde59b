/*
 * Persists messages in the message table created by DBHelper, and reads all of them back sorted
 * newest first. Each method opens the writable per-user database, runs one statement and closes it
 * again.
 */
package com.mivavel.gf.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivavel.gf.model.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessageDAO {
    private static MessageDAO instance;
    private DBHelper helper;
    private SQLiteDatabase db;

    public MessageDAO(Context context){
        this.helper = new DBHelper(context);
    }

    /**
     * Values are bound positionally in table column order: id, type, content, time. Because id is
     * the primary key, saving an id that already exists makes execSQL throw.
     */
    public void save(Message m){
        this.db = helper.getWritableDatabase();
        db.execSQL("insert into message values(?,?,?,?)",new Object[]{m.getId(),m.getType(),m.getContent(),m.getTime()});
        db.close();
    }

    /**
     * Returns null only when the query yields no cursor. Otherwise it loads every row and then
     * sorts the result in memory.
     */
    public List<Message> get(){
        List<Message> messages = new ArrayList<>();
        this.db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from message",null);
        if(cursor == null){
            db.close();
            return null;
        }
        else{
            while(cursor.moveToNext()){
                String id;
                int type;
                String content;
                long time;
                id = cursor.getString(cursor.getColumnIndex("id"));
                type = cursor.getInt(cursor.getColumnIndex("type"));
                content = cursor.getString(cursor.getColumnIndex("content"));
                time = cursor.getLong(cursor.getColumnIndex("time"));
                Message message = new Message(type,content,id,time);
                messages.add(message);
            }
            cursor.close();
            db.close();

            Collections.sort(messages, new Comparator<Message>() {
                @Override
                public int compare(Message lhs, Message rhs) {
                    // Returns 1 when lhs is older, so larger times sort first. For example, times
                    // 5 and 9 come out as 9, 5, and equal times keep their relative order.
                    return lhs.getTime()<rhs.getTime()?1:(lhs.getTime() == rhs.getTime()?0:-1);
                }
            });
        }

        return messages;
    }

    public void delete(String id){
        this.db = helper.getWritableDatabase();
        db.execSQL("delete from message where id = ?",new Object[]{id});
        db.close();
    }

    /**
     * Removes every message row but leaves the table in place.
     */
    public void deleteAll(){
        this.db = helper.getWritableDatabase();
        db.execSQL("delete from message");
        db.close();
    }
}
