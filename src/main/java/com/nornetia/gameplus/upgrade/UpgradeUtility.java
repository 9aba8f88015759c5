/*
 * Finds out whether a newer build of the running Android app is offered, then downloads,
 * MD5-checks and installs it, reporting each stage through EventSubmit and the caller's
 * UpgradeCallback. Two protocols share one instance. Model 1 posts app identifiers as a form to a
 * fixed query endpoint and keeps the flat JSON reply in updateData. Model 2 probes version-control
 * URLs taken from manifest metadata or setters, fetches a JSON document and matches channel, area
 * and version to locate the package. An Init method must run first, because it reads package and
 * metadata values and sets nUpdateModel, on which every later start, stop, download, install and
 * monitor call dispatches.
 */
package com.nornetia.gameplus.upgrade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;

import com.nornetia.gameplus.upgradeutil.HttpUtils;
import com.nornetia.gameplus.upgradeutil.exception.HttpException;
import com.nornetia.gameplus.upgradeutil.http.HttpHandler;
import com.nornetia.gameplus.upgradeutil.http.RequestParams;
import com.nornetia.gameplus.upgradeutil.http.ResponseInfo;
import com.nornetia.gameplus.upgradeutil.http.callback.RequestCallBack;
import com.nornetia.gameplus.upgradeutil.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that StartMonitor can run the download monitor (run) on a separate thread
 * against this same instance's fields.
 */
public class UpgradeUtility extends UtilityBase implements Runnable {
	/**
	 * 获取设备本地信息相关成员函数
	 */
	private String m_appName = null;
	/**
	 * Filled from PackageInfo.versionName by every Init method; compareVersion checks it against
	 * the target, and a null here makes model 2 report no upgrade.
	 */
	private String m_versionName = null;		//APP版本名称
	private String m_openVersionName = null;	//条件版本更新配置项，公测新版本，对应配置为open_version
	private String m_testVersionName = null;	//条件版本更新配置项，内测新版本，对应配置为test_version
	/**
	 * Set by getMustVersion from the open or test value. It names the APK file
	 * (appName_version.apk) and is the version_name looked up in pack_info, so download and
	 * install both depend on it.
	 */
	private String m_mustVersionName = null;	//匹配条件后的，必选版本号
	/**
	 * Boxed; the model 1 query methods call toString on it, so an Init method must fill it before
	 * a model 1 request is built.
	 */
	private Integer m_versionCode = null;
	/**
	 * Comes from SetChannelId or APPLICATION_CHANNEL metadata; parseVerCtrl matches it exactly,
	 * with equals, against channel_id in both the versions and packages arrays.
	 */
	private String m_appChannelID = null;
	/**
	 * Comes from SetGameId or from the SD_UPDATE_GAMEID metadata int turned into text by
	 * String.valueOf; Bundle.getInt yields 0 for a missing key, which gives "0".
	 */
	private String m_appID = null;
	private String m_packageName = null;
	private Integer m_osVersion = null;
	/**
	 * Sent as promoter_id only when non-null; the model 2 Init methods set it to null.
	 */
	private String m_promoterID = null;			//推广商ID
	
	/**
	 * 下载包信息
	 */
	private String m_pacBaseUrl = null;		//下载基本地址
	/**
	 * CheckDownloadUrl uses this instead of m_pacBaseUrl when the HEAD probe of the primary
	 * address fails or returns a non-2xx status.
	 */
	private String m_pacBaseUrlBak = null;	//下载备用基本地址
	private String m_pakUrl = null;			//下载包链接配置（含app相对地址）
	/**
	 * Written by CheckDownloadUrl, possibly from an OkHttp callback thread; startDownloadV2
	 * refuses to start while it is null or empty.
	 */
	private String m_downloadUrl = null;	//完整下载地址（最终采用的下载地址）
	/**
	 * install_package_size from pack_info; it is the total in model 2 progress reports and enters
	 * the free-space check in startUpdateV2.
	 */
	private long m_pakSize = 0;
	/**
	 * Compared, ignoring case, with the digest of the downloaded file in checkAndInstallV2.
	 */
	private String m_pakMd5 = null;

	/**
	 * 地区ID，用于在版本控制数据中匹配地区配置
	 */
	private String m_areaID = "default";
	/**
	 * 服务器返回版本更新信息
	 */
	private volatile String m_verCtrlUrlUse = null;		//当前使用的版本控制地址
	/**
	 * Holds the VERCTRL_URL_1, VERCTRL_URL_2 and later values in key order; the probes and the
	 * per-URL timeout split in getVerCtrlInfo and getUpdateInfoAsync depend on its size.
	 */
	private ArrayList<String> m_listVerCtrlUrls = null;
	/**
	 * Static, so every instance shares one value; the constructor resets it to null, so creating
	 * another instance clears what an earlier one set.
	 */
	public static String m_dataSubmitUrl = null;	//提交数据统计的目标服务器
	/**
	 * Holds the model 1 query result and, for both models, the latest downloaded byte count that
	 * the monitor loops read.
	 */
	private UpgradeData updateData = new UpgradeData();
	
	/**
	 * 更新模式：1为V1接口，2为V2接口
	 */
	private int nUpdateModel;
	
	/**
	 * Created lazily by getLogger; read it only through that method.
	 */
	private Logger myLog = null; 
	private Context appContext = null;
	/**
	 * Last result of CommonUtility.isNetworkAvailable; 0 is the value treated as no network.
	 */
	private int m_networkStates = 0;

	/**
	 * Performs the APK download; the stop methods set it to null, so the next download builds a
	 * new instance.
	 */
	private HttpUtils httpUtils = null;
	/**
	 * Used only for the model 1 update query; stopUpdate drops it together with httpUtils.
	 */
	private HttpUtils httpUtilGetUpgradeInfo = null;
	/**
	 * Handle of the current download. While it is non-null, startDownloadV1 and startDownloadV2
	 * cancel it and schedule a new start three seconds later instead of starting at once.
	 */
	private HttpHandler httpHandler = null;
	/**
	 * Handle of the model 1 update query; both stop methods cancel it.
	 */
	private HttpHandler asyncHttpHandler = null;
	
	//下载速度计算
	private long g_lStartBytes = 0;
	private long g_lEndBytes = 0;
	
	/**
	 * Size seen by runV2 on its previous poll; a poll whose size is not larger than this counts as
	 * stalled.
	 */
	private long g_lastDownloadCount = 0;
	/**
	 * Stalled-poll counter shared by runV1 and runV2. It is cleared only when it reaches 10 and a
	 * reset is sent, not when progress resumes.
	 */
	private int timeCount = 0;
	/**
	 * True from a model 2 download's onStart until its stop, success or failure; runV2 counts
	 * stalls only while it is set.
	 */
	private boolean g_bDownloadFlag = false;
    /**
     * Volatile because OkHttp callback threads set it while the loop in CheckVerCtrlUrlAsync reads
     * it on another thread.
     */
    private volatile boolean g_bFindValidUrl = false;
	
	/**
	 * Clears the shared static submit URL and starts an empty control-URL list; no network or
	 * context work happens until an Init method runs.
	 */
	public UpgradeUtility() 
	{
		m_dataSubmitUrl = null;
		m_listVerCtrlUrls = new ArrayList<String>();
		getLogger().debug("\n***** call UpgradeUtility *****\n"); 
	}
	
	/**
	 * Each of these setters stores a value and raises its flag, so the model 2 Init methods skip
	 * reading that value from metadata; call them before Init. The model 1 Init methods ignore the
	 * flags and overwrite the game and channel IDs from metadata.
	 */
	public void SetGameId(String strGameId)
	{
		m_bUseParamGameId = true;
		m_appID = strGameId;
	}
	
	public void SetChannelId(String strChannelId)
	{
		m_bUseParamChannelId = true;
		m_appChannelID = strChannelId;
	}
	
	public void SetDataSubmitUrl(String strDataSubmitUrl)
	{
		m_bUseParamSubmitUrl = true;
		m_dataSubmitUrl = strDataSubmitUrl;
	}
	
	/**
	 * Its flag also makes model 2 skip reading the VERCTRL_URL_n keys and skip probing, so this
	 * address is fetched exactly as given.
	 */
	public void SetVerCtrlUrl(String strVerCtrlUrl)
	{
		m_bUseParamVerCtrlUrl = true;
		m_verCtrlUrlUse = strVerCtrlUrl;
	}
	
	/**
	 * Lazily created base client. Each request derives its own client with newBuilder, which
	 * applies its own timeouts while sharing this client's connection pool and dispatcher.
	 */
	private static OkHttpClient m_OkHttpClient = null;
	public static OkHttpClient getClientInstance()
	{
		// Double-checked creation: the inner test under the class lock stops two threads that both
		// saw null from each building a client.
		if (m_OkHttpClient == null) {
			synchronized (UpgradeUtility.class) {
				if (m_OkHttpClient == null) {
					m_OkHttpClient = new OkHttpClient();
				}				
			}
		}

		return m_OkHttpClient;
	}
	
	
	/**
	 * Returns the installed versionName, or null when the package manager cannot find this
	 * package.
	 */
	public String GetLocalVersionName(Context context)
	{
		String strVersionName = null;
		
		try 
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			strVersionName = packageInfo.versionName;
		} 
		catch (PackageManager.NameNotFoundException ex) 
		{}
		
		return strVersionName;
	}
	

	/**
	 * 同步模式检查sdoupgrade-xx.xml文件中的VERCTRL地址是否可以使用
	 * nTimeout为超时时间（ms）
	 * 正常情况下，检查到可使用的地址，即使用该地址
	 * 若都无法使用，返回-1；地址列表为空，返回-2
	 */
	private int CheckVerCtrlUrlSync(int nTimeout)
	{
		int nUrlCount = m_listVerCtrlUrls.size();
		if (nUrlCount == 0)
		{
			return -2;
		}
		else
		{
			// Splits the budget across the URLs and clamps each share to 1000..3000 ms. For
			// example, 5000 ms over 3 URLs gives 1666, 10000 over 2 gives 5000 cut to 3000, and
			// 2000 over 4 gives 500 raised to 1000.
			int nPerTime = nTimeout / nUrlCount;  //每组地址等待时间
			if (nPerTime < 1000)
			{
				nPerTime = 1000;
			}
			
			if (nPerTime > 3000)
			{
				nPerTime = 3000;
			}
			
			Random random = new Random();
			// Probing starts at a random index and wraps round the list, so with 3 URLs and a
			// start of 2 the order is 2, 0, 1.
			int nIndex = random.nextInt(nUrlCount);
			
			//检测并使用第一个可用地址
			for (int i = nIndex; i < nIndex + nUrlCount; i++)
			{
				int nCur = i;
				if (nCur >= nUrlCount)
				{
					nCur -= nUrlCount;
				}
				
				final String strUrl = m_listVerCtrlUrls.get(nCur);
				// Set before each probe, so the first URL whose HEAD succeeds stays selected; if
				// none succeeds it holds the last one tried and -1 is returned.
				m_verCtrlUrlUse = strUrl;
				
				try 
				{
					/* 使用Call.execute()，同步执行http请求，不可在UI线程执行该操作 */
					OkHttpClient eagerClient = getClientInstance().newBuilder()
							.connectTimeout(nPerTime, TimeUnit.MILLISECONDS)
							.readTimeout(nPerTime, TimeUnit.MILLISECONDS)
							.writeTimeout(nPerTime, TimeUnit.MILLISECONDS)
					        .build();
					
					// HEAD returns only status and headers, so reachability is tested without
					// transferring the control document.
					Request request = new Request.Builder()
							.url(strUrl)
					        .head()
					        .build();
					
					getLogger().debug("now checking url: " + strUrl + "  at index " + (nCur + 1) );
				  
					Response response = eagerClient.newCall(request).execute();
					
					if (response.isSuccessful())
					{
						getLogger().debug("Available: " + strUrl );
						return 0;
					}
					else 
					{
						getLogger().error("Disable: " + strUrl);
					}
					
				} 
				catch (IOException e) 
				{
					getLogger().error("Disable: " + strUrl + " [" + e.getMessage() + "]");
				}
			}
			
			return -1;
		}
	}
	
	/**
	 * 异步模式检查sdoupgrade-xx.xml文件中的VERCTRL地址是否可以使用
	 * nTimeout为超时时间（ms）
	 * 正常情况下，地址列表中的地址将逐个传向http库进行检测
	 * 同步标记g_bFindValidUrl 将在找到可用地址后置true，作为并行检测时的同步信号 
	 * 默认先使用列表中第一个地址；地址列表为空，返回-2
	 */
	private int CheckVerCtrlUrlAsync(int nTimeout)
	{
		int nUrlCount = m_listVerCtrlUrls.size();
		if (nUrlCount == 0)
		{
			return -2;
		}
		else 
		{
			// Cleared before probing; the first successful callback sets it, and the loop ends at
			// its next check.
			g_bFindValidUrl = false;
			
			int nPerTime = nTimeout / nUrlCount;  //每组地址等待时间
			// Same per-URL split as the synchronous check but with an 800 ms floor; 3000 ms over 2
			// URLs gives 1500 each.
			if (nPerTime < 800)
			{
				nPerTime = 800;
			}
			
			if (nPerTime > 3000)
			{
				nPerTime = 3000;
			}			

			Random random = new Random();
			int nIndex = random.nextInt(nUrlCount);
			// Default chosen before any probe answers, so list entry 0 stays selected when no
			// probe succeeds in time.
			m_verCtrlUrlUse = m_listVerCtrlUrls.get(0);
			
			for (int i = nIndex; i < nIndex + nUrlCount; i++)
			{
				// Checked before each new probe, so a success from an earlier probe ends the loop
				// without firing further requests.
				if (g_bFindValidUrl)
				{
					return 0;
				}
				
				int nCur = i;
				if (nCur >= nUrlCount)
				{
					nCur -= nUrlCount;
				}
				
				final String strUrl = m_listVerCtrlUrls.get(nCur);
				
				/* 使用Call.enqueue()，异步执行http请求，但是该函数将阻塞执行，不适合在UI线程内 */
				OkHttpClient eagerClient = getClientInstance().newBuilder()
						.connectTimeout(nPerTime, TimeUnit.MILLISECONDS)
						.readTimeout(nPerTime, TimeUnit.MILLISECONDS)
						.writeTimeout(nPerTime, TimeUnit.MILLISECONDS)
				        .build();
				
				Request request = new Request.Builder()
						.url(strUrl)
				        .head()
				        .build();
				
				getLogger().debug("now checking url: " + strUrl + "  at index " + (nCur + 1) );
				
				okhttp3.Call call = eagerClient.newCall(request);
				// enqueue returns at once and the answer arrives on an OkHttp worker thread, which
				// is why the loop sleeps below instead of waiting on the call.
				call.enqueue(new okhttp3.Callback() 
				{
					@Override
					public void onFailure(Call call, IOException e)
					{
						getLogger().error("Disable: " + strUrl + " [" + e.getMessage() + "]");
					}
					
					@Override
					public void onResponse(Call call, Response response)
					{
						if (response.isSuccessful())
						{
							// The lock plus the flag test let only the first success set the URL;
							// later successes from slower probes leave m_verCtrlUrlUse unchanged.
							// A success that arrives after the method has returned still sets it
							// if none came before.
							synchronized (UpgradeUtility.this)
							{
								if (!g_bFindValidUrl)	//先找到的地址为准，后到的结果不再覆盖
								{
									m_verCtrlUrlUse = strUrl;
									g_bFindValidUrl = true;
								}
							}
							getLogger().debug("Available: " + strUrl );
						}
						else
						{
							getLogger().error("Disable: " + strUrl );
						}
					}
				});
				
				try 
				{
					// Gives each probe its share plus 200 ms before the next is fired, for example
					// 1700 ms for a 1500 ms share. The method can therefore block for about the
					// URL count times (share + 200) ms.
					Thread.sleep(nPerTime + 200);
				} 
				catch (InterruptedException e) 
				{
					getLogger().error("CheckVerCtrlUrlAsync:  [" + e.getMessage() + "]");
				}
			}
		}
		
		// Returns 0 whether or not any URL answered; an unreachable address only shows up when the
		// later GET fails.
		return 0;
	}
	/**
	 *@brief 检查下载地址是否可以使用
	 *超时时间1000ms，不可用时采用备用地址
	 */
	private int CheckDownloadUrl(final String strPakUrl)
	{
		// Counted down once by whichever OkHttp callback runs, which lets this thread wait for the
		// probe's verdict.
		final CountDownLatch checked = new CountDownLatch(1);
		// An empty primary base returns -1 at once, before the latch is awaited; parseVerCtrl
		// turns this into -5.
		if (m_pacBaseUrl == null || m_pacBaseUrl.length() == 0)
		{
			getLogger().error("failed to get m_pacBaseUrl !");
			return -1;
		}
		else 
		{
			// Primary candidate: base "A/" and path "p.apk" give "A/p.apk". The callbacks replace
			// it with the backup base plus the same path when the probe fails.
			m_downloadUrl = m_pacBaseUrl + strPakUrl;			
			
			// callTimeout bounds the whole call to about 1000 ms, so one of the two callbacks runs
			// and the latch is released within roughly that time.
			OkHttpClient eagerClient = getClientInstance().newBuilder()
					.connectTimeout(1000, TimeUnit.MILLISECONDS)
					.readTimeout(1000, TimeUnit.MILLISECONDS)
					.writeTimeout(1000, TimeUnit.MILLISECONDS)
					.callTimeout(1000, TimeUnit.MILLISECONDS)
			        .build();
			
			Request request = new Request.Builder()
					.url(m_downloadUrl)
			        .head()
			        .build();
			
			/* 执行 Call.enqueue() 异步执行http请求 */
			Call call = eagerClient.newCall(request);
			call.enqueue(new okhttp3.Callback() 
			{
				@Override
				public void onFailure(Call call, IOException e)
				{
					// Failure and a non-2xx status (below) both switch to the backup base without
					// probing it.
					m_downloadUrl = m_pacBaseUrlBak + strPakUrl;
					checked.countDown();
				}
				
				@Override
				public void onResponse(Call call, Response response)
				{
					if (!response.isSuccessful())
					{
						m_downloadUrl = m_pacBaseUrlBak + strPakUrl;
					}
					checked.countDown();
				}
			});
		}
		
		try 
		{
			checked.await();	//等待检查结果（最长1000ms）后再返回
		} 
		catch (InterruptedException e) 
		{
			getLogger().error("CheckDownloadUrl Exception:[" + e.getMessage() + "]");
		}
		
		// 0 means an address was chosen, primary or backup, not that either one is reachable.
		return 0;
	}
	
	/**
	 *@brief 开始轮询
	 */
	private void StartMonitor() {
		// The thread runs run(), which reads nUpdateModel once and then loops for the life of the
		// process; startUpdate starts at most one such thread per instance.
		Thread t = new Thread(this);
		t.start();
	}
	
	/**
	 * Model 1 entry point; it blocks for the whole query and returns InitUpgradeSync's codes.
	 */
	public int InitUpgrade(Context context, int timeout)
	{
		return InitUpgradeSync(context, timeout);
	}
	
	/**	
	 *同步模式初始化，对应V1版本，耗时较长
	 *@param	context		程序上下文
	 *@param	timeout		超时（ms）
	 *@return	0~5见getUpdateInfoSync，6参数错误，7 SD卡不可用
	 */
	private int InitUpgradeSync(Context context, int timeout)
	{
		Log.e("V1_InitUpgradeSync : SDGUPGRADE_VERSION", "SDG Upgrade Version Info:[2.1.1.1],Timeout[" + timeout + "]" );
		
		// Runs before any EventSubmit setter or report in this method.
		EventSubmit.getInstance().Init(context);
		
		int nRet;
		// Selects model 1, which every later dispatch method reads, and clears the model 1 resume
		// state.
		nUpdateModel = 1;
		resumeFile = 0;
		
		appContext = context;
		osVersion = CommonUtility.getAndroidVersion();
		m_packageName = appContext.getPackageName();
		
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			m_versionName = packageInfo.versionName;
			m_versionCode = packageInfo.versionCode;
			
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			EventSubmit.getInstance().setAPKCurrentVersion(m_versionName);
			
			// Missing application info, and below missing metadata or an unknown package, return 6
			// before any request is made.
			if (appInfo == null)
			{
				getLogger().error("InitUpgradeSync Errot:[ApplicationInfo not found]");
				return 6;
			}
			
			m_appName = (String) context.getPackageManager().getApplicationLabel(appInfo);
			
			if (appInfo.metaData != null)
			{
				m_appChannelID = appInfo.metaData.getString("APPLICATION_CHANNEL");
				// Bundle.getInt returns 0 for a missing key, so an absent game ID becomes "0"
				// rather than failing.
				m_appID = String.valueOf(appInfo.metaData.getInt("SD_UPDATE_GAMEID"));
				m_promoterID = appInfo.metaData.getString("APPLICATION_PROMOTERID");
			}
			else
			{
				getLogger().error("InitUpgradeSync Error:[Metainfo not found]");
				return 6;
			}
			
			EventSubmit.getInstance().setStrAppID(m_appID);
			EventSubmit.getInstance().setStrChannelID(m_appChannelID);
			EventSubmit.getInstance().setPackageName(m_packageName);
			
			getLogger().debug("SyncFunc : appID=[" + m_appID + "]\r\nappName=[" + m_appName + "]\r\nappChannelID=[" + m_appChannelID
					     + "]\r\nversionCode=[" + m_versionCode  + "]\r\nversionName=[" + m_versionName + "]\r\nPromoterID=[" + m_promoterID + "]\r\napiLevel=[" + osVersion + "]\r\n");
			
			// permitAll lifts StrictMode's thread policy for the current thread on API 11 and
			// later, so the blocking network call below is not rejected when made from the main
			// thread.
			if(osVersion.intValue() >= Build.VERSION_CODES.HONEYCOMB){
				getLogger().debug("Disable setThreadPolicy");
				StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
			
			//调用接口成功
			EventSubmit.getInstance().sendReport("12", "01", "00", "01");
			
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			getLogger().error("InitUpgrade Name Not Found Exception:[" + e.toString() + "]");
			return 6;
		}
		
		// Codes 1 and 2 mean an upgrade exists; they become 7 when storage is not writable or
		// getSDCardInfo reports 0 or less, so an upgrade is offered only when the APK can be
		// stored.
		nRet = getUpdateInfoSync(timeout);	
		if (nRet == 1 || nRet == 2)
		{
				boolean bRet = CommonUtility.getSdcardWriteAuthority();
				long sdCardInfo = CommonUtility.getSDCardInfo();
				
				if (sdCardInfo <= 0 || !bRet)
				{
					nRet = 7;
				}
		}
		
		return nRet;
	}
	
	/**
	 * 同步模式初始化，对应V2版本，耗时较长
	 *@param	context		程序上下文
	 *@param	timeout		超时（ms）
	 *@return	-1初始化错误，其他见getVerCtrlInfo
	 */
	public int InitUpgrade(Context context, int timeout, String areaID)
	{
		// Model 2 entry point; it blocks for URL probing plus the control fetch.
		return InitUpgradeSync(context, timeout, areaID);
	}
	
	/**	
	 *同步模式初始化函数，对应V2版本，耗时较长
	 *@param	context		程序上下文
	 *@param	timeout		超时
	 *@return	-1初始化错误，其他见getVerCtrlInfo
	 */
	private int InitUpgradeSync(Context context, int timeout, String areaID)
	{
		int nRet;
		
		getLogger().debug("V2_InitUpgradeSync : SDGUPGRADE_SDK_VERSION:[2.1.1.1],Timeout[" + timeout + "]");

		EventSubmit.getInstance().Init(context);
		
		// Selects model 2 and clears its resume state, so later dispatches take the V2 branches.
		nUpdateModel = 2;
		g_nResumeFile = 0;
		
		appContext = context;
		m_osVersion = CommonUtility.getAndroidVersion();
		m_packageName = appContext.getPackageName();
		
		// A null or empty area keeps the previous value, which is "default" on a new instance.
		if (areaID != null && areaID.length() > 0)
		{
			m_areaID = areaID;
		}
		
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			m_versionName = packageInfo.versionName;
			m_versionCode = packageInfo.versionCode;
			
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			if (appInfo == null)
			{
				getLogger().error("InitUpgradeSync Error:[ApplicationInfo not found]");
				return -1;
			}
			
			m_appName = (String) context.getPackageManager().getApplicationLabel(appInfo);
			
			// Missing metadata is accepted only when all four setters were called beforehand.
			if (appInfo.metaData == null)
			{
				if (!m_bUseParamGameId || !m_bUseParamChannelId || !m_bUseParamSubmitUrl || !m_bUseParamVerCtrlUrl)
				{
					getLogger().error("InitUpgradeSync Error:[Metainfo not found]");
					return -1;
				}
				else 
				{
					getLogger().debug("not need read Metainfo");
				}
			}
			
			//未通过参数设置的项从Metainfo读取
			if (!m_bUseParamChannelId)
			{
				m_appChannelID = appInfo.metaData.getString("APPLICATION_CHANNEL");
			}
			
			if (!m_bUseParamGameId)
			{
				m_appID = String.valueOf(appInfo.metaData.getInt("SD_UPDATE_GAMEID"));
			}
			
			if (!m_bUseParamSubmitUrl)
			{
				m_dataSubmitUrl = appInfo.metaData.getString("SD_DATA_SUBMIT_URL");
			}
			
			// Reads VERCTRL_URL_1, VERCTRL_URL_2 and so on, stopping at the first missing or empty
			// key. With keys 1, 2 and 4 present, only 1 and 2 are collected.
			if (!m_bUseParamVerCtrlUrl)
			{
				String strKeyBase = "VERCTRL_URL_";
				int nCount = 1;
				m_listVerCtrlUrls.clear();
				
				while (true)
				{
					String strKeyName = strKeyBase + nCount;
					String strUrlBuf = appInfo.metaData.getString(strKeyName);
					
					if (strUrlBuf != null && strUrlBuf.length() != 0)
					{
						m_listVerCtrlUrls.add(strUrlBuf);
						getLogger().debug("Find Url in Local XML.  Count: " + nCount + " Url: " + strUrlBuf );
						
						nCount++;
					}
					else
					{
						break;
					}
				}
				
				//解析VERCTRL地址，获取升级信息
				int nUrlCount = m_listVerCtrlUrls.size();
				// No usable key returns -1 before any probe.
				if ( nUrlCount == 0)
				{
					getLogger().error("CheckVerCtrlUrl Result: [Empty Url List]");
					return -1;
				}
				else
				{
					// Blocks while probing and leaves the chosen address in m_verCtrlUrlUse for
					// getVerCtrlInfo below.
					CheckVerCtrlUrlAsync(timeout);
				}
			}
			
			// Model 2 sends no promoter ID.
			m_promoterID = null;
			EventSubmit.getInstance().setAPKCurrentVersion(m_versionName);
			
			EventSubmit.getInstance().setStrAppID(m_appID);
			EventSubmit.getInstance().setStrChannelID(m_appChannelID);
			EventSubmit.getInstance().setPackageName(m_packageName);
			
			getLogger().debug("SyncFunc : appID=[" + m_appID + "]\r\nappName=[" + m_appName + "]\r\nappChannelID=[" + m_appChannelID
					     + "]\r\nversionName=[" + m_versionName + "]\r\nverCtrlUrlUse=[" + m_verCtrlUrlUse  + "]\r\ndataSubmitUrl=[" + m_dataSubmitUrl + "]\r\napiLevel=[" + m_osVersion + "]\r\n");
			
		    if(m_osVersion.intValue() >= Build.VERSION_CODES.HONEYCOMB){
		    	getLogger().debug("Disable setThreadPolicy");
		    	StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    	StrictMode.setThreadPolicy(policy);
		    }
		    
			//调用接口成功
			EventSubmit.getInstance().sendReport("12", "01", "00", "01");
			                                                             
			// Passes getVerCtrlInfo's code straight through: 1 for an upgrade, 0 for none,
			// negative values for errors.
			nRet = getVerCtrlInfo(timeout);	
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			getLogger().error("InitUpgradeSync Name Not Found Exception:[" + e.toString() + "]");
			
			return -1;
		}

		return nRet;
	}
	
	/**
	 * 异步模式初始化，对应V1版本
	 *@param	context		程序上下文
	 *@param	callback	结果回调
	 *@return	后续代码见 callback.onUpgradeInfoResult 回调
	 */
	public void InitUpgradeAsync(Context context, UpgradeCallback callback) 
	{
		// Model 1 asynchronous setup: identifiers are read on the calling thread, then the query
		// result arrives through callback.onUpgradeInfoResult.
		getLogger().error("V1_InitUpgradeAsync : SDGUPGRADE_VERSION: SDG Upgrade Version Info:[2.1.1.1]");
		
		EventSubmit.getInstance().Init(context);
				
		resumeFile = 0;
		nUpdateModel = 1;

		appContext = context;
		osVersion = CommonUtility.getAndroidVersion();
		
		m_packageName = appContext.getPackageName();
		
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			
			m_versionName = packageInfo.versionName;
			m_versionCode = packageInfo.versionCode;
			ApplicationInfo appInfo= context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			EventSubmit.getInstance().setAPKCurrentVersion(m_versionName);
			
			// Setup failures reach the callback with code 6 synchronously, on the calling thread.
			if (appInfo == null)
			{
				callback.onUpgradeInfoResult(6,"ApplicationInfo not found");
				getLogger().error("InitUpgradeAsync Errot:[ApplicationInfo not found]");
				return;
			}
			m_appName = (String) context.getPackageManager().getApplicationLabel(appInfo);
			
			if (appInfo.metaData != null)
			{
				
				m_appChannelID = appInfo.metaData.getString("APPLICATION_CHANNEL");
				m_appID = String.valueOf(appInfo.metaData.getInt("SD_UPDATE_GAMEID"));
				m_promoterID = appInfo.metaData.getString("APPLICATION_PROMOTERID");
				
				EventSubmit.getInstance().setStrAppID(m_appID);
				EventSubmit.getInstance().setStrChannelID(m_appChannelID);
				EventSubmit.getInstance().setPackageName(m_packageName);
				
				getLogger().debug("InitUpgradeAsync : appID=[" + m_appID + "]\r\nappName=[" + m_appName + "]\r\nappChannelID=[" + m_appChannelID
					     + "]\r\nversionCode=[" + m_versionCode  + "]\r\nversionName=[" + m_versionName + "]\r\nPromoterID=[" + m_promoterID + "]\r\napiLevel=[" + osVersion + "]\r\n");
				
			    if(osVersion.intValue() >= Build.VERSION_CODES.HONEYCOMB){
			    	getLogger().debug("Disable setThreadPolicy");
			    	StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
			    	StrictMode.setThreadPolicy(policy);
			    }
				
				//调用接口成功
				EventSubmit.getInstance().sendReport("12", "01", "00", "01");
				
				// Reached only when metadata is present; it sends the query and returns at once.
				getUpdateInfoAsync(callback);		
			}
			else
			{
				//获取数据失败
				callback.onUpgradeInfoResult(6, "Metainfo not found");
				
				getLogger().error("InitUpgradeAsync Error:[Metainfo not found]");
			}
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			getLogger().error("InitUpgradeAsync Error:[PackageInfo NameNotFoundException," + e.toString() + "]");
			
			callback.onUpgradeInfoResult(6, "PackageInfo NameNotFoundException");
		}
	}
	
	/**
	 * 异步模式初始化，对应V2版本
	 *@param	context		程序上下文
	 *@param	timeout		超时（ms）
	 *@param	areaID	AREA
	 *@return	后续代码见 callback.onUpgradeInfoResult 回调
	 */
	public void InitUpgradeAsync(Context context, final int timeout, String areaID, final UpgradeCallback callback)
	{
		// Model 2 asynchronous setup: metadata is read on the calling thread, and probing plus
		// fetching run on a new thread.
		getLogger().debug("V2_InitUpgradeAsync : SDGUPGRADE_SDK_VERSION:[2.1.1.1]");
		
		EventSubmit.getInstance().Init(context);
		nUpdateModel = 2;
		g_nResumeFile = 0;
		
		appContext = context;
		m_osVersion = CommonUtility.getAndroidVersion();
		m_packageName = appContext.getPackageName();
		
		if (areaID != null && areaID.length() > 0)
		{
			m_areaID = areaID;
		}
		
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			m_versionName = packageInfo.versionName;
			m_versionCode = packageInfo.versionCode;
			ApplicationInfo appInfo= context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			if (appInfo == null)
			{
				// Setup failures reach the callback with -1 synchronously, before any thread is
				// started.
				callback.onUpgradeInfoResult(-1,"ApplicationInfo not found");
				getLogger().error("InitUpgradeAsync Error:[ApplicationInfo not found]");
				return;
			}
			
			m_appName = (String) context.getPackageManager().getApplicationLabel(appInfo);
			
			// As in the synchronous version, missing metadata is accepted only when all four
			// setters were called.
			if (appInfo.metaData == null)
			{
				if (!m_bUseParamGameId || !m_bUseParamChannelId || !m_bUseParamSubmitUrl || !m_bUseParamVerCtrlUrl)
				{
					callback.onUpgradeInfoResult(-1, "Metainfo not found");	
					getLogger().error("InitUpgradeAsync Error:[Metainfo not found]");
					return;
				}
				else
				{
					getLogger().debug("not need read Metainfo");
				}
			}
			
			if (!m_bUseParamChannelId)
			{
				m_appChannelID = appInfo.metaData.getString("APPLICATION_CHANNEL");
			}
			
			if (!m_bUseParamGameId)
			{
				m_appID = String.valueOf(appInfo.metaData.getInt("SD_UPDATE_GAMEID"));
			}
			
			if (!m_bUseParamSubmitUrl)
			{
				m_dataSubmitUrl = appInfo.metaData.getString("SD_DATA_SUBMIT_URL");
			}
			

			if (!m_bUseParamVerCtrlUrl)
			{
				String strKeyBase = "VERCTRL_URL_";
				int nCount = 1;
				m_listVerCtrlUrls.clear();
				
				while (true)
				{
					String strKeyName = strKeyBase + nCount;
					String strUrlBuf = appInfo.metaData.getString(strKeyName);
					
					if (strUrlBuf != null && strUrlBuf.length() != 0)
					{
						m_listVerCtrlUrls.add(strUrlBuf);
						getLogger().debug("Find Url in Local XML.  Count: " + nCount + " Url: " + strUrlBuf );
						nCount++;
					}
					else
					{
						break;
					}
				}
				
				int nUrlCount = m_listVerCtrlUrls.size();
				// No VERCTRL_URL_n key produces -1 without starting the worker thread.
				if ( nUrlCount == 0)
				{
					getLogger().error("CheckVerCtrlUrl Result: [Empty Url List]");
					callback.onUpgradeInfoResult(-1, "Empty Url List");
					return;
				}
			}
			
			m_promoterID = null;
			EventSubmit.getInstance().setAPKCurrentVersion(m_versionName);
			EventSubmit.getInstance().setStrAppID(m_appID);
			EventSubmit.getInstance().setStrChannelID(m_appChannelID);
			EventSubmit.getInstance().setPackageName(m_packageName);
			
			getLogger().debug("AsyncFunc : appID=[" + m_appID + "]\r\nappName=[" + m_appName + "]\r\nappChannelID=[" + m_appChannelID
					     + "]\r\nversionName=[" + m_versionName + "]\r\nverCtrlUrlUse=[" + m_verCtrlUrlUse  + "]\r\ndataSubmitUrl=[" + m_dataSubmitUrl + "]\r\napiLevel=[" + m_osVersion + "]\r\n");
			
		    if(m_osVersion.intValue() >= Build.VERSION_CODES.HONEYCOMB){
		    	getLogger().debug("Disable setThreadPolicy");
		    	StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    	StrictMode.setThreadPolicy(policy);
		    }
			
			//调用接口成功
			EventSubmit.getInstance().sendReport("12", "01", "00", "01");
			
			//检查VERCTRL地址需阻塞数秒，放到新线程执行，不阻塞调用线程（可能为UI线程）
			final boolean bCheckUrl = !m_bUseParamVerCtrlUrl;
			// The worker thread probes, when the URLs came from metadata, and then fetches the
			// control data; getUpdateInfoAsync posts the final result to the main looper rather
			// than to this thread.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					if (bCheckUrl)
					{
						CheckVerCtrlUrlAsync(timeout);
					}
					getUpdateInfoAsync(timeout, callback);
				}
			}).start();
			
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			getLogger().error("InitUpgradeAsync Error:[PackageInfo NameNotFoundException," + e.toString() + "]");

			callback.onUpgradeInfoResult(-1, "PackageInfo NameNotFoundException");	
		}
	}
	
	
	/**
	 * Stores the network state and returns it; a dialog appears only when the state is 0 and
	 * bDisplay is true.
	 */
	public int checkNetworkStatus(Context context, boolean bDisplay)
	{
		m_networkStates = CommonUtility.isNetworkAvailable(context);
		
		//无网络
		if (m_networkStates == 0 && bDisplay)
		{
			showNetworkDlg(context, m_networkStates);
		}
		
		return m_networkStates;
	}
	/**
	 * Needs nUpdateModel set by an Init method. The first call also starts the monitor thread,
	 * which reads that value once.
	 */
	public void startUpdate(UpgradeCallback callback)
	{
		if (!m_bMonitorStarted)
		{
			m_bMonitorStarted = true;
			StartMonitor();   //首次开始更新时启动轮询，nUpdateModel此时已确定
		}
		if (nUpdateModel == 1)
		{
			startUpdateV1(callback);
		}
		else if (nUpdateModel == 2)
		{
			startUpdateV2(callback);
		}
	}
	
	/**
	 * myCallback is static, so this callback replaces the one held for every instance.
	 */
	public void startUpdateV2(UpgradeCallback callback)
	{
		myCallback = callback;
		
	 	String strFilepath = CommonUtility.getStorageDir();
		String strFileName = m_appName + "_" + m_mustVersionName + ".apk";
		// The path is the storage directory plus appName_version.apk; checkAndInstallV2 rebuilds
		// the same name, so both must keep the same pattern.
		m_apkFilePath = new StringBuilder(strFilepath).append(strFileName).toString();

		// checkFileExists checks the file against the expected size and returns a state. State 2
		// sends the file straight to MD5 check and install; other states start a download.
		g_nResumeFile = CommonUtility.checkFileExists(m_apkFilePath, m_pakSize);
		long sdCardInfo = CommonUtility.getSDCardInfo();
		
		// Free space from getSDCardInfo must exceed m_pakSize less the resume state; otherwise a
		// failure is reported and nothing is fetched.
		if (sdCardInfo > (m_pakSize - g_nResumeFile))
		{ 
		    if (g_nResumeFile == 2)
		    {
		    	checkAndInstall(false);
		    }
		    else
		    {
		    	startDownload();
		    }
			
		} 
		else
		{
			//通知失败
			EventSubmit.getInstance().sendReport("12", "99", "03", "01");
			myCallback.onDownloadFinish(false, "SD卡剩余空间不够");
		}
	}
	
	/**
	 * Model 1 counterpart of startUpdateV2, with the target version and size taken from
	 * updateData.
	 */
	public void startUpdateV1(UpgradeCallback callback)
	{
		myCallback = callback;
		
	 	String strFilepath = CommonUtility.getStorageDir();
		// No separator here: "Game" and "1.2.0" give "Game1.2.0.apk", and checkAndInstallV1
		// rebuilds that same name.
		String strFileName = m_appName + updateData.getLastVersion() + ".apk";
		m_apkFilePath = new StringBuilder(strFilepath).append(strFileName).toString();

		resumeFile = CommonUtility.checkFileExists(m_apkFilePath, updateData.getFileSize());
		long sdCardInfo = CommonUtility.getSDCardInfo();
		
		if (sdCardInfo > (updateData.getFileSize() - resumeFile))
		{ 
		    if (resumeFile == 2)
		    {
		    	checkAndInstall(false);
		    }
		    else
		    {
		    	startDownload();
		    }
			
		} 
		else
		{
			//通知失败
			EventSubmit.getInstance().sendReport("12", "99", "03", "01");
			myCallback.onDownloadFinish(false, "SD卡剩余空间不够");
		}
	}
	
	/**
	 * Also called from the monitor's reset message, which relies on it to pick the current model.
	 */
	public void startDownload()
	{
		if (nUpdateModel == 1)
		{
			startDownloadV1();
		}
		else if (nUpdateModel == 2)
		{
			startDownloadV2();
		}
	}

	public void startDownloadV2()
	{
		// Needs m_downloadUrl from parseVerCtrl; when that is empty it returns without any
		// callback.
		if (m_downloadUrl == null || m_downloadUrl.length() == 0)
		{
			getLogger().error("failed to get m_downloadUrl !");
			return;
		}
		
		// A leftover handle means a download was started before. It is cancelled and a fresh start
		// is posted to the main looper 3000 ms later, so the restart is always delayed after the
		// cancel.
		if (httpHandler != null)
		{
			httpHandler.cancel();
			httpUtils = null;
			httpHandler = null;
			
			myhandler.postDelayed(new Runnable()	//3秒后重新下载，不阻塞调用线程
			{
				@Override
				public void run()
				{
					startDownloadV2();
				}
			}, 3000);
			return;
		}
		
		if (httpUtils == null)
		{
			httpUtils = new HttpUtils();
		}
	        
		// Applied on every start, because httpUtils may have just been recreated.
		httpUtils.configTimeout(5000);
	    
		// Captured so the failure report names the address this download used, even if
		// m_downloadUrl changes later.
		final String strDownloadUrl = m_downloadUrl;
		getLogger().debug("calling download file, url: " + strDownloadUrl);
	    
		// The returned handle is what later stop and restart calls cancel. The callbacks below
		// drive g_bDownloadFlag, the byte counts and the user callbacks through start, progress
		// and end.
		httpHandler = httpUtils.download(strDownloadUrl, m_apkFilePath, true, new RequestCallBack<File>()
	    {
	            @Override
	            public void onLoading(long total, long current, boolean isUploading)
	            {
	                   // The caller sees current against m_pakSize rather than the library's
	                   // total; storing current lets runV2 detect stalls.
	                   myCallback.onDownloadChange(current, m_pakSize);
	                   updateData.setDownloadSize(current);
	                   getLogger().debug("downloadsize[" + current + "],totalsize[" + m_pakSize + "]" );
	            }

	            @Override
	            public void onStart()
				{
	                   // Length before this session, so resumed bytes already on disk are not
	                   // counted as downloaded now.
	                   g_lStartBytes = CommonUtility.getFileLen(m_apkFilePath);
	                   EventSubmit.getInstance().sendReport("12", "02", "00", "05");
	                   g_bDownloadFlag = true;
	                   myCallback.onDownloadStart();
	             }
                
	            public void onStopped()      //停止后调用
				{
                  // Bytes fetched in this session, computed the same way as on success.
                  g_lEndBytes = CommonUtility.getFileLen(m_apkFilePath) - g_lStartBytes;
                  EventSubmit.getInstance().setDownloadBytes(g_lEndBytes);
                  EventSubmit.getInstance().sendReport("12", "02", "00", "06");
                  g_bDownloadFlag = false;
                  myCallback.onDownloadCancel();
	            }

	            @Override
	            public void onSuccess(ResponseInfo<File> responseInfo)
	            {
				   g_lEndBytes = CommonUtility.getFileLen(m_apkFilePath) - g_lStartBytes;
	               EventSubmit.getInstance().setDownloadBytes(g_lEndBytes);
	               EventSubmit.getInstance().sendReport("12", "02", "00", "07");
	               g_bDownloadFlag = false;
	               myCallback.onDownloadFinish(true, "下载成功完成");
	                
	               // Resume states 0 and 1 both lead to the MD5 check and install.
	               if (g_nResumeFile == 1)
	               {
	            	   checkAndInstall(false);
	               }
	               else if (g_nResumeFile == 0)
	               {
	            	   checkAndInstall(false);
	               }
	            }

	            @Override
	            public void onFailure(HttpException error, String msg)
	            {
				// Records the address before the failure report is sent, so the report carries it.
				EventSubmit.getInstance().setServerIP(strDownloadUrl);
	               EventSubmit.getInstance().sendReport("12", "99", "02", "04", "Error[" + error.getMessage() + "]");
	               g_bDownloadFlag = false;
	               myCallback.onDownloadFinish(false, "下载出错,Error[" + error.getMessage() + "]");
	            }
	     });
	}
	
	/**
	 * Model 1 counterpart of startDownloadV2, with the same cancel-and-restart-after-3000-ms rule
	 * for a leftover handle.
	 */
	public void startDownloadV1()
	{
		if (httpHandler != null)
		{
			httpHandler.cancel();
			httpUtils = null;
			httpHandler = null;
			
			myhandler.postDelayed(new Runnable()	//3秒后重新下载，不阻塞调用线程
			{
				@Override
				public void run()
				{
					startDownloadV1();
				}
			}, 3000);
			return;
		}
		
		if (httpUtils == null)
		{
			httpUtils = new HttpUtils(); 
			
		}
	        
		httpUtils.configTimeout(5000);
	    
				
		// Address from the model 1 query reply, stored by getUpdateInfoSync or getUpdateInfoAsync.
		final String strDownloadUrl = updateData.getDownloadUrl();
		getLogger().debug("calling download file, url: " + strDownloadUrl);
	    httpHandler = httpUtils.download(strDownloadUrl, m_apkFilePath, true, new RequestCallBack<File>()
	    {
	            @Override
	            public void onLoading(long total, long current, boolean isUploading)
	            {
	                   updateData.setDownloadSize(current);
	                   // Progress is passed on as int values; storing the size first lets runV1
	                   // detect stalls.
	                   myCallback.onDownloadChange((int)updateData.getDownloadSize(), (int)updateData.getFileSize());
	                   getLogger().debug("downloadsize[" + current + "],totalsize[" + total + "]" );
	            }

	            @Override
	            public void onStart()
				{
	                   EventSubmit.getInstance().sendReport("12", "02", "00", "05");
	                   downloadFlag = true;
	                   myCallback.onDownloadStart();
	             }
                
	            public void onStopped()      //停止后调用
				{
	              // Model 1 reports the whole file length, including bytes from earlier sessions,
	              // not a session delta.
	              totalBytes = CommonUtility.getFileLen(m_apkFilePath);
	              EventSubmit.getInstance().setDownloadBytes(totalBytes);
	              EventSubmit.getInstance().sendReport("12", "02", "00", "06");
	              downloadFlag = false;
	              myCallback.onDownloadCancel();
	            }

	            @Override
	            public void onSuccess(ResponseInfo<File> responseInfo)
	            {
				   totalBytes = CommonUtility.getFileLen(m_apkFilePath);
	               EventSubmit.getInstance().setDownloadBytes(totalBytes);
	               EventSubmit.getInstance().sendReport("12", "02", "00", "07");
	               downloadFlag = false;
                   myCallback.onDownloadFinish(true, "下载成功完成");
                
                   if (resumeFile == 1)
                   {
                	   checkAndInstall(false);
                   }
                   else if (resumeFile == 0)
                   {
                	   checkAndInstall(false);
                   }
	            }

	            @Override
	            public void onFailure(HttpException error, String msg)
	            {
					EventSubmit.getInstance().sendReport("12", "99", "02", "04", "Error[" + error.getMessage() + "]");
	               downloadFlag = false;
                   myCallback.onDownloadFinish(false, "下载出错,Error[" + error.getMessage() + "],Msg["+msg+"]");
	            }
	     });

	}
	
	/**
	 * Like the other dispatchers, it does nothing until an Init method has set the model.
	 */
	public void stopUpdate()
	{
		if (nUpdateModel == 1)
		{
			stopUpdateV1();
		}
		else if (nUpdateModel == 2)
		{
			stopUpdateV2();
		}
	}
	
	public void stopUpdateV2()
	{
		
		// Cleared first, so runV2 stops counting stalls for this download.
		g_bDownloadFlag = false;
		
		if (m_apkFilePath != null && m_apkFilePath.length() > 0)
		{
			g_lEndBytes = CommonUtility.getFileLen(m_apkFilePath) - g_lStartBytes;
			EventSubmit.getInstance().setDownloadBytes(g_lEndBytes);
			EventSubmit.getInstance().sendReport("12", "02", "00", "06");
		}

		// The handle is cancelled but kept, so the next startDownload takes the
		// cancel-and-restart-after-3000-ms path.
		if (httpHandler != null)
		{
			httpHandler.cancel();
		}
		
		if (asyncHttpHandler != null)
		{
			asyncHttpHandler.cancel();
		}
		
		// Dropping the clients makes the next download or query build new ones.
		if (httpUtils != null)
		{
			httpUtils = null;
		}
		
		if (httpUtilGetUpgradeInfo != null)
		{
			httpUtilGetUpgradeInfo = null;
		}
	}
	
	public void stopUpdateV1()
	{
		// Model 1 counterpart of stopUpdateV2, reporting the whole file length.
		downloadFlag = false;
		
		if (m_apkFilePath != null && m_apkFilePath.length() > 0)
		{
			totalBytes = CommonUtility.getFileLen(m_apkFilePath);
			EventSubmit.getInstance().setDownloadBytes(totalBytes);
			EventSubmit.getInstance().sendReport("12", "02", "00", "06");
		}

		if (httpHandler != null)
		{
			httpHandler.cancel();
		}
		
		if (asyncHttpHandler != null)
		{
			asyncHttpHandler.cancel();
		}
		
		if (httpUtils != null)
		{
			httpUtils = null;
		}
		
		if (httpUtilGetUpgradeInfo != null)
		{
			httpUtilGetUpgradeInfo = null;
		}
	}
	
	/**
	 * 异步模式获取升级信息
	 * 通过onUpgradeInfoResult返回异步执行结果代码
	 */
	private void getUpdateInfoAsync(final UpgradeCallback callback) 
	{
		// myCallback is static, so the callback given here receives every later result of all
		// instances until replaced.
		myCallback = callback;   //每次调用后进行下赋值
		
		RequestParams params = new RequestParams();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		// Form fields: gameid, versionName, versionCode, channel, promoter_id when set, uniqueId
		// when a context exists, and platform "0".
		nameValuePairs.add(new BasicNameValuePair("gameid", m_appID));
		nameValuePairs.add(new BasicNameValuePair("versionName", m_versionName));
		nameValuePairs.add(new BasicNameValuePair("versionCode", m_versionCode.toString()));
		nameValuePairs.add(new BasicNameValuePair("channel", m_appChannelID));       
		
		if (m_promoterID != null)
		{
			nameValuePairs.add(new BasicNameValuePair("promoter_id", m_promoterID));
		}
		
		String strUID = "";
		if (appContext != null)
		{
			strUID = CommonUtility.getDeviceId(appContext);
			nameValuePairs.add(new BasicNameValuePair("uniqueId", strUID)); 
		}
		
		nameValuePairs.add(new BasicNameValuePair("platform", "0"));

		params.addBodyParameter(nameValuePairs);
		
		if (httpUtilGetUpgradeInfo == null)
		{
			httpUtilGetUpgradeInfo = new HttpUtils();
		}

		getLogger().debug("getUpdateInfoASync : url:[https://mobileupdate.example/update/query],gameid[" + m_appID + "]" + ",versionName[" + m_versionName + "]"
				+ ",versionCode[" + m_versionCode + "]" + ",channel[" + m_appChannelID + "]" + ",uniqueId[" + strUID + "]");

		EventSubmit.getInstance().sendReport("12", "02", "00", "02");		
		// Result codes: 0 none, 1 forced, 2 optional, 7 storage unusable, 3 non-zero rcode or
		// non-200 status, 5 malformed JSON, 4 transport failure.
		asyncHttpHandler = httpUtilGetUpgradeInfo.send(HttpRequest.HttpMethod.POST, "https://mobileupdate.example/update/query", params, 
				                                       
				                                       new RequestCallBack<String>() 
				                                       {
				                                    	   @Override
				                                    	   public void onSuccess(ResponseInfo<String> responseInfo) 
				                                    	   {
				                                    		   try 
				                                    		   {
				                                    			   if (responseInfo.statusCode == HttpStatus.SC_OK)
				                                    			   {
				                                    				   String strResult = responseInfo.result;
				                                    				   getLogger().debug("Response:" + strResult);
				                                    				   JSONObject jsonResult = new JSONObject(strResult);
				                                    				   
				                                    				   // Only rcode 0 leads to reading the data block.
				                                    				   updateData.setRetCode(jsonResult.getInt("rcode"));
				                                    				   updateData.setRetDesc(jsonResult.getString("rdesc"));
				                                    				   
				                                    				   EventSubmit.getInstance().setStrHttpResCode(updateData.getRetCode().toString());
				                                    				   
				                                    				   if (updateData.getRetCode().intValue() == 0)
				                                    				   {
				                                    					   JSONObject jsonData = jsonResult.getJSONObject("data");
				                                    					   
				                                    					   updateData.setNeedUpdate(jsonData.getInt("needUpdate"));
				                                    					   updateData.setForceUpdate(jsonData.getInt("isForce"));
				                                    					   updateData.setLastVersion(jsonData.getString("latestVersion"));
				                                    					   updateData.setDownloadUrl(jsonData.getString("downloadUrl"));
				                                    					   updateData.setMd5String(jsonData.getString("md5"));
				                                    					   
				                                    					   EventSubmit.getInstance().setAPKTargetVersion(updateData.getLastVersion());
				                                    					   
				                                    					   // needUpdate 0 resets the stored size to 0 and
				                                    					   // reports code 0.
				                                    					   if (updateData.getNeedUpdate().intValue() == 0)
				                                    					   {
				                                    						   EventSubmit.getInstance().sendReport("12", "02", "00", "03");
				                                    						   
				                                    						   updateData.setFileSize(0L);
				                                    						   
				                                    						   getLogger().debug("getUpdateInfoASync : return 0:[No Update]");
				                                    						   myCallback.onUpgradeInfoResult(0, "No Upgrade");
				                                    					   }
				                                    					   else
				                                    					   {
				                                    						   EventSubmit.getInstance().sendReport("12", "02", "00", "04");
				                                    						   // Size is read with getInt, so values beyond the int
				                                    						   // range make getInt fail and go to the JSON error
				                                    						   // path.
				                                    						   updateData.setFileSize(jsonData.getInt("size"));
				                                    						   
				                                 								boolean bRet = CommonUtility.getSdcardWriteAuthority();
				                                 								long sdCardInfo = CommonUtility.getSDCardInfo();
				                                    						   
				                                 								// Storage must be writable and getSDCardInfo
				                                 								// positive before 1 or 2 is reported; isForce 0
				                                 								// selects the optional code 2.
				                                 								if (sdCardInfo > 0 && bRet)
				                                 								{
				                                 									if (updateData.getForceUpdate().intValue() == 0)
				                                 									{
				                                 										getLogger().debug("getUpdateInfoASync : return 2:[Not Force Update]");
				                                 										getLogger().debug("Not Force Update: download url:[" + updateData.getDownloadUrl() + "]");
				                                 										myCallback.onUpgradeInfoResult(2, "Optional Upgrade");
				                                 									}
				                                 									else
				                                 									{
				                                 										getLogger().debug("getUpdateInfoASync : return 1:[Force Update]");
				                                 										getLogger().debug("Force Update: download url:[" + updateData.getDownloadUrl() + "]");
				                                 										myCallback.onUpgradeInfoResult(1, "Forced Upgrade");
				                                 									}
				                                 								}
				                                 								else
				                                 								{
				                                 									myCallback.onUpgradeInfoResult(7, "SDCard Not Available");
				                                 								}
				                                    					   }
				                                    				   }
				                                    				   else
				                                    				   {
				                                    					   EventSubmit.getInstance().sendReport("12", "99", "02", "03");
				                                    					   getLogger().error("getUpdateInfoASync : return 3:[Upgrade Interface return:" + updateData.getRetCode() + "]");
				                                    					   myCallback.onUpgradeInfoResult(3, "JSON Result code Error:[" + updateData.getRetCode() + "]");
				                                    				   }
				                                    			   }
				                                    			   else
				                                    			   {
				                                    				   EventSubmit.getInstance().sendReport("12", "99", "02", "01", "HttpStatusCodeError:" + responseInfo.statusCode); 
				                                    				   
				                                    				   getLogger().error("getUpdateInfoASync : return 3:[Http Status Code:" + responseInfo.statusCode + "]");
				                                    				   myCallback.onUpgradeInfoResult(3, "Http Status code Error:[" + responseInfo.statusCode + "]");
				                                    			   }
				                                    		   } 
				                                    		   catch (JSONException e)
				                                    		   {
				                                    			   EventSubmit.getInstance().sendReport("12", "99", "02", "01");
				                                    			   getLogger().error("getUpdateInfoASync : return 5:[Error Msg:" + e.getMessage() + "]");
				                                    			   myCallback.onUpgradeInfoResult(5, "Async JSON Format Error:[" + responseInfo.result + "]");
				                                    		   }
				                                    	   }

				                                    	   @Override
				                                    	   public void onFailure(HttpException error, String msg) 
				                                    	   {
				                                    		   EventSubmit.getInstance().sendReport("12", "99", "02", "01", "HttpException:" + error.getExceptionCode());
				                                    		   getLogger().error("getUpdateInfoASync : return 4:[HttpException Msg:" + error.getExceptionCode() + "," + msg + "]");
				                                    		   myCallback.onUpgradeInfoResult(4, "Http Error:[HttpException Msg:" + error.getExceptionCode() + "," + msg + "]");
				                                    	   }
				                                       });
	}
	
	private void getUpdateInfoAsync(int timeout, final UpgradeCallback callback) 
	{
		//按地址数分配超时时间
		int nUrlCount = m_listVerCtrlUrls.size();
		// Splits and clamps the budget to 1000..3000 ms: 3000 over 2 URLs gives 1500, 3000 over 5
		// gives 600 raised to 1000, and an empty list keeps the given value before clamping.
		if (nUrlCount > 0)
		{
			timeout =  timeout / nUrlCount;
		}
		
		if (timeout < 1000)
		{
			timeout = 1000;
		}
		
		if (timeout > 3000)
		{
			timeout = 3000;
		}
		
		myCallback = callback;   //每次调用后进行下赋值
		
		// Handler on the main looper, so every result reaches the callback on the main thread,
		// whichever OkHttp thread produced it.
		final Handler okHttpHandler = new Handler(Looper.getMainLooper());
		// Snapshot of the address left by probing or SetVerCtrlUrl; probing has already finished
		// on this worker thread.
		final String strUrl = m_verCtrlUrlUse;
		
		OkHttpClient eagerClient = getClientInstance().newBuilder()
				.connectTimeout(timeout, TimeUnit.MILLISECONDS)
				.readTimeout(timeout, TimeUnit.MILLISECONDS)
				.writeTimeout(timeout, TimeUnit.MILLISECONDS)
		        .build();
		
		// GET fetches the full control document, unlike the HEAD probes.
		Request request = new Request.Builder()
				.url(strUrl)
		        .get()
		        .build();
		
		EventSubmit.getInstance().sendReport("12", "02", "00", "02");	
		getLogger().debug("getUpdateInfoAsync, url: " + strUrl);
	  
		/* 使用enqueue，异步执行http请求，Response返回为另一异步线程 */
		eagerClient.newCall(request).enqueue(new okhttp3.Callback() 
		{
			public void onFailure(Call call, final IOException e) 
			{
				EventSubmit.getInstance().setServerIP(strUrl);
				EventSubmit.getInstance().sendReport("12", "99", "02", "02", "IOException:" + e.getMessage());
				getLogger().error("getUpdateInfoAsync onFailure: " + e.getMessage());
				
				okHttpHandler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						// -3 marks a transport failure.
						myCallback.onUpgradeInfoResult(-3, "getUpdateInfoAsync onFailure: " + e.getMessage() );
					}
				});
			}

			//onResponse在子线程中执行，结果需投递到主线程回调
			public void onResponse(Call call, final Response response)
			{
				final int nCode = response.code();
				
				if (response.isSuccessful())
				{
					try 
					{
						// Parsing and parseVerCtrl run on the OkHttp thread; parseVerCtrl can
						// block for about a second inside CheckDownloadUrl.
						JSONObject jsonContent = new JSONObject(response.body().string());

						final int nRet = parseVerCtrl(jsonContent);
						
						//result can be obtained on main thread
						okHttpHandler.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								switch (nRet)
								{
								case 1:
									myCallback.onUpgradeInfoResult(1, "Need Upgrade");
									break;
									
								case 0:
									myCallback.onUpgradeInfoResult(0, "No Upgrade");
									break;
									
								case -5:
									myCallback.onUpgradeInfoResult(-5, "VER_CTRL Content Mistake");
									break;
									
								case -6:
									myCallback.onUpgradeInfoResult(-6, "VER_CTRL JSONException");
									break;
									
								case -7:
									myCallback.onUpgradeInfoResult(-7, "SDCard Can't Use");
									break;
									
								default:
									break;
								}
							}
						});
						
					} 
					catch (JSONException e) 
					{
						EventSubmit.getInstance().sendReport("12", "99", "02", "01", "getUpdateInfoAsync JSONException");
						getLogger().error("getUpdateInfoAsync JSONException: " + e.getMessage());
						
						okHttpHandler.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								myCallback.onUpgradeInfoResult(-4, "response body JSONException: " + e.getMessage());
							}
						});
					} 
					catch (IOException e) 
					{
						EventSubmit.getInstance().sendReport("12", "99", "02", "01", "getUpdateInfoAsync response body IOException");
						getLogger().error("getUpdateInfoAsync response body IOException: " + e.getMessage());
						
						okHttpHandler.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								myCallback.onUpgradeInfoResult(-4, "response body IOException: " + e.getMessage());
							}
						});
					}
				}
				else
				{
					EventSubmit.getInstance().setServerIP(strUrl);
					EventSubmit.getInstance().setStrHttpResCode(String.valueOf(nCode));
					EventSubmit.getInstance().sendReport("12", "99", "02", "03");
					getLogger().error("getUpdateInfoAsync response bad code: " + nCode);
					// The body is not read on this path, so the response is closed to release its
					// connection.
					response.close();
					
					okHttpHandler.post(new Runnable() 
					{
						@Override
						public void run() 
						{
							// -2 marks a non-2xx status, while body read or JSON errors above give
							// -4.
							myCallback.onUpgradeInfoResult(-2, "getUpdateInfoAsync response bad code: " + nCode);
						}
					});
				}
			}
		});		
	}
	
	
	//json array功能函数
	private List<String> jsonArrToList(JSONArray jsonArr)
	{
		// Entries whose getString throws are logged and skipped, so the list can be shorter than
		// the array.
		List<String> myList = new ArrayList<String>();
		
		String strBuf = null;
		for (int i = 0; i < jsonArr.length(); i++)
		{
			try 
			{
				strBuf = jsonArr.getString(i);
				myList.add(strBuf);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		return myList;
	}
	
	//存在测试标记文件时使用测试版本，否则使用公开版本
	private String getMustVersion()
	{
		// If sdgUpdateTest.flag exists as a regular file in the storage directory, the test
		// version becomes the target; otherwise the open version does.
		String strDir = CommonUtility.getStorageDir();
		String strFlagPath = strDir + "sdgUpdateTest.flag";
		String strMustVersion = "";
		
		File checkFile = new File(strFlagPath);
	    boolean bIsFile = checkFile.isFile();
	    boolean bExists = checkFile.exists();
	    
	    if (bIsFile && bExists)
	    {
	    	strMustVersion = m_testVersionName;
	    }
	    else
	    {
	    	strMustVersion = m_openVersionName;
	    }
	    
	    return strMustVersion;
	}
	
	//判断字符串是否为纯数字组成 
	private boolean isDigit(String strNum)
	{
		// True only for one or more ASCII digits; "" and "1a" give false.
		return strNum.matches("[0-9]{1,}");
	}
	
	//对比版本大小，strLocalVer小于strDestVer时返回true
	private boolean compareVersion(String strLocalVer, String strDestVer)
	{
		// Returns true only when the local version is lower; null on either side gives false.
		if (strLocalVer == null || strDestVer == null)
		{
			return false;
		}
		
		String[] arrLocal = strLocalVer.split("\\.");
		String[] arrDest = strDestVer.split("\\.");	
		
		int nLocalCount = arrLocal.length;
		int nDestCount = arrDest.length;
		
		// Different part counts give false, for example "1.2" against "1.2.1", so such a target
		// never triggers an upgrade.
		if (nLocalCount == 0 || nDestCount == 0 || (nLocalCount != nDestCount))
		{
			return false;
		}
		
		for (int i = 0; i < nLocalCount; i++)
		{
			String strTempLocalVer = arrLocal[i];
			String strTempDestVer = arrDest[i];
			
			// Numeric parts compare as numbers: "1.9" against "1.10" gives true because 9 is less
			// than 10.
			if (this.isDigit(strTempLocalVer) && this.isDigit(strTempDestVer))
			{
				int nTempLocalVer = Integer.parseInt(strTempLocalVer);
				int nTempDestVer = Integer.parseInt(strTempDestVer);
				
				if (nTempLocalVer == nTempDestVer)
				{
					continue;
				}
				else if (nTempLocalVer > nTempDestVer)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			else
			{
				// Other parts compare as text, ignoring case: "1.a" against "1.B" gives true,
				// while "9" against "10a" gives false because '9' sorts after '1'.
				if (strTempLocalVer.compareToIgnoreCase(strTempDestVer) == 0)
				{
					continue;
				}
				else if (strTempLocalVer.compareToIgnoreCase(strTempDestVer) > 0)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
		}
		
		// Every part equal means no upgrade.
		return false;
	}
	
	/**
	 * 解析版本控制文件的json数据，并根据版本号判断是否需要更新
	 *@param	jsonContent		服务器返回的版本控制内容	
	 *@return	1有新版本，0无新版本，-5内容错误，-6 JSON异常，-7 SD卡不可用
	 */
	private int parseVerCtrl(JSONObject jsonContent)
	{
		// Stays 0 unless a strictly newer target is found.
		int nRet = 0;
		
		try 
		{
			// Both arrays are required; a missing key throws JSONException, which leads to -6.
			JSONArray arrVers = jsonContent.getJSONArray("versions");
			JSONArray arrPacks = jsonContent.getJSONArray("packages");
			
			String strAreaID = null;
			for (int i = 0; i < arrVers.length(); i++)
			{
				JSONObject jsonOneVerCID = arrVers.getJSONObject(i);
				String strCurCID = jsonOneVerCID.getString("channel_id");
				
				if (strCurCID.equals(m_appChannelID))
				{
					m_pacBaseUrl = jsonOneVerCID.getString("base_url");       //下载基本地址
					m_pacBaseUrlBak = jsonOneVerCID.getString("backup_base_url");   //下载备用基本地址
					
					JSONArray arrAreas = jsonOneVerCID.getJSONArray("areas");
					
					for (int j = 0; j < arrAreas.length(); j++)
					{
						JSONObject jsonOneArea = arrAreas.getJSONObject(j);				
						// ids may hold one value or an array of values.
						Object areaID = jsonOneArea.get("ids");
						
						// A number parsed as Long or Double matches neither branch and counts as a
						// miss.
						if (areaID instanceof Integer || areaID instanceof String)
						{
							strAreaID = areaID.toString();
							if (strAreaID.equals(m_areaID))
							{
								m_openVersionName = jsonOneArea.getString("open_version");
								m_testVersionName = jsonOneArea.getString("test_version");
								
								// Fixes the target version here, before the packages search below
								// looks for it.
								m_mustVersionName = getMustVersion();
								EventSubmit.getInstance().setAPKTargetVersion(m_mustVersionName);
								
								break;  //找到自己的areaid，退出地区配置
							}
						}
						else if (areaID instanceof JSONArray)
						{
							JSONArray arrIDs = (JSONArray) areaID;
							List<String> listArea = this.jsonArrToList(arrIDs);
							
							if (listArea.contains(m_areaID))
							{
								m_openVersionName = jsonOneArea.getString("open_version");
								m_testVersionName = jsonOneArea.getString("test_version");
								
								m_mustVersionName = getMustVersion();
								EventSubmit.getInstance().setAPKTargetVersion(m_mustVersionName);
								
								break;  //找到自己的areaid，退出地区配置
							}
						}
						
						// Placed after the match-and-break, this test fires only when the last
						// area also failed to match. An empty areas array skips the loop, leaving
						// m_mustVersionName as earlier calls set it.
						if (j == (arrAreas.length() - 1))
						{
							
							EventSubmit.getInstance().sendReport("12", "99", "02", "01", "parseVerCtrl failed: not found areaID");
							getLogger().error("parseVerCtrl failed: [not found areaID " + m_areaID + " in areas]");
							return -5;
						}
					}
					
					break;  //找到自己的channelID，跳出外层循环
				}
				
				// Same end-of-array test for channels; an empty versions array skips it and moves
				// on to packages.
				if (i == (arrVers.length() - 1))
				{
					EventSubmit.getInstance().sendReport("12", "99", "02", "01", "parseVerCtrl failed: not found channelID in versions");
					getLogger().error("parseVerCtrl failed: [not found channelID " + m_appChannelID + " in versions]");
					return -5;
				}
			}
			
			String strCurCID = null;
			for (int i = 0; i < arrPacks.length(); i++)
			{
				JSONObject jsonOnePackCID = arrPacks.getJSONObject(i);
				strCurCID = jsonOnePackCID.getString("channel_id");
				
				if (strCurCID.equals(m_appChannelID))
				{
					JSONArray arrPackInfo = jsonOnePackCID.getJSONArray("pack_info");
					for (int j = 0; j < arrPackInfo.length(); j++)
					{
						JSONObject jsonOnePackInfo = arrPackInfo.getJSONObject(j);				
						String strCurVer = jsonOnePackInfo.getString("version_name");
						
						// The download URL, size and MD5 come only from the entry whose
						// version_name equals the chosen target.
						if (strCurVer.equals(m_mustVersionName))
						{
							m_pakUrl = jsonOnePackInfo.getString("install_package_url");
							// Blocks for up to about a second while choosing between the primary
							// and backup base; -1 occurs only when the primary base is empty.
							if (CheckDownloadUrl(m_pakUrl) != 0)
							{
								getLogger().error("m_pacBaseUrl empty");
								return -5;
							}
							
							// Missing size or MD5 keys throw and lead to -6.
							m_pakSize = jsonOnePackInfo.getLong("install_package_size");
							m_pakMd5 = jsonOnePackInfo.getString("install_package_md5");

							break;  //已找到VER
						}
						
						if (j == (arrPackInfo.length() - 1))
						{							
							EventSubmit.getInstance().sendReport("12", "99", "02", "01", "parseVerCtrl failed: not found versionName");
							getLogger().error("parseVerCtrl failed: [not found versionName " + m_mustVersionName + " in pack_info]");
							return -5;
						}
					}
					
					break;  //已找到CID
				}
				
				if (i == (arrPacks.length() - 1))
				{
					EventSubmit.getInstance().sendReport("12", "99", "02", "01", "parseVerCtrl failed: not found channelID in packages");
					getLogger().error("parseVerCtrl failed: [not found channelID " + m_appChannelID + " in packages]");
					return -5;
				}
			}
		} 
		catch (JSONException e) 
		{
			EventSubmit.getInstance().sendReport("12", "99", "02", "01", "parseVerCtrl JSONException");
			getLogger().error("parseVerCtrl JSONException: " + e);
			return -6;
		}
		
		
		getLogger().debug("parseVerCtrl : m_mustVersionName=[" + m_mustVersionName + "]\r\nm_pakUrl=[" + m_pakUrl + "]\r\nm_pakSize=[" + m_pakSize 
				        + "]\r\nm_pakMd5=[" + m_pakMd5  + "]\r\n");
		
				
		//比较当前版本与目标版本，决定流程走向 
		if (compareVersion(m_versionName, m_mustVersionName))
		{
			// A strictly newer target gives 1 only when storage is writable and getSDCardInfo is
			// positive; otherwise -7.
			boolean bRet = CommonUtility.getSdcardWriteAuthority();
			long sdCardInfo = CommonUtility.getSDCardInfo();
			
			if (sdCardInfo > 0 && bRet)
			{
				nRet = 1;
				EventSubmit.getInstance().sendReport("12", "02", "00", "04");
			}
			else
			{
				nRet = -7;
			}
		}
		else
		{
			// An equal, older or incomparable target leaves 0.
			EventSubmit.getInstance().sendReport("12", "02", "00", "03");
		}
		
		return nRet;
	}
	/**
	 * 同步模式获取更新信息
	 *@param	nTimeout		超时时间
	 *@return	0无更新，1强制更新，2可选更新，3服务器返回错误，4请求出错，5 JSON格式错误
	 */
	
	private int getUpdateInfoSync(int nTimeout)
	{			         
		// Codes: 0 none, 1 forced, 2 optional, 3 non-zero rcode or non-200 status, 4 I/O failure,
		// 5 malformed JSON.
		int nRet = 0;
		
		// Clamps the timeout to 2000..10000 ms: 0 or negative becomes 2000, and 15000 becomes
		// 10000.
		if (nTimeout <= 0)
		{
			nTimeout = 2000;
		}
		if (nTimeout > 10000)
		{
			nTimeout = 10000;
		}
		
		HttpClient httpClient = new DefaultHttpClient();
		// The same value bounds both the socket read and the connect wait.
		httpClient.getParams().setParameter("http.socket.timeout", nTimeout);
		httpClient.getParams().setParameter("http.connection.timeout", nTimeout);    //等待连接超时
		httpClient.getParams().setParameter("http.connection-manager.timeout", 0L);  //等待获取connection超时
		
		HttpPost httpPost = new HttpPost("https://mobileupdate.example/update/query");		
	
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("gameid", m_appID));
			nameValuePairs.add(new BasicNameValuePair("versionName", m_versionName));
			nameValuePairs.add(new BasicNameValuePair("versionCode", m_versionCode.toString()));
			nameValuePairs.add(new BasicNameValuePair("channel", m_appChannelID));       
			if (m_promoterID != null)
			{
				nameValuePairs.add(new BasicNameValuePair("promoter_id", m_promoterID));
			}
			
			if (appContext != null)
			{
				nameValuePairs.add(new BasicNameValuePair("uniqueId", CommonUtility.getDeviceId(appContext))); 
			}
			nameValuePairs.add(new BasicNameValuePair("platform", "0"));
			// The form carries the same fields as the asynchronous query.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			EventSubmit.getInstance().sendReport("12", "02", "00", "02");
			// Blocks the calling thread until the reply or a timeout.
			HttpResponse response = httpClient.execute(httpPost);
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				String strResult = EntityUtils.toString(response.getEntity());
				getLogger().debug("Response:" + strResult);
				JSONObject jsonResult = new JSONObject(strResult);
				
				updateData.setRetCode(jsonResult.getInt("rcode"));
				updateData.setRetDesc(jsonResult.getString("rdesc"));
				
				EventSubmit.getInstance().setStrHttpResCode(updateData.getRetCode().toString());
				
				if (updateData.getRetCode().intValue() == 0)
				{
					JSONObject jsonData = jsonResult.getJSONObject("data");
					
					updateData.setNeedUpdate(jsonData.getInt("needUpdate"));
					updateData.setForceUpdate(jsonData.getInt("isForce"));
					updateData.setLastVersion(jsonData.getString("latestVersion"));
					updateData.setDownloadUrl(jsonData.getString("downloadUrl"));
					updateData.setMd5String(jsonData.getString("md5"));
					
					EventSubmit.getInstance().setAPKTargetVersion(updateData.getLastVersion());
					
					if (updateData.getNeedUpdate().intValue() == 0)
					{
						EventSubmit.getInstance().sendReport("12", "02", "00", "03");
						
						updateData.setFileSize(0L);
						nRet = 0;
						
						getLogger().debug("getUpdateInfoSync : return 0:[No Update]");
					}
					else
					{
						// The size is read here only when an upgrade is offered; needUpdate 0
						// stores 0 instead.
						updateData.setFileSize(jsonData.getInt("size"));
						EventSubmit.getInstance().sendReport("12", "02", "00", "04");
						
						if (updateData.getForceUpdate().intValue() == 0)
						{
							nRet = 2;
							getLogger().debug("getUpdateInfoSync : return 2:[Not Force Update]");
							getLogger().debug("Not Force Update: download url:[" + updateData.getDownloadUrl() + "]");
						}
						else
						{
							nRet = 1;	
							getLogger().debug("getUpdateInfoSync : return 1:[Force Update]");
							getLogger().debug("Force Update: download url:[" + updateData.getDownloadUrl() + "]");
						}
					}
				}
				else
				{
					EventSubmit.getInstance().sendReport("12", "99", "02", "03");
					nRet = 3;	
					
					getLogger().error("getUpdateInfoSync : return 3:[Upgrade Interface return:" + updateData.getRetCode() + "]");
				}
			}
			else
			{
				EventSubmit.getInstance().sendReport("12", "99", "02", "01", "HttpStatusCodeError:" + response.getStatusLine().getStatusCode()); 
				nRet = 3;		
				
				getLogger().error("getUpdateInfoSync : return 3:[Http Status Code:" + response.getStatusLine().getStatusCode() + "]");
			}
		} 
		catch (IOException e)
		{
			EventSubmit.getInstance().sendReport("12", "99", "02", "01", "IOException:" + e.getMessage());
			nRet = 4;		
			
			getLogger().error("getUpdateInfoSync : return 4:[Error Msg:" + e.getMessage() + "]");
		}
		catch (JSONException e) 
		{
			EventSubmit.getInstance().sendReport("12", "99", "02", "01", "JSONException:" + e.getMessage());
			nRet = 5;	 
			
			getLogger().error("getUpdateInfoSync : return 5:[Error Msg:" + e.getMessage() + "]");
		}
		finally
		{
			// Runs on success and on every caught error, releasing this call's connections.
			httpClient.getConnectionManager().shutdown();
		}
		
		return nRet;
	}
	
	/**
	 * V2版本同步模式初始化中使用，获取版本控制信息
	 *@param	nTimeout		超时（ms）
	 *@return	-2状态码错误，-3请求出错，-4 JSON异常，其他见parseVerCtrl
	 */
	private int getVerCtrlInfo(int nTimeout)
	{			         
		// -2 stays only when the status is not 2xx; every other path overwrites it.
		int nRet = -2;
		
		//按地址数分配超时时间
		int nUrlCount = m_listVerCtrlUrls.size();
		if (nUrlCount > 0)
		{
			// Same split and 1000..3000 ms clamp as getUpdateInfoAsync, for example 3000 over 2
			// URLs gives 1500.
			nTimeout =  nTimeout / nUrlCount;
		}
		
		if (nTimeout < 1000)
		{
			nTimeout = 1000;
		}
		
		if (nTimeout > 3000)
		{
			nTimeout = 3000;
		}
		
		// Address left by probing or by SetVerCtrlUrl.
		final String strUrl = m_verCtrlUrlUse;
		
		try
		{
			/* 使用execute，同步执行http请求，不可在UI线程执行该操作 */
			OkHttpClient eagerClient = getClientInstance().newBuilder()
					.connectTimeout(nTimeout, TimeUnit.MILLISECONDS)
					.readTimeout(nTimeout, TimeUnit.MILLISECONDS)
					.writeTimeout(nTimeout, TimeUnit.MILLISECONDS)
			        .build();
			
			Request request = new Request.Builder()
					.url(strUrl)
			        .get()
			        .build();
			
			EventSubmit.getInstance().sendReport("12", "02", "00", "02");
			getLogger().debug("getUpdateInfoSync, url: " + strUrl );
		  
			// Blocks the calling thread; IOException gives -3 and a bad JSON body gives -4.
			Response response = eagerClient.newCall(request).execute();
			
			int nCode = response.code();
			
			if (response.isSuccessful())
			{
				JSONObject jsonContent = new JSONObject(response.body().string());
				nRet = parseVerCtrl(jsonContent);
			}
			else
			{
				EventSubmit.getInstance().setServerIP(strUrl);
				EventSubmit.getInstance().setStrHttpResCode(String.valueOf(nCode));
				EventSubmit.getInstance().sendReport("12", "99", "02", "03");
				getLogger().error("getUpdateInfoSync response bad code: " + nCode);
				response.close();
				nRet = -2;
			}
		}
		catch (IOException e)
		{
			EventSubmit.getInstance().setServerIP(strUrl);
			EventSubmit.getInstance().sendReport("12", "99", "02", "02", "IOException:" + e.getMessage());
			getLogger().error("getUpdateInfoSync IOException: " + e.getMessage());
			nRet = -3;
		}
		catch (JSONException e) 
		{
			
			EventSubmit.getInstance().sendReport("12", "99", "02", "01", "getUpdateInfoSync JSONException");
			getLogger().error("getUpdateInfoSync JSONException: " + e.getMessage());
			nRet = -4;
		}
		
		return nRet;
	}
	
	public boolean checkWriteSdcard()
	{
		return CommonUtility.getSdcardWriteAuthority();
	}
	
	/**
	 * Needs the model set; both download paths and startUpdate call it with false, so the MD5
	 * check runs.
	 */
	private void checkAndInstall(boolean bNoMD5Check)
	{
		if (nUpdateModel == 1)
		{
			checkAndInstallV1(bNoMD5Check);
		}
		else if (nUpdateModel == 2)
		{
			checkAndInstallV2(bNoMD5Check);
		}
	}
	
	/**
	 * Rebuilds the path from m_appName and m_mustVersionName, so it finds the file only while
	 * those match what startUpdateV2 used.
	 */
	private void checkAndInstallV2(boolean bNoMD5Check)
	{
	    String strFilepath = CommonUtility.getStorageDir();
		String strFileName = m_appName + "_" + m_mustVersionName + ".apk";
		String apkFilePath = new StringBuilder(strFilepath).append(strFileName).toString();
		String strMD5;
		
	    // true installs without checking the digest.
	    if (bNoMD5Check)
	    {
	    	CommonUtility.install(appContext, apkFilePath);
	    }
	    else
	    {
	    	try 
		    {
		    	myCallback.onMD5CheckStart();
		    	
	    		strMD5 = CommonUtility.fileMD5(apkFilePath);
	    		// Case-insensitive, so upper- or lower-case hex digests both match.
	    		if (strMD5.compareToIgnoreCase(m_pakMd5) == 0)
        	    {
	    			//校验通过，MD5相同 
	    			myCallback.onMD5CheckFinish(true, "更新文件MD5验证成功");
	    			CommonUtility.install(appContext, apkFilePath);
        	    }
        	    else
        	    {
        	    	//MD5校验出错
        	    	EventSubmit.getInstance().sendReport("12", "99", "04", "01", "MD5_OK[" + m_pakMd5 + "],MD5_NOK[" + strMD5 + "]");
        	    	myCallback.onMD5CheckFinish(false, "更新文件MD5验证出错");
        	    	
        	    	File file = new File(apkFilePath);
        	    	// The mismatching file is deleted so it is not reused; if deletion fails,
        	    	// onError is raised as well.
        	    	boolean fileDel = file.delete();   //删除错误文件
        	    	
        	    	if(!fileDel){
        	    		myCallback.onError("更新文件MD5验证错误，删除错误文件时失败");
        	    	}
        	    }
		    } 
		    catch (IOException e) 
		    {
		    	myCallback.onError("更新文件验证MD5时读文件出错");
		    }
	    }
	}
	
	/**
	 * Model 1 counterpart of checkAndInstallV2, using the file name and MD5 from updateData.
	 */
	private void checkAndInstallV1(boolean bNoMD5Check)
	{
	    String strFilepath = CommonUtility.getStorageDir();
		String strFileName = m_appName + updateData.getLastVersion() + ".apk";
		String apkFilePath = new StringBuilder(strFilepath).append(strFileName).toString();
		String strMD5;
		
	    if (bNoMD5Check)
	    {
	    	CommonUtility.install(appContext, apkFilePath);
	    }
	    else
	    {
	    	try 
		    {
		    	myCallback.onMD5CheckStart();
		    	
	    		strMD5 = CommonUtility.fileMD5(apkFilePath);
	    		if (strMD5.compareToIgnoreCase(updateData.getMd5String()) == 0)
        	    {
	    			//校验通过，MD5相同 
	    			myCallback.onMD5CheckFinish(true, "更新文件MD5验证成功");
	    			CommonUtility.install(appContext, apkFilePath);
        	    }
        	    else
        	    {
        	    	//MD5校验出错
        	    	EventSubmit.getInstance().sendReport("12", "99", "04", "01", "MD5_OK[" + updateData.getMd5String() + "],MD5_NOK[" + strMD5 + "]");
        	    	myCallback.onMD5CheckFinish(false, "更新文件MD5验证出错");
        	    	
        	    	File file = new File(apkFilePath);
        	    	boolean fileDel = file.delete();   //删除错误文件
        	    	
        	    	if(!fileDel){
        	    		myCallback.onError("更新文件MD5验证错误，删除错误文件时失败");
        	    	}
        	    }
		    } 
		    catch (IOException e) 
		    {
		    	myCallback.onError("更新文件验证MD5时读文件出错");
		    }
	    }
	}

    /**
     * Creates the log4j logger on first use and reuses it afterwards.
     */
    public Logger getLogger()
    {
    	if (myLog == null)
    	{
    		myLog = Logger.getLogger(UpgradeUtility.class);
    	}
    	
        return myLog;
    }
    
    public String getAppName()
    {
    	return m_appName;
    }
    
    public String getVersionName()
    {
    	return m_versionName;
    }
    
    public Integer getVersionCode()
    {
    	return m_versionCode;
    }
    
    public String getAppChannelID()
    {
    	return m_appChannelID;
    }
    
    public String getAppID()
    {
    	return m_appID;
    }

    public UpgradeData getUpdateRet()
    {
    	return updateData;
    }
    
	/**
	 * Main-looper handler. The monitor sends arg1 1 here, so onResetDownload and startDownload run
	 * on the main thread; startDownload then finds the old handle and schedules the actual restart
	 * 3000 ms later.
	 */
	private Handler myhandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.arg1)
			{
			case 1:
				myCallback.onResetDownload("onResetDownload");
				startDownload();
				break;
			}
		}
	};
	/**
	 * API level used by the model 1 paths; the model 2 paths use m_osVersion.
	 */
	private Integer osVersion = null;
	/**
	 * Resume state for model 1; g_nResumeFile is the model 2 equivalent.
	 */
	private int resumeFile = 0; 
	private int g_nResumeFile = 0;
	/**
	 * Target path set by startUpdateV1 and startUpdateV2; the stop methods measure its length.
	 */
	private String m_apkFilePath = null;		 
    /**
     * Static, so one callback is shared by all instances, and the latest Init or start call
     * decides who receives results.
     */
    private static UpgradeCallback myCallback = null;
	/**
	 * Network state used only by the startAutoUpdate overload without an area.
	 */
	private int myNetworkStates = 0;
	//下载速度计算
	private long totalBytes = 0;
	/**
	 * Model 1 counterparts of the stall and activity fields used by runV1.
	 */
	private long lastDownloadCount = 0;
	private boolean downloadFlag = false;
	private boolean m_bUseParamConfig = false;
	/**
	 * Raised by the setters; read only on the model 2 Init paths.
	 */
	private boolean m_bUseParamGameId = false;         
	private boolean  m_bUseParamChannelId = false;
	private boolean  m_bUseParamSubmitUrl = false;
	private boolean  m_bUseParamVerCtrlUrl = false;
	/**
	 * Set on the first startUpdate, so later calls do not start another monitor thread.
	 */
	private boolean  m_bMonitorStarted = false;	//下载轮询线程是否已启动
	/**
	 * With no network, only the dialog appears; otherwise the model 2 flow runs with a 3000 ms
	 * budget and AutoUpgradeCallback handling the results.
	 */
	public void startAutoUpdate(Context myContext, String myAreaID)
	{
		appContext = myContext;		
		m_networkStates = CommonUtility.isNetworkAvailable(appContext);
		
		if (m_networkStates == 0)
		{
			//无网络
			showNetworkDlg(appContext, m_networkStates);
		}
		else
		{
			AutoUpdateOp(appContext, myAreaID, m_networkStates);
		}		
	}
	
	/**
	 * Model 1 variant of startAutoUpdate; it uses myNetworkStates instead of m_networkStates.
	 */
	public void startAutoUpdate(Context myContext)
	{
		appContext = myContext;	
		myNetworkStates = CommonUtility.isNetworkAvailable(appContext);

    	if (myNetworkStates == 0)
    	{
    		//无网络
    		showNetworkDlg(appContext, myNetworkStates);
    	}
    	else
    	{
    		AutoUpdateOp(appContext, myNetworkStates);
    	}
	}
	
	/**
	 * Shows a non-cancelable dialog only for state 0; its button just dismisses it. The context
	 * must be able to show a dialog, such as an Activity.
	 */
	private void showNetworkDlg(Context myContext, int networkState)
	{
		if (networkState == 0)
		{
			//无网络
			new AlertDialog.Builder(myContext).setTitle("网络不可用").setMessage("请重新连接你的网络").setCancelable(false)
		    .setNegativeButton("确定",
		         new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int whichButton) 
		             {
		            	 
		             }
		         }).show();
		}
	}
	
	/**
	 * Creates both HttpUtils clients ahead of the model 2 flow.
	 */
	private void AutoUpdateOp(Context myContext, String myAreaID, int nNetworkStates)
	{
		if (httpUtils == null)
		{
			httpUtils = new HttpUtils();
		}
		
		if (httpUtilGetUpgradeInfo == null)
		{
			httpUtilGetUpgradeInfo = new HttpUtils();
		}
		
		//实现回调函数
		AutoUpgradeCallback myAutoCallback = new AutoUpgradeCallback(myContext, this, nNetworkStates);
		// Fixed 3000 ms budget shared by URL probing and the control fetch.
		InitUpgradeAsync(myContext, 3000, myAreaID, myAutoCallback);
	}
	
	/**
	 * Model 1 counterpart, starting InitUpgradeAsync without an area or timeout.
	 */
	private void AutoUpdateOp(Context myContext, int nNetworkStates)
	{
		if (httpUtils == null)
		{
			httpUtils = new HttpUtils();
		}
		
		if (httpUtilGetUpgradeInfo == null)
		{
			httpUtilGetUpgradeInfo = new HttpUtils();
		}
		
		//实现回调函数
		AutoUpgradeCallback myAutoCallback = new AutoUpgradeCallback(myContext, this, nNetworkStates);
		InitUpgradeAsync(myContext, myAutoCallback);
	}


    /**
     * 轮询下载进度，下载停滞时重新下载
     */
	
	@Override
	public void run() {
		// Reads nUpdateModel once; with neither 1 nor 2 set, the thread ends at once.
		if (nUpdateModel == 1)
		{
			runV1();
		}
		else if (nUpdateModel == 2)
		{
			runV2();
		}
	}
	
	/**
	 * Polls once a second for the life of the process; only polls made while g_bDownloadFlag is
	 * set affect the counters.
	 */
	public void runV2() {
		while (true) {
			if (g_bDownloadFlag) {
				// A poll counts as stalled when the stored size has not grown since the previous
				// poll, including a size that went back to a lower value.
				if (updateData.getDownloadSize() - g_lastDownloadCount <= 0) {
					timeCount++;
				}
				g_lastDownloadCount = updateData.getDownloadSize();
				// If the size stays at 500 for ten polls, the tenth poll sends a reset. Because
				// the counter is not cleared when progress resumes, ten stalled polls spread over
				// a long download also trigger one.
				if (timeCount >= 10) {
					getLogger().debug("Download Monitor Reset Download........");
					timeCount = 0;
					Message msgMessage = new Message();
					msgMessage.arg1 = 1;
					myhandler.sendMessage(msgMessage);
				}
			}
			
        	try 
        	{
				// An interrupt is only logged and the loop continues, so interrupting does not
				// stop this thread.
				Thread.sleep(1000);
			} 
        	catch (InterruptedException e)
			{
               getLogger().error("Download Monitor Exception:[" + e.toString() + "]");
			}
		}
	}
	
	/**
	 * Model 1 monitor; same stall rule, driven by downloadFlag and lastDownloadCount.
	 */
	public void runV1() {
		while (true) {
			if (downloadFlag) {
				if (updateData.getDownloadSize() - lastDownloadCount <= 0) {
					timeCount++;
				}
				lastDownloadCount = updateData.getDownloadSize();
				if (timeCount >= 10) {
					getLogger().debug("Download Monitor Reset Download........");
					timeCount = 0;
					Message msgMessage = new Message();
					msgMessage.arg1 = 1;
					myhandler.sendMessage(msgMessage);
				}
			}
			
        	try 
        	{
				Thread.sleep(1000);
			} 
        	catch (InterruptedException e)
			{
               getLogger().error("Download Monitor Exception:[" + e.toString() + "]");
			}
		}
	}
}
