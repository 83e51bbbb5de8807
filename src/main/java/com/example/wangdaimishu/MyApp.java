/*
 * Holds state for the whole app, read and written by MyActivity between page loads: the uid of the
 * logged-in user, which starts as "0", and a flag that records whether the upgrade check has been
 * scheduled.
 */
package com.example.wangdaimishu;

import android.app.Application;

public class MyApp extends Application
{
	private boolean is_check_update = false;
	private String uid = "0";
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	public void setIsCheckUpdate(boolean check)
	{
		this.is_check_update  = check;
	}
	public boolean getIsCheckUpdate()
	{
		return this.is_check_update;
	}
	public void setUid(String uid)
	{
		this.uid = uid;
	}
	public String getUid()
	{
		return this.uid;
	}
}
