/*
 * Decides whether the device looks rooted by combining independent checks: build tags, su or
 * busybox binaries in fixed directories, a SuperUser entry in /system/app, known root or Xposed
 * packages, and whether running which su prints output. isRooted() stops at the first check that
 * returns true. Each check is protected, so a subclass can replace any one of them.
 */
package com.talrania.android.utils.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talrania.android.utils.BaseApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class RootDetector
{

    private boolean hasSuBinary(String binaryName)
        {
        boolean result = false;

        String[] locations = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
            "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
        // All locations are checked without an early exit; one existing file makes the result
        // true.
        for (String location : locations)
            {
            File suBinary = new File(location + binaryName);

            if (suBinary.exists())
                {
                result = true;
                }
            }

        return result;
        }

    private boolean isPackageInstalled(String packageName, Context context) 
        {
        boolean result;

        PackageManager pm = context.getPackageManager();
        try 
            {
            // getPackageInfo throws NameNotFoundException for an absent package, and that
            // exception is the signal for false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            result = true;
            } 
        catch (PackageManager.NameNotFoundException e) 
            {
            result = false;
            }

        return result;
        }

    private boolean execSucceeds(String[] command)
        {
        boolean result = false;

        Process process = null;
        try
            {
            process = Runtime.getRuntime().exec(command);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = in.readLine();
            // Only the first line of standard output is read; any output means success, and no
            // output, a missing program or any Throwable means false.
            result = (line != null);
            }
        catch (Throwable e)
            {
            // catch everything, even errors
            result = false;
            }
        finally
            {
            if (process != null)
                {
                process.destroy();
                }
            }

        return result;
        }

    private boolean hasAppNamed(String name)
        {
        boolean result = false;

        File file = new File("/system/app");
        if (file.exists())
            {
            String[] files = file.list();
            for (String tempfile : files)
                {
                // Matches names that contain the given text, ignoring case, so SuperUser.apk and
                // superuser both count.
                if (StringUtils.containsAnyIgnoreCase(tempfile, new String[] { name }))
                    {
                    result = true;
                    break;
                    }
                }
            }

        return result;
        }

    /**
     * Check if the device is rooted.
     *
     * @return <code>true</code> if any root indicator is found, <code>false</code> otherwise.
     */
    public boolean isRooted()
        {
        return hasTestKeys()
                || hasSuCommand()
                || hasSuperUserApk()
                || hasSuperSuOrXposed()
                || hasBusybox() 
                || hasWhichSu();
        }

    protected boolean hasTestKeys()
        {
        boolean result = false;

        String tags = Build.TAGS;
        if (tags != null)
            {
            // A build tagged test-keys gives true; release-keys gives false.
            result = tags.contains("test-keys");
            }

        return result;
        }

    protected boolean hasSuCommand()
        {
        return hasSuBinary("su");
        }

    protected boolean hasSuperUserApk()
        {
        return hasAppNamed("SuperUser");
        }

    protected boolean hasSuperSuOrXposed() 
        {
        boolean result;

        // Package checks use the application instance as their context, so it needs to be
        // initialised before isRooted() runs.
        BaseApplication app = BaseApplication.getInstance();
        boolean packageAlpha = isPackageInstalled("eu.chainfire.supersu", app);
        boolean packageBeta = isPackageInstalled("de.robv.android.xposed.installer", app)
            || isPackageInstalled("com.ashens.xposedmodules", app)
            || isPackageInstalled("com.spazedog.xposed.additionsgb", app);

        result = packageAlpha || packageBeta;

        return result;
        }

    protected boolean hasBusybox()
        {
        return hasSuBinary("busybox");
        }

    protected boolean hasWhichSu()
        {
        return execSucceeds(new String[] { "/system/xbin/which", "su" });
        }

}
