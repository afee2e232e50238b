/*
 * Hosts the game as a full-screen Android activity. On creation it builds a CastleScreen with a
 * counter store, a market launcher and an ad loader, then forwards back presses, pause and resume
 * to that view. Each of these callbacks dereferences gameView, so it relies on onCreate having run
 * first.
 */
package com.ixlelor.mysterycastle.complete;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ixlelor.mysterycastle.Actor;
import com.ixlelor.mysterycastle.CastleScreen;
import com.ixlelor.render.ads.AdLoader;
import com.ixlelor.render.platform.CounterStore;
import com.ixlelor.render.platform.MarketLauncher;

public class MainActivity extends Activity{

	private static final int[] levelValues = { 0, 1, 2, 3, 5 };
	private String[] adUnitIds = { "ca-app-pub-0000000000000000/0000000001", "ca-app-pub-0000000000000000/0000000002", "ca-app-pub-0000000000000000/0000000003" };

	protected CastleScreen gameView;

	@Override
	public void onBackPressed(){
		gameView.handleBack();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		CounterStore counterStore = new CounterStore(this, "MysteryCastle", "com.ixlelor.mysterycastle");
		MarketLauncher marketLauncher = new MarketLauncher(this, "Runestone Games");

		gameView = new CastleScreen(this, marketLauncher, counterStore, null, levelValues, null, false);
		AdLoader adLoader = new AdLoader(this, adUnitIds, false);
		gameView.setAds(adLoader);
		setContentView(gameView);

	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Static state held by Actor is cleared before System.exit ends the process.
		Actor.clearStatics();
		System.exit(0);
		gameView = null;
	}

	@Override
	protected void onPause(){
		super.onPause();
		gameView.onPause();
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Pairs with onPause: resuming asks the view to start again.
		gameView.requestStart();
	}

}
