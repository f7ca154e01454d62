/*
 * Builds a JSON array of installed apps, each an object with packageName and name, and keeps the
 * string in static fields for five minutes. getAppListJson clears an old preferences file once per
 * process and returns the cached string while it is fresh. Otherwise it merges PackageManager's
 * installed-package list with the packages that own LAUNCHER activities, keyed by package name so
 * each appears once. getPackageInfoCompat fills in launcher-only packages. A separate LRU cache
 * holds byte arrays and is sized by their total bytes.
 */
package app.control;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用列表获取与缓存。
 *
 * <p>通过 {@link PackageManager} + 启动器 Intent 查询收集应用包信息，
 * 结果 JSON 缓存 5 分钟。
 */
public final class AppInfoCache {

    /** 结果（JSON 字符串）缓存。 */
    public static volatile String cachedResult = null;
    /**
     * Time the cached string was built, taken before the queries run, so the five-minute age
     * includes the build time.
     */
    public static volatile long cacheTime = 0;
    /**
     * Set once the preferences file has been cleared, so the clear runs at most once per process.
     */
    public static volatile boolean cacheCleared = false;

    /**
     * 合并已安装包列表与 LAUNCHER 查询结果（借助 {@link ActivityInfo} 提取包名），返回应用包列表 JSON（不含自身）。
     */
    public static String getAppListJson(Context ctx, PackageManager pm, final String selfPackageName) {
        // The unlocked read skips the lock on every later call; the second check inside the lock
        // stops two racing first calls from both clearing.
        if (!cacheCleared) {
            synchronized (AppInfoCache.class) {
                if (!cacheCleared) {
                    // 首次调用时清空旧的 SharedPreferences 缓存
                    ctx.getSharedPreferences("app_info_cache", Context.MODE_PRIVATE).edit().clear().apply();
                    cacheCleared = true;
                }
            }
        }

        // 5 * 60 * 1000 = 300000 ms. With cacheTime 1000000, a call at 1299999 returns the cached
        // string and one at 1300000 rebuilds. The cache ignores ctx, pm and selfPackageName, so a
        // fresh entry is returned even if they differ.
        final long cacheValidMs = 5 * 60 * 1000L;
        long currentTime = System.currentTimeMillis();
        if (cachedResult != null && (currentTime - cacheTime) < cacheValidMs) {
            return cachedResult;
        }

        long startTime = System.currentTimeMillis();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ctx.getPackageManager().checkPermission(
                    Manifest.permission.QUERY_ALL_PACKAGES, ctx.getPackageName());
        }

        final LinkedHashMap<String, PackageInfo> packages = new LinkedHashMap<>();

        // 1. 使用 getInstalledPackages 高效获取 PackageInfo
        List<PackageInfo> flatPackages;
        // If the int-flags call throws, API 33+ retries with the PackageInfoFlags overload;
        // otherwise the list stays empty and only launcher packages get collected.
        try {
            flatPackages = pm.getInstalledPackages(0);
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    flatPackages = pm.getInstalledPackages(
                            PackageManager.PackageInfoFlags.of(0));
                } catch (Exception ex) {
                    flatPackages = new ArrayList<>();
                }
            } else {
                flatPackages = new ArrayList<>();
            }
        }

        // LinkedHashMap keeps installed packages in their returned order and appends launcher-only
        // ones after them; entries without a package name are dropped.
        for (PackageInfo pi : flatPackages) {
            if (pi == null || pi.packageName == null) continue;
            packages.put(pi.packageName, pi);
        }

        // 2. 补充 LAUNCHER 应用中尚未收录的包
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> launchList;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            launchList = pm.queryIntentActivities(
                    launchIntent,
                    android.content.pm.PackageManager.ResolveInfoFlags.of(0));
        } else {
            launchList = pm.queryIntentActivities(launchIntent, 0);
        }

        for (ResolveInfo ri : launchList) {
            if (ri == null || ri.activityInfo == null) continue;
            String pkgName = ri.activityInfo.packageName;
            if (pkgName == null) continue;
            // Already present from the installed list, so no second lookup is made.
            if (packages.containsKey(pkgName)) continue;

            // A package that disappears before this lookup throws NameNotFoundException and is
            // left out.
            try {
                PackageInfo pi = getPackageInfoCompat(pm, pkgName);
                if (pi != null) packages.put(pkgName, pi);
            } catch (PackageManager.NameNotFoundException ignored) {
                // 名称不存在，无法处理
            }
        }

        List<PackageInfo> finalPackages = new ArrayList<>(packages.values());

        // 3. JSON 打包（仅提取包名和名称）
        JSONArray array = new JSONArray();
        for (PackageInfo packageInfo : finalPackages) {
            try {
                if (packageInfo.packageName.equals(selfPackageName)) {
                    continue;
                }

                JSONObject app = new JSONObject();
                String apkName;
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                // An app with no ApplicationInfo or an empty label is listed under its package
                // name; any exception drops only that entry.
                if (applicationInfo != null) {
                    apkName = pm.getApplicationLabel(applicationInfo).toString();
                } else {
                    apkName = packageInfo.packageName;
                }

                if (apkName.isEmpty()) {
                    apkName = packageInfo.packageName;
                }

                app.put("packageName", packageInfo.packageName);
                app.put("name", apkName);

                array.put(app);
            } catch (Exception ignored) {
                // 静默处理
            }
        }

        long endTime = System.currentTimeMillis();
        String.format("轻量应用列表获取完成 - 总数: %d, 耗时: %dms", array.length(), (endTime - startTime));

        String result = array.toString();

        cachedResult = result;
        cacheTime = currentTime;

        return result;
    }

    /**
     * PackageManager#getPackageInfo 的多版本兼容包装器。
     */
    public static PackageInfo getPackageInfoCompat(android.content.pm.PackageManager pm, String packageName)
            throws android.content.pm.PackageManager.NameNotFoundException {
        // API 33+ uses the PackageInfoFlags overload and older levels use the int overload; both
        // request no extra fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
        } else {
            return pm.getPackageInfo(packageName, 0);
        }
    }

    /** 字节数组缓存，按字节数计算大小，最大 4 MB。 */
    public static final LruCache<String, byte[]> iconBytesCache = new LruCache<String, byte[]>(4 << 20) {
        @Override
        public int sizeOf(String key, byte[] value) {
            // Entries are sized by byte length, so the 4 << 20 = 4194304 byte budget bounds the
            // total data; a 1 MB array uses 1048576 of it.
            return value.length;
        }
    };
}
