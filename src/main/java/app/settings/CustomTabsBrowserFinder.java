/*
 * Finds the first of two listed browser packages that offers a Custom Tabs service and returns its
 * package name, or null when none does.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class CustomTabsBrowserFinder {

    private static String[] customTabPackages = {
            "com.android.chrome",
            "org.mozilla.firefox",
    };

    /**
     * Queries services for the Custom Tabs action restricted to each package, in list order; the
     * first non-empty result wins, and no match or any exception gives null.
     */
    public static String findCustomTabsPackage(Context context) {
        try {
            for (String packageName : customTabPackages) {
                Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
                serviceIntent.setPackage(packageName);
                PackageManager packageManager = context.getPackageManager();
                List<ResolveInfo> resolveInfos = packageManager.queryIntentServices(serviceIntent, 0);
                if (resolveInfos != null && !resolveInfos.isEmpty()) {
                    return packageName;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

}
