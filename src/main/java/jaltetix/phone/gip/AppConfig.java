/*
 * Holds app-wide settings in static fields, together with a helper toolkit for the rest of the
 * app. initialize fills the fields once from string and boolean resources and from the root
 * element of the XML configuration, so it must run before code reads dataSource, translations or
 * the external API endpoints. A menu item flows through readElementAttributes into a Bundle under
 * these attribute-name constants, and openTargetFragment reads that Bundle back to pick a Fragment
 * for R.id.realtabcontent. The remaining methods build drawables and selected-state selectors,
 * adjust the MainTabActivity action bar, show toasts and load images. showLoginDialog prefills
 * saved credentials, runs a LoginTask and subscribes to push topics after a successful login.
 */
package jaltetix.phone.gip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.adapter.ActionAdapter;
import jaltetix.phone.adapter.CellListAdapter;
import jaltetix.phone.adapter.ItemAdapter;
import jaltetix.phone.adapter.Template2Adapter;
import jaltetix.phone.adapter.Template3Adapter;
import jaltetix.phone.adapter.Template4Adapter;
import jaltetix.phone.adapter.Template5Adapter;
import jaltetix.phone.adapter.Template6Adapter;
import jaltetix.phone.gcm.ServerUtilities;
import jaltetix.phone.branch.BranchSearchFragment;
import jaltetix.phone.task.LoginTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.content.MenuListFragment;
import jaltetix.phone.targettype.RssFeedFragment;
import jaltetix.phone.targettype.TargetTypeFragment;
import jaltetix.phone.targettype.TargetTypeHtmlFragment;
import jaltetix.phone.targettype.TargetTypeMapFragment;
import jaltetix.phone.targettype.TargetTypeListFragment;
import jaltetix.phone.targettype.TargetTypeListFragment2;
import jaltetix.phone.targettype.TwoLevelsFragment;
import jaltetix.phone.targettype.WebFragment;
import jaltetix.phone.targettype.AbsenceFragment;
import jaltetix.phone.targettype.bus.BusStopFragment;
import jaltetix.phone.targettype.bus.CertNumberQueryFragment;
import jaltetix.phone.targettype.bus.FoodsAdapter;
import jaltetix.phone.targettype.bus.CityBusFragment;
import jaltetix.phone.targettype.bus.TargetListFragment;
import jaltetix.phone.targettype.bus.SearchTwFragment;
import jaltetix.phone.targettype.bus.SearchWithCertFragment;
import jaltetix.phone.targettype.bus.SearchWithoutApplyFragment;
import jaltetix.phone.targettype.bus.StudentClassFragment;
import jaltetix.phone.targettype.fragments.BookDetailFragment;
import jaltetix.phone.targettype.fragments.BorrowFragment;
import jaltetix.phone.targettype.fragments.BorrowHistoryDialogFragment;
import jaltetix.phone.targettype.fragments.LibraryBookQueryFragment;
import jaltetix.phone.targettype.fragments.LoginFragment2;
import jaltetix.phone.targettype.fragments.NodeListFragment;
import jaltetix.phone.targettype.fragments.QrCodeFragment;
import jaltetix.phone.targettype.fragments.QrcodeOptionFragment;
import jaltetix.phone.targettype.fragments.ResourceTypeFragment;
import jaltetix.phone.targettype.fragments.TabListFragment;
import jaltetix.phone.utils.FileCrypto;
import jaltetix.phone.utils.LanguageSetupFragment;
import jaltetix.phone.utils.Settings2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Application dependant configurations
 *
 */
public final class AppConfig {
    /**
     * Folder name from the assets_folder resource. loadDrawable uses it as a subfolder both on
     * external storage and inside the APK assets, and openTargetFragment compares it with "tpml"
     * and "gip_csu" to pick per-folder QR code screens.
     */
    public static String assetsFolder;
    /**
     * Parsed with Integer.parseInt in initialize, so a non-numeric resource value throws
     * NumberFormatException there.
     */
    public static int assetsFileCount;
    public static String menuFileName = "menu.xml";
    /**
     * initialize overwrites this with context.getPackageName(). The customized target type uses it
     * both to look up the controller's string resource and as the prefix of the class name it
     * loads.
     */
    public static String packageName = "jaltetix.phone.gip";
    public static String appVersion = "1.0";
    // external JSON APIs
    public static String kaohsiungBusLp;
    public static String kaohsiungBusStopLp;
    public static String kaohsiungBusEstimateTimeLp;
    public static String kaohsiungBusStopStaticLp;
    public static String kaohsiungFoodsLp;

    /**
     * Class and absence endpoints, filled from resources in initialize like the bus endpoints
     * above.
     */
    public static String studentClassLp;
    public static String absenceClassLp;
    public static String teacherClassLp;

    /**
     * Website endpoints set from the website_cp and website_lp resources in initialize.
     */
    public static String websiteCp;
    public static String websiteLp;
    public static String defaultTabImagePath = "images/tabbar00.png";
    /**
     * Colour parsed by createSelectorFromPath when no image loads and no colour string is given.
     */
    public static String defaultBackgroundColor = "#E3E3E3";
    public static String navigationBarTag = "NavigationBar";
    /**
     * Reference screen size of 480 wide by 800 high; screenWidth and screenHeight below hold the
     * real size once set.
     */
    public static int designHeight = 800;
    public static int designWidth = 480;

    // target types
    public static String listType = "list";
    /**
     * Target type values that openTargetFragment compares with the targetType attribute; listType
     * is instead compared with menuType and takes priority over any targetType.
     */
    public static String groupType = "group";
    public static String segmentType = "segment";
    public static String gridType = "grid";
    public static String pageType = "page";

    /**
     * readerlp opens TargetTypeListFragment2 in openTargetFragment.
     */
    public static String readerLpType = "readerlp";
    public static String lpType = "lp";
    public static String cpType = "cp";
    public static String htmlType = "html";
    public static String urlType = "url";
    public static String rssType = "rss";
    public static String telType = "tel";
    /**
     * All hylib items share the hylib branch of openTargetFragment, where module and method choose
     * the screen.
     */
    public static String hylibType = "hylib";
    public static String hylibCpType = "hylib_cp";
    public static String hylibSdiType = "hylib_sdi";
    public static String hylibHycollType = "hylib_hycoll";
    public static String hylibReserveType = "hylib_reserve";
    public static String hylibIllType = "hylib_ill";

    /**
     * syncableLp opens NodeListFragment. displayTwoLevels equal to "true", in any case, turns an
     * lp item into TwoLevelsFragment instead of TargetTypeListFragment.
     */
    public static String syncableLpType = "syncableLp";
    public static String displayTwoLevelsKey = "displayTwoLevels";

    /**
     * Items of type module pick their screen through the targetModule attribute.
     */
    public static String moduleType = "module";

    /**
     * pushNotification items open AbsenceFragment only when targetFunction is "receivedMessages";
     * other functions open nothing.
     */
    public static String pushNotificationType = "pushNotification";
    public static String targetFunctionKey = "targetFunction";
    public static String enableLocalSearchKey = "enableLocalSearch";
    public static String searchHintKey = "searchHint";
    /**
     * Service method names in "Model:Method" form. The login dialog appends the same text as
     * ReaderInfoModel:ReaderLogin, written as a literal, to dataSource to build its request URL.
     */
    public static String bookQueryMethod = "BookSearchModel:BookQuery";
    public static String bookBarCodeMethod = "BookSearchModel:BookBarCode";
    public static String readerLoginMethod = "ReaderInfoModel:ReaderLogin";
    public static String mySdiQueryMethod = "BookSearchModel:MySDIQueryItems";
    public static String myCollectionQueryMethod = "ReaderInfoModel:MyCollectionQueryItems";
    public static String reserveQueryMethod = "BookSearchModel:ReserveQueryItems";
    public static String illHoldByMarcIdMethod = "BookSearchModel:getIllHoldByMarcId";

    // Menu Item Attributes
    public static String requiredKey = "required";
    /**
     * Menu item attribute names. readElementAttributes stores each value under the same name, so
     * fragments read them back from the Bundle with these constants.
     */
    public static String actionKey = "action";
    public static String moduleKey = "module";
    public static String targetModuleKey = "targetModule";
    public static String methodKey = "method";
    public static String needLoginKey = "needLogin";
    public static String idKey = "id";
    public static String iconKey = "icon";
    public static String selectedIconKey = "selected_icon";
    public static String gridIconKey = "gridicon";
    public static String textKey = "text";
    public static String menuTypeKey = "menutype";
    public static String backgroundImageKey = "backgroundimage";
    public static String logoImageKey = "logoimage";
    public static String hideTabbarKey = "hideTabbar";
    public static String menuAboutKey = "menuAbout";

    /**
     * XML element names used when walking the configuration and menu documents.
     */
    public static String nodeTag = "Node";
    public static String tabbarTag = "Tabbar";
    public static String itemTag = "item";
    public static String targetTypeKey = "targetType";
    public static String controllerKey = "controller";
    public static String targetIdKey = "targetId";
    public static String targetPathKey = "targetPath";
    public static String targetUrlKey = "targetUrl";
    public static String targetTelKey = "targetTel";
    public static String targetFeedKey = "targetFeed";

    /**
     * The attribute name "getLPCategory" is stored in the Bundle under that same name.
     */
    public static String lpCategoryKey = "getLPCategory";
    public static String targetCategoryKey = "targetCategory";
    public static String cellImageTag = "cellImage";
    public static String displayToolKey = "displayTool";
    public static String filterKey = "filter";
    public static String backgroundImageAttrKey = "backgroundimage";

    /**
     * Read by readElementAttributes and passed on unchanged as a string.
     */
    public static String updateModeKey = "updateMode";

    /**
     * Library card and borrow scanner flags are copied as raw strings, so each reader decides how
     * to interpret them.
     */
    public static String enableLibraryCardKey = "enableLibraryCard";
    public static String enableBorrowScannerKey = "enableBorrowScanner";
    public static String libraryCardFormatKey = "libraryCardFormat";

    /**
     * Values that name how a URL is shown: an in-app web view, a web view with a toolbar, or the
     * external browser.
     */
    public static String webviewType = "webview";
    public static String webviewWithToolbarType = "WebviewWithToolbar";
    public static String browserType = "browser";

    public static String pageTag = "Page";
    public static String titleTag = "Title";
    /**
     * Service base URL from the data_source resource. The login request is this value followed by
     * "ReaderInfoModel:ReaderLogin", so it has to end where a method name can follow directly.
     */
    public static String dataSource;
    public static String unitNameTag = "UnitName";
    public static String backgroundTag = "Background";
    public static String fieldListTag = "FieldList";
    public static String fieldTag = "Field";

    // Template Page Tags/Attributes
    public static String colorTag = "color";
    public static String imageTag = "image";
    public static String cellColorTag = "cellColor";
    /**
     * Has the same value as cellImageTag, so either name reads the same attribute.
     */
    public static String backgroundCellImageTag = "cellImage";
    public static String themeBackgroundKey = "themeBackground";
    public static String listGroupTag = "ListGroup";
    public static String promotionTag = "Promotion";
    public static String countTag = "count";

    /**
     * Platform keys for selecting per-device values, with default as the fallback choice.
     */
    public static String defaultKey = "default";
    public static String androidPhoneKey = "androidPhone";
    public static String androidPadKey = "androidPad";

    /**
     * The template keys repeat the values of the platform keys above.
     */
    public static String templateTag = "Template";
    public static String templateDefaultKey = "default";
    public static String templateAndroidPhoneKey = "androidPhone";
    public static String templateAndroidPadKey = "androidPad";

    /**
     * Map keys for the title, subtitle, image and description fields of a row.
     */
    public static String imageKey = "image";
    public static String titleKey = "title";
    public static String subtitleKey = "subtitle";
    public static String descriptionKey = "description";
    public static String subdescriptionKey = "subdescription";

    /**
     * Start at 0; nothing in this class assigns them.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    /**
     * Set by initialize only when the matching resource is exactly "true". Case matters, so "TRUE"
     * leaves it false.
     */
    public static boolean useCustomTabSelectedImage = false;
    public static boolean useCustomTabSelectedBg = false;
    public static boolean showGridLabels = true;
    /**
     * Defaults that initialize replaces with the ui_tab_text_color and ui_tab_text_selected_color
     * resources.
     */
    public static String defaultTabTextColor = "#FFFFFF";
    public static String selectedTabTextColor = "#000000";
    public final static Integer defaultRequestCode = 123;

    public static String serviceRoot;
    /**
     * Starts as the gcm_server resource, but initialize replaces it with the regURL attribute of
     * the configuration's Notification element when exactly one such element exists.
     */
    public static String gcmServer;
    public static String gcmSenderId;
    public static String gcmApplicationId;
    /**
     * Parsed from the tab_count resource; a non-numeric value throws NumberFormatException in
     * initialize.
     */
    public static int tabCount;
    public static String gcmRegistrationId;
    /**
     * Kept as text and compared with "true" in the login flow, whereas openFcm is read straight
     * from a boolean resource.
     */
    public static String openGcm;
    public static boolean openFcm;
    /**
     * Default "false" until initialize loads isShowLog; logDebug compares this with "true".
     */
    public static String showLog = "false";
    public static String indexPageClass = "IndexPage";
    public static String customNavigationBar;
    public static Location location;
    /**
     * Holds the most recent LoginTask started from the login dialog. Its completion listener reads
     * loginSuccess through this field, not through a local reference.
     */
    private static LoginTask loginTask;
    /**
     * Language code from Settings2 that translate uses to pick a translation map.
     */
    public static String currentLanguage;

    /**
     * Maps a language code to a table of English UI text and its translation. initialize rebuilds
     * it with "zh" and "gb" entries for OK and Cancel.
     */
    public static HashMap<String, HashMap<String, String>> translations;
    public static int listScrollPosition = 0;

    /** 是否允許使用者分享內容 */
    public static boolean enableCpSharing = false;

    /** 分享內容可以使用的目標類型 */
    public static String[] cpSharingTargets = null;

    /** 分享內容 facebook 字串 */
    public static String facebookName = "facebook";
    /** 分享內容 plurk 字串 */
    public static String plurkName = "plurk";
    /** 分享內容 twitter 字串 */
    public static String twitterName = "twitter";
    /** 分享內容 google+ 字串 */
    public static String googlePlusName = "google+";

    /** Set when the assets were copied and the guide should be shown; IndexCheck then opens Guide */
    public static boolean showGuide = false;
    /** Set by a list click so the rebuilt list scrolls back to savedListPosition once */
    public static boolean restoreListPosition = false;
    /** Set while a hylib list loads a page (a failed load leaves it set); PagedListFragment ignores swipes meanwhile */
    public static boolean pageLoading = false;

    /** The clicked list position restored when restoreListPosition is set */
    public static int savedListPosition = 0;

    /**
     * Shared mutable list with no owner in this class; any caller may add or clear entries.
     */
    public static List<Object> objectList = new ArrayList<>();

    /** Is custom certificate enabled? */
    public static boolean customCertificatesEnabled;

    /**
     * Order matters here. Plain resources load first, then the XML configuration may override
     * gcmServer and fills MenuConfig. Settings2.init runs before the current language is read, and
     * the translation maps exist before anything calls translate. A second call repeats every step
     * and rebuilds translations.
     */
    public static void initialize(Context context) {
        // assets folder name
        assetsFolder = context.getString(R.string.assets_folder);
        logDebug("App folder name = " + assetsFolder);

        dataSource = context.getString(R.string.data_source);

        websiteCp = context.getString(R.string.website_cp);
        websiteLp = context.getString(R.string.website_lp);

        // external API
        kaohsiungBusLp = context.getString(R.string.external_api_kaohsiung_bus_lp);
        kaohsiungBusStopLp = context.getString(R.string.external_api_kaohsiung_bus_stop_lp);
        kaohsiungBusEstimateTimeLp = context.getString(R.string.external_api_kaohsiung_bus_estimatetime_lp);
        kaohsiungBusStopStaticLp = context.getString(R.string.external_api_kaohsiung_bus_stop_static_lp);
        kaohsiungFoodsLp = context.getString(R.string.external_api_kaohsiung_foods_lp);
        studentClassLp = context.getString(R.string.external_api_student_class_lp);
        teacherClassLp = context.getString(R.string.external_api_teacher_class_lp);
        absenceClassLp = context.getString(R.string.external_api_absence_class_lp);

        serviceRoot = context.getString(R.string.service_root);
        gcmServer = context.getString(R.string.gcm_server);
        gcmSenderId = context.getString(R.string.gcm_sender_id);
        gcmApplicationId = context.getString(R.string.gcm_application_id);
        // Throws NumberFormatException if the resource value is not an integer, which stops the
        // rest of initialize.
        assetsFileCount = Integer.parseInt(context.getString(R.string.assets_folder_file_count));
        openGcm = context.getString(R.string.open_gcm);
        openFcm = context.getResources().getBoolean(R.bool.open_fcm);
        tabCount = Integer.parseInt(context.getString(R.string.tab_count));
        customNavigationBar = context.getString(R.string.custom_navigation_bar);
        showLog = context.getString(R.string.isShowLog);
        indexPageClass = context.getString(R.string.index_page_class);
        // Replaces the hard-coded default, so class and resource lookups follow the installed
        // package.
        packageName = context.getPackageName();

        // getElementsByTagName searches the whole document, not just the root's children.
        ConfigLoader configLoader = ConfigLoader.getInstance();
        Element rootElement = configLoader.getRootElement(context);

        NodeList notificationNodes = rootElement.getElementsByTagName("Notification");
        // Only a single Notification element overrides gcmServer; none or several keep the
        // resource value. A missing regURL yields "" under DOM rules, which then replaces the
        // resource value.
        if (notificationNodes != null && notificationNodes.getLength() == 1) {
            Element notificationElement = (Element) notificationNodes.item(0);
            gcmServer = notificationElement.getAttribute("regURL");
        }
        String backgroundColor, backgroundImage, backgroundColorEnd;

        MenuConfig menuConfig = MenuConfig.getInstance();
        NodeList navigationNodes = rootElement.getElementsByTagName("NavigationBar");
        // Only the first NavigationBar element is read. Without one, MenuConfig keeps whatever
        // values it already had.
        if (navigationNodes.getLength() > 0) {
            Element navigationElement = (Element) navigationNodes.item(0);

            // DOM getAttribute returns "" for a missing attribute, so these MenuConfig fields
            // receive "" rather than null.
            backgroundColor = navigationElement.getAttribute("backgroundcolor");
            backgroundColorEnd = navigationElement.getAttribute("backgroundcolorend");
            backgroundImage = navigationElement.getAttribute("backgroundimage");

            menuConfig.backgroundColor = backgroundColor;
            menuConfig.backgroundColorEnd = backgroundColorEnd;
            menuConfig.backgroundImage = backgroundImage;

            String displayGridHome = navigationElement.getAttribute("displayGridHome");
            // Only the exact text "false" turns the grid home off; a missing attribute ("") or
            // "False" leaves it on.
            if (displayGridHome.equals("false")) {
                menuConfig.displayGridHome = false;
            } else {
                menuConfig.displayGridHome = true;
            }

            String useFirstLevelMenu = navigationElement.getAttribute("useFirstLevelMenu");
            if (useFirstLevelMenu.equals("false")) {
                menuConfig.useFirstLevelMenu = false;
            } else {
                menuConfig.useFirstLevelMenu = true;
            }

            String columnsPerRow = navigationElement.getAttribute("columnsPerRow");
            // A missing attribute comes back as "", so the length test gives the default of 3
            // columns. A non-integer such as "3.5" makes parseInt throw.
            if (columnsPerRow == null || columnsPerRow.length() == 0) {
                menuConfig.columnsPerRow = 3;
            } else {
                menuConfig.columnsPerRow = Integer.parseInt(columnsPerRow);
            }

        }

        // CP Sharing
        String temp = context.getString(R.string.enable_cp_sharing);
        // Case-insensitive here, unlike the tab flags below. When sharing is off, cpSharingTargets
        // is not reset and keeps any earlier value.
        enableCpSharing = temp.equalsIgnoreCase("true");
        if (enableCpSharing) {
            cpSharingTargets = context.getResources().getStringArray(R.array.cp_sharing_targets);
        }


        // UI specific tag
        temp = context.getString(R.string.ui_use_custom_tabselected_image);
        if (temp != null) {
            useCustomTabSelectedImage = temp.equals("true");
        }

        temp = context.getString(R.string.ui_use_custom_tabselected_bg);
        if (temp != null) {
            useCustomTabSelectedBg = temp.equals("true");
        }

        temp = context.getString(R.string.ui_tab_text_color);
        if (temp != null) {
            defaultTabTextColor = temp;
        }

        temp = context.getString(R.string.ui_tab_text_selected_color);
        if (temp != null) {
            selectedTabTextColor = temp;
        }
        // Settings2 is initialized first because its stored language is read two lines below.
        Settings2.init(context);
        ServerUtilities.sendFavoriteNodes(context);
        currentLanguage = Settings2.getCurrentLanguage();

        // A fresh map on each call, so repeated initialize calls do not keep stale entries.
        translations = new HashMap<String, HashMap<String, String>>();
        
        HashMap<String, String> zhTranslation = new HashMap<String, String>();
        zhTranslation.put("OK", "確定");
        zhTranslation.put("Cancel", "取消");
        translations.put("zh", zhTranslation);

        HashMap<String, String> gbTranslation = new HashMap<String, String>();
        gbTranslation.put("OK", "确定");
        gbTranslation.put("Cancel", "取消");
        translations.put("gb", gbTranslation);        

        // Runs last among the config steps, after the translations and current language are in
        // place.
        TitleUpdater.update(context);
        customCertificatesEnabled = context.getResources().getBoolean(R.bool.enableCustomCertificates);
    }

    /**
     * Returns "" instead of null when initialize has not set the sender id yet.
     */
    public static String getGcmSenderId() {
        if (gcmSenderId == null) {
            return "";
        }
        return gcmSenderId;
    }

    /**
     * Looks up the current language's table and falls back to the input. With currentLanguage
     * "zh", "OK" maps to the zh entry, while "Back", or any text in a language without a table,
     * comes back unchanged. translations is created by initialize, so calling this earlier throws
     * NullPointerException.
     */
    public static String translate(String str) {
        logDebug("curLang = " + currentLanguage);
        
        HashMap<String, String> translation = translations.get(currentLanguage);
        if(translation != null){
            String result = translation.get(str);
            if(result != null){
                return result;                
            }
        }

        return str;
    }

    /**
     * Copies the menu item's attributes into the given bundle and returns that same bundle. Each
     * value is stored under its attribute name, so fragments read it back with the same constants.
     * A missing attribute is stored as "", but a missing selected_icon takes icon's value.
     * backgroundImageKey and backgroundImageAttrKey share the name "backgroundimage", so either key
     * reads the same entry.
     */
    public static Bundle readElementAttributes(Bundle bundle, Element item) {
        String name = item.getAttribute(textKey);
        bundle.putString(AppConfig.textKey, name);

    
        String menuType = item.getAttribute(AppConfig.menuTypeKey);
        String targetType = item.getAttribute(AppConfig.targetTypeKey);
        String controller = item.getAttribute(AppConfig.controllerKey);
        String targetId = item.getAttribute(AppConfig.targetIdKey);
        String enableLocalSearch = item.getAttribute(AppConfig.enableLocalSearchKey);
        String targetPath = item.getAttribute(AppConfig.targetPathKey);
        String id = item.getAttribute(AppConfig.idKey);
        String updateMode = item.getAttribute(AppConfig.updateModeKey);
        String targetUrl = item.getAttribute(AppConfig.targetUrlKey);


        String targetFeed = item.getAttribute(AppConfig.targetFeedKey);
        String filter = item.getAttribute(AppConfig.filterKey);
        String action = item.getAttribute(actionKey);
        String method = item.getAttribute(methodKey);
        String module = item.getAttribute(moduleKey);
        String needLogin = item.getAttribute(needLoginKey);
        String lpCategory = item.getAttribute(lpCategoryKey);
        String targetCategory = item.getAttribute(targetCategoryKey);
        String icon = item.getAttribute(iconKey);
        String targetModule = item.getAttribute(targetModuleKey);
        String targetFunction = item.getAttribute(targetFunctionKey);

        bundle.putString(menuTypeKey, menuType);
        bundle.putString(targetTypeKey, targetType);
        bundle.putString(controllerKey, controller);
        bundle.putString(targetIdKey, targetId);
        bundle.putString(enableLocalSearchKey, enableLocalSearch);
        bundle.putString(targetPathKey, targetPath);
        bundle.putString(idKey, id);
        bundle.putString(updateModeKey, updateMode);
        bundle.putString(targetUrlKey, targetUrl);
        bundle.putString(targetFeedKey, targetFeed);
        bundle.putString(filterKey, filter);
        bundle.putString(actionKey, action);
        bundle.putString(methodKey, method);
        bundle.putString(moduleKey, module);
        bundle.putString(needLoginKey, needLogin);
        bundle.putString(lpCategoryKey, lpCategory);
        bundle.putString(targetCategoryKey, targetCategory);
        bundle.putString(iconKey, icon);
        bundle.putString(targetModuleKey, targetModule);
        bundle.putString(targetFunctionKey, targetFunction);
        // openTargetFragment reads this key; "true" in any case selects the two-level list for lp
        // items.
        bundle.putString(displayTwoLevelsKey, item.getAttribute(displayTwoLevelsKey));

        // Under DOM rules getAttribute gives "" rather than null for a missing attribute, so this
        // key is stored with "" instead of being left out of the bundle.
        if (item.getAttribute(AppConfig.themeBackgroundKey) != null) {
            bundle.putString(AppConfig.themeBackgroundKey, item.getAttribute(AppConfig.themeBackgroundKey));
        }

        if (item.getAttribute(AppConfig.selectedIconKey).length() > 0) {
            bundle.putString(AppConfig.selectedIconKey, item.getAttribute(AppConfig.selectedIconKey));
        } else {
            bundle.putString(AppConfig.selectedIconKey, item.getAttribute(AppConfig.iconKey));
        }

        String logoImage = item.getAttribute(AppConfig.logoImageKey);
        bundle.putString(logoImageKey, logoImage);

        // The same Bundle entry is also read by code that uses backgroundImageKey.
        String bgImageString = item.getAttribute(AppConfig.backgroundImageAttrKey);
        bundle.putString(AppConfig.backgroundImageAttrKey, bgImageString);

        String hideTabbar = item.getAttribute(hideTabbarKey);
        bundle.putString(AppConfig.hideTabbarKey, hideTabbar);

        String displayTool = item.getAttribute(AppConfig.displayToolKey);
        bundle.putString(AppConfig.displayToolKey, displayTool);

        String enableBorrowScanner = item.getAttribute(AppConfig.enableBorrowScannerKey);
        bundle.putString(AppConfig.enableBorrowScannerKey, enableBorrowScanner);

        String enableLibraryCard = item.getAttribute(AppConfig.enableLibraryCardKey);
        bundle.putString(AppConfig.enableLibraryCardKey, enableLibraryCard);

        String libraryCardFormat = item.getAttribute(AppConfig.libraryCardFormatKey);
        bundle.putString(AppConfig.libraryCardFormatKey, libraryCardFormat);

        return bundle;
    }

    /**
     * Maps a template code to its adapter, so each template reads the same data list and Bundle.
     * targetType must not be null, and a code without a branch, such as "t7", returns null, which
     * callers must handle.
     */
    public static ActionAdapter createTabView(Context context, String targetType, List<Map<String, Object>> data, Bundle bundle) {
        ActionAdapter adapter = null;
        if (targetType.equals("t1")) {
            adapter = new ItemAdapter(context, data, bundle);
        } else if (targetType.equals("t2")) {
            adapter = new Template2Adapter(context, data, bundle);
        } else if (targetType.equals("t3")) {
            adapter = new Template3Adapter(context, data, bundle);
        } else if (targetType.equals("t4")) {
            adapter = new Template4Adapter(context, data, bundle);
        } else if (targetType.equals("t5")) {
            adapter = new Template5Adapter(context, data, bundle);
        } else if (targetType.equals("t6")) {
            adapter = new Template6Adapter(context, data, bundle);
        } else if (targetType.equals("t8")) {
            adapter = new CellListAdapter(context, data, bundle);
        } else if (targetType.equals("food")) {
            adapter = new FoodsAdapter(context, data, bundle);
        }
        return adapter;
    }

    /**
     * Builds a selector whose selected and pressed states show a copy of the resource drawn at
     * alpha 150 of 255, roughly 59 percent opacity. No fallback catches createBitmap failures
     * here, so the resource needs a positive intrinsic width and height.
     */
    public static StateListDrawable createSelectorFromResource(Context context,
                                                               int drawableResource) {

        Drawable normal = ContextCompat.getDrawable(context, drawableResource);
        Bitmap normalBitmap = toBitmap(normal);
        Bitmap selectedBitmap = Bitmap.createBitmap(normal.getIntrinsicWidth(), normal.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(selectedBitmap);
        Paint p = new Paint();
        p.setAlpha(150);
        cv.drawBitmap(normalBitmap, 0, 0, p);
        BitmapDrawable selected = new BitmapDrawable(context.getResources(), selectedBitmap);

        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, and the empty state set matches
        // everything, so the default entry must be added last.
        states.addState(new int[]{android.R.attr.state_selected}, selected);
        states.addState(new int[]{android.R.attr.state_pressed}, selected);
        states.addState(new int[]{}, normal);
        return states;
    }

    /**
     * Same selector as createSelectorFromResource, but the image comes from loadDrawable and the
     * copy uses alpha 126, about half opacity. A missing image becomes a plain colour from
     * bgColorStr or defaultBackgroundColor, and Color.parseColor throws IllegalArgumentException
     * for text it cannot parse, such as "".
     */
    public static StateListDrawable createSelectorFromPath(Context context, String path,
                                                           String bgColorStr) {

        Drawable normal = loadDrawable(context, path);
        if (normal == null) {
            int color;
            if (bgColorStr != null) {
                color = Color.parseColor(bgColorStr);
            } else {
                color = Color.parseColor(defaultBackgroundColor);
            }

            normal = new ColorDrawable(color);
        }

        Bitmap normalBitmap = toBitmap(normal);
        Bitmap selectedBitmap;
        try {
            // A ColorDrawable reports an intrinsic size of -1, which makes createBitmap throw, so
            // the colour fallback ends up with a 10 by 10 selected bitmap.
            selectedBitmap = Bitmap.createBitmap(normal.getIntrinsicWidth(), normal.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } catch (IllegalArgumentException exp) {
            selectedBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
        Canvas cv = new Canvas(selectedBitmap);
        Paint p = new Paint();
        p.setAlpha(126);
        // Fills the new bitmap with fully transparent white, then draws the translucent copy over
        // it.
        cv.drawColor(Color.parseColor("#00FFFFFF"));
        cv.drawBitmap(normalBitmap, 0, 0, p);
        BitmapDrawable selected = new BitmapDrawable(context.getResources(), selectedBitmap);

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected}, selected);
        states.addState(new int[]{android.R.attr.state_pressed}, selected);
        states.addState(new int[]{}, normal);
        return states;
    }

    /**
     * A BitmapDrawable gives back its own bitmap object, not a copy. Any other drawable is painted
     * onto a new ARGB bitmap of its intrinsic size, or onto a 10 by 10 one when that size is not
     * positive, because createBitmap rejects widths or heights of 0 or less.
     */
    private static Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            try {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            } catch (IllegalArgumentException exp) {
                bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            }

            // Render the drawable on the canvas
            Canvas canvas = new Canvas(bitmap);
            // Stretches the drawable over the whole bitmap so sizeless drawables such as colours
            // fill it.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Tries three sources in turn until one gives a drawable. With path "images/tabbar00.png" it
     * tries external storage at assetsFolder/images/tabbar00.png, then the same path inside the
     * APK assets, then the resource "drawable/tabbar00". The result is null when all three fail.
     */
    public static Drawable loadDrawable(Context context, String path) {
        Drawable drawable;
        String fullPath = android.os.Environment.getExternalStorageDirectory().toString() + "/" + assetsFolder + "/" + path;
        try {
            drawable = loadScaledDrawableFromFile(fullPath, context);
            if (drawable == null) {
                // Reached only when the external file was missing. A missing asset throws
                // FileNotFoundException, which the handlers below turn into null so the resource
                // lookup can run.
                InputStream ins = context.getAssets().open(assetsFolder + "/" + path);
                drawable = Drawable.createFromStream(ins, null);
                ins.close();
            }
        } catch (FileNotFoundException e) {
            // File doesn't exist in the new location
            drawable = null;
        } catch (IOException e) {
            drawable = null;
        }

        if (drawable == null) {
            // Try to load the file from Android's resource
            if (path != null && path.endsWith(".png")) {

                int lastIndex = path.lastIndexOf("/");
                // Keeps the file name without its folder or ".png". With "a/b/icon.png",
                // lastIndexOf gives 3 and the result is "icon". With no slash, -1 + 1 starts at 0.
                String resPath = path.substring(lastIndex + 1, path.length() - 4);
                resPath = "drawable/" + resPath;

                try {
                    // Resource file in the resource folder
                    String packageName = context.getPackageName();
                    // getIdentifier returns 0 for an unknown name, and loading id 0 throws a
                    // not-found exception that the empty catch turns into a null result.
                    int imgId = context.getResources().getIdentifier(resPath, null, packageName);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        drawable = ContextCompat.getDrawable(context, imgId);
                    } else {
                        drawable = context.getResources().getDrawable(imgId);
                    }
                } catch (Exception e) {
                }

            }

            logDebug("getDrawable(mContext, " + path + ")");
        }

        return drawable;
    }

    /**
     * Opens the file twice because the first stream is consumed by the bounds-only decode and
     * cannot be rewound for the real decode. The inner loop doubles the sample size while both
     * halved dimensions stay at least 400. For a 2000 by 1600 image that goes 1 to 2 to 4 and
     * stops at 250 by 200, so the image decodes near 500 by 400. A 700 by 900 image keeps scale 1.
     */
    private static Drawable loadScaledDrawableFromFile(String filePath, Context context) {
        Drawable d;
        while (true) {
            try {
                FileInputStream ins = new FileInputStream(filePath);
                FileInputStream ins2 = new FileInputStream(filePath);

                BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                boundsOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(ins, null, boundsOptions);

                int scale = 1;
                // get largest scale
                while (true) {
                    if (boundsOptions.outWidth / scale / 2 >= 400 && boundsOptions.outHeight / scale / 2 >= 400) {
                        scale *= 2;
                    } else {
                        break;
                    }
                }

                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inPurgeable = true;
                decodeOptions.inSampleSize = scale;
                Bitmap bitmap = BitmapFactory.decodeStream(ins2, null, decodeOptions);

                // The ImageView wraps the bitmap in a drawable, and getDrawable below returns that
                // drawable.
                ImageView imageView = new ImageView(context);
                imageView.setImageBitmap(bitmap);

                try {
                    ins.close();
                    ins2.close();
                    System.gc();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                d = imageView.getDrawable();

                break;
            } catch (FileNotFoundException fnf) {
                d = null;
                break;
            }
        }

        return d;
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * Scales the launcher icon to a fixed pixel size per screen density: low 30, medium 40, high
     * 60, xhigh 80, xxhigh 120, xxxhigh 160. Any other density, such as tvdpi, falls back to 40.
     * The icon must be a BitmapDrawable or the cast throws ClassCastException.
     */
    public static Drawable getScaledAppIcon(Context context) {
        Drawable iconDrawable;

        Drawable drawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = ContextCompat.getDrawable(context, R.drawable.icon);
        } else {
            drawable = context.getResources().getDrawable(R.drawable.icon);
        }

        Bitmap iconBitmap = ((BitmapDrawable) drawable).getBitmap();
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                iconDrawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(iconBitmap, 30, 30, true));
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                iconDrawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(iconBitmap, 40, 40, true));
                break;
            case DisplayMetrics.DENSITY_HIGH:
                iconDrawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(iconBitmap, 60, 60, true));
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                iconDrawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(iconBitmap, 80, 80, true));
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                iconDrawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(iconBitmap, 120, 120, true));
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                iconDrawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(iconBitmap, 160, 160, true));
                break;
            default:
                iconDrawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(iconBitmap, 40, 40, true));
                break;
        }

        return iconDrawable;
    }

    /**
     * Chooses one Fragment from the Bundle built by readElementAttributes and shows it in
     * R.id.realtabcontent. A menuType of "list" wins over targetType; otherwise targetType, then
     * module, method or targetModule decide. A null Bundle or an unmatched combination commits
     * nothing.
     */
    public static void openTargetFragment(FragmentActivity activity, Bundle extra) {
        if (extra != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            // The transaction is opened before the choice because the e-book history branch also
            // uses it for its dialog.
            FragmentTransaction ft = fm.beginTransaction();

            Fragment fragment = null;
            // menuType attribute
            if (extra.getString(AppConfig.menuTypeKey) != null && extra.getString(AppConfig.menuTypeKey).equals(listType)) {
                fragment = new MenuListFragment();
            }
            // targetType attribute
            else {
                String targetType = extra.getString(AppConfig.targetTypeKey);
                if (targetType != null) {
                    if (targetType.equals(AppConfig.lpType)) {
                        String displayTwoLevels = extra.getString(AppConfig.displayTwoLevelsKey);
                        boolean isTwoLevels = false;
                        if (displayTwoLevels != null) {
                            if (displayTwoLevels.equalsIgnoreCase("true")) {
                                isTwoLevels = true;
                            }
                        }

                        if (isTwoLevels) {
                            fragment = new TwoLevelsFragment();
                        } else {
                            fragment = new TargetTypeListFragment();
                        }

                    } else if (targetType.equals(AppConfig.htmlType)) {
                        fragment = new TargetTypeHtmlFragment();
                    } else if (targetType.equals(AppConfig.cpType)) {
                        fragment = new TargetTypeFragment();
                    } else if (targetType.equals(AppConfig.urlType)) {
                        fragment = new WebFragment();
                    } else if (targetType.equals(AppConfig.rssType)) {
                        fragment = new RssFeedFragment();
                    } else if (targetType.equalsIgnoreCase("map")) {
                        // List rows of type map pass LATITUDE, LONGITUDE and TARGET_NAME.
                        fragment = new TargetTypeMapFragment();
                    } else if (targetType.equals((AppConfig.hylibType)) && extra.getString("method") != null && extra.getString("method").equals("GetBookDetail") && assetsFolder.equals("tpml")) {
                        fragment = new BookDetailFragment();
                    } else if (targetType.equals((AppConfig.hylibType)) && extra.getString("method") != null && extra.getString("method").equals("GetBookDetail")) {
                        fragment = new BookDetailFragment();
                    }
                    else if(targetType.equalsIgnoreCase("customized")){
                        String controller = extra.getString(AppConfig.controllerKey);
                        logDebug("controller = " + extra.getString(AppConfig.controllerKey));
                         if(controller != null){
                             int id = activity.getResources().getIdentifier(controller, "string", AppConfig.packageName);
                             // getIdentifier returns 0 when no such string resource exists, so
                             // nothing is loaded.
                             if(id > 0){

                                 try {
                                     Class clss = Class.forName(AppConfig.packageName + "." + activity.getResources().getString(id));

                                     try {
                                         fragment = (Fragment)clss.newInstance();
                                     } catch (InstantiationException exp) {
                                         fragment = null;
                                         exp.printStackTrace();
                                     } catch (IllegalAccessException exp) {
                                         exp.printStackTrace();
                                         fragment = null;
                                     }
                                 } catch (Resources.NotFoundException exp) {
                                     fragment = null;
                                     exp.printStackTrace();
                                 }catch (ClassNotFoundException exp) {
                                     fragment = null;
                                     exp.printStackTrace();
                                 }
                             }
                         }

                        // This module is shown as a dialog fragment sized to the window's decor
                        // view and added under a fixed tag. The method then returns, so any
                        // fragment built from controller above is discarded and nothing replaces
                        // the tab content.
                        if ("userInfoManualForEbook".equals(extra.getString("module"))) {//借閱電子書歷史
                            ft.addToBackStack(null);
                            BorrowHistoryDialogFragment newFragment = BorrowHistoryDialogFragment.create();
                            newFragment.setArguments(extra);
                            int width = activity.getWindow().getDecorView().getWidth();
                            int height = activity.getWindow().getDecorView().getHeight();
                            newFragment.dialogWidth = width;
                            newFragment.dialogHeight = height;
                            ft.add(newFragment, "Borrow_History_Dialog_Fragment");
                            // The commit is skipped while the activity is finishing; the early
                            // return still happens.
                            if (!activity.isFinishing()) {
                                ft.commitAllowingStateLoss();
                            }
                            return;
                        }
                    } else if (targetType.equals((AppConfig.hylibType))) {
                        // Module names are compared case-sensitively; a module without a branch
                        // falls through to the generic hylib list.
                        if (extra.getString("method") != null && extra.getString("method").equals("GetBookDetail") && assetsFolder.equals("tpml")) {
                            fragment = new BookDetailFragment();
                        } else if (extra.getString("method") != null && extra.getString("method").equals("GetBookDetail")) {
                            fragment = new BookDetailFragment();
                        } else if (extra.getString("module") != null) {
                            if (extra.getString("module").equals("BookQueryModule")) {
                                fragment = new LibraryBookQueryFragment();
                            } else if (extra.getString("module").equals("LbsBranchModule")) {
                                fragment = new BranchSearchFragment();
                            } else if (extra.getString("module").equals("LbsBranchModule")) {
                                fragment = new BranchSearchFragment();
                            } else if (extra.getString("module").equals("EResource")) {
                                fragment = new ResourceTypeFragment();
                            } else if (extra.getString("module").equals("BorrowCard")) {
                                fragment = new QrcodeOptionFragment();
                            } else if (extra.getString("module").equals("MyQRCode")) {
                                if (assetsFolder.equals("tpml")) {
                                    // These classes are loaded by name for the two assets folders.
                                    // If a class cannot be found, fragment stays null and
                                    // the generic hylib list is used below.
                                    Class myClass = AppConfig.loadClassByName("jaltetix.mobilegip.tpml.TargetTypeHyLibMyQRCodeForTPML");
                                    if (myClass != null) {
                                        fragment = AppConfig.createFragment(myClass);
                                    }
                                } else if (assetsFolder.equals("gip_csu")) {
                                    Class myClass = AppConfig.loadClassByName("jaltetix.mobilegip.gip_csu.CustomHyLibMyQRCode");
                                    if (myClass != null) {
                                        fragment = AppConfig.createFragment(myClass);
                                    }
                                } else {
                                    fragment = new QrCodeFragment();
                                }
                            } else if (extra.getString("module").equals("BorrowScanner")) {
                                fragment = new BorrowFragment();
                            } else if (extra.getString("module").equals("BookSearchModel") && extra.getString("method") != null) {
                                if (extra.getString("method").equals("ReaderRegistrationForm")) {
                                    fragment = new LoginFragment2();
                                } else if (extra.getString("method").equals("NewBookQueryItems")) {
                                    fragment = new TabListFragment();
                                }
                            }
                        }

                        // Any hylib item without a more specific screen opens the generic
                        // hylib list (fragments.TargetTypeListFragment).
                        if (fragment == null) {
                            fragment = new jaltetix.phone.targettype.fragments.TargetTypeListFragment();
                        }
                    } else if (targetType.equals(AppConfig.moduleType)) {
                        // A missing or unknown targetModule leaves fragment null, so nothing
                        // opens.
                        if (extra.getString("targetModule") != null) {

                            if (extra.getString("targetModule").equals("KaohsiungBus")) {
                                fragment = new CityBusFragment();
                            } else if (extra.getString("targetModule").equals("KaohsiungBusNearestStop")) {
                                fragment = new BusStopFragment();
                            } else if (extra.getString("targetModule").equals("KaohsiungFoods")) {
                                fragment = new TargetListFragment();
                            } else if (extra.getString("targetModule").equals("StudentClass")) {
                                fragment = new StudentClassFragment();
                            } else if (extra.getString("targetModule").equals("AbsenceClass")) {
                                fragment = new AbsenceFragment();
                            } else if (extra.getString("targetModule").equals("LanguageSetup")) {
                                fragment = new LanguageSetupFragment();
                            }

                            // Cert Code Modules
                            else if (extra.getString("targetModule").equals("AllCodeChinaCopyQuery")) {
                                fragment = new CertNumberQueryFragment();
                            } else if (extra.getString("targetModule").equals("AllCodeChinaCopyQueryWithCert")) {
                                fragment = new SearchWithCertFragment();
                            } else if (extra.getString("targetModule").equals("AllCodeChinaCopyQueryWithoutApply")) {
                                fragment = new SearchWithoutApplyFragment();
                            } else if (extra.getString("targetModule").equals("AllCodeTWCopyQuery")) {
                                fragment = new SearchTwFragment();
                            }
                        }
                    } else if (targetType.equals(AppConfig.syncableLpType)) {
                        fragment = new NodeListFragment();
                    } else if (targetType.equals(AppConfig.readerLpType)) {
                        fragment = new TargetTypeListFragment2();
                    } else if (targetType.equals(AppConfig.pushNotificationType)) {
                        // Only receivedMessages opens a screen for push notification items.
                        if (extra.getString(AppConfig.targetFunctionKey) != null && extra.getString(AppConfig.targetFunctionKey).equals("receivedMessages")) {
                            fragment = new AbsenceFragment();
                        }
                    }
                }
            }


            if (fragment != null) {
                // The whole Bundle becomes the fragment's arguments, so it can read any menu
                // attribute.
                fragment.setArguments(extra);
                ft.replace(R.id.realtabcontent, fragment);

                ft.setTransition(FragmentTransaction.TRANSIT_NONE);

                // Each opened screen goes on the back stack, so Back returns to the previous one.
                ft.addToBackStack(null);

                // Allows committing after the activity has saved its state, which avoids an
                // IllegalStateException at the cost of possibly losing this change.
                ft.commitAllowingStateLoss();
            }
        }
    }
    

    /**
     * True only when there is an active network that reports both connected and available. A null
     * context or a missing connectivity service gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if(context != null){
            ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMgr != null) {
                NetworkInfo activeNetwork;
                activeNetwork = conMgr.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    return activeNetwork.isAvailable();
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Return the current app version code.
     *
     * @param context - Current Activity
     * @return - Current version code
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            // An unknown package name leaves the result at 0.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionCode;
    }

    public static void showToast(Context context,CharSequence text) {
        Toast.makeText(context,text, Toast.LENGTH_SHORT).show();
    }

    public static final boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted, writable state counts; a read-only mount returns false.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static void logDebug(String msg) {
        final boolean isTrue = showLog.equals("true");
        if (isTrue) {
        }
    }

    /**
     * Load the class object from the given name
     *
     * @param name - Class name
     * @return - The class object
     */
    public static Class loadClassByName(String name) {
        // Prints the stack trace and returns null when the class is missing, so callers must check
        // for null, as openTargetFragment does.
        Class clss = null;
        try {
            clss = Class.forName(name);
        } catch (ClassNotFoundException exp) {
            exp.printStackTrace();
        }

        return clss;
    }

    /**
     * Create fragment from Class
     *
     * @param clss - The passed in class
     * @return the Fragment instance
     */
    private static Fragment createFragment(Class clss) {
        // Returns null when the class cannot be instantiated or its constructor is not accessible.
        Fragment fragment = null;
        try {
            fragment = (Fragment) clss.newInstance();
        } catch (InstantiationException exp) {
            exp.printStackTrace();
        } catch (IllegalAccessException exp) {
            exp.printStackTrace();
        }

        return fragment;
    }

    public static void setActionBarTitle(Context context, String title) {
        // The cast assumes context is a MainTabActivity; any other context throws
        // ClassCastException, unlike resetActionBarTitle, which checks first.
        if(((MainTabActivity)context).getDelegate().getSupportActionBar()!=null){
           ((MainTabActivity)context).getDelegate().getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Does nothing unless context is a MainTabActivity with an action bar. It then sets the title,
     * clears the subtitle, restores the saved navigation icon and hides the progress indicator.
     */
    public static void resetActionBarTitle(Context context, String title) {
        if(context instanceof MainTabActivity){
            if(((MainTabActivity)context).getDelegate().getSupportActionBar()!=null){
                ((MainTabActivity)context).getDelegate().getSupportActionBar().setTitle(title);
                ((MainTabActivity)context).getDelegate().getSupportActionBar().setSubtitle(null);
                if(((MainTabActivity)context).toolbar != null && ((MainTabActivity)context).navIcon != null){
                    ((MainTabActivity)context).toolbar.setNavigationIcon(((MainTabActivity)context).navIcon);
                }
                ((MainTabActivity)context).setProgressVisible(false);
            }
        }
    }

    public static void setActionBarSubtitle(Context context, String title) {
        // Casts to MainTabActivity without a check, as setActionBarTitle does.
        if(((MainTabActivity)context).getDelegate().getSupportActionBar()!=null){
            ((MainTabActivity)context).getDelegate().getSupportActionBar().setSubtitle(title);
        }
    }

    public static void clearNavigationIcon(Context context){
        if((MainTabActivity)context != null){
            if(((MainTabActivity)context).getDelegate().getSupportActionBar()!=null){
                // Clears the icon only when the activity has a saved navIcon, which
                // resetActionBarTitle can put back later.
                if(((MainTabActivity)context).toolbar != null && ((MainTabActivity)context).navIcon != null){
                    ((MainTabActivity)context).toolbar.setNavigationIcon(null);
                }
            }
        }
    }

    public static void setActionBarIcon(Context context, Drawable icon){
        // Passes the drawable to setBackgroundDrawable of the support action bar. context must be
        // an AppCompatActivity.
        if(((AppCompatActivity) context).getDelegate().getSupportActionBar()!=null){
            ((AppCompatActivity) context).getDelegate().getSupportActionBar().setBackgroundDrawable(icon);
        }
    }

    /**
     * Called only after the login task reports success.
     */
    public interface LoginCallback {
        void onSuccess();
    }

    /**
     * Shows a modal login form. A successful LoginTask may greet the user, updates push
     * subscriptions and calls callback.onSuccess. Cancel either closes the dialog or, when
     * dismissOnCancel is false, pops the back stack or returns to the first tab. context must be a
     * FragmentActivity for the cancel path.
     */
    public static void showLoginDialog(final Context context, final LoginCallback callback, final boolean dismissOnCancel) {

        logDebug("showLoginDialog @1");

        final LayoutInflater li = LayoutInflater.from(context);
        final View view = li.inflate(R.layout.login_dialog, null);
        final CheckBox keepCb = (CheckBox) view.findViewById(R.id.keepCb);

        String account = "";
        String password = "";

        File targetDir = context.getFilesDir();
        if (!targetDir.exists()) {
            logDebug("encryTargetFilePath: file not exists");
            boolean makeDirSuccess = targetDir.mkdirs();
            logDebug("encryTargetFilePath: makeDirSuccess = " + makeDirSuccess);
        }

        // Saved credentials live in tmp.data in the app's private files folder.
        String encryTargetFilePath = targetDir.getAbsolutePath() + "/tmp.data";


        logDebug("encryTargetFilePath" + encryTargetFilePath + "@2");

        String forgetPwdUrl = context.getString(R.string.website_forget_pw);
        // The forgotten-password link appears only when its URL resource is not empty, and a click
        // opens that URL with ACTION_VIEW.
        if (forgetPwdUrl != null & forgetPwdUrl.length() > 0) {
            TextView forgetPwdTv = (TextView) view.findViewById(R.id.forgetPwd);
            forgetPwdTv.setVisibility(View.VISIBLE);
            forgetPwdTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    String forgetPwdUrl = context.getString(R.string.website_forget_pw);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(forgetPwdUrl));
                    context.startActivity(intent);
                }
            });
        }

        final File pwdFile = new File(encryTargetFilePath);
        if (pwdFile.exists()) {
            logDebug("encryTargetFilePath: pwdFile exists");
            byte[] bytes = FileCrypto.readFileBytes(pwdFile);

            try {
                byte[] decrypt = FileCrypto.decrypt(bytes);
                String plainText = new String(decrypt);
                // The decrypted text is split on commas into account then password. "reader01,abc"
                // fills both fields and ticks the keep box. With "reader01" alone, account is set
                // but split[1] throws, so the fields stay blank while the old-account value below
                // still becomes "reader01".
                String[] split = plainText.split(",");
                account = split[0];
                password = split[1];

                EditText accountEt = (EditText) view.findViewById(R.id.account);
                EditText pwEt = (EditText) view.findViewById(R.id.pw);

                accountEt.setText(account);
                pwEt.setText(password);
                keepCb.setChecked(true);
            } catch (Exception e) {
                logDebug("encryTargetFilePath: error @ setting password: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        } else {
            logDebug("encryTargetFilePath: pwdFile doesn't exist");
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.hylib_login_certain);
        dialogBuilder.setView(view);
        // The dialog cannot be cancelled with Back or an outside touch; the key listener below
        // also consumes the search key.
        dialogBuilder.setCancelable(false);

        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });

        // The prefilled values are kept so a later successful login can tell whether the user
        // switched account or password.
        final String accountBefore = account;
        final String pwBefore = password;
        final MenuItem menuItem = null;
        dialogBuilder.setPositiveButton(R.string.hylib_login_certain, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                EditText accountEt = (EditText) view.findViewById(R.id.account);
                EditText pwEt = (EditText) view.findViewById(R.id.pw);
                final String account = accountEt.getText().toString();
                final String pw = pwEt.getText().toString();
                AppConfig.logDebug("account:" + account);

                // The request URL is dataSource followed by the reader login method. The last
                // argument passes the keep checkbox, so the task can decide whether to save the
                // credentials.
                AppConfig.loginTask = new LoginTask(context, account, pw,
                        dataSource + "ReaderInfoModel:ReaderLogin", true, keepCb.isChecked());
                
                AppConfig.loginTask.addListener(new TaskListener() {
                    @Override
                    public void onComplete() {
                        // Greets the user and updates the tab badge only when the session has a
                        // login message. The badge count is shown only when it is above 0.
                        if (AppConfig.loginTask.loginSuccess) {// 登入後須做的事情
                            if (UserSession.getInstance().loginMessage != null && UserSession.getInstance().loginMessage.length() > 0) {
                                new AlertDialog.Builder(context)
                                        .setMessage("Hello ~ " + UserSession.getInstance().userName + "\n"
                                                + UserSession.getInstance().loginMessage)
                                        .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).show();

                                AppConfig.logDebug("user count" + UserSession.getInstance().userCount + ".....");
                                if (UserSession.getInstance().userCount > 0) {
                                    MainTabActivity.updateTabBadge(UserSession.getInstance().userCount, true);
                                }

                            }
                            if (menuItem != null) {
                                menuItem.getSubMenu().close();
                            }

                            // Send the user ID to the GCM server
                            if (!TextUtils.isEmpty(openGcm) && "true".equals(openGcm)) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        ServerUtilities.sendUserIdToServer(context, account);
                                    }
                                } .start();
                            }

                            if (openFcm == true) {
                                // Unsubscribes from the old per-account topic when the prefilled
                                // account or password differs from the one just used. If only the
                                // password changed, that topic has the same name as the one
                                // subscribed below.
                                if ((!TextUtils.isEmpty(accountBefore) && !accountBefore.equals(account)) || (!TextUtils.isEmpty(pwBefore) && !pwBefore.equals(pw))) {
                                    String channelBefore = context.getString(R.string.specified_channel) + accountBefore;
                                    channelBefore = channelBefore.toLowerCase();

                                    FirebaseMessaging.getInstance().unsubscribeFromTopic(channelBefore);
                                }

                                String channel = context.getString(R.string.all_registered_channel);
                                FirebaseMessaging.getInstance().subscribeToTopic(channel);

                                // Topic name is the specified_channel prefix plus the account, all
                                // lowercased, so the same account always maps to one topic
                                // whatever its case.
                                channel = context.getString(R.string.specified_channel) + account;
                                channel = channel.toLowerCase();
                                FirebaseMessaging.getInstance().subscribeToTopic(channel);
                                AppConfig.logDebug("FCM channel:" + channel + ",token: " + FirebaseInstanceId.getInstance().getToken());
                            }

                            // Runs only on success, after the topic updates have been requested.
                            callback.onSuccess();

                        }
                    }
                });
                AppConfig.loginTask.execute();
            }

        });

        dialogBuilder.setNegativeButton(R.string.hylib_login_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                if (dismissOnCancel) {
                    dialog.dismiss();
                    if (menuItem != null && menuItem.getSubMenu() != null) {
                        menuItem.getSubMenu().close();
                    }
                } else {
                    // Without dismissOnCancel the user leaves the screen that required login: the
                    // previous fragment if one exists, otherwise tab 0.
                    if (((FragmentActivity) context).getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        ((FragmentActivity) context).getSupportFragmentManager().popBackStack();
                    } else {
                        AppConfig.logDebug("login cancel");
                        MainTabActivity.tabHost.setCurrentTab(0);
                    }
                }

            }

        });

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    public static void showGlobalToast(String message) {
        // Uses the application instance so it works without an activity; nothing is shown if that
        // instance is null.
        GipApplication context = GipApplication.getInstance();
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showErrorToast(int statusCode) {
        GipApplication context = GipApplication.getInstance();
        // Status 200 shows nothing. 302 uses the network error text, 500 uses service_error_msg2,
        // and anything else uses service_error_msg, each followed by the code in brackets, such as
        // "(404)".
        if (context != null && statusCode != 200) {
            String errorMsg = null;
            if (statusCode == 302) {
                errorMsg = context.getResources().getText(R.string.network_error_msg).toString() + "(" + statusCode + ")";
            } else if (statusCode == 500) {
                errorMsg = context.getResources().getText(R.string.service_error_msg2).toString() + "(" + statusCode + ")";
            } else {
                errorMsg = context.getResources().getText(R.string.service_error_msg).toString() + "(" + statusCode + ")";
            }

            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the URL through Glide with the disk cache turned off, a cross-fade and fit-centre
     * scaling. progressBar must not be null, because the listener hides it on both success and
     * failure.
     */
    public static void loadImage(final Context context, String url, final ImageView imageView, final ProgressBar progressBar) {
        if (context == null) return;

        com.bumptech.glide.Glide.with(context)
                .load(url)
                .apply(new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE))
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .apply(com.bumptech.glide.request.RequestOptions.fitCenterTransform())
                .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException exception, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        logDebug("Class:" + context.getClass().toString() + ",Exception:" + exception.toString());
                        // Returning false lets Glide apply its default handling to the target as
                        // well.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .into(imageView);
    }
    
    /**
     * &amp; is replaced after &lt; and &gt;, so "&amp;lt;" becomes "&lt;" rather than "<".
     * replaceAll takes a regular expression, but these patterns contain no special characters. str
     * must not be null.
     */
    public static String unescapeXml(String str) {
        if(str.contains("&lt;")){
           str = str.replaceAll("&lt;", "<");
        }
        
        if(str.contains("&gt;")){
           str = str.replaceAll("&gt;", ">");
        }
        
        if(str.contains("&amp;")){
            str = str.replaceAll("&amp;", "&");
         }
        
        // &amp; is already decoded here, so "&amp;quot;" becomes "&quot;" and then a double quote.
        if(str.contains("&apos;")){
            str = str.replaceAll("&apos;", "'");
         }
        
        if(str.contains("&quot;")){
            str = str.replaceAll("&quot;", "\"");
         }        
        
        return str;

    }

    /**
     * 檢查是否安裝過指定的套件
     *
     * @return
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        // Returns true unless the package manager throws NameNotFoundException for the given name.
        PackageManager pm = context.getPackageManager();
        boolean installed = true;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

}
