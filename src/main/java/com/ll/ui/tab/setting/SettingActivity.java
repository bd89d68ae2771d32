package com.ll.ui.tab.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.ll.App;
import com.ll.R;
import com.ll.manager.NewMessageIconManager;
import com.ll.manager.UserHistoryManager;
import com.ll.model.BusinessUser;
import com.ll.ui.LoginActivity;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.frameworks.WebActivity;
import com.ll.ui.tab.TabActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.persistence.binary.InFileBigInputStreamObjectPersister;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.soldavio.model.User;
import com.soldavio.network.VideoNetworkService;
import com.soldavio.storage.UserStorage;
import com.soldavio.ui.InviteContactsActivity;
import com.soldavio.ui.QueryActivity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

import roboguice.util.temp.Strings;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    final static private int REQ_SET_PASSWORD = 1;
    final static private int REQ_RESET_PASSWORD = 2;
    @InjectView(R.id.imageButtonChangePassword)
    Button imageButtonChangePassword;
    private TextView textViewVersion;
    private Button buttonClearCach;
    private Button buttonInviteContacts;

    public static long getDirSize(File dir) {
        if (dir == null) {
            return 0;
        }
        if (!dir.isDirectory()) {
            return 0;
        }
        long dirSize = 0;
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                dirSize += file.length();
            } else if (file.isDirectory()) {
                dirSize += file.length();
                dirSize += getDirSize(file); // 递归调用继续统计
            }
        }
        return dirSize;
    }

    /**
     * 删除指定目录下文件及目录
     *
     * @param folderPath 文件夹完整绝对路径
     */
    public static void delFolder(String folderPath) {
        try {
            delAllFile(folderPath); // 删除完里面所有内容
            new File(folderPath).delete(); // 删除空文件夹
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除指定文件夹下所有文件
     *
     * @param path 文件夹完整绝对路径
     */
    public static boolean delAllFile(String path) {
        boolean flag = false;
        File file = new File(path);
        if (!file.exists()) {
            return flag;
        }
        if (!file.isDirectory()) {
            return flag;
        }
        String[] tempList = file.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
            if (path.endsWith(File.separator)) {
                temp = new File(path + tempList[i]);
            } else {
                temp = new File(path + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            if (temp.isDirectory()) {
                delAllFile(path + "/" + tempList[i]);// 先删除文件夹里面的文件
                delFolder(path + "/" + tempList[i]);// 再删除空文件夹
                flag = true;
            }
        }
        return flag;
    }

    public static void actionSetting(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    private static final String EXTRA_ISCOMPANY = "isCompany";

    private boolean isCompany = false;

    public static void actionSetting(Context context, boolean isCompany) {
        Intent intent = new Intent(context, SettingActivity.class);
        intent.putExtra(EXTRA_ISCOMPANY, isCompany);
        context.startActivity(intent);
    }

    private void ensureIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_ISCOMPANY)) {
            isCompany = intent.getBooleanExtra(EXTRA_ISCOMPANY, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureIntent();
        setContentView(R.layout.setting_activity);
        ButterKnife.inject(this);

        buttonClearCach = findView(R.id.buttonClearCach);
        buttonInviteContacts = findView(R.id.buttonInviteContacts);
        textViewVersion = findView(R.id.textViewVersion);

        if (isCompany) {
            buttonClearCach.setVisibility(View.GONE);
            buttonInviteContacts.setVisibility(View.GONE);
            imageButtonChangePassword.setVisibility(View.GONE);
        } else {
            updateCacheSize();

            buttonClearCach.setOnClickListener(this);

            User user = UserStorage.get().loadUser();
            if (TextUtils.isEmpty(user.password)) {
                imageButtonChangePassword.setVisibility(View.GONE);
            }
        }
        buttonInviteContacts.setVisibility(View.GONE);

        try {
            String versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            textViewVersion.setText(String.format(textViewVersion.getText().toString(), versionName));
        } catch (PackageManager.NameNotFoundException e) { /* Ignore */ }
    }

    @OnClick({R.id.buttonRate, R.id.buttonFeedback, R.id.buttonAbout, R.id.imageButtonLogout, R.id.imageButtonChangePassword, R.id.buttonInviteContacts})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonRate:
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())), "选择应用"));
                break;
            case R.id.buttonInviteContacts:
                InviteContactsActivity.actionInvite(this);
                break;
            case R.id.buttonFeedback:
                QueryActivity.actionFeedback(this);
                break;
            case R.id.buttonAbout:
                WebActivity.actionViewUrl(this, "http://mobile.app.example/static/about/index.html", "关于我们");
                break;
            case R.id.buttonClearCach:
                performClearCache();
                break;
            case R.id.imageButtonChangePassword:
                performChangePassword();
                break;
            case R.id.imageButtonLogout:
                new AlertDialog.Builder(this).setMessage("确认要退出吗?").setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onLogout();
                    }
                }).setNegativeButton("取消", null).show();
                break;
        }
    }

    private void performChangePassword() {
        User user = UserStorage.get().loadUser();
        if (user != null) {
            PasswordResetActivity.actionPasswordChangeForResult(this, user.mobile, REQ_RESET_PASSWORD);
        }
    }

    public void onLogout() {
        if (isCompany) {
            BusinessUser user = UserStorage.get().loadBusinessUser();
            if (user != null) {
                UserHistoryManager.getInstance().saveBusinessUser(user._id, user);
            }
            NewMessageIconManager.getInstance().clearAll();
            performLogout();
        } else {
            User user = UserStorage.get().loadUser();
            UserHistoryManager.getInstance().saveUser(user._id, user);
            NewMessageIconManager.getInstance().clearAll();
            if (TextUtils.isEmpty(user.password)) {
                PasswordSetActivity.actionPasswordSetForResult(this, user.mobile, REQ_SET_PASSWORD);
            } else {
                performLogout();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_SET_PASSWORD:
                if (resultCode == Activity.RESULT_OK) {
                    performLogout();
                }
                break;
            case REQ_RESET_PASSWORD:
                if (resultCode == Activity.RESULT_OK) {
                    toast("修改密码成功");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void performLogout() {
        if (isCompany) {
            UserStorage.get().saveBusinessUser(null);
            UserStorage.get().saveCompany(null);
            EventBus.getDefault().post(new LoginActivity.LogoutEvent());
            finish();
            if (TabActivity.instance != null) {
                TabActivity.instance.finish();
            }

            LoginActivity.actionLogin(getActivity(), null);
        } else {
            UserStorage.get().saveUser(null);
            EventBus.getDefault().post(new LoginActivity.LogoutEvent());
            finish();
            if (TabActivity.instance != null) {
                TabActivity.instance.finish();
                TabActivity.actionStart(getActivity());
            }
        }
    }

    private void updateCacheSize() {
        InFileBigInputStreamObjectPersister persister = null;
        try {
            persister = VideoNetworkService.getPersister();
        } catch (CacheCreationException e) {
            e.printStackTrace();
        }
        long videoCacheSize = 0;
        if (persister != null) {
            List<Object> keys = persister.getAllCacheKeys();
            for (Object key : keys) {
                File file = persister.getCacheFile(key);
                videoCacheSize += file.length();
            }
        }

        String[] total = formatFileSize(videoCacheSize + getDirSize(ImageLoader.getInstance().getDiskCache().getDirectory()));
        if (buttonClearCach != null) {
            buttonClearCach.setText("清除缓存 " + Strings.join(" ", total));
        }
    }

    private void performClearCache() {
        ImageLoader.getInstance().clearDiskCache();
        try {
            InFileBigInputStreamObjectPersister persister = VideoNetworkService.getPersister();
            persister.removeAllDataFromCache();
        } catch (CacheCreationException e) {
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        App.getInstance().clearTempDir();
        toast("已清除缓存");
        updateCacheSize();
    }

    public static String[] formatFileSize(long size) {
        String unit = "";
        double value = size;
        if (value >= 1024) {
            unit = "KB";
            value = value / 1024;
            if (value >= 1024) {
                unit = "MB";
                value = value / 1024;
            }
        }

        DecimalFormat df = new DecimalFormat("0.00");

        df.setGroupingSize(3);

        String fileSizeString = df.format(value);
        return new String[]{fileSizeString, unit};
    }
}
