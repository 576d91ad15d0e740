/*
 * Runs the app's single activity and keeps its shared state in static fields, which outlive a
 * re-creation of the activity. onCreate tells a first start from a re-creation by whether a
 * previous instance was set, then either builds the game view or redraws the screen recorded in
 * screenState. The language, category and subcategory selectors update gameData, store the choice
 * with savePreferences, clear HangmanScreen.syllableList and rebuild the game view. screenState
 * also decides what Back does. The activity also starts the word loading thread, asks for ad
 * consent, and offers rating, feedback and sharing through a launch counter and the options menu.
 */
package zenrorel.playhangman;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * 
 * MainActivity:singleton
 *
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

	public static int gameMode = 1; // 1 - single, 2 - multi
	static GameData gameData = null;
	static HangmanScreen gameBoard = null;
	static BackgroundThread backgroundThread = null; // loads words at the background
	public static boolean loggingEnabled = false;

	/**
	 * onBackPressed also treats the value 4 as an info screen; 0 and any unlisted value make Back
	 * leave the activity.
	 */
	static int screenState = 0;    // 1 languages, 2 categories, 3 subcategories, 5 game
	static MainActivity instance = null;
	private static Point screenSize = null;
	static boolean consentGiven = false;
			
	// references
	LanguageManager languageManager;
	/**
	 * Sub name and category position recorded by showCategories so that Back on the category list
	 * can restore the previous selection.
	 */
	private String saveSub;
	private int savePos;
	/**
	 * keyboardType and muted are read from the "default" preferences in onCreate and written back
	 * by setKeyboard and setMuted.
	 */
	private int keyboardType;
	// different behavior in test lab
	private boolean testMode;
	
	// user preferences    
	protected ArrayList <AutoSizeTextView> letterButtons = null;
	private boolean muted = false;
	FullScreenDialog gameDialog = null;
	private ConsentForm consentForm = null; 

	/**
	 * Opens the store page through the market scheme, then turns off the launch-count rating
	 * prompt for good.
	 */
	private void rateApp() {

		Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

		startActivity(goToMarket);

		// disable further nag rates
		SharedPreferences settings = getApplicationContext().getSharedPreferences("default", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pref_app_rate", false);
		editor.apply();
	}
	
	/**
	 * When logging is off the start time is returned unchanged, so chained calls cost almost
	 * nothing. Otherwise the nanosecond gap is divided by 1000 as an integer and then by 1000.0f,
	 * so 2,345,678 ns logs as 2.345 msec. A fresh nanoTime is taken after the log call, so the
	 * logging itself is left out of the next interval.
	 */
	public static long logTiming(String message, long startTime) {

		// if no logging return starttime
		// if logging -> log message to standard
		// return current timer to be used for the NEXT logTiming call

		if (!loggingEnabled) {
			return startTime;
		}
		
		long end = System.nanoTime();
		float msec = (end - startTime) / 1000 / 1000.0f;
		
		Log.e("MyLogE " + message, String.valueOf(msec) + "msec");
		
		return System.nanoTime();
	}
	
	private void requestConsent() {
		
		ConsentInformation consentInformation = ConsentInformation.getInstance(this);
		String[] publisherIds = {"pub-0000000000000000"};
		// When the fetched status is UNKNOWN the consent form is shown; any other status sets
		// consentGiven at once, and a failed update leaves it as it was.
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus) {
				
				if (consentInformation.getConsentStatus() == ConsentStatus.UNKNOWN)
					showConsentForm();
				else
					consentGiven = true; // switch true by status: Personalized or NON Personalized
			}
			
			@Override
			public void onFailedToUpdateConsentInfo(String s) {}
		});	
	}
	
	/**
	 * Also reachable from the options menu, so the user can reopen the form after an earlier
	 * choice.
	 */
	private void showConsentForm() {
						
		URL privacyUrl = null;
		try {
			privacyUrl = new URL("https://policies.google.com/technologies/partner-sites");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// The form is built with personalized and non-personalized choices, then loaded; it is
		// shown only from onConsentFormLoaded.
		ConsentForm.Builder builder = new ConsentForm.Builder(this, privacyUrl);
			
		builder.withListener (new ConsentFormListener() {
				@Override
				public void onConsentFormError(String message) {
				}

				@Override
				public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
					// Any close of the form sets consentGiven, whatever status was chosen.
					consentGiven = true; // switch true by status: Personalized or NON Personalized
				}
				
				@Override
				public void onConsentFormOpened() {
					consentForm = null;
				}

			    @Override
			    public void onConsentFormLoaded() {
			    	  // The form is shown only while the activity is not finishing and the field
			    	  // still holds it; the field is then cleared either way.
			    	  if (!isFinishing() && consentForm != null)
			                consentForm.show();
			    	  
			    	  consentForm = null;
			    }
			});
			
		builder.withPersonalizedAdsOption();
		builder.withNonPersonalizedAdsOption();
		consentForm = builder.build();
		consentForm.load();
	}
	
	private void shareApp() {
		
		Context context = getApplicationContext();	
		String title = context.getString(R.string.app_name);
		final String app_url = "https://play.google.com/store/apps/details?id=zenrorel.playhangman";		
	    // Both the share intent and the chooser carry FLAG_ACTIVITY_NEW_TASK because they are
	    // started with the application context's title and text.
	    Intent i = new Intent(android.content.Intent.ACTION_SEND);
	    i.setType("text/plain");
	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    i.putExtra(Intent.EXTRA_SUBJECT, title);
	    i.putExtra(Intent.EXTRA_TEXT, app_url);
	    
	    Intent chooser = Intent.createChooser(i,context.getString(R.string.open_with));	
	    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(chooser);
	}
	
	// Load previously saved language and category
    // If no language was saved, the device language is used
	
	private void loadPreferences() {
		
		// Uses the static instance for preferences, so onCreate must assign instance before
		// calling this.
		languageManager = new LanguageManager();
		
		try {
			// retrieve current installed languages
			languageManager.populateLanguages();
			
			SharedPreferences settings = instance.getApplicationContext().getSharedPreferences("default", MODE_PRIVATE);
			
			String previousLanguage = settings.getString("language", "");

	    	// An empty saved language means no earlier run stored one, so the device language's
	    	// entry is used instead.
	    	if (previousLanguage.isEmpty()) {
	    		int languageIndex = languageManager.findDeviceLanguageIndex();
	    		previousLanguage = languageManager.getCodeAt(languageIndex);
	    	}
	    	
			String previousCategory = settings.getString("category", "");
	    	
	    	int previousLevelIndex = settings.getInt("level", 0);
	    	String previousSub = settings.getString("sub", "");
				    	
	    	languageManager.selectLanguageByCode(previousLanguage);
	    	
	    	gameData.switchFolder(languageManager.getSelectedCode());
	    	gameData.loadParams();
	    	
	    	// With no categories loaded, the saved category, sub and level are not applied.
	    	if (gameData.loadCategories() == 0)
	    		return;
	    	
	    	gameData.selectCategoryByName(previousCategory);	    			    	
	    	gameData.selectSubByName(previousSub);
	    	gameData.setLevel(previousLevelIndex);
    	}
		catch(IOException e) {
			e.printStackTrace();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only reached on a re-creation, when the static screenState still holds the screen shown
	 * before it.
	 */
	private void resumeScreen() {

		// re-draws the screen shown before the activity was re-created
		// selection of the screen is made based on the screenState number
		
		switch (screenState)
	    {
	        case 1: // language screen
	        	showLanguages();
	    		break;
	        case 2: // category screen
	        	try {
	        		// showCategories also sets screenState to 2 and reloads and shows the category
	        		// list.
	        		showCategories();
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        	}        	
	        	break;
	        case 3: // subcategories screen
	        	showSubcategories();          	
	            break;
	        // The game dialog is rebuilt in full mode in whichever mode was active.
	        case 5: // resume a dialog game		
	       		gameBoard.buildGameView();
	        	
	        	if (gameMode == 1)
	        		startSingleGame(true);
	        	else	        	
	        		startMultiGame(true);	   
	            break;
	        // States 0 and 4 both land on the plain game view.
	        default:
	        	gameBoard.buildGameView();
	    }  
	}

	/**
	 * Both Rate and Feedback turn off later prompts; Ask later only dismisses, so the prompt
	 * returns at a later multiple of ten launches.
	 */
	private AlertDialog buildRateDialog(String title, String message) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setPositiveButton(getString(R.string.dialog_app_rate), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {

				rateApp();
			}
		});

		builder.setNegativeButton(getString(R.string.dialog_your_feedback), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {

				MainActivity.sendFeedback(MainActivity.this);

				// disable further nag rates
				SharedPreferences settings = getApplicationContext().getSharedPreferences("default", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("pref_app_rate", false);
				editor.apply();
			}
		});
		builder.setNeutralButton(getString(R.string.dialog_ask_later), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int arg1) {

				dialog.dismiss();
			}

		});
		builder.setMessage(message);
		builder.setTitle(title);
		return builder.create();
	}

	/** Returns minimum of screen side where... side = screenxy - actionbarheight  */
	public static int getMinScreenSide() {
		Point size = getScreenSize();
		
		int height = size.y - getActionBarHeight();		
		int minSide = ( size.x <= height) ? size.x : height;
		
		return minSide;
	}
	
	public static Point getScreenSize() {
		
		// Stays null until the first onCreate fills it, so size helpers must run after that.
		return screenSize;
	}
	
	static int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		
		// Resolves the theme's action bar size to pixels through the live instance; an unresolved
		// attribute gives 0.
		if (instance.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
		    return TypedValue.complexToDimensionPixelSize(tv.data,instance.getResources().getDisplayMetrics());
		}
		
		return 0;
	}
	
	public static boolean isPlayStoreInstalled(Context context) {
		
		final PackageManager packageManager = context.getPackageManager();
		boolean found = true;
		
		try {
			// A missing store package, a null label or the label "Market" all count as no store
			// being present.
			String appName = (String) packageManager.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES).applicationInfo.loadLabel(packageManager);
			if ((appName == null) || (appName.equals("Market")))
				found = false;		
		} catch (PackageManager.NameNotFoundException e) {
			found = false;
		}
			
		return found;
	}

	public static void sendFeedback(Context context) {
		
		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
		email.putExtra(Intent.EXTRA_CC, "");
		
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			// The version name goes into the message body along with OS and device details; any
			// failure, such as no matching mail client, is only logged.
			String versionName = info.versionName;

			email.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Your Android App" );
			email.putExtra(Intent.EXTRA_TEXT,	
					"\n\n----------------------------------\n" +
					" Device OS: Android \n" +
					" Device OS version: " + Build.VERSION.RELEASE + "\n" +
					" App Version: " + versionName + "\n" +
					" Device Brand: " + Build.BRAND + "\n"+
					" Device Model: " + Build.MODEL + "\n" +
					" Device Manufacturer: " + Build.MANUFACTURER );
			
			email.setType("message/rfc822");
			context.startActivity(Intent.createChooser(email, "Choose an Email client :"));
		} catch (Exception e) {
			Log.d("OpenFeedback", e.getMessage());
		}
	}
	
	private void maybeShowRateDialog() {

		SharedPreferences settings = getApplicationContext().getSharedPreferences("default", MODE_PRIVATE);
		boolean shouldRate = settings.getBoolean("pref_app_rate", true);
		// The count read is the number of earlier launches, and it is incremented before the
		// rating check, so it grows even after rating is turned off.
		long launches = settings.getLong("pref_launch_count", 0);
		settings.edit().putLong("pref_launch_count", launches + 1).apply();

		if (!shouldRate)
			return;

		// display dialog only when launch counter is the last value before a multiple of 10
		if (launches % 10 == 9) {
			AlertDialog dialog = buildRateDialog(getString(R.string.rate_app_title), getString(R.string.rate_app_message));
			dialog.show();
		}
	}
	
	public boolean isTestLab() {
		
		// Only the exact setting value "true" counts; a missing setting gives false.
		String testLabSetting = Settings.System.getString(MainActivity.instance.getContentResolver(), "firebase.test.lab");
		
		if (testLabSetting != null && testLabSetting.equals("true")) {
		    return true;
		}
		
		return false;
	}
	
	public void selectCategory(int pos) {

		// The level is recomputed only when a different category is picked, so reselecting the
		// same one keeps the level.
		if(gameData.getIndex() != pos) {			
			gameData.setCurrentIndex(pos);
			gameData.updateLevel();
		}
		
		// A category with several subcategories opens the subcategory list instead of the game;
		// the syllable reset then happens in selectSubcategory.
		if(gameData.subCategories.size() > 1) {
			savePreferences();
			MainActivity.screenState = 3;  // list subcategories
			showSubcategories();		
		}	
		else {
			// force a re-sync of the current selection	
			HangmanScreen.syllableList = null;
			savePreferences();
			gameBoard.buildGameView();
		}
	}
	
	public void selectLanguage(int pos) throws IOException {
		
    	// Picking the current language skips reloading and only rebuilds the game view.
    	if (languageManager.getSelectedIndex() != pos) {
    		
        	languageManager.setSelectedIndex(pos);
	   		gameData.switchFolder(languageManager.getSelectedCode());
	    	gameData.loadParams();
	    	
	    	// When no categories load, the method returns before saving and before rebuilding the
	    	// view.
	    	if (gameData.loadCategories() == 0)
	    		return; // error !
	    	
	    	gameData.selectCategoryByName(""); // reset category also
	    	gameData.selectSub(0);
	    	
	    	// force a re-sync of the current selection
			HangmanScreen.syllableList = null;	
	    	savePreferences(); // save the language					
    	}
    	
		gameBoard.buildGameView();
	}
	
	public void selectSubcategory(int pos) {

		gameData.selectSub(pos);
		savePreferences();
		
		// force a re-sync of the current selection
		HangmanScreen.syllableList = null;	
		gameBoard.buildGameView();
	}
		
	/**
	 * screenState is set to 5 before the dialog exists, so onClick and resumeScreen treat the game
	 * as shown. The controls are set up from a handler posted on the calling thread's looper, so
	 * they are built after the current message, including the dialog creation, has finished.
	 */
	public void startSingleGame(boolean full) {
		
    	gameMode = 1;    
    	screenState = 5;
    			
    	gameBoard.createGameDialog();	 	
    	
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {			

			@Override
				public void run() {					
					gameBoard.setupControls(full);				
				}			
			},  1);
	}

	/**
	 * Same sequence as startSingleGame except gameMode is 2, which makes onClick check the view
	 * type before casting.
	 */
	public void startMultiGame(boolean full) {
		
    	gameMode = 2;  
    	screenState = 5;
    			
    	gameBoard.createGameDialog();	 	
    	
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {			

			@Override
				public void run() {
					
					gameBoard.setupControls(full);				
				}			
			},  1);
	}
	
	/**
	 * Writes the same four keys that loadPreferences reads back; the level is saved as the active
	 * level index.
	 */
	public void savePreferences() {
		
		SharedPreferences settings = instance.getApplicationContext().getSharedPreferences("default", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("language", languageManager.getSelectedCode());
		// The category is saved by its name, which loadPreferences selects again.
		editor.putString("category", gameData.getCategoryName());
		editor.putInt("level", gameData.getActiveLevel());
		editor.putString("sub", gameData.getSelectedSub());
		
		editor.apply();
	}

	public void setKeyboard(int code) {
		
		SharedPreferences settings = getApplicationContext().getSharedPreferences("default", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		keyboardType = code;		
		editor.putInt("pref_keyboard", keyboardType);		
		editor.apply();
	}

	public void setMuted(boolean mute) {

		SharedPreferences settings = getApplicationContext().getSharedPreferences("default", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		muted = mute;
		editor.putBoolean("pref_mute", muted);

		editor.apply();
	}
	
	/**
	 * Shows the category list, recording the current sub and position so that Back can restore them.
	 */
	public void showCategories() {
		
		MainActivity.screenState = 2;	
		
		// prepare for restore
		saveSub = gameData.getSelectedSub();
		// The return value of switchFolder is kept as the position to restore on Back;
		// onBackPressed treats a negative value as 0.
		savePos = gameData.switchFolder(languageManager.getSelectedCode());
		
		gameData.loadParams();
				
		int count = 0;
		try {
			count = gameData.loadCategories();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		// With one category or none the list is not shown, although screenState has already been
		// set to 2.
		if (count > 1)
			gameData.showCategoryList();
	}
		
	public void showLanguages() {

		MainActivity.screenState = 1;	
		languageManager.showLanguagePicker();	    	       	     
	}
		
	public void showSubcategories() {

		screenState = 3;
		gameData.showSubList();		
	}
	
	// called to build a list screen: a title strip and the list below it

	ListView buildListLayout(String text) {
				
		Point windowSize = getScreenSize(); 
		int windowHeight = windowSize.y;
		int minSide = getMinScreenSide();	
		int padding = minSide / 100;
		int gap = padding;
		
		int topHeight = minSide / 13; // small indicator
			
	    instance.setContentView(R.layout.game);
	    FrameLayout layout = instance.findViewById(R.id.layout);
	    
	    // title strip
	    BigTextView tv = new BigTextView(this);
	    tv.setTextSize(topHeight);
	    tv.useBoldTypeface();
	    tv.setText(text);
	    
	    FrameLayout.LayoutParams tvLayout = new FrameLayout.LayoutParams(windowSize.x - 2 * gap, topHeight);

	    tvLayout.leftMargin = 0;
	    tvLayout.topMargin = 0;
	    layout.addView(tv, tvLayout);
		
		ListView listView = new ListView(instance);
        FrameLayout.LayoutParams listLayout = new FrameLayout.LayoutParams(windowSize.x - 2 * gap, windowHeight - 2 * topHeight);
        // list below the title
		listLayout.leftMargin = padding;
		listLayout.topMargin = topHeight + gap;
		layout.addView(listView, listLayout);

		return listView;
	}
	
	// generates a key from current language & category to bank previous used words
	public String usedWordsKey() {
		
		String path = languageManager.getSelectedCode() + "-" + gameData.getCategoryName();	
		return "pref_used_words_" + path;
 	}
	
	public int getKeyboardType() { return keyboardType;	}	
	public boolean isMuted() { return muted; }	

	@Override
	public void onBackPressed() {
		
		boolean done = false;
		
		// Only list screens are handled here; the game screen (5) and unknown states fall to the
		// default and leave through the platform's Back.
		switch (screenState) {
		case 1: // language list
			break;
						
		case 3: // subcategory list
			// From the subcategory list Back goes up to the category list and returns without
			// rebuilding the game view.
			try {
				showCategories();
			} catch (Exception e) {				
				e.printStackTrace();
			}
			return;
		// Restores the selection recorded by showCategories, so leaving the category list undoes
		// any browsing done on it.
		case 2: // category list or current 
			if (savePos < 0)
				savePos = 0;
			
			gameData.setCurrentIndex(savePos);
			gameData.setSelectedSub(saveSub);	    				
			HangmanScreen.syllableList = null; // force a resync
			break;
				
		case 4: // Info			
			break;
		default:
			done = true;
		}
		
		// Every handled list state except 3 ends by saving the selection and returning to the game
		// view.
		if (!done) {
			savePreferences();
			gameBoard.buildGameView();
			return;
		}
		
		super.onBackPressed();		
	}

	@Override
	public void onClick(View view) {
		
		String letter = "";
		
		// letters are clicked on AutoSizeTextView buttons while a game is shown
		
		if (MainActivity.screenState == 5) {
			
			AutoSizeTextView tv;
			
			// In single mode the view is cast without a check and its text read with getText;
			// multi mode checks the type first and reads the text field.
			if (gameMode == 1) {
				tv = (AutoSizeTextView)view;
		    	// Greying the button and removing its listener stops the same letter from being
		    	// guessed twice.
		    	tv.setBackgroundColor(Color.parseColor("#858585")); // avoid action again, will be removed
		    	tv.setOnClickListener(null);
				letter = tv.getText();
			} else {				
				if (!(view instanceof AutoSizeTextView))
					return;
				
				tv = (AutoSizeTextView) view;
		    	tv.setBackgroundColor(Color.parseColor("#858585")); // avoid action again, will be removed
		    	tv.setOnClickListener(null);
		    	letter = tv.text;
			}
			
			// An empty letter, from an empty button or a click outside the game screen, is
			// ignored.
			if (!letter.isEmpty())
				gameBoard.onLetterGuessed(letter);
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// Read before instance is replaced; null means this is the first creation in the process
    	// rather than a re-creation.
    	MainActivity previousInstance = instance;
        super.onCreate(savedInstanceState);
                
        instance = this; // for static safe access      
        
        // prepare screen size on create so that we can build various views            
        screenSize = new Point(0, 0);	        
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            
            if (display != null)
                display.getSize(screenSize);
        }

        // Statics persist, so the thread is only started when none is running; onDestroy clears
        // the reference so the next creation starts a new one.
        if (backgroundThread == null) {
        	backgroundThread = new BackgroundThread();
        	backgroundThread.start();
        }
        
        // The assignment stores the test lab result in testMode, which also hides the menu; ads
        // and consent are skipped when it is true.
        if (!(testMode = isTestLab())) { // assignment only
	        // get admob consent submission
	        // utilise the initialisation code of GoogleMobileAds
	        
	        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
	        
	        requestConsent();
        }
        else
        	Log.e("TestMode OnCreate Start", "");
        
	    // static members are kept when the activity is re-created, so they are created only once
        
        if (gameBoard == null)
        	gameBoard = new HangmanScreen();
	    	        
        if (gameData == null)
        	gameData = new GameData();
	    	        
        SharedPreferences settings = getApplicationContext().getSharedPreferences("default", MODE_PRIVATE);
        
        // Defaults when nothing is saved are keyboard type 0 and muted true.
        keyboardType = settings.getInt("pref_keyboard", 0);
        muted = settings.getBoolean("pref_mute", true);
	    
        // The rating prompt is considered only on a first creation, so re-creations do not advance
        // the launch counter.
        if (previousInstance == null)
        	maybeShowRateDialog(); // don't show always

        // gameData must exist before this call, because loadPreferences uses it right away.
        loadPreferences(); // load prev category and selectors
	    
        // Set before the view is built, so layouts are made for the full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);	   
         
	    // determine if very first activity initiation or a re-start of the activity
	    
       	if (previousInstance == null)
       		gameBoard.buildGameView(); // first time
       	else
       		resumeScreen(); // onCreate called by a re-start
       	
       	if (testMode)
       		Log.e("TestMode OnCreate Stop", "");
    }
   
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	// check if play store is installed 
    	
    	if (!isPlayStoreInstalled(getApplicationContext())) {
    		// Returning true without inflating leaves the menu empty; test mode also leaves it
    		// empty.
    		return true; // do not show menu
    	}
    	
    	// Inflate the menu; this adds items to the action bar if it is present.
    	if (!testMode)
    		getMenuInflater().inflate(R.menu.menu_main, menu);
    	
        return true;    	       
    }

	@Override
	public void onDestroy() {

		// The dialog is dismissed here so it is not left attached to the destroyed activity.
		if (gameDialog != null) {
			gameDialog.dismiss();
			gameDialog = null;
		}
		
		// stopThread only clears the running flag; the thread returns on its next check after its
		// 500 ms sleep.
		if (backgroundThread != null) {
			backgroundThread.stopThread(); 			
			backgroundThread = null;
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
			int id = item.getItemId();
			
			// Rate and other apps do nothing when no store is found; each handled id returns true,
			// and unknown ids go to the superclass.
			if (id == R.id.action_rate) {
				if (isPlayStoreInstalled(getApplicationContext()))
					rateApp();
				
			} else if (id == R.id.action_webpage) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplegamepage/"));
				instance.startActivity(browserIntent);
				
			} else if (id == R.id.action_invite) {
				shareApp();				
			} else if (id == R.id.action_other_apps) {
				if (isPlayStoreInstalled(getApplicationContext()))
					startActivity(new Intent (Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")));
				
			} else if (id == R.id.action_gdpr) {
				showConsentForm();
			}	
			else
				return super.onOptionsItemSelected(item);
	
			return true;
	}
}
