/*
 * Shows an error message sent by another activity: it reads the "errorMsg" string extra from the
 * intent that started it and puts that text into the errorMsg text view.
 */
package com.example.wangdaimishu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class ErrorActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error);
		
		Intent intent = getIntent();
		String errorMsg = intent.getExtras().getString("errorMsg");
		
		TextView child = (TextView) findViewById(R.id.errorMsg);
		child.setText(errorMsg);
	}
}
