/*
 * Scans one file through MediaScannerConnection. ScanFile creates a fresh client and connection
 * and connects. Once connected, the client requests the scan, and it disconnects when the scan
 * completes. ScanFile returns before the scan runs, and the result is only logged.
 */
package com.fenvimex.platform.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.fenvimex.platform.NPLog;

public class NPMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	private String m_szFile;
	private String m_szMimeType;
	private MediaScannerConnection m_cConnection;
	
	/**
	 * The fields are set before connect(), so onMediaScannerConnected can read them.
	 */
	public static void ScanFile(String szFile, String szMimeType, Context cContext){
		
		NPMediaScanner cScanner = new NPMediaScanner();
		MediaScannerConnection cMediaScan = new MediaScannerConnection(cContext, cScanner);
		
		cScanner.m_szFile       = szFile;
		cScanner.m_szMimeType   = szMimeType;
		cScanner.m_cConnection = cMediaScan;
		
		cMediaScan.connect();
        
		return;
	}
	
	@Override
	public void onMediaScannerConnected() {
	    NPLog.i("Platform", "Media connected");
	    NPLog.i("Platform", "Going to scan "+ m_szFile);
	    m_cConnection.scanFile(m_szFile, m_szMimeType);
	    
	    // The fields are cleared after one scan request, so the instance cannot be reused; the
	    // connection is kept until the scan completes.
	    m_szFile     = null;
	    m_szMimeType = null;
	
	    return;
	}
	
	@Override
	public void onScanCompleted(String path, Uri uri) {
	    NPLog.i("Platform", "Scanned " + path + ":");
	    NPLog.i("Platform", "-> uri=" + uri);
	    m_cConnection.disconnect();
	    // Dropping the reference after disconnecting leaves nothing held once the single scan is
	    // done.
	    m_cConnection = null;
	}
}
