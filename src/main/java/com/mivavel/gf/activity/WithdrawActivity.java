/*
 * Collects a withdrawal request: amount, card holder name and bank card number, then posts it as
 * JSON. The allowed amount arrives as the "money" extra from WalletActivity. A TextWatcher on the
 * card field regroups the digits into blocks of four, keeps the cursor in place and shows either
 * the bank name from BankDAO or a validation message. On confirm, withdraw() checks the inputs in
 * a fixed order and only a passing request reaches execute(), which shows a progress dialog until
 * the server answers.
 */
package com.mivavel.gf.activity;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mivavel.gf.R;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.db.BankDAO;
import com.mivavel.gf.model.WithdrawModel;
import com.mivavel.gf.model.WithdrawStatus;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.utils.BankUtil;
import com.mivavel.gf.utils.NumFormat;

import java.util.List;

public class WithdrawActivity extends BaseActivity implements View.OnClickListener {

    private TextInputLayout edAmount;
    private TextInputLayout edName;
    private TextInputLayout edNum;

    private String name;
    private String cardNum;

    /**
     * Upper bound for the amount; it is 0 when the extra is missing, so any positive amount is
     * then refused.
     */
    private double withdrawableMoney;

    private Button btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        withdrawableMoney = getIntent().getDoubleExtra("money", 0);
        initView();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        name = getPreferenceUtil().getName();

        edAmount = (TextInputLayout) findViewById(R.id.ed_amount);
        edAmount.setHint(getString(R.string.amount) + "(可提取金额" + NumFormat.formatMoney(withdrawableMoney, 2) + "元)");
        edName = (TextInputLayout) findViewById(R.id.ed_name);
        edNum = (TextInputLayout) findViewById(R.id.ed_card_num);
        // A stored name is filled in and locked; without one the user types it.
        if (!TextUtils.isEmpty(name)) {
            edName.getEditText().setText(name);
            edName.getEditText().setEnabled(false);
        }
        bankCardNumAddSpace(edNum.getEditText());
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);
    }

    /**
     * Returns a label for the card field: the first bank name found for the first six digits, a
     * generic label when none is found, or an error text for a wrong length (only 16 or 19 digits
     * pass) or a failed BankUtil check.
     */
    private String check(String s) {
        if (s.length() == 16 || s.length() == 19) {
            if (BankUtil.checkBankCard(s)) {
                List<String> list = BankDAO.getInstance(this).getInfoByBin(s.substring(0, 6));
                return list.isEmpty() ? "银行卡号" : list.get(0);
            } else {
                return "卡号校验失败";
            }
        } else {
            return "错误的卡号";
        }
    }

    public void bankCardNumAddSpace(EditText mEditText) {

        // The fields below are shared between the three callbacks of one edit: before counts the
        // existing spaces, on captures the new text, and after rebuilds it.
        mEditText.addTextChangedListener(new TextWatcher() {
            int beforeTextLength = 0;
            int onTextLength = 0;
            boolean isChanged = false;

            int location = 0;// 记录光标的位置
            private char[] tempChar;
            private StringBuffer buffer = new StringBuffer();
            int konggeNumberB = 0;

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                beforeTextLength = s.length();
                if (buffer.length() > 0) {
                    buffer.delete(0, buffer.length());
                }
                konggeNumberB = 0;
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == ' ') {
                        konggeNumberB++;
                    }
                }
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                onTextLength = s.length();
                buffer.append(s.toString());
                // Skips formatting when the length did not change, when there are at most three
                // characters, or when this call is the echo of setText below. In that last case it
                // only resets isChanged.
                if (onTextLength == beforeTextLength || onTextLength <= 3
                        || isChanged) {
                    isChanged = false;
                    return;
                }
                isChanged = true;

            }

            public void afterTextChanged(Editable s) {
                if (isChanged) {
                    location = mEditText.getSelectionEnd();
                    int index = 0;
                    // All spaces are stripped first, so the grouping is rebuilt from bare digits
                    // whatever the user typed or pasted.
                    while (index < buffer.length()) {
                        if (buffer.charAt(index) == ' ') {
                            buffer.deleteCharAt(index);
                        } else {
                            index++;
                        }
                    }

                    index = 0;
                    int konggeNumberC = 0;
                    while (index < buffer.length()) {
                        // Inserting at 4, 9, 14 and 19 in the growing buffer gives groups of four.
                        // Example: "12345" becomes "1234 5", and nine digits become "1234 5678 9".
                        if (index == 4 || index == 9 || index == 14 || index == 19) {
                            buffer.insert(index, ' ');
                            konggeNumberC++;
                        }
                        index++;
                    }

                    // The cursor moves right by the spaces gained in this edit, so typing at the
                    // end stays after the new digit.
                    if (konggeNumberC > konggeNumberB) {
                        location += (konggeNumberC - konggeNumberB);
                    }

                    tempChar = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), tempChar, 0);
                    String str = buffer.toString();
                    // Clamped so setSelection always gets a position inside the new text.
                    if (location > str.length()) {
                        location = str.length();
                    } else if (location < 0) {
                        location = 0;
                    }

                    // setText fires this watcher again. isChanged is still true, so the nested
                    // onTextChanged just clears it and returns, and the nested afterTextChanged
                    // does nothing.
                    mEditText.setText(str);
                    Editable etable = mEditText.getText();
                    Selection.setSelection(etable, location);
                    isChanged = false;
                    String strid = str.replace(" ", "");
                    // A card that passes shows the bank name as the hint and clears the error.
                    // Otherwise the message from check() becomes the error. Either way cardNum
                    // holds the digits without spaces.
                    if (BankUtil.checkBankCard(strid)) {
                        edNum.setHint(check(strid));
                        edNum.setErrorEnabled(true);
                        edNum.setError("");
                        edNum.setErrorEnabled(false);
                        cardNum = strid;
                    } else {
                        edNum.setErrorEnabled(true);
                        edNum.setError(check(strid));
                        edNum.setHint("银行卡号");
                        cardNum = strid;
                    }
                }
            }
        });
    }

    /**
     * Checks in this order: name, amount above the allowed total, non-positive amount (a blank or
     * unparsable field counts as 0), empty card number, then BankUtil's check. Only the first
     * failure is shown as a toast.
     */
    private void withdraw() {
        double cash = 0.00;
        String money = edAmount.getEditText().getText().toString();
        try {
            if (!TextUtils.isEmpty(money))
                cash = Double.valueOf(edAmount.getEditText().getText().toString());
        } catch (NumberFormatException e) {
            // not a number (a lone "."): no amount
        }
        // Re-read from the field so the value matches what is on screen at confirm time.
        cardNum = edNum.getEditText().getText().toString().replace(" ", "");
        String name = edName.getEditText().getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "请输入银行卡持卡人姓名", Toast.LENGTH_SHORT).show();
        } else if (cash > withdrawableMoney) {
            Toast.makeText(this,"提取金额超过可提总金额",Toast.LENGTH_SHORT).show();
        }else {
            if (cash <= 0) {
                Toast.makeText(this, "请输入要提现的金额", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(cardNum)) {
                Toast.makeText(this, "请输入银行卡号码", Toast.LENGTH_SHORT).show();
            } else {
                if (BankUtil.checkBankCard(cardNum)) {
                    // The first six digits parsed as an int; at most 999999, so it cannot
                    // overflow.
                    int accountType = Integer.parseInt(cardNum.substring(0,6));
                    WithdrawModel model = new WithdrawModel();
                    model.setAccountName(name);
                    model.setAccountNum(cardNum);
                    model.setAccountType(accountType);
                    model.setCash(cash);
                    model.setType(3);
                    execute(model);
                } else {
                    Toast.makeText(this, "请输入正确的银行卡号", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The progress dialog is dismissed in every callback, so no outcome leaves it open. On success
     * only a toast is shown and the screen stays open.
     */
    private void execute(WithdrawModel model) {
        showProgressDialog("提现申请中");
        String url = "https://api.example/bee/master/" + getPreferenceUtil().getMasterId() + URLConstant.WALLET_WITHDRAW;
        Log.e("GF",url);
        String data = getGson().toJson(model);
        HttpUtil.getInstance().post(url, data, null, new HttpUtil.CallBack() {
            @Override
            public void success(String result) {
                WithdrawStatus ws = getGson().fromJson(result, WithdrawStatus.class);
                if (getResponseConfig().config(ws.getStatusCode())) {
                    dismissProgressDialog();
                    Toast.makeText(WithdrawActivity.this, "提现申请成功，预计将在5天内到账", Toast.LENGTH_LONG).show();
                } else {
                    dismissProgressDialog();
                }
            }

            @Override
            public void fail(String error) {
                dismissProgressDialog();
                Toast.makeText(WithdrawActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                //确认
                withdraw();
                break;
        }
    }



}
