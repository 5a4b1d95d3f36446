/*
 * WebView client that shows the launcher's indeterminate progress indicator while a page loads and
 * hides it once loading finishes. Every navigation URL goes to MtxLauncher.sendEvent instead of
 * being loaded.
 */
package com.valvirio.android_googleplay.field;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class LauncherWebViewClient2 extends WebViewClient
{
	
	public LauncherWebViewClient2(MtxLauncher owner)
	  {
	    launcher = owner;
	  }
	  
	    @Override
	    public final void onPageFinished(WebView view, String url)
	    {
	    	launcher.setProgressBarIndeterminateVisibility(false);
	    }
	    
	    @Override
	    public final void onPageStarted(WebView view, String url, Bitmap favicon)
	    {
	    	launcher.setProgressBarIndeterminateVisibility(true);
	    }
	    
	    @Override
	    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	    {
	    }
	    
	    @Override
	    public final boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	      // Returning true tells the WebView the app handled the URL, so the view never navigates
	      // itself and each link becomes an event.
	      MtxLauncher.sendEvent(url);
	      return true;
	    }
	    
	    
	    final MtxLauncher launcher;
}
