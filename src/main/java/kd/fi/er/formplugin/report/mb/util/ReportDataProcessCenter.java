/*
 * Runs a report data handler on a background thread of the report query pool and passes its result
 * to the calling page as a JSON string in that page's cache, under a key the caller chooses. The
 * page thread starts the work with one of the two submit methods. It then polls getData with the
 * same key until the string appears. The future variant also returns the result object itself.
 */
package kd.fi.er.formplugin.report.mb.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.er.business.reportmb.context.AbstractReportContext;
import kd.fi.er.business.reportmb.datahandler.IMBReportDataHandler;

/**
 * 报表数据查询构造中心，提供线程执行方法，查询构造的数据通过getData(key)从页面缓存获取
 */
public class ReportDataProcessCenter {

	public static <T> void doHandleProcess(final IFormView mainPageView, final AbstractReportContext reportCxt, final String dataKey,
			final IMBReportDataHandler<T> handler) {
		// The request context is read here on the calling page thread and handed to the task along
		// with the work.
		ThreadService.execute(() -> {
			T handleData = handler.doHandler(reportCxt);
			// 在查询执行完毕后将该结果放置到页面缓存中，供主线程获取
			putIntoPageCache(dataKey, mainPageView.getPageCache(), handleData);
		}, TaskType.ER_REPORT_QUERY, RequestContext.get());
	}
	
	public static <T> Future<Object> doHandleProcessInFuture(final IFormView mainPageView, final AbstractReportContext reportCxt, final String dataKey,
			final IMBReportDataHandler<T> handler) {
		return ThreadService.submit(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				T handleData = handler.doHandler(reportCxt);
				// 在查询执行完毕后将该结果放置到页面缓存中，供主线程获取
				putIntoPageCache(dataKey, mainPageView.getPageCache(), handleData);
				return handleData;
			}
		}, TaskType.ER_REPORT_QUERY, RequestContext.get());
	}

	/**
	 * Synchronized on the class, so cache writes from all running tasks happen one at a time.
	 */
	private synchronized static <T> void putIntoPageCache(String dataKey, IPageCache pageCache, T handleData) {
		pageCache.put(dataKey, SerializationUtils.toJsonString(handleData));
	}

	public static String getData(String dataKey, IFormView mainPageView) {
		// 2000 tries with a 20 ms sleep between them allow a wait of about 40 seconds; if the key
		// never appears, null is returned.
		int maxAttempts = 2000;
		String data = null;
		for (int i = 0; i < maxAttempts; i++) {
			data = mainPageView.getPageCache().get(dataKey);
			if (data != null) {
				break;
			}
			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return data;

	}
}
