/*
 * Shows the signed-in user's card code as a QR code or a CODE_128 barcode built from UserSession
 * data. onCreateView waits for the first layout pass, so showCode can size the image from
 * mainLayout's measured width and height. showCode disables the main tabs, starts a
 * ConfigNoAccountTask, draws the code, may start a countdown that closes the screen when time runs
 * out, and raises window brightness to full. onDestroy undoes these steps, and paused keeps the
 * countdown from touching the back stack after state has been saved.
 */
package jaltetix.phone.targettype.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jaltetix.phone.branch.Md5Util;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.task.ConfigNoAccountTask;
import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.utils.QrCodeEncoder;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public final class QrCodeFragment extends Fragment {

    boolean useReaderCode;
    protected String needLogin;
    protected UserSession userInfo;
    protected ConfigNoAccountTask loadTask;
    private RelativeLayout mainLayout;
    private boolean useHyLibAlgorithm;
    /**
     * Seconds the code stays on screen; 0 means no countdown unless
     * R.integer.timeLimitDynamicInSecond replaces it in showCode.
     */
    private int timeLimit;
    private String displayMode;
    private TextView countDownText;
    private Handler countDownHandler;
    private TimerTask countDownTask;
    private Timer countDownTimer;
    private Date startTime;
    /**
     * System brightness read by setBrightness just before it changes the window brightness;
     * onDestroy passes it back in.
     */
    private int originalBrightness;
    private ImageView logoView;
    private String titleText;
    private View rootView;
    /**
     * onSaveInstanceState 之後為 true，此時不再操作返回堆疊.
     */
    private boolean paused = false;

    /**
     * 增加字串長度為2位數
     */
    private static String twoDigits(long n) {
        // For example, 7 gives "07" and 42 gives "42".
        return (n < 10) ? "0" + n : String.valueOf(n);
    }

    /**
     * Arguments are required. The title comes from AppConfig.textKey with "title" as fallback, and
     * a missing "timeLimitInSecond" leaves timeLimit at 0.
     */
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        needLogin = bundle.getString(AppConfig.needLoginKey);
        titleText = bundle.getString(AppConfig.textKey);
        if (titleText == null) {
            titleText = bundle.getString("title");
        }
        userInfo = UserSession.getInstance();
        // 使用另一個借書證號碼演算法
        useHyLibAlgorithm = getActivity().getResources().getBoolean(R.bool.useHyLibAlgorithmForLibraryCard);
        // 以讀者代碼產生條碼
        useReaderCode = getActivity().getResources().getBoolean(R.bool.useReaderCodeToEncode);

        timeLimit = bundle.getInt("timeLimitInSecond", 0);
        displayMode = bundle.getString(AppConfig.libraryCardFormatKey);
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 設定 ActionBar 標題
        AppConfig.resetActionBarTitle(getActivity(), titleText);
        // Clears any views left in the container before this layout is added.
        container.removeAllViews();
        rootView = inflater.inflate(R.layout.hylib_my_qrcode, container, false);
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainLayout);
        countDownText = (TextView) rootView.findViewById(R.id.txt_count_down);
        // Hidden when no limit was passed; showCode may show it again when a configured limit
        // applies.
        if (timeLimit == 0) {
            countDownText.setVisibility(View.GONE);
        }
        logoView = (ImageView) rootView.findViewById(R.id.logoIV);
        if (getResources().getBoolean(R.bool.showBarcodeLogo)) {
            logoView.setVisibility(View.VISIBLE);
        }
        // 透過訂閱Layout全域變化，測量mainLayout的寬高
        mainLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs once the layout has a real size, because showCode reads
                        // mainLayout's width and height; removing the listener keeps the code from
                        // being redrawn on later layout passes.
                        showCode();
                        // 移除監聽器
                        mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
        return rootView;
    }

    // 在代碼後加上時間與檢查碼
    private static String encodeCode(String code) {
        // Appends "~~" and the current time, then computes a 4-digit check over the Base64 form of
        // that text. Each byte before the first newline in the Base64.DEFAULT output is weighted
        // by one of the ten primes in n, chosen by index mod 10, so byte 12 uses 19. The sum is
        // taken mod 10000 and left-padded with zeros, so 123456 gives "3456" and 87 gives "0087".
        Date now = new Date();
        code += "~~" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                Locale.TAIWAN).format(now);
        byte[] byteArray = Base64.encode(code.getBytes(), Base64.DEFAULT);
        int[] n = {13, 17, 19, 23, 29, 31, 37, 41, 43, 47};
        int sum = 0;
        for (int i = 0; i < byteArray.length && byteArray[i] != '\n'; i++) {
            sum += byteArray[i] * n[i - 10 * (i / 10)];
        }
        String strSum = String.valueOf(sum % 10000);
        while (strSum.length() < 4) {
            strSum = '0' + strSum;
        }
        return code + ";;" + strSum;
    }

    protected final void showCode() {
        // Tabs stay disabled until onDestroy turns them back on.
        MainTabActivity.setTabsEnabled(false);
        String noAccountApi = "ReaderOperationsModel:openDigitalLibraryCard";
        // When account is null, the text "null" is appended as the id.
        noAccountApi += "&id=" + (UserSession.getInstance().account == null ? null : URLEncoder.encode(UserSession.getInstance().account));
        // The task result is not used, and the code below is drawn without waiting for it.
        loadTask = new ConfigNoAccountTask(getActivity(), noAccountApi);
        loadTask.execute();
        int w = mainLayout.getWidth();
        int h = mainLayout.getHeight();
        // h becomes the shorter side, so the code fits a square area: a 1080 by 1600 layout gives
        // h = 1080, which yields an 810-pixel QR code or a 1080 by 540 barcode.
        if (w < h) {
            h = w;
        }
        TextView txtLoggedInUser = (TextView) rootView.findViewById(R.id.txtLoggedInUser);
        String userName;
        if (!TextUtils.isEmpty(UserSession.getInstance().displayName)) {
            userName = UserSession.getInstance().displayName;
        } else {
            userName = UserSession.getInstance().userName;
        }
        String readerId;
        if (useReaderCode) {
            // The label prefers displayReaderCode and displayName, while the barcode below uses
            // readerCode or account directly.
            if (!TextUtils.isEmpty(UserSession.getInstance().displayReaderCode)) {
                readerId = UserSession.getInstance().displayReaderCode;
            } else {
                readerId = UserSession.getInstance().readerCode;
            }
        } else {
            readerId = UserSession.getInstance().account;
        }
        txtLoggedInUser.setText(readerId + "(" + userName + ")");

        // 有些學校圖書館是使用條碼掃描，這邊若有需要，則增加條碼顯示
        if ("barcode".equals(displayMode)) {
            com.google.zxing.BarcodeFormat barcodeType = com.google.zxing.BarcodeFormat.CODE_128;
            String barcodeText;
            if (useReaderCode) {
                barcodeText = userInfo.readerCode;
            } else {
                barcodeText = userInfo.account;
            }
            // With no text, no barcode is drawn and the image view keeps the visibility set in its
            // layout.
            if (!TextUtils.isEmpty(barcodeText)) {
                Bitmap qrCodeBitmap = encodeBarcode(barcodeText, barcodeType, h, h / 2);
                ImageView qrView = (ImageView) rootView.findViewById(R.id.image_barcode);
                qrView.setImageBitmap(qrCodeBitmap);
                qrView.setVisibility(View.VISIBLE);
            }

        } else {
            // 預設為QR Code
            String encodeCode;
            if (useHyLibAlgorithm) {
                // 以日期與帳號產生 hkey
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                String date = sdf.format(Calendar.getInstance().getTime());
                String str = "HYAPP" + date + userInfo.account;
                String hkey = Md5Util
                        .md5Hex(
                                (getActivity().getResources().getString(
                                        R.string.hash_header)
                                        + date + userInfo.account).getBytes()).substring(0, 8);
                str += hkey;
                encodeCode = str;
            } else {
                // Otherwise the account goes through encodeCode, which adds a timestamp and check
                // digits.
                encodeCode = encodeCode(userInfo.account);
            }
            if (!TextUtils.isEmpty(encodeCode)) {
                com.google.zxing.BarcodeFormat qrCodeBarcodeType = com.google.zxing.BarcodeFormat.QR_CODE;
                int qrCodeSize = h;
                // The QR code takes three quarters of the shorter side.
                qrCodeSize = qrCodeSize * 3 / 4;
                new QrCodeEncoder(encodeCode, "TEXT_TYPE", qrCodeSize);
                Bitmap qrCodeBitmap = encodeBarcode(encodeCode, qrCodeBarcodeType, qrCodeSize, qrCodeSize);
                ImageView qrView = (ImageView) rootView.findViewById(R.id.imageQRCode);
                qrView.setImageBitmap(qrCodeBitmap);
                qrView.setVisibility(View.VISIBLE);
            }
        }
        // When txtCountDownNotShow is true the countdown is off entirely, so the screen never
        // closes on its own. Otherwise a nonzero timeLimitDynamicInSecond replaces the passed
        // limit, and a positive timeLimit starts the countdown with its own value.
        boolean txtCountDownNotShow = getActivity().getResources().getBoolean(R.bool.txtCountDownNotShow);
        // 設定值不為 0 時，以此秒數取代傳入的 timeLimitInSecond
        int timeLimitDynamicInSecond = getActivity().getResources().getInteger(R.integer.timeLimitDynamicInSecond);
        if (!txtCountDownNotShow) {
            if (timeLimitDynamicInSecond != 0) {
                this.timeLimit = timeLimitDynamicInSecond;
                countDownText.setVisibility(View.VISIBLE);
                startCountDown();
            } else if (timeLimit > 0) {
                countDownText.setVisibility(View.VISIBLE);
                // 開始倒數計時
                startCountDown();
            } else {
                countDownText.setVisibility(View.GONE);
            }
        } else {
            countDownText.setVisibility(View.GONE);
        }
        // Full brightness applies to this window only; setBrightness first records the current
        // system value.
        setBrightness(255);
    }

    /**
     * Renders the MultiFormatWriter matrix one pixel per cell, black for set cells and white
     * otherwise, in row-major order, so cell (3, 2) of a 100-wide matrix lands at index 203. The
     * bitmap takes the matrix's own width and height.
     */
    private static Bitmap encodeBarcode(String contents, com.google.zxing.BarcodeFormat barcodeType, int width, int height) {
        Bitmap bitmap;
        com.google.zxing.MultiFormatWriter writer = new com.google.zxing.MultiFormatWriter();
        com.google.zxing.common.BitMatrix bitMatrix = null;
        try {
            bitMatrix = writer.encode(contents, barcodeType, width,
                    height);
        } catch (com.google.zxing.WriterException e1) {
            e1.printStackTrace();
        }
        int w = bitMatrix.getWidth();
        int h = bitMatrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Elapsed time is measured from startTime on every tick rather than by counting ticks, so a
     * late tick does not skew the remaining time. The Timer fires every 200 ms on its own thread,
     * and its task only posts a message; the Handler, created on the calling thread, does the view
     * and back stack work there.
     */
    private void startCountDown() {
        startTime = new Date();
        countDownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Date nowTime = new Date();
                long elapsedMillis = nowTime.getTime() - startTime.getTime();
                long nowsecond = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis);
                // At the limit the timer is cancelled and the screen popped, but only when state
                // has not been saved. While paused is set, the check repeats on each tick until
                // onResume clears it.
                if (nowsecond >= timeLimit) {
                    if (countDownTimer != null && !paused) {
                        countDownTimer.cancel();
                        if (getFragmentManager().getBackStackEntryCount() > 0) {
                            getFragmentManager().popBackStackImmediate();
                        }
                    }
                } else {
                    String time = "";
                    long last_sec = timeLimit - nowsecond;
                    long hour = 0;
                    // For example, 3725 seconds left gives 1 hour, 2 minutes and 5 seconds, shown
                    // as "1:02:05"; under an hour the hour part is left out, so 59 seconds shows
                    // "00:59".
                    if (last_sec >= 3600) {
                        hour = Math.round(Math.floor(last_sec / 3600));
                        time += hour + ":";
                    }
                    long hourRemain = last_sec - 3600 * hour;
                    long minute = Math.round(Math.floor(hourRemain / 60));
                    long minuteRemain = hourRemain - minute * 60;
                    long second = minuteRemain;
                    time += twoDigits(minute) + ":" + twoDigits(second);
                    countDownText.setText("剩餘可用時間 " + time);
                }
            }
        };
        countDownTask = new TimerTask() {
            @Override
            public void run() {
                Message m = new Message();
                m.what = 1;
                countDownHandler.sendMessage(m);
            }
        };
        countDownTimer = new Timer();
        countDownTimer.schedule(countDownTask, 0, 200);
    }

    /**
     * level 範圍0~255, 調整螢幕的亮度
     *
     * @param level
     */
    private void setBrightness(int level) {
        try {
            originalBrightness = Settings.System.getInt(getActivity()
                    .getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            int tmpInt = Math.min(level, 255);
            tmpInt = Math.max(tmpInt, 0);
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            float tmpFloat = (float) tmpInt / 255;
            lp.screenBrightness = tmpFloat;
            getActivity().getWindow().setAttributes(lp);
        } catch (Exception e) {
        }
    }

    public final void onDestroy() {
        super.onDestroy();
        // Restores brightness first, then cancels the timer so no further ticks are scheduled.
        setBrightness(originalBrightness);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        MainTabActivity.setTabsEnabled(true);

        // The card request is cancelled only while it is still pending or running.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Fragment back stack changes are not allowed once state is saved, so the countdown holds
        // off popping until onResume.
        paused = true;
    }

    public final void onResume() {
        super.onResume();
        // Lets a countdown that has already expired pop the screen on its next tick.
        paused = false;
    }

    public final void onStop() {
        super.onStop();
    }
}
