/*
 * Sets up the whole process before any activity starts. It keeps itself in a static field, passes
 * the install channel to analytics and to the update agent, and initializes the global image
 * loader. Each setup step runs in its own try block, so a failure falls back to the library
 * defaults. If even initialization fails, the error is only logged.
 */
package com.lorronex.spiritgames.activity;

import android.app.Application;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.lorronex.util.Logger;
import com.lorronex.spiritgames.R;
import com.lorronex.spiritgames.storage.ChannelUtils;
import com.lorronex.spiritgames.storage.StorageUtils;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;

public class LorronexApplication extends Application {
    private static LorronexApplication instance;

    public LorronexApplication() {
        // Set in the constructor, so getInstance returns null only before the framework has
        // created the Application.
        instance = this;
    }

    public static LorronexApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The same channel string is given to both the analytics and the update agent.
        String channel = ChannelUtils.getChannel(this);
        AnalyticsConfig.setChannel(channel);
        UmengUpdateAgent.setChannel(channel);

        // Create default options which will be used for every
        // displayImage(...) call if no options will be passed to this method
        DisplayImageOptions defaultOptions;

        try {
            defaultOptions = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .showImageOnLoading(R.mipmap.pic_default)
                    .showImageForEmptyUri(R.mipmap.pic_default)
                    .displayer(new FadeInBitmapDisplayer(300, true, false, false))
                    .showImageOnFail(R.mipmap.pic_default)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        } catch (Exception e) {
            Logger.printError(e);
            // The simple options have none of the placeholders or caching set above.
            defaultOptions = DisplayImageOptions.createSimple();
        }

        ImageLoaderConfiguration imageConfig = null;
        try {
            String appDirectory = StorageUtils.getAppDirectory();
            // Decoded images in memory are capped at 480x800, the memory LRU holds 10 MB
            // (10,485,760 bytes), and the disk cache holds 50 MB. It is stored under appDirectory
            // + "/image/", or in the download directory when the app directory is empty, with
            // files named by the MD5 of the URL.
            imageConfig = new ImageLoaderConfiguration.Builder(
                    getApplicationContext())
                    .memoryCacheExtraOptions(480, 800)
                    .memoryCache(new LRULimitedMemoryCache(10 * 1024 * 1024))
                    .diskCache(
                            new LruDiskCache(new File(
                                    TextUtils.isEmpty(appDirectory)
                                            ? StorageUtils.getDownloadDirectory()
                                            : appDirectory + "/image/"),
                                    new Md5FileNameGenerator(), 50 * 1024 * 1024))

                    .threadPoolSize(3)
                    .threadPriority(Thread.NORM_PRIORITY - 1)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .defaultDisplayImageOptions(defaultOptions)
                    .build();
        } catch (Exception e) {
            Logger.printError(e);
            imageConfig = null;
        }

        try {
            if (imageConfig == null) {
                imageConfig = ImageLoaderConfiguration
                        .createDefault(getApplicationContext());
            }
            // This sets up the singleton that GameDetailActivity and CoverFlowAdapter draw with; a
            // failure here is only logged.
            ImageLoader.getInstance().init(imageConfig);
        } catch (Exception e) {
            Logger.printError(e);
        }
    }
}
