/*
 * Stores payment records in the payment table of the per-user database and lists them newest first
 * by time. Saving deletes any row with the same payment_id and then inserts, so a repeated save
 * replaces the record. Each method opens the database and closes it itself.
 */
package com.mivavel.gf.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivavel.gf.model.PaymentDetail;

import java.util.ArrayList;
import java.util.List;

public class PaymentDAO {
    private static PaymentDAO instance;
    private DBHelper helper;
    private SQLiteDatabase db;
    private static final String INSERT_PAYMENT = "insert into payment(payment_id,description,type,time,price) values(?,?,?,?,?)";
    /**
     * Executed by DBHelper.onCreate. payment_id is the primary key, which is why savePayment
     * deletes before it inserts.
     */
    public static final String PAYMENT_CREATE =
            "create table IF NOT EXISTS payment(payment_id text primary key,description text,type int,time long,price double)";

    private static final String SELECT_PAYMENT = "select * from payment order by time desc";
    private static final String DELETE_PAYMENT = "delete from payment where payment_id = ?";

    public PaymentDAO(Context context){
        this.helper = new DBHelper(context);
    }

    /**
     * Uses delete-then-insert rather than a plain insert, so a detail already stored under the
     * same payment_id is overwritten instead of raising a constraint error.
     */
    public void savePayment(PaymentDetail paymentDetail){
        deletePayment(paymentDetail.getPaymentID());
        this.db = helper.getWritableDatabase();
        db.execSQL(INSERT_PAYMENT,
                new Object[]{
                paymentDetail.getPaymentID(),
                paymentDetail.getDescription(),
                paymentDetail.getType(),
                paymentDetail.getTime(),
                paymentDetail.getPrice()
                });
        db.close();
    }

    /**
     * Saves the details one by one. A duplicate payment_id later in the list overwrites the
     * earlier entry, so the last one wins.
     */
    public void savePaymentList(List<PaymentDetail> paymentDetails){
        for(PaymentDetail paymentDetail:paymentDetails){
            savePayment(paymentDetail);
        }
    }

    public void deletePayment(String PaymentID){
        this.db = helper.getWritableDatabase();
        db.execSQL(DELETE_PAYMENT,new Object[]{PaymentID});
        db.close();
    }

    /**
     * Columns are read by name and passed to the PaymentDetail constructor in the order id,
     * description, type, time, price. Null is returned only when there is no cursor; an empty
     * table gives an empty list.
     */
    public List<PaymentDetail> getPaymentDetils(){
        this.db = helper.getWritableDatabase();
        List<PaymentDetail> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(SELECT_PAYMENT,null);
        if(cursor == null){
            db.close();
            return null;
        }
        else{
            while (cursor.moveToNext()){
                String paymentID = cursor.getString(cursor.getColumnIndex("payment_id"));
                String description = cursor.getString(cursor.getColumnIndex("description"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                long time = cursor.getLong(cursor.getColumnIndex("time"));
                double price = cursor.getDouble(cursor.getColumnIndex("price"));

                PaymentDetail p = new PaymentDetail(paymentID,description,type,time,price);
                list.add(p);
            }
            cursor.close();
            db.close();
        }
        return list;
    }
}
