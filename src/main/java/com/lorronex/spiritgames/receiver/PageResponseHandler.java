/*
 * Writes each successful page reply to page_<index>.json under AppPaths.jsonDir, replacing any
 * earlier copy, so every page fetched by PageLoader ends up as one cached JSON file. A failed
 * request does nothing, so the file that page had before stays in place.
 */
package com.lorronex.spiritgames.receiver;

import com.loopj.android.http.TextHttpResponseHandler;
import com.lorronex.spiritgames.storage.AppPaths;
import com.lorronex.util.Logger;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 分页请求返回处理
 */
final class PageResponseHandler extends TextHttpResponseHandler {
    final PageLoader loader;
    final int pageIndex;

    PageResponseHandler(PageLoader loader, int pageIndex) {
        this.loader = loader;
        this.pageIndex = pageIndex;
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, String responseString) {
        String fileName = "page_" + pageIndex + ".json";
        File cacheFolderFile = new File(AppPaths.jsonDir);
        if (!cacheFolderFile.exists()) {
            cacheFolderFile.mkdirs();
        }

        File cacheFile = new File(AppPaths.jsonDir, fileName);

        // Deleting and then creating the file means the append-mode stream below starts on an
        // empty file, so each write replaces the old content rather than adding to it.
        if (cacheFile.exists()) {
            cacheFile.delete();
        }

        FileOutputStream fos = null;
        try {
            cacheFile.createNewFile();
            fos = new FileOutputStream(cacheFile, true);
            // getBytes uses the platform default charset.
            fos.write(responseString.getBytes());
        } catch (IOException e) {
            Logger.printError(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.printError(e);
                }
            }
        }
    }
}
