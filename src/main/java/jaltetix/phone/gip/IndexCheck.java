/*
 * Runs the launch screen. Once the runtime permissions are granted, or at once on older Android,
 * it reads saved settings, places the progress widgets and records the screen size. It then starts
 * a background thread that copies the bundled assets tree to external storage when the local
 * folder is missing, the version code has grown, delete_folder is set, or no copy has yet
 * finished. The thread reports to the main thread through a Handler with message codes 1 to 5, and
 * it stores COPY_FILE_STATE when it is done. A delayed check then opens the grid home page or the
 * tab activity, with Guide in front of it when showGuide is set. When the network is up and LBS is
 * on, a sync task replaces the stored KeepSiteInfo rows with the fetched branches.
 */
package jaltetix.phone.gip;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import jaltetix.phone.branch.BranchInfo;
import jaltetix.phone.branch.KeepSiteInfoDao;
import jaltetix.phone.branch.KeepSiteInfoSyncTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.utils.FileDeleter;
import jaltetix.phone.utils.PermissionHelper;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class IndexCheck extends Activity {
    /**
     * Starts as COPY_FILE_STATE in init. The copy thread forces it to true when the folder is
     * missing, the version code is newer or delete_folder is set, and only then copies.
     */
    private boolean needCopy;
    private ProgressBar progressBar;
    private ProgressBar circleProgressBar;
    /**
     * Count of files copied so far. Only handler case 2 increments it, on the main thread.
     */
    private int progressCount = 0;
    /**
     * Taken from AppConfig.assetsFileCount in init and used as the divisor for the progress
     * percentage.
     */
    private int totalCount;
    private Context context;
    /**
     * Cleared by copyFile on any exception. Once it is false, copyAssets neither copies nor
     * descends any further, and the thread stores COPY_FILE_STATE as true so that the next launch
     * copies again.
     */
    private boolean copySuccess = true;
    SharedPreferences prefs;
    private String stateKey = "COPY_STATE";
    /**
     * Version code stored under APP_VERSION by the last launch that saw a newer one. It is 0 when
     * nothing has been stored, so a first run compares 0 with the current version code.
     */
    private int savedVersion = 0;
    private PermissionHelper permissionHelper;
    /** 取得最新最低站點的 task */
    KeepSiteInfoSyncTask locationTask;

    /**
     * On API 23 and above, init waits for onRequestPermissionsResult unless all four permissions
     * are already held. Below API 23 the permissions come from install time, so init runs at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.logDebug("onCreate");
        setContentView(R.layout.index_check);

        // Setup Crashlytics
        Crashlytics crashlyticsKit = new Crashlytics();
        io.fabric.sdk.android.Fabric.with(this, crashlyticsKit);

        // 申請權限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionHelper = new PermissionHelper(this, null);
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            // 有未通過的權限
            if (permissionHelper.requestPermissions(permissions)) {}
            // 全部通過
            else init();
        } else init();
    }

    /**
     * Must run only once per launch, from onCreate or from the permission callback, because it
     * starts copyThread and a Thread can be started only once.
     */
    private void init() {
        prefs = getSharedPreferences("USER_SETTING", MODE_PRIVATE);
        // Defaults to true, so a fresh install and a launch after a failed copy both begin by
        // expecting a copy.
        needCopy = prefs.getBoolean("COPY_FILE_STATE", true);
        AppConfig.logDebug("recordCopyFileState:" + needCopy);

        try {
            // If the package lookup fails, AppConfig.appVersion keeps its old value and startup
            // goes on.
            AppConfig.appVersion = this.getApplicationContext().getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // 安裝程式頁版型調整
        if (this.getApplicationContext().getString(R.string.assets_folder).equalsIgnoreCase("gip_sef")) {
            // 取得螢幕寬與高
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenHeight = dm.heightPixels;
            // 可調整版型位置
            // 需要修改 RelativeLayout 特定 View 位置的才派上用場
            double ratio = 2.77;
            // For example, a 1920 px tall screen gives 1920 / 2.77 ≈ 693.1, which rounds to a top
            // margin of 693 px.
            int marginTop = (int) Math.round(screenHeight / ratio);

            // 如果 needCopy true 代表需要複製檔案，進度條改於中間
            if (needCopy) {
                // 取得進度條
                ProgressBar barLinear = (ProgressBar) findViewById(R.id.progress_bar);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) barLinear
                        .getLayoutParams();
                // 調整位置 下移 marginTop px
                layoutParams.setMargins(0, marginTop, 0, 0);
                barLinear.setLayoutParams(layoutParams);
                // 取得圓圈圈
                ProgressBar barCircle = (ProgressBar) findViewById(R.id.progress_circle_bar);
                barCircle.setVisibility(View.INVISIBLE);
            }
            // 如果 needCopy false 代表不需要複製檔案，圓圈圈改於中間
            else {
                // 取得圓圈圈
                ProgressBar barCircle = (ProgressBar) findViewById(R.id.progress_circle_bar);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) barCircle
                        .getLayoutParams();
                // 調整位置 下移 marginTop px
                // 下修個二十
                marginTop = marginTop - 20;
                layoutParams.setMargins(0, marginTop, 0, 0);
                barCircle.setLayoutParams(layoutParams);
                // 取得 讀取中 Text View
                TextView textView = (TextView) findViewById(R.id.progress_bar_text);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                // The loading text is put below the circle, since in this branch the circle is the
                // indicator that stays visible.
                params.addRule(RelativeLayout.BELOW, R.id.progress_circle_bar);
                textView.setLayoutParams(params);
            }
        }

        // Read before copyThread starts, because the thread compares this value with the current
        // version code.
        savedVersion = prefs.getInt("APP_VERSION", 0);
        AppConfig.logDebug("version:" + savedVersion);
        // Set before copyThread starts. The thread uses it for the version code and resources, and
        // handler case 1 uses it to load the background drawable.
        context = this;

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // IndexPage reads the screen size the same way.
        AppConfig.screenHeight = metrics.heightPixels;
        AppConfig.screenWidth = metrics.widthPixels;
        AppConfig.initialize(this);
        totalCount = AppConfig.assetsFileCount;
        // GCM registration: GCMIntentService.onRegistered sends the new id to the push server
        if ("true".equals(AppConfig.openGcm) && GCMRegistrar.getRegistrationId(this).equals("")) {
            GCMRegistrar.register(this, AppConfig.getGcmSenderId());
        }
        AppConfig.logDebug("" + AppConfig.screenHeight);
        AppConfig.logDebug("" + AppConfig.screenWidth);

        // 先取得 MenuConfig，再依登入狀態切換頁面
        final Handler menuCheckHandler = new Handler();
        // The 500 ms delay is shorter than the copy thread's 1000 ms sleep. While a first copy
        // runs, the check is put off by 500 ms at a time: the copy thread sets the guide flag
        // read below when the copy is done.
        menuCheckHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once COPY_FILE_STATE is false, whether from an earlier successful copy or from
                // this thread, the check goes ahead even while the thread is still running.
                if (copyThread.isAlive() && prefs.getBoolean("COPY_FILE_STATE", true)) {
                    menuCheckHandler.postDelayed(this, 500);
                    return;
                }
                ConfigLoader conf = ConfigLoader.getInstance();
                Element menuElement = conf.getRootElement(getApplicationContext());
                MenuConfig menuConfig = MenuConfig.getInstance();
                AppConfig.logDebug("" + menuConfig.displayGridHome);

                // A tapped push notification goes on to the tabs, which open its target.
                if (menuConfig.displayGridHome.toString().equals("false")
                        || "notification".equalsIgnoreCase(getIntent().getAction())) {
                    // goto MainActivity
                    AppConfig.logDebug("false");
                    // menuId ends as the id of the first element child of the last Menu node that
                    // has one. The inner break leaves only that node's loop, so later Menu nodes
                    // overwrite earlier ones. With no such child, menuId stays null.
                    String menuId = null;
                    NodeList menuNodes = menuElement.getElementsByTagName("Menu");  // GIP menu節點
                    for (int i = 0; i < menuNodes.getLength(); i++) {
                        Element n = (Element) menuNodes.item(i);
                        NodeList tabList = n.getChildNodes();
                        for (int j = 0; j < tabList.getLength(); j++) {
                            Node item = tabList.item(j);
                            if (item.getNodeType() == Node.ELEMENT_NODE) {
                                Element tab = (Element) item;
                                menuId = tab.getAttribute("id");
                                break;
                            }
                        }
                    }
                    gotoMainActivity(menuId);
                } else {
                    // goto IndexPage
                    AppConfig.logDebug("true");
                    Intent intent = new Intent();
                    intent.setClass(IndexCheck.this, IndexPage.class);
                    // finish takes this launch screen off the back stack, so Back from the grid
                    // page does not return here.
                    IndexCheck.this.startActivity(intent);
                    finish();
                }
            }
        }, 500);

        // start copy tasks
        copyThread.start();

        // 取得最新最低站點
        if (AppConfig.isNetworkAvailable(IndexCheck.this)){
            // The isOpenLBS resource must equal "true", in any case, before branch data is
            // fetched.
            String isOpenLBS = getResources().getString(R.string.isOpenLBS);
            if (isOpenLBS.equalsIgnoreCase("true")){
                // task
                locationTask = new KeepSiteInfoSyncTask(this);
                TaskListener listener = new TaskListener()
                {
                    @Override
                    public void onComplete() {
                        // A null status or "fail" keeps the stored KeepSiteInfo rows. Otherwise a
                        // non-null branch list replaces them.
                        if ( locationTask.status != null && !locationTask.status.equals("fail")) {
                            List<BranchInfo> branchsList = locationTask.branches;
                            if (branchsList != null) {
                                KeepSiteInfoDao mgr = new KeepSiteInfoDao(IndexCheck.this);

                                // delete keep site info if data size > 0
                                if (mgr.countBranches()>0){
                                    try {
                                        mgr.database.delete("KeepSiteInfo", null, null);
                                    } catch (Exception e) {
                                    } finally {
                                        SQLiteDatabase.releaseMemory();
                                    }
                                }

                                // Each branch becomes one KeepSiteInfo row. An insert error is
                                // swallowed and the loop moves on to the next branch.
                                for (int i = 0; i < branchsList.size(); i++) {
                                    BranchInfo b = branchsList.get(i);
                                    ContentValues values = new ContentValues();
                                    values.put("name", b.name);
                                    values.put("district", b.district);
                                    values.put("strokeCount", b.strokeCount);
                                    values.put("keepsiteId", b.keepsiteId);
                                    values.put("longitude", b.longitude);
                                    values.put("latitude", b.latitude);
                                    values.put("address", b.address);
                                    values.put("tel", b.tel);
                                    values.put("period", b.period);
                                    try {
                                        if (mgr.database.insertOrThrow("KeepSiteInfo", null, values) != -1L) {
                                            mgr.database.setTransactionSuccessful();
                                        }
                                    } catch (Exception e) {
                                    } finally {
                                        SQLiteDatabase.releaseMemory();
                                    }
                                }
                            }
                        }
                    }
                };

                // The listener is added before execute, so it is in place when the task completes.
                locationTask.callbacks.add(listener);
                locationTask.execute();
            }
        }


        // Shortcut badges for versions before Android 8.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            ShortcutBadger.removeCount(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 如果回復碼是PERMISSION_REQUEST_CODE，那就代表這是要求權限的回復
        if (requestCode == PermissionHelper.REQUEST_CODE) {
            // A false result leads to init. A true result shows a dialog whose only button kills
            // the process, so the app does not go on without these permissions.
            if (!permissionHelper.requestPermissionsResult(permissions, grantResults)) {
                init();
            } else {
                new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage("請先提供權限才能使用App完整功能")
                        .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                android.os.Process.killProcess(android.os.Process.myPid());//關閉程式
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Mirrors an asset path recursively under the external storage root. An entry with no children
     * is treated as a file and handed to copyFile. Any other entry becomes a directory: each child
     * is visited, then a .nomedia marker is written into it.
     */
    private void copyAssets(String path) {
        AssetManager assetManager = this.getAssets();
        String[] files = null;
        try {
            files = assetManager.list(path);
            if (files.length == 0) {
                AppConfig.logDebug(path);
                File myFile = new File(Environment.getExternalStorageDirectory() + "/" + path);
                if (copySuccess) {
                    //remove old file
                    if (myFile.isFile())
                        myFile.delete();
                    copyFile(path);
                }
            } else {
                String dir = Environment.getExternalStorageDirectory() + "/" + path;
                File myFile = new File(dir);
                if (!myFile.exists()) {
                    // mkdir creates only this one level. Its parents already exist because each
                    // directory is created before its children are visited, starting from
                    // assetsFolder.
                    myFile.mkdir();
                }

                for (String file : files) {
                    if (copySuccess) {
                        String filepath = path + "/" + file;
                        copyAssets(filepath);
                    }
                }
                try {
                    // A .nomedia file holding one space byte makes the media scanner skip this
                    // folder's images. Write errors are ignored.
                    String nomedia = dir + "/.nomedia";
                    FileOutputStream fos = new FileOutputStream(nomedia);
                    byte[] space = new byte[]{32};
                    fos.write(space, 0, 1);

                    fos.flush();
                    fos.close();

                } catch (Exception e) {
                }

                // An empty test.txt is created in the app's private files directory if it is
                // absent, once for each directory processed.
                File testFile = getFileStreamPath("test.txt");
                if (!testFile.exists()) {
                    testFile.createNewFile();
                }

            }
        } catch (IOException e) {
            // An I/O error here does not touch copySuccess. Only copyFile clears it.
            AppConfig.showToast(this, e.getMessage());
            AppConfig.logDebug("I/O Exception:" + e);
        }
    }

    /**
     * Streams one asset to the same relative path under external storage in 1024 byte chunks, then
     * posts code 2 to move the progress bar. Any exception clears copySuccess and posts code 5
     * instead, which marks the copy as pending again and shows the no-space toast.
     */
    private void copyFile(String file) {
        AssetManager assetManager = this.getAssets();
        try {
            InputStream in = assetManager.open(file);
            String newFileName = Environment.getExternalStorageDirectory() + "/" + file;
            OutputStream out = new FileOutputStream(newFileName);
            byte[] buffer = new byte[1024];

            int read;

            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
            Message m = new Message();
            m.what = 2;
            handler.sendMessage(m);
        } catch (Exception e) {
            copySuccess = false;
            Message m = new Message();
            m.what = 5;
            handler.sendMessage(m);
            AppConfig.logDebug("Exception:" + e.getMessage());
        }

    }

    /**
     * Runs once per launch. It posts code 1 for the background image, subscribes to the
     * all-devices topic when FCM is on, and sleeps one second. Only if external storage is mounted
     * does it decide whether to copy, copy, and store COPY_FILE_STATE. A single catch around the
     * body only prints the stack trace.
     */
    private Thread copyThread = new Thread(new Runnable()
    {
        public void run()
        {
            try
            {
                Message m = new Message();
                m.what = 1;
                handler.sendMessage(m);

                // 订阅全部装置频道，以接收全部装置的信息
                if(AppConfig.openFcm) {
                    String allDeviceChannel = getString(R.string.all_devices_channel);

                    FirebaseMessaging.getInstance().subscribeToTopic(allDeviceChannel);
                    FirebaseInstanceId.getInstance().getToken();
                }

                SystemClock.sleep(1000L);
                // Without mounted storage nothing is copied, and COPY_FILE_STATE keeps its stored
                // value.
                if (AppConfig.isExternalStorageMounted()) {
                    AppConfig.logDebug("start");
                    AppConfig.logDebug("" + totalCount);
                    String localPath = Environment.getExternalStorageDirectory() + "/" + AppConfig.assetsFolder;
                    File file = new File(localPath);

                    Message msgs = new Message();
                    msgs.what = 4;
                    handler.sendMessage(msgs);

                    if(!file.isDirectory())
                        needCopy = true;

                    // The new version code is saved before copying, so a copy that fails is
                    // retried through COPY_FILE_STATE and not through this check. For example, a
                    // saved 0 against a current 12 forces a copy and stores 12.
                    if (savedVersion < AppConfig.getVersionCode(context))
                    {
                        needCopy = true;
                        int version = AppConfig.getVersionCode(context);
                        prefs.edit().putInt("APP_VERSION", version).commit();
                    }
                    // While this resource is "true", the local folder is wiped and copied again on
                    // every launch.
                    if(getString(R.string.delete_folder).equals("true"))
                    {
                        if (file.isDirectory())
                        {
                            boolean deleteDirectory = FileDeleter.deleteRecursively(file);
                            AppConfig.logDebug(String.valueOf(deleteDirectory));
                        }
                        needCopy = true;
                    }
                    if (needCopy)
                    {
                        // Code 3 is posted before copyAssets, so the handler sets progressBar
                        // before any code 2 arrives.
                        m = new Message();
                        m.what = 3;
                        handler.sendMessage(m);
                        copyAssets(AppConfig.assetsFolder);
                        // showGuide depends only on the resource here and not on copySuccess.
                        if(context.getResources().getBoolean(R.bool.should_display_guide))
                            AppConfig.showGuide=true;
                    }
                    // copySuccess is still true when no copy was needed, so COPY_FILE_STATE
                    // becomes false and later menu checks do not wait for the thread.
                    if(copySuccess){
                        prefs.edit().putBoolean("COPY_FILE_STATE", false).commit();
                    }else{
                        prefs.edit().putBoolean("COPY_FILE_STATE", true).commit();
                    }

                    AppConfig.logDebug("end");
                    // Writes a one-space marker file at the top of the local assets folder. Any
                    // failure is absorbed by the outer catch.
                    String newFileName = localPath + "/.Nomedia";
                    FileOutputStream fos = new FileOutputStream(newFileName);
                    byte[] space = new byte[]{32};
                    fos.write(space, 0, 1);

                    fos.flush();
                    fos.close();

                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    });

    /**
     * Built on the main thread with the no-argument constructor, so it handles messages on the
     * main looper. Codes 1 to 5 are posted only by copyThread and copyFile.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 2: // one file copied
                progressCount++;

                // Integer division. For example, 37 files copied out of 150 gives 37 * 100 / 150 =
                // 24 percent.
                int percent = progressCount * 100 / totalCount;
                progressBar.setProgress(percent);
                AppConfig.logDebug(progressCount + "," + percent);

                break;

            case 1: // background image
                String imageName = "images/bg01.png";

                ImageView iv = (ImageView) findViewById(R.id.bg);
                iv.setImageDrawable(AppConfig.loadDrawable(context, imageName));
                break;

            case 3: // show progress bar
                // The bar starts at progressCount, which is still 0 at this point, because code 2
                // is only posted after this message.
                progressBar = (ProgressBar)findViewById(R.id.progress_bar);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progressCount);
                break;

            case 4: // hide circle progress bar
                circleProgressBar = (ProgressBar)findViewById(R.id.progress_circle_bar);
                circleProgressBar.setVisibility(View.INVISIBLE);
                break;

            case 5: // no space alert
                // show alert
                AppConfig.logDebug("!false");
                // Storing true makes the next launch copy again and makes the menu check wait
                // while the thread is alive.
                prefs.edit().putBoolean("COPY_FILE_STATE", true).commit();
                AppConfig.showToast(context, getString(R.string.sdcard_no_space));
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    protected void onDestroy()
    {
        super.onDestroy();
        AppConfig.logDebug("onDestroy");
        stopHandler();
    }

    /**
     * Back finishes this screen. Every key, Back or not, is reported as handled, because true is
     * always returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppConfig.logDebug("onKeyDown");

            finish();
        }
        return true;
    }

    public void finish(){
        AppConfig.logDebug("finish");
        super.finish();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        stopHandler();
    }

    /**
     * A launch from a push notification gets the action NOTIFICATION with TARGET_ID, TARGET_TYPE
     * and MESSAGE copied over. Any other launch gets a plain intent. Either way, the menu id and
     * position 0 go into the extras. Errors from starting the activity are swallowed.
     */
    private void gotoMainActivity(String menuId) {
        Intent i = null;
        if(this.getIntent().getAction()!=null) {

            if (this.getIntent().getAction().equalsIgnoreCase("notification")) {
                i = new Intent("NOTIFICATION");

                i.putExtra("TARGET_ID", this.getIntent().getStringExtra("TARGET_ID"));
                i.putExtra("TARGET_TYPE", this.getIntent().getStringExtra("TARGET_TYPE"));
                i.putExtra("MESSAGE", this.getIntent().getStringExtra("MESSAGE"));

            }else {
                i = new Intent();
            }
        }else{
            i = new Intent();
        }
        
        Bundle b = new Bundle();
        b.putString("id", menuId);
        b.putInt("position", 0);

        try
        {
                // showGuide is set by the copy thread only when a copy ran and
                // should_display_guide is true. Guide is then told, through StartActivity, which
                // activity to open after it.
                if(AppConfig.showGuide){
                    b.putString("StartActivity", "MainTabActivity");
                    i.putExtras(b);
                    i.setClass(IndexCheck.this, Guide.class);
                    IndexCheck.this.startActivity(i);
                    finish();
                }else{                                    
                    i.putExtras(b);
                    i.setClass(IndexCheck.this, MainTabActivity.class);
                    IndexCheck.this.startActivity(i);
                    finish();
                }
        } catch (Exception e)
        {
        }
    }

    private void stopHandler()
    {
        // removeCallbacks drops only copyThread posts queued on handler. It does not stop the
        // running thread or menuCheckHandler's pending check.
        handler.removeCallbacks(copyThread);
    }
}
