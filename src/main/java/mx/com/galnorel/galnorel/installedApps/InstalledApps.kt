/*
 * Lists the installed applications as maps holding the name, the package name and, when it can be
 * read, version data, and can optionally leave out system apps. getInstalledApps filters through
 * isSystemApp and converts each entry with convertAppToMap, which relies on getVersionCode for the
 * current Android release.
 */
package mx.com.galnorel.galnorel.installedApps

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

class InstalledApps(val context: Context) {

     fun getInstalledApps(excludeSystemApps: Boolean): List<Map<String, Any?>> {
        val packageManager = getPackageManager(context)
        var apps = packageManager.getInstalledApplications(0)

        if (excludeSystemApps) {
            // Each app is looked up again by package name, and a package that has vanished in the
            // meantime counts as non-system and is kept.
            apps = apps.filter { app -> !isSystemApp(packageManager,(app.packageName)) }
        }

        return apps.map { app -> convertAppToMap(packageManager,app) }
    }

    private fun isSystemApp(packageManager: PackageManager,packageName:String): Boolean {
        try {
            val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
            return applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

     fun convertAppToMap(packageManager: PackageManager,app: ApplicationInfo): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()

        map["name"] = packageManager.getApplicationLabel(app)
        map["package_name"] = app.packageName

        @Suppress("DEPRECATION")
        val packageInfo = try {
            packageManager.getPackageInfo(app.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

        // If the package is gone, the map holds only name and package_name, so callers must treat
        // the version keys as optional.
        if (packageInfo != null) {
            map["version_name"] = packageInfo.versionName
            map["version_code"] = getVersionCode(packageInfo)
        }

        return map
    }

     fun getPackageManager(context: Context): PackageManager {
        return context.packageManager
    }

    private fun getVersionCode(packageInfo: PackageInfo): Long {
        // Below Android P only the int versionCode exists, while from P on longVersionCode also
        // carries the major version in its upper bits.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        } else {
            packageInfo.longVersionCode
        }
    }

}
