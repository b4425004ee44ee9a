/*
 * Fetches the detail listing pages 1 to 50 by posting to the new-app URL once per page, each with
 * a PageResponseHandler that caches that page's reply under its page number.
 */
package com.lorronex.spiritgames.receiver;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.lorronex.spiritgames.storage.ApiUrls;

/**
 * 分页请求处理
 */
final class PageLoader implements Runnable {

        final AlarmReceiver receiver;
        final Context context;

        PageLoader(AlarmReceiver alarmReceiver, Context context) {
            this.receiver = alarmReceiver;
            this.context = context;
        }

        @Override
        public final void run() {
            int page = 1;
            int totalPage = 50;
            for (int i = 0; i < totalPage; i++) {
                RequestParams requestParams = new RequestParams();
                requestParams.put("tpl", "detail");
                requestParams.put("page", page++);

                // page has already been incremented, so page - 1 is the number just sent: the
                // first pass posts page 1 and its reply is cached as page_1.
                new SyncHttpClient().post(context, ApiUrls.getNewAppUrl(), requestParams, new PageResponseHandler(this, page - 1));
            }
        }
    }
