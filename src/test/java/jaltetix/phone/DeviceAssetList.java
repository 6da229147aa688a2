package jaltetix.phone;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * AssetManager.list as a device answers it: the names directly in the folder. Robolectric's own
 * listing returns every file below it with its sub-path ("cp/style.css"), which IndexCheck's asset
 * copy takes for files in folders that don't exist. Registered in robolectric.properties.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class DeviceAssetList extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String entry : ShadowArscAssetManager10.nativeList(ptr, path)) {
            names.add(entry.split("/")[0]);
        }
        return names.toArray(new String[0]);
    }
}
