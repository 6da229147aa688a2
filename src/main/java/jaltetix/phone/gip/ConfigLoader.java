package jaltetix.phone.gip;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Reads the app's menu config (AppConfig.menuFileName in AppConfig.assetsFolder) as a DOM. The
 * copy that IndexCheck puts on external storage is read once IndexCheck has marked the copy done
 * (COPY_FILE_STATE false); before that, the one in the APK's assets, so a file still being written
 * is never read. The file is parsed again on every call, so a finished copy is seen at once.
 */
public final class ConfigLoader {
    private static final ConfigLoader instance = new ConfigLoader();

    private ConfigLoader() {
    }

    public static ConfigLoader getInstance() {
        return instance;
    }

    /**
     * Returns the root element of the config, or null when it cannot be read or parsed.
     */
    public Element getRootElement(Context context) {
        String relativePath = AppConfig.assetsFolder + "/" + AppConfig.menuFileName;
        File copied = new File(Environment.getExternalStorageDirectory(), relativePath);
        InputStream in = null;
        try {
            boolean copyDone = !context.getSharedPreferences("USER_SETTING", Context.MODE_PRIVATE)
                    .getBoolean("COPY_FILE_STATE", true);
            if (copyDone && copied.isFile()) {
                in = new FileInputStream(copied);
            } else {
                in = context.getAssets().open(relativePath);
            }
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            AppConfig.logDebug("menu config not read: " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
