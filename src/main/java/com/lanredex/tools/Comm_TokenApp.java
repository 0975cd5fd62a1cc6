/*
 * Pays for an item by launching a separate token app, or, when it is missing, downloads its
 * installer and waits for it to appear. The package, activity and download URL come from AppConfig
 * and live in static fields shared by all instances. Start remembers the item and order so the
 * install poller can call Start again with the same order once the app is found. The launch goes
 * through startActivityForResult with TokenApp_RequestCode, so the context must be an Activity and
 * that Activity receives the result.
 */
package com.lanredex.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.lanredex.AppConfig;
import com.lanredex.Res;
import com.lanredex.comm;
import com.lanredex.module.dialog.GMDialog;

import java.io.File;

public class Comm_TokenApp {
	/**
	 * Request code the host Activity uses to recognise the token app's result.
	 */
	public final static int TokenApp_RequestCode = 1234;
	private Context mContext;
	private AppConfig _config;
	private GMDialog _dialog;
	private static String TokenAppPackage;
	private static String TokenAppView;
	private static String TokenAppDownloadUrl;
	
	public Comm_TokenApp(Context context) {
		mContext=context;
		_config = new AppConfig(mContext);
		_dialog = new GMDialog(context);
		
		// Each value is read from AppConfig only while still empty, so later instances reuse what
		// an earlier one loaded.
		if(TokenAppPackage==null||TokenAppPackage.length()==0||TokenAppPackage.equals("")){
			TokenAppPackage = _config.get("TokenAppPackage");
		}
		if(TokenAppView==null||TokenAppView.length()==0||TokenAppView.equals("")){
			TokenAppView = _config.get("TokenAppView");
		}
		if(TokenAppDownloadUrl==null||TokenAppDownloadUrl.length()==0||TokenAppDownloadUrl.equals("")){
			TokenAppDownloadUrl = _config.get("TokenAppDownloadUrl");
		}
	}
	public boolean InstallCheck(){
		return comm.checkApk(mContext,  TokenAppPackage);
	}
	public void Start(String ItemCode, String OrderSN){
		// Kept so the install poller can repeat the same payment.
		this.ItemCode=ItemCode;
		this.OrderSN=OrderSN;

		Log.i("GMComm_TokenApp", "GMLog:  令牌支付开始，检查是否安装令牌App");
		if (comm.checkApk(mContext, TokenAppPackage)) {
			Log.i("GMComm_TokenApp", "GMLog:  已经安装令牌App，发起支付");
			ComponentName componentName = new ComponentName(TokenAppPackage, TokenAppView);
			

			// An explicit component aims the intent at the configured activity, with OrderSN and
			// ItemCode passed as extras.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("OrderSN", OrderSN);
			bundle.putString("ItemCode", ItemCode);
			intent.putExtras(bundle);
			intent.setComponent(componentName);
			((Activity)mContext).startActivityForResult(intent, TokenApp_RequestCode);
        }else{
        	Log.i("GMComm_TokenApp", "GMLog:  没有安装令牌App，进行下载");
        	
        	// Shows the install message, then starts the download.
        	_dialog.task(Res.getString(mContext, "installtoken"));
        	Download_TokenApp();
        	
        }
	}
	private void Download_TokenApp() {
		// Without a download URL nothing is downloaded and no polling starts.
		if(TokenAppDownloadUrl==null||TokenAppDownloadUrl.length()==0||TokenAppDownloadUrl.equals("")){
			return;
		}
    	Log.i("GMComm_TokenApp", "GMLog:  开始下载令牌App");
		// A non-cancelable horizontal bar from 0 to 100 is shown and handed to DownloadFile.
		ProgressDialog progressDialog = new ProgressDialog(mContext);
		progressDialog.setTitle(Res.getString(mContext, "ExitTitle"));
		progressDialog.setMessage("downloading...");
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();
		DownloadFile downloadtask = new DownloadFile(progressDialog, new DownloadFile.DownloadResult() {
			@Override
			public void onEnd(File file) {
				// A null file means no installer, so neither the install screen nor polling
				// starts.
				boolean is_install = file != null;
				Log.i("GMComm_TokenApp", "GMLog:  下载完毕，即将打开文件");
			  	if (is_install) {
			  		 Intent intent = new Intent(Intent.ACTION_VIEW);
			  		 intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");  
			  		 mContext.startActivity(intent);
			  		// Resetting the counter gives each install attempt its full run of checks.
			  		CheckCount=0;
			  		checkInstallApp();
			  	}
			}});
		downloadtask.execute(TokenAppDownloadUrl);
	}
	private int CheckCount = 0;
    /**
     * Delay in milliseconds between install checks.
     */
    private int CheckRunTime = 1000;
	private Handler check_handler = new Handler();
	// Polls once per CheckRunTime until the token app is installed, giving up after 60 checks
	private void checkInstallApp() {
		// CheckCount grows inside the runnable before each check, so with the 1000 ms delay the
		// error shows after about a minute.
		if(CheckCount>60){
			_dialog.task(Res.getString(mContext, "NetworkError"));
		}else{
	    	check_handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					CheckCount++;
					try {
						Log.i("GMComm_TokenApp", "GMLog:  下载完成，监控是否安装令牌App，检查次数："+CheckCount);
						if (comm.checkApk(mContext,  TokenAppPackage)) {
				    		Log.i("GMComm_TokenApp", "GMLog:  令牌App已安装，检查次数："+CheckCount+"，自动发起支付请求");
				    		// Calling Start now that the package is present launches the token app
				    		// with the remembered order.
				    		Start(ItemCode, OrderSN);
			        	}else{
			        		checkInstallApp();
			        	}
					} catch (Exception e) {
						Log.i("GMComm_TokenApp", "GMLog:  check_runnable Error="+e.getMessage());
						e.printStackTrace();
					}
				}
			}, CheckRunTime);
	    	
		}
	}

	/**
	 * Last item and order given to Start, read again by the install poller.
	 */
	private String ItemCode = "";
	private String OrderSN = "";
}
