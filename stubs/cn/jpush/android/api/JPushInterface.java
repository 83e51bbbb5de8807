// Stand-in for the JPush push SDK's JPushInterface, which no registry here serves:
// only the members the app calls; it logs what it is given and pushes nothing.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface
{
	private static final String TAG = "JPushInterface";

	public static void init(Context context)
	{
		Log.i(TAG, "init " + context.getPackageName());
	}
	/**
	 * The callback is ignored here, unlike JPush.
	 */
	public static void setAlias(Context context, String alias, Object callback)
	{
		Log.i(TAG, "setAlias " + alias);
	}
}
