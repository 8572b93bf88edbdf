/*
 * A static bridge between native code and the Android activity. `init` stores the NativeActivity
 * and its application in static fields that every other method here reads, so it must run before
 * any of them. Native code calls these methods to read device, network and locale details, to open
 * browser, share and text-entry screens, to show dialogs and toasts, to pick a writable cache
 * directory and to format prices. UI work is posted with `runOnUiThread`, and only the assert
 * dialog makes its caller wait. Results go back to native code through the native methods declared
 * near the end, some of which xtTextInputActivity calls.
 */
package io.bravaria;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.InputDevice;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

@xtJNIAccess
public final class xtSystem
{
	@xtJNIAccess
	private static void init(NativeActivity naActivity)
	{
		Log.v(TAG,"Init...");
		activity = naActivity;
		// The cast assumes the application object is an xtApplication; if it is not, a
		// ClassCastException is thrown here.
		application = (xtApplication)activity.getApplication();
	}
	@xtJNIAccess
	private static void deinit()
	{
	}
	
	/**
	 * Called only behind the SDK_INT check in getDeviceInfo, because SUPPORTED_ABIS exists from
	 * Lollipop on. It appends every entry in the array's order.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void addSupportedAbis(ArrayList<String> abis)
	{
		for(int i=0;i<Build.SUPPORTED_ABIS.length;i++)
		{
			abis.add(Build.SUPPORTED_ABIS[i]);
		}
	}
	
	/**
	 * Older devices expose at most two ABIs, and the second is appended only when it is set and
	 * non-empty.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private static void addLegacyAbis(ArrayList<String> abis)
	{
		abis.add(Build.CPU_ABI);
		if(Build.CPU_ABI2 != null && Build.CPU_ABI2.isEmpty() == false)
		{
			abis.add(Build.CPU_ABI2);
		}
	}
	
	/**
	 * Builds the list on the first call and caches it in deviceInfo, so later calls return the
	 * same array. The order is fixed: kernel version with the incremental build, SDK level,
	 * manufacturer, device, model, product and hardware, then the ABI entries from index 7. For
	 * example, a device with three supported ABIs yields ten entries.
	 */
	@xtJNIAccess
	private static String[] getDeviceInfo()
	{
		if(deviceInfo == null)
		{
			ArrayList<String> deviceInfoArray = new ArrayList<String>();
			deviceInfoArray.add(System.getProperty("os.version")+"("+Build.VERSION.INCREMENTAL+")");
			deviceInfoArray.add(""+Build.VERSION.SDK_INT);
			deviceInfoArray.add(Build.MANUFACTURER);
			deviceInfoArray.add(Build.DEVICE);
			deviceInfoArray.add(Build.MODEL);
			deviceInfoArray.add(Build.PRODUCT);
			deviceInfoArray.add(Build.HARDWARE);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				addSupportedAbis(deviceInfoArray);
			}
			else
			{
				addLegacyAbis(deviceInfoArray);
			}
			
			deviceInfo = deviceInfoArray.toArray(new String[0]);
		}
		return deviceInfo;
	}
	
	@xtJNIAccess
	private static String getInputDeviceNameByDeviceId(int deviceId)
	{
		// An id with no matching device yields an empty name rather than null.
		InputDevice inputDevice = InputDevice.getDevice(deviceId);
		if(inputDevice != null)
		{
			return inputDevice.getName();
		}
		else
		{
			return "";
		}
	}
	
	@xtJNIAccess
	private static boolean getNetworkAvailability()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// Any active network counts, whether or not it is connected; null means there is no
		// default network.
		return info != null;
	}
		
	@xtJNIAccess
	private static void launchBrowser(String url)
	{
		Log.v(TAG,"Open web browser: " + url);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// BROWSABLE limits resolution to activities that accept links. If nothing matches,
		// startActivity throws ActivityNotFoundException, which propagates to the caller.
		browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		activity.startActivity(browserIntent);
	}
	
	/**
	 * Returns as soon as the activity is started. The typed text and the way entry ended come back
	 * later through the xtTextInput native callbacks.
	 */
	@xtJNIAccess
	private static void showTextInput(String title, String hint, String initialText, int maxLength, boolean bAllowAutoCorrect)
	{
		Intent inputTextIntent = new Intent(activity, xtTextInputActivity.class);
		inputTextIntent.putExtra(xtTextInputActivity.EXTRAS_PARAM_TITLE, title);
		inputTextIntent.putExtra(xtTextInputActivity.EXTRAS_PARAM_HINT, hint);
		inputTextIntent.putExtra(xtTextInputActivity.EXTRAS_PARAM_INITIAL_TEXT, initialText);
		inputTextIntent.putExtra(xtTextInputActivity.EXTRAS_PARAM_MAX_LENGTH, maxLength);
		inputTextIntent.putExtra(xtTextInputActivity.EXTRAS_PARAM_ALLOW_AUTO_CORRECT, bAllowAutoCorrect);
		activity.startActivity(inputTextIntent);
	}
	

	/**
	 * Blocks the calling thread until OK is pressed: the dialog is built on the UI thread, and its
	 * button releases a semaphore that starts with zero permits. For that reason the caller must
	 * not be the UI thread itself.
	 */
	@xtJNIAccess
	private static void displayAssertDialog(final String condition, final String description, final String file, final int line)
	{
		try 
		{
			final Semaphore semaphore = new Semaphore(0, true);
			
			activity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					String message = file + "(" + line + "): '" + condition + "'" +  "\n" +
									 description;

					AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
					// Not cancelable, so Back cannot close it; only the OK button releases the
					// waiting caller.
					alertDialog.setCancelable(false);
					alertDialog.setTitle("Assert failed!");
					alertDialog.setMessage(message);
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
								semaphore.release();
							}
						});
					alertDialog.show();
				}
			});
			// An interrupt ends the wait early, and the method then returns while the dialog may
			// still be on screen.
			semaphore.acquire();
		} 
		catch (InterruptedException e) 
		{
		}
	}
	
	@xtJNIAccess
	private static void displayToast(final String message)
	{
		// Posted so that native code can call this from any thread; the caller does not wait for
		// the toast to appear.
		activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Unlike displayAssertDialog, this returns at once, and OK only dismisses the dialog.
	 */
	@xtJNIAccess
	private static void displayDialog(final String message)
	{
		activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
				alertDialog.setCancelable(false);
				alertDialog.setMessage(message);
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					});
				alertDialog.show();
			}
		});	
	}

    /**
     * Resolves once and caches the result, including null when no directory passes a probe. The
     * cacheDirResolved flag tells a cached null apart from "not yet resolved".
     */
    @xtJNIAccess
    public static String getCacheDirectory()
    {
        if(cacheDirResolved == false)
        {
            cacheDirectory = findCacheDirectory();
            cacheDirResolved = true;
        }
        return cacheDirectory;
    }

    /**
     * Candidates are tried in this order: internal cache, internal files, each external cache
     * volume, each external files volume, then the private app directory fcache. Null entries in
     * the external arrays stand for unavailable volumes and are skipped.
     */
    private static String findCacheDirectory()
    {
        ArrayList<String> dirList = new ArrayList<String>();
        dirList.add(activity.getCacheDir().getAbsolutePath());

        File filesDir = activity.getFilesDir();
        if(filesDir != null)
        {
            dirList.add(filesDir.getAbsolutePath());
        }

        for(File dir : activity.getExternalCacheDirs())
        {
            if(dir != null)
            {
                dirList.add(dir.getAbsolutePath());
            }
        }

        for(File dir : activity.getExternalFilesDirs(null))
        {
            if(dir != null)
            {
                dirList.add(dir.getAbsolutePath());
            }
        }

        File fCacheDir = activity.getDir("fcache", Context.MODE_PRIVATE);
        if(fCacheDir != null)
        {
            dirList.add(fCacheDir.getAbsolutePath());
        }

        // First, look for a directory that accepts a larger probe write.
        for(String path : dirList)
        {
            // A 32 KB probe is tried first, so a directory with some free space is preferred over
            // the first one that merely accepts a write.
            if(canWriteToDirectory(path, true))
            {
                return path;
            }
        }

        // Otherwise, take any directory that accepts a small probe write.
        for(String path : dirList)
        {
            if(canWriteToDirectory(path, false))
            {
                return path;
            }
        }

        return null;
    }

    /**
     * Writes _canWriteProbe into the directory and deletes it. With allowAllocation it writes
     * eight 4096-byte zero buffers (32768 bytes); otherwise it writes three bytes. An IOException
     * or SecurityException, such as from a missing directory or full storage, returns false.
     */
    private static boolean canWriteToDirectory(String directory, boolean allowAllocation)
    {
        File probeFile = new File(new File(directory), "_canWriteProbe");
        try(FileOutputStream fos = new FileOutputStream(probeFile))
        {
            if(allowAllocation)
            {
                byte[] buffer = new byte[4096];
                for(int i=0;i<8;i++)
                {
                    fos.write(buffer);
                }
            }
            else
            {
                fos.write(new byte[]{'a','b','c'});
            }
            // Closing inside the try lets a close failure be caught as an IOException; the later
            // close by try-with-resources does nothing on a closed stream.
            fos.close();

            // The delete result is ignored, so a leftover probe file does not change the answer.
            probeFile.delete();
            return true;
        }
        catch(IOException e)
        {
            return false;
        }
        catch(SecurityException e)
        {
            return false;
        }
    }

    @xtJNIAccess
    private static void xtSetThreadName(String name)
    {
        // A null name is ignored, and a refused rename (SecurityException) is swallowed, so the
        // caller never sees an error.
        if(name == null)
        {
            return;
        }
        try
        {
            Thread.currentThread().setName(name);
        }
        catch(SecurityException e)
        {
        }
    }

    /**
     * Encodes colorData, width*height ARGB pixels, as a JPEG at quality 90 into an img_share
     * folder under the cache. The file name carries the current time to the second. The file is
     * exposed through a FileProvider content URI and a share chooser is opened. Failures in
     * writing return silently, with no callback to native code. Example: 100x50 needs 5000 ints,
     * and createBitmap throws if the array is shorter.
     */
    @xtJNIAccess
	private static void beginNativeShareFlowForImage(String shareText, int[] colorData, int width, int height)
	{
        File cacheDir = activity.getCacheDir();
        if(cacheDir == null)
        {
            return;
        }

        File shareOutFile;
        {
            String date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
            File shareImageDir = new File(cacheDir, "img_share");
            shareOutFile = new File(shareImageDir, "tradetown_share_"+date+".jpg");
            try
            {
                if(shareImageDir.exists() == false)
                {
                    // mkdirs also creates missing parents; false means the folder could not be
                    // made, so nothing is shared.
                    if(shareImageDir.mkdirs() == false)
                    {
                        return;
                    }
                }

                Bitmap bitmap = Bitmap.createBitmap(colorData, width, height, Bitmap.Config.ARGB_8888);
                FileOutputStream out = new FileOutputStream(shareOutFile);
                if(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
                {
                    out.close();
                }
                else
                {
                    out.close();
                    return;
                }
            }
            catch(IOException e)
            {
                return;
            }
            catch(SecurityException e)
            {
                return;
            }
        }

        // The authority must match a provider declared in the manifest, and the file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, "com.foreversaturn.pockettown.shareprovider", shareOutFile);
        if(uri == null)
        {
            return;
        }

        Intent intent = new Intent()
                .setAction(Intent.ACTION_SEND)
                .setType("image/jpeg")
                .putExtra(Intent.EXTRA_SUBJECT, shareText)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // On KitKat and older, read access is granted explicitly to each package that resolves the
        // intent, in addition to the flag on the intent.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
        {
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList)
            {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        try
        {
            // A null title leaves the chooser with its default title. If no app can handle the
            // intent, the exception is ignored.
            activity.startActivity(Intent.createChooser(intent, null));
        }
        catch(ActivityNotFoundException ex)
        {
        }
	}

    @xtJNIAccess
    private static void beginNativeShareFlowForText(String shareSubject, String shareText, String shareURL)
    {
        // When a URL is given, it is appended after one space: text Hi and URL u give Hi u.
        Intent intent = new Intent()
                .setAction(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, shareSubject)
                .putExtra(Intent.EXTRA_TEXT, shareURL == null ? shareText : shareText + " " + shareURL);

        try
        {
            activity.startActivity(Intent.createChooser(intent, null));
        }
        catch(ActivityNotFoundException ex)
        {
        }
    }

    @xtJNIAccess
    private static String getDefaultLanguage()
    {
        // Returns the default locale's language code, for example en.
        return java.util.Locale.getDefault().getLanguage();
    }

    /**
     * Formats value in the currency for the given ISO code, using the default locale's currency
     * pattern. If the currency symbol contains any character outside allowedChars, the symbol is
     * blanked and the code is appended after a space, unless the output already contains it. An
     * unknown code, or a formatter that is not a DecimalFormat, falls back to formatAmount.
     */
    @xtJNIAccess
    private static String formatCurrencyString(float value, String country, String allowedChars)
    {
        try
        {
            Currency currency = Currency.getInstance(country);
            NumberFormat nf = NumberFormat.getCurrencyInstance();
            if (nf instanceof DecimalFormat)
            {
                DecimalFormat df = (DecimalFormat) nf;
                DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
                dfs.setCurrency(currency);

                boolean symbolOK = containsOnlyChars(dfs.getCurrencySymbol(), allowedChars);
                if (symbolOK == false)
                {
                    dfs.setCurrencySymbol("");
                }

                df.setDecimalFormatSymbols(dfs);
                // Only the minimum is raised to the currency's usual fraction digits, for example
                // 2 for USD and 0 for JPY; the maximum stays as the locale's pattern sets it.
                df.setMinimumFractionDigits(currency.getDefaultFractionDigits());

                // Example: 3.5 in USD under a US locale with $ allowed gives $3.50; with $ not
                // allowed, the symbol is blanked and the result is 3.50 followed by a space and
                // USD.
                String valueString = df.format(value);
                if (symbolOK == false)
                {
                    if (valueString.contains(currency.getCurrencyCode()) == false)
                    {
                        valueString += " " + currency.getCurrencyCode();
                    }
                }
                return valueString;
            }
        }
        catch (IllegalArgumentException e)
        {
            // Currency.getInstance() throws IllegalArgumentException if can't find currency.
        }

        return formatAmount(value, country);
    }

    private static String formatAmount(float value, String country)
    {
        // Two decimals, then the code, so 3.5 and XYZ give 3.50 XYZ; the decimal separator follows
        // the default locale.
        return String.format("%.2f %s", value, country);
    }

    private static boolean containsOnlyChars(String symbol, String allowedChars)
    {
        // Steps by code point, so a character outside the BMP is checked as one unit. An empty
        // symbol passes.
        for (int offset = 0; offset < symbol.length(); )
        {
            final int codePoint = symbol.codePointAt(offset);
            if (allowedChars.indexOf(codePoint) == -1)
            {
                return false;
            }
            offset += Character.charCount(codePoint);
        }
        return true;
    }

    @xtJNIAccess
    private static void appsFlyerBeginQueryReferralToken()
    {
        // Waits for application.runWhenConverted, then reads the token on that callback's thread
        // and reports it to native code from the UI thread.
        application.runWhenConverted(new Runnable()
        {
            public void run()
            {
                final String referrerToken = application.getAfRefreshToken();
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        appsFlyerReferralTokenQueryComplete(referrerToken);
                    }
                });
            }
        });
    }

    /**
     * Implemented in native code. The first is called by appsFlyerBeginQueryReferralToken; the
     * three text-input ones are called by xtTextInputActivity.
     */
    public static native void appsFlyerReferralTokenQueryComplete(String token);
	
	// Text input
    public static native void xtTextInputUpdateText(String newText);
    public static native void xtTextInputUpdateIsFocused(boolean newIsFocused);
    public static native void xtTextInputOver(int reason);

    private static final String TAG = "xtSystem";
	private static NativeActivity activity;
	private static xtApplication application;
	/**
	 * Filled on the first getDeviceInfo call and never cleared.
	 */
	private static String[] deviceInfo;
    /**
     * Stays true after the first getCacheDirectory call, even when the cached result is null.
     */
    private static boolean cacheDirResolved;
    private static String cacheDirectory;
}
