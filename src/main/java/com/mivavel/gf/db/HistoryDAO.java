/*
 * Stores a per-device history of orders and reads it back, stamping each saved row with the save
 * time in m_time. Saving deletes any row with the same order_id and then inserts, so an order
 * re-saved replaces its old row instead of hitting the primary key. Reading returns all orders
 * newest-saved first, but returns null once the newest save this instance has seen is more than a
 * day old. Every method opens the database and closes it before returning, so calls do not share
 * an open handle.
 */
package com.mivavel.gf.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mivavel.gf.model.HistoryOrder;

import java.util.ArrayList;
import java.util.List;

public class HistoryDAO {
    private static HistoryDAO instance;
    private DBHelper helper;
    private SQLiteDatabase db;
    /**
     * The 21 placeholders follow the column list in order; the Object[] in saveHistory must list
     * its values in exactly the same order.
     */
    private static final String INSERT_HISTORY = "insert into history(m_time,order_id,province_name,city_name,district_name,street_name,address,type,subtype,create_time,work_time,finish_time,description,phone,state,substate,level,comment,payed,price,gratuity) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Executed by DBHelper.onCreate. The order_id primary key is what makes saveHistory delete
     * before it inserts.
     */
    public static final  String HISTORY_CREATE = "create table IF NOT EXISTS history(" +
            "m_time long ,"+
            "order_id text primary key,"+
            "province_name text,"+
            "city_name text,"+
            "district_name text,"+
            "street_name text,"+
            "address text,"+
            "type int,"+
            "subtype int,"+
            "create_time long,"+
            "work_time long,"+
            "finish_time long,"+
            "description text,"+
            "phone text,"+
            "state int,"+
            "substate int,"+
            "level int,"+
            "comment text,"+
            "payed int,"+
            "price double,"+
            "gratuity double"
            +")";

    private static final String DELETE_HISTORY = "delete from history where order_id = ?";
    /**
     * Holds the largest m_time that getHistoryOrderList has read on this instance, and it is never
     * reset between calls. Until a row has been read it is 0.
     */
    private long time;

    public HistoryDAO(Context context){
        this.helper = new DBHelper(context);
    }

    /**
     * Maps each row to a HistoryOrder. m_time is read only to update the time field and is not
     * copied into the order. The method returns null when the cursor is null or when the freshness
     * check below fails.
     */
    public List<HistoryOrder> getHistoryOrderList(){
        this.db = helper.getWritableDatabase();
        List<HistoryOrder> orders = new ArrayList<HistoryOrder>();
        Cursor cursor = db.rawQuery("select * from history order by m_time desc",null);
        if(cursor == null){
            db.close();
            return null;
        }
        else{
            while(cursor.moveToNext()){

                long m_time;
                String id;
                String province_name;
                String city_name;
                String district_name;
                String street_name;
                String address;
                int type;
                int subtype;
                long create_time;
                long work_time;
                long finish_time;
                String description;
                String phone;
                int state;
                int substate;
                int level;
                String comment;
                int payed;
                double price;
                double gratuity;
                boolean isPayed = false;

                m_time = cursor.getLong(cursor.getColumnIndex("m_time"));
                id = cursor.getString(cursor.getColumnIndex("order_id"));
                province_name = cursor.getString(cursor.getColumnIndex("province_name"));
                city_name = cursor.getString(cursor.getColumnIndex("city_name"));
                district_name = cursor.getString(cursor.getColumnIndex("district_name"));
                street_name = cursor.getString(cursor.getColumnIndex("street_name"));
                address = cursor.getString(cursor.getColumnIndex("address"));
                type = cursor.getInt(cursor.getColumnIndex("type"));
                subtype = cursor.getInt(cursor.getColumnIndex("subtype"));
                create_time = cursor.getLong(cursor.getColumnIndex("create_time"));
                work_time = cursor.getLong(cursor.getColumnIndex("work_time"));
                finish_time = cursor.getLong(cursor.getColumnIndex("finish_time"));
                description = cursor.getString(cursor.getColumnIndex("description"));
                phone = cursor.getString(cursor.getColumnIndex("phone"));
                state = cursor.getInt(cursor.getColumnIndex("state"));
                substate = cursor.getInt(cursor.getColumnIndex("substate"));
                level = cursor.getInt(cursor.getColumnIndex("level"));
                comment = cursor.getString(cursor.getColumnIndex("comment"));
                payed = cursor.getInt(cursor.getColumnIndex("payed"));
                price = cursor.getDouble(cursor.getColumnIndex("price"));
                gratuity = cursor.getDouble(cursor.getColumnIndex("gratuity"));
                // Only 0 and 1 are mapped; any other stored value leaves isPayed false.
                if(payed == 0){
                    isPayed = false;
                }
                else if(payed == 1){
                    isPayed = true;
                }

                if(m_time > time){
                    time = m_time;
                }

                HistoryOrder order = new HistoryOrder();
                order.setOrderID(id);
                order.setProvinceName(province_name);
                order.setCityName(city_name);
                order.setDistrictName(district_name);
                order.setStreetName(street_name);
                order.setAddress(address);
                order.setType(type);
                order.setSubtype(subtype);
                order.setCreateTime(create_time);
                order.setWorkTime(work_time);
                order.setFinishTime(finish_time);
                order.setDescription(description);
                order.setPhone(phone);
                order.setState(state);
                order.setSubstate(substate);
                order.setLevel(level);
                order.setComment(comment);
                order.setPrice(price);
                order.setGratuity(gratuity);
                order.setPayed(isPayed);

                orders.add(order);
            }
            cursor.close();
            db.close();
            // 24*60*60*1000 is 86,400,000 ms, one day. On an empty table with time still 0, now
            // minus 0 exceeds a day, so null is returned rather than an empty list. Because time
            // keeps its maximum across calls, rows read on an earlier call still count toward
            // freshness.
            if(System.currentTimeMillis() - time > 24*60*60*1000){ //最近保存超过一天则不返回历史订单
                return null;
            }
            return orders;
        }
    }

    /**
     * The boolean payed flag is stored as 1 or 0 to match the int column that getHistoryOrderList
     * reads back.
     */
    public void saveHistory(HistoryOrder order){
        int payed;
        if(order.isPayed()){
            payed = 1;
        }
        else{
            payed = 0;
        }
        // m_time records when the row was saved, not any time carried by the order, and it drives
        // both the sort order and the one-day check.
        long nowTime = System.currentTimeMillis();
        // Removes an existing row with this order_id first, so a repeated save replaces it.
        // deleteHistory closes the database, so it is reopened below.
        deleteHistory(order.getOrderID());
        this.db = helper.getWritableDatabase();
        db.execSQL(INSERT_HISTORY,new Object[]{
                nowTime,
                order.getOrderID(),
                order.getProvinceName(),
                order.getCityName(),
                order.getDistrictName(),
                order.getStreetName(),
                order.getAddress(),
                order.getType(),
                order.getSubtype(),
                order.getCreateTime(),
                order.getWorkTime(),
                order.getFinishTime(),
                order.getDescription(),
                order.getPhone(),
                order.getState(),
                order.getSubstate(),
                order.getLevel(),
                order.getComment(),
                payed,
                order.getPrice(),
                order.getGratuity()
        });
        db.close();
    }

    /**
     * Saves one order at a time, and each save opens and closes the database twice, once to delete
     * and once to insert.
     */
    public void saveHistoryList(List<HistoryOrder> orders){
        for(HistoryOrder order:orders){
            saveHistory(order);
        }
    }

    public void deleteHistory(String orderID){
        Log.i("HistoryDao", "delete");
        this.db = helper.getWritableDatabase();
        db.execSQL(DELETE_HISTORY,new Object[]{orderID});
        db.close();
    }
}
