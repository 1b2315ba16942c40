/*
 * Abstract application base: before onCreate it installs MultiDex, then in onCreate it registers
 * itself for activity lifecycle events, sets up the shared image loader and creates a main-thread
 * Handler. The static display options are filled by that loader setup, either from onCreate or
 * lazily from getDisplayImageLoaderOptions. The lifecycle callbacks keep public flags and a
 * started-activity count that other code can read to judge whether the app is in the foreground.
 */
package com.valdador.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * A base extended Application class. This is here to configure
 * the image loader and to track the activity lifecycle state.
 * 
 */
public abstract class GMBaseApplication extends Application implements Application.ActivityLifecycleCallbacks {
	public static final String TAG = GMBaseApplication.class.getSimpleName();

    /**
     * These flags track the most recent activity event across all activities; the app counts as
     * stopped only when no started activity is left, so a stop of one activity that follows the
     * start of another leaves it started.
     */
    public boolean mApplicationOnPause = false;
    public boolean mApplicationOnStop = false;
    public boolean mApplicationOnDestroy = false;
    /**
     * Number of activities between start and stop; it returns to zero only once every started
     * activity has stopped.
     */
    private int mStartedActivities = 0;

	/**
	 * Shared by all instances; null until initImageLoader runs, which getDisplayImageLoaderOptions
	 * checks for.
	 */
	protected static DisplayImageOptions sDisplayImageLoaderOptions;
	private Handler mHandler;


	@Override
	public void onCreate() {
		super.onCreate();
        registerActivityLifecycleCallbacks(this);
		initImageLoader(this);
		// Created in onCreate on the main thread, so posted work runs on the main looper;
		// getHandler returns null before onCreate.
		mHandler = new Handler();
	}

    /**
     * Falls back to setting up the loader with the application context, so a caller running before
     * onCreate still gets non-null options.
     */
    public static DisplayImageOptions getDisplayImageLoaderOptions(Context context) {
		if (sDisplayImageLoaderOptions == null) {
			initImageLoader(context.getApplicationContext());
        }
        return sDisplayImageLoaderOptions;
        }

    private static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(10);
        config.threadPoolSize(10);
        config.denyCacheImageMultipleSizesInMemory();
        config.memoryCacheSizePercentage(20);
        config.tasksProcessingOrder(QueueProcessingType.FIFO);
        ImageLoader.getInstance().init(config.build());
        // RGB_565 stores 2 bytes per pixel without alpha, half the memory of ARGB_8888.
        sDisplayImageLoaderOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
    }
		
	public Handler getHandler() {
		return mHandler;
	}

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mApplicationOnDestroy = false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivities++;
        mApplicationOnStop = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mApplicationOnPause = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mApplicationOnPause = true;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Decrements before comparing: with two started activities, the first stop leaves 1 and
        // false, the second leaves 0 and true.
        mApplicationOnStop = --mStartedActivities == 0;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mApplicationOnDestroy = true;

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // by the time onCreate needs them.
        MultiDex.install(this);
    }
}
