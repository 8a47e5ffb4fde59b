/*
 * Changes the master's password: onClick calls execute, which validates the new password entered
 * twice. It then sends the MD5 strings of the old and new passwords as JSON in a PUT. On an
 * accepted status it clears the stored password and restarts at the login screen in a fresh task.
 */
package com.mivavel.gf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.mivavel.gf.R;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.model.MasterIDStatus;
import com.mivavel.gf.model.VerifyCodeModel;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.utils.PreferenceUtil;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener
{
  private Button btnConfirm;
  private TextInputLayout edPwdOld;
  private TextInputLayout edPwdNew;
  private TextInputLayout edPwdAgain;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_modify_password);
    initView();
  }

  private void initView()
  {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle("");
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.btn_back_normal);
    toolbar.setNavigationOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        finish();
      }
    });
    edPwdAgain = (TextInputLayout) findViewById(R.id.ed_new_pwd_again);
    edPwdNew = (TextInputLayout) findViewById(R.id.ed_new_pwd);
    edPwdOld = (TextInputLayout) findViewById(R.id.ed_pwd);
    new CustomInputLayoutWatcher(CustomInputLayoutWatcher.TYPE_PASSWORD, edPwdAgain);
    new CustomInputLayoutWatcher(CustomInputLayoutWatcher.TYPE_PASSWORD, edPwdNew);
    new CustomInputLayoutWatcher(CustomInputLayoutWatcher.TYPE_PASSWORD, edPwdOld);
    btnConfirm = (Button) findViewById(R.id.btn_confirm);
    btnConfirm.setOnClickListener(this);
  }

  private void execute()
  {
    // Only the two new-password fields are checked below; the old one is hashed as entered.
    final String oldPwd = getMd5String(edPwdOld.getEditText().getText().toString());
    String newPwd = edPwdNew.getEditText().getText().toString();
    String newPwdAgain = edPwdAgain.getEditText().getText().toString();
    // Checks run in order (new empty, confirmation empty, mismatch), and the first failing check
    // shows a toast and sends nothing.
    if (TextUtils.isEmpty(newPwd))
    {
      Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
    }
    else if (TextUtils.isEmpty(newPwdAgain))
    {
      Toast.makeText(this, "请确认新密码", Toast.LENGTH_SHORT).show();
    }
    else if (!newPwd.equals(newPwdAgain))
    {
      Toast.makeText(this, "两次输入新密码不一致", Toast.LENGTH_SHORT).show();
    }
    else
    {
      showProgressDialog("");
      // Only the hashed values go into the request model, never the plain text.
      String sPwd = getMd5String(newPwd);
      VerifyCodeModel model = new VerifyCodeModel();
      model.setOldPwd(oldPwd);
      model.setNewPwd(sPwd);
      String content = getGson().toJson(model);
      String url = "https://orders.example/app/master/" + PreferenceUtil.getInstance(getApplicationContext())
              .getMasterId() + URLConstant.MODIFY_PWD;
      HttpUtil.getInstance().put(url, content, null, new HttpUtil.CallBack()
      {
        @Override
        public void success(String result)
        {
          Log.e("success", result);
          MasterIDStatus ms = getGson().fromJson(result, MasterIDStatus.class);
          // The progress dialog is closed on both branches, and a non-accepted status shows no
          // toast from this callback.
          if (getResponseConfig().config(ms.getStatusCode()))
          {
            dismissProgressDialog();
            // The stored password is cleared, and login starts with NEW_TASK | CLEAR_TASK, which
            // removes every activity in the task so back cannot return here.
            getPreferenceUtil().setPassword("");
            Toast.makeText(ModifyPasswordActivity.this, "修改密码成功，请重新登录", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(ModifyPasswordActivity.this, LoginActivity.class).addFlags(Intent
                    .FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
          }
          else
          {
            dismissProgressDialog();
          }
        }

        @Override
        public void fail(String error)
        {
          dismissProgressDialog();
          Toast.makeText(ModifyPasswordActivity.this, error, Toast.LENGTH_SHORT).show();
        }
      });
    }
  }

  @Override
  public void onClick(View v)
  {
    // Only the confirm button is registered with this listener.
    switch (v.getId())
    {
      case R.id.btn_confirm:
        execute();
        break;
    }
  }
}
