/*
 * Shows the help menu. Its buttons open the FAQ screen, start the game in tutorial mode, open a
 * support page in a browser, or swap the button panel for the credits text. The on-screen back
 * button and the Back key follow the same rule: close the credits if they are shown, otherwise
 * finish. onCreate measures the screen width and sizes the buttons from it, and the Menu key opens
 * a dialog that stores a typed code in the game's preferences.
 */
package com.belretia.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belretia.R;
import com.belretia.game.Game;
import com.belretia.utils.Constants;
import com.belretia.utils.Security;
import com.swarmconnect.SwarmActivity;

public class HelpMenuScreen extends SwarmActivity 
{
	private int screenWidth;
	private float buttonWidthFactor=0.65f;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        if (savedInstanceState!=null) {finish();return;} //can't restore after activity was killed
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        this.setContentView(R.layout.helpmenu);
        TextView versionTxt=(TextView)findViewById(R.id.versionNumberText);
        PackageInfo pInfo;
		try 
		{
	        pInfo=getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, the exception is ignored and the text keeps its layout
			// value.
			versionTxt.setText("v "+pInfo.versionName+" ");
		} 
		catch (PackageManager.NameNotFoundException e) {}
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// adjustButtonBounds reads this value, so it must be set before those calls below. The
		// check that follows picks CENTER only when the display is at most 480 pixels wide and 800
		// high, for example 480x800; a 720x1280 display gets CENTER_CROP.
		screenWidth=metrics.widthPixels;
        //Find the proper scale type, boxed in or cropped
        if (800>=metrics.heightPixels && 480>=metrics.widthPixels)
        	((ImageView)findViewById(R.id.helpMenuBackground)).setScaleType(ImageView.ScaleType.CENTER);
        else
        	((ImageView)findViewById(R.id.helpMenuBackground)).setScaleType(ImageView.ScaleType.CENTER_CROP);
        TextView faqButton=(TextView)findViewById(R.id.helpMenuFaq);
        faqButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	Intent intent = new Intent(v.getContext(), HelpScreen.class);
            	startActivity(intent);
            }	
        });
        TextView tutorialButton=(TextView)findViewById(R.id.helpMenuTutorial);
        tutorialButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	//set tutorialShown to true if it's false, if it's true keep it true when going to Game
            	updateTutorial(true);
            	// The extras start a fresh game rather than a restored one, in tutorial mode, with
            	// gameMode 1 and gridSize 7.
            	Intent intent = new Intent(v.getContext(), Game.class);
        		intent.putExtra("gameRestore", false);
        		intent.putExtra("tutorialMode", true);
        		intent.putExtra("gameMode",1);
        		intent.putExtra("gridSize",7);
        		// setResult only records the code; the caller receives 21 when this menu itself
        		// finishes later, whichever way it closes.
        		setResult(21);//tutorialChanged
            	startActivity(intent);
            }	
        });
        TextView supportButton=(TextView)findViewById(R.id.helpMenuSupport);
        supportButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://support.example"));
            	startActivity(intent);
            }	
        });
        TextView creditsButton=(TextView)findViewById(R.id.helpMenuCredits);
        creditsButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	// The credits text and the button panel replace each other; both back handlers
            	// undo this swap.
            	findViewById(R.id.helpCreditsText).setVisibility(View.VISIBLE);
            	findViewById(R.id.helpButtons).setVisibility(View.GONE);
            }	
        });
        findViewById(R.id.helpMenuBack).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	// Back first closes the credits; it finishes the activity only when the credits
            	// are hidden.
            	if (findViewById(R.id.helpCreditsText).getVisibility()==View.VISIBLE)
            	{
            		findViewById(R.id.helpCreditsText).setVisibility(View.GONE);
            		findViewById(R.id.helpButtons).setVisibility(View.VISIBLE);
            	}
            	else
        			finish();
            }	
        });
        adjustButtonBounds(tutorialButton);
        adjustButtonBounds(faqButton);
        adjustButtonBounds(supportButton);
        adjustButtonBounds(creditsButton);
        adjustButtonBounds((TextView)findViewById(R.id.helpMenuBackTxt));
		// Fullscreen flags are applied only when Constants.fullScreen is on.
		if (Constants.fullScreen)
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	private void adjustButtonBounds(TextView button)
	{
		// Example: a 480-pixel-wide screen gives 480 × 0.65 = 312 pixels, with any fraction
		// dropped by the int cast.
		button.getLayoutParams().width=(int) (screenWidth*buttonWidthFactor);
	}
	
	private void updateTutorial(boolean val)
	{
		//if player accessed tutorial, assume that he has seen it
    	SharedPreferences settings = getSharedPreferences("GameSettings", MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	// commit writes synchronously; the static flag is then set so code reading Constants sees
    	// the same value without reloading the preferences.
    	editor.putBoolean("tutorialShown", val);
    	editor.commit();
    	Constants.tutorialShown=val;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		// super is called only for keys other than Back, and its result is discarded; the method
		// returns retVal alone.
		if (keyCode!=KeyEvent.KEYCODE_BACK)
			super.onKeyUp(keyCode, event);
    	boolean retVal=false;
    	if (keyCode==KeyEvent.KEYCODE_BACK) 
    	{
    		if (findViewById(R.id.helpCreditsText).getVisibility()==View.VISIBLE)
    		{
    			findViewById(R.id.helpCreditsText).setVisibility(View.GONE);
    			findViewById(R.id.helpButtons).setVisibility(View.VISIBLE);
    		}
    		else
    			finish();
    		// Back is reported as handled in both branches; Menu and all other keys return false.
    		retVal=true;
    	}
    	else if (keyCode==KeyEvent.KEYCODE_MENU)
    		this.friendsCode();
    	return retVal;
	}
	
	private void friendsCode()
	{
		// The request code is shown as the dialog message, and whatever the player types is stored
		// as entered.
		final String friendsRequestCode=Security.getFriendsRequestCode();
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Enter code");
		alert.setMessage(friendsRequestCode);
		alert.setIcon(R.drawable.ic_launcher);

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// Mode 0 equals MODE_PRIVATE, so this opens the same GameSettings file that
				// updateTutorial writes.
				SharedPreferences settings = getSharedPreferences("GameSettings", 0);
				SharedPreferences.Editor editor = settings.edit();
				String value = input.getText().toString();
				editor.putString("friendsCode",value);
				editor.commit();
			}
		});

		// A null listener lets Cancel just dismiss the dialog, so nothing is stored.
		alert.setNegativeButton("Cancel", null);
		alert.show();
	}

}
