/*
 * Hosts the upload fragment and serves its callbacks for screen wake, upload state and leaving.
 * Static flags visible and uploadRunning let other code see whether the screen is shown and
 * whether an upload was started from it. onCreate clears the upload notification and either leaves
 * at once, when the upload service passed state 10, or attaches the upload fragment.
 * finishAndReturnToMain resets the service's stored state and message, then hands the last state
 * back to TDLinkActivity.
 */
package com.velveria.tdlink.bp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.b_2;
import android.support.v4.app.e_2;
import android.support.v4.app.f_2;
import android.support.v4.app.j_2;
import android.view.WindowManager;

import app.callback.UploadCallback;
import app.ui.UploadFragment;

public class UploadActivity extends f_2
implements UploadCallback
{
    public static boolean visible = false;
    public static boolean uploadRunning = false;
    
    public UploadActivity() { super(); }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {	
        super.onCreate(savedInstanceState);

        // visible stays false through creation; onResume sets it and onStop clears it again.
        visible = false;
        
        NotificationManager notificationMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancel(UploadRecordService.NOTIFICATION_ID);
        
        // Finish activity immediately if Activity was started by the upload service with state 10
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        // A missing extras bundle or a false START_BY_UPLOAD_SERVICE flag skips the state check,
        // so the screen is always built.
        if (extras != null && extras.getBoolean("START_BY_UPLOAD_SERVICE", false))
        {
	        int state = extras.getInt("STATE", 0);
	    	// finish() does not end onCreate, so it returns here before the layout and fragment
	    	// below are set up.
	    	if (state == 10)
	    	{	
	    		finishAndReturnToMain();
	    		return;
	    	}

        }
    	
    	setContentView(R.layout.fragment_stack);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // A fragment already registered under this tag is reused, so a second upload fragment is
        // not added on top of it.
        e_2 fragment = p().a("FRAGMENT_UPLOAD_DIALOG");
        j_2 fm = p();
        b_2 ft = new b_2(fm);
  
        if (fragment == null) 
        {
            fragment = new UploadFragment();

            ft.l(R.id.fragment_stack, fragment, "FRAGMENT_UPLOAD_DIALOG");
            ft.g = 4099;
        } 
        else 
        {
            ft.e(new b_2.a_2(7, fragment));
        }
        
    	ft.g();
    }
    
    @Override 
    public void onDestroy()
    {       	
    	super.onDestroy();  
    }

    @Override
    public synchronized void onPause()
    {
    	super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        visible = true;
    }
    
    @Override
    public void onStart()
    {
    	
    	super.onStart();
        // onStop cleared the keep-screen-on flag; an upload still running sets it again.
        if (UploadRecordService.uploadRunning)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    
    @Override
    public void onStop()
    {        
        super.onStop();
        visible = false;
        // Lets the phone sleep while the activity is not visible, even if an upload is still
        // running.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void allowScreenSleep()
    { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }

    @Override
    public void markUploadRunning()
    {
        // Only finishAndReturnToMain sets this back to false.
        uploadRunning = true;
    }

    @Override
    public void finishAndReturnToMain ()
    {
        uploadRunning = false;
        // The state is read before it is reset to 0, so the extra below carries the value the
        // upload ended with rather than 0.
        int lastState = UploadRecordService.lastState;
        UploadRecordService.lastState = 0;
        UploadRecordService.lastMessageText = "";
        NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancel(UploadRecordService.NOTIFICATION_ID);
        Intent i = new Intent(this, TDLinkActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        i.putExtra("BACK_FROM_UPLOAD_ACTIVITY", true);
        i.putExtra("UPLOAD_LAST_STATE", lastState);
        startActivity(i);
        finish();
    }
}
