/*
 * Signs a user in against the server and records the result locally. The login button stays
 * disabled until the agreement box is checked; pressing it runs attemptLogin, which checks the
 * fields and starts LoginTask. The task builds its parameters on the main thread and posts them.
 * On success it writes the username and timestamp into UserSession, the preferences and the User
 * table, and it reports other outcomes as status text. onLoginResult closes the screen only for
 * code 1; the remaining links open the agreement, the privacy page or the registration screen.
 */
package com.fenmevia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.sync.ApiResponse;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.fenmevia.data.DatabaseHelper;
import com.fenmevia.data.User;

import session.UserSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

/**
 * Description: 用户登录/注册界面
 */

public class LoginUI extends OrmLiteBaseActivity<DatabaseHelper> implements View.OnClickListener
{
    private TextView statusText = null;
    private EditText userEdit = null;
    private EditText passEdit = null;
    private TextView agreementText;
    private TextView privacyText;
    private CheckBox agreeCheckBox;
    private Button loginButton;
    /**
     * Shared between buildLoginParams, which sets it from the trimmed input, and
     * LoginTask.doInBackground, which stores it after a successful reply.
     */
    private String username = null;

    /**
     * 当收到注册/登录结果时的处理，当注册/登录成功后，返回到刚才的操作上。
     * @param code 错误代码
     */
    private void onLoginResult(Integer code) {
        // A null code, returned when there was no response, and every code other than 1 keep the
        // screen open with the message the task already showed.
        boolean succ = (code != null && code == 1);
        if (succ) {
            finish();
        }
    }

    /**
     * 检查用户输入是否合法，当用户输入的用户名和密码不合法时，给出錯誤提示。
     * 当输入合法后，产生登录或者异步任务线程。
     */
    private void attemptLogin() {
        // The empty checks use the trimmed text, as buildLoginParams sends it.
        if (userEdit.getText().toString().trim().equals("")) {
            statusText.setText(R.string.userNotFilled);
        } else if (passEdit.getText().toString().trim().equals("")) {
            statusText.setText(R.string.passNotFilled);
        } else {
            // Each attempt needs a new task, because an AsyncTask instance can be executed only
            // once.
            new LoginTask().execute("/service/user-login.html");
        }
    }

    private void openRegister() {
        Intent intent = new Intent(this, RegUI.class);
        // Started without waiting for a result, so this screen stays in the back stack under the
        // registration screen.
        startActivity(intent);
    }

    /**
     * 根据用户名和密码到后台验证用户合法性
     * 当用户名密码正确，返回时间戳。
     */
    class LoginTask extends AsyncTask<String, String, Integer> {
        /**
         * Built in onPreExecute and read in doInBackground, so each run sends the input captured
         * when it started.
         */
        private HashMap<String, Object> loginParams;

        @Override
        protected void onPreExecute() {
            // 显示进度提示
            statusText.setText(R.string.inqprogress);
            loginParams = buildLoginParams();
        }

        @Override
        protected Integer doInBackground(String... params) {
            ClientApp app = (ClientApp) getApplication();
            // Blocks the worker thread for the request. The path is the execute argument.
            ApiResponse resp = app.getApiClient().postJson(params[0], loginParams);
            if (resp == null) {
                publishProgress(getString(R.string.inqfailed));
                // Returning null lets onLoginResult tell a missing response apart from a server
                // error code.
                return null;
            }

            // Success stores the timestamp in the session, in preferences and in this user's local
            // User row.
            if (resp.isSuccess()) {
                // 响应值成功
                String timestamp = resp.getStringField("timestamp");
                // The username field is set by buildLoginParams, which onPreExecute called, so it
                // already holds the trimmed name here.
                UserSession.getInstance().setUsername(username);
                UserSession.getInstance().setLoginTime(timestamp);

                // The same two values are saved under "username" and "user_timestamp". commit
                // writes them synchronously on this worker thread.
                SharedPreferences prefs = getSharedPreferences("fenmevia", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("username", username);
                editor.putString("user_timestamp", timestamp);
                editor.commit();

                /* 更新数据库用户资料，其它信息返回后再补填 */
                try {
                    User existingUser = getHelper().getUser();
                    // getUser finds the row keyed by the session username set above, so each
                    // account has its own row; a later login changes only its timestamp and date.
                    if (existingUser == null) {
                        User newUser = new User();
                        newUser.setUsername(username);
                        newUser.setTimestamp(timestamp);
                        newUser.setLastUpdateDate(new Date());
                        getHelper().getUserDao().create(newUser);
                    } else {
                        existingUser.setTimestamp(timestamp);
                        existingUser.setLastUpdateDate(new Date());
                        getHelper().getUserDao().update(existingUser);
                    }
                } catch (SQLException ex) {
                    // A database error is only logged. The session and preferences already hold
                    // the new login, and the code is still returned.
                    Log.e("FP_YLP", ex.getMessage(), ex);
                }
            } else if (resp.getCode() == 4) {
                // 密码错误
                publishProgress(getString(R.string.wrongpassword));
            } else if (resp.getCode() == 3) {
                // 版本不兼容
                publishProgress(getString(R.string.versionNotSupport));
            } else {
                // 其它错误代码
                publishProgress(getString(R.string.loginfailed));
            }
            // The server code is returned for every response, success or not, and onPostExecute
            // passes it to onLoginResult.
            return resp.getCode();
        }

        /**
         * Description: 显示注册/登录结果，是否结束当前 activity 在 onLoginResult 中处理
         * @param result 前后台处理结果
         */
        @Override
        protected void onPostExecute(Integer result) {
            onLoginResult(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the main thread and shows the message that doInBackground published.
            statusText.setText(values[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * 生成登录请求表单
     * @return 返回表单列表
     */
    private HashMap<String, Object> buildLoginParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("rid", "2");
        params.put("version", UserSession.getInstance().getVersion());

        // This reads the EditText views, so it runs on the main thread before the request, and
        // also sets the shared username field.
        username = userEdit.getText().toString().trim();
        params.put("username", username);
        // The password is trimmed too, so leading or trailing spaces are not sent.
        params.put("password", passEdit.getText().toString().trim());
        params.put("checksum", "0");

        return params;
    }

    @Override
    public void onClick(View v) {
        // One handler serves every clickable view registered in onCreate, and it dispatches by
        // view id.
        switch (v.getId()) {
            case R.id.loginBtn:
                attemptLogin();
                break;
            case R.id.cancelBtn:
                finish();
                break;
            case R.id.lAgmTxt:
                // The agreement link and the privacy link open the same WebUI screen and differ
                // only in the first flag.
                WebUI.startWithOptions(this, false, false);
                break;
            case R.id.lPrivacyTxt:
                WebUI.startWithOptions(this, true, false);
                break;
            case R.id.regBtn:
                openRegister();
                break;
            case R.id.lAgmCbx:
                // Each click on the agreement box sets the login button's enabled state to match
                // the box's checked state.
                if (agreeCheckBox.isChecked()) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
                break;
            default:
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.login);

        statusText = findViewById(R.id.statusTxt);
        userEdit = findViewById(R.id.userEdit);
        passEdit = findViewById(R.id.passEdit);

        agreeCheckBox = findViewById(R.id.lAgmCbx);
        agreeCheckBox.setOnClickListener(this);

        agreementText = findViewById(R.id.lAgmTxt);
        agreementText.setOnClickListener(this);

        privacyText = findViewById(R.id.lPrivacyTxt);
        privacyText.setOnClickListener(this);

        loginButton = findViewById(R.id.loginBtn);
        loginButton.setOnClickListener(this);
        // Login stays disabled until the agreement box is checked.
        loginButton.setEnabled(false);

        // The same local variable is reused for the register and cancel buttons, which only need
        // the click listener.
        Button button = findViewById(R.id.regBtn);
        button.setOnClickListener(this);

        button = findViewById(R.id.cancelBtn);
        button.setOnClickListener(this);
    }

}
