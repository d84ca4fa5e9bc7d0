package cn.quanozo;

import android.net.TrafficStats;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class NetSpeedMeasure {
	/**
	 * Reads urlPath one byte at a time to measure download speed and reports through
	 * XSNativeVoiceEvaluation. It stops after five one-second samples or once contentLength bytes
	 * are counted, so the returned buffer may be only partly filled.
	 */
	public static byte[] getFileFromUrl(String urlPath,NetWorkSpeedInfo netInfo){
		InputStream ins = null;
		byte[] data = null;
		try {
			Log.d("URL:", urlPath);
			URL url = new URL(urlPath);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(20 * 1000);
			conn.setReadTimeout(20 * 1000);
			int contentLength = conn.getContentLength();
			// getContentLength returns -1 when the length is unknown. That case reports zero speed
			// and returns null without reading.
			if (contentLength <= 0)
			{
				XSNativeVoiceEvaluation.currentSpeed(0,0);
				XSNativeVoiceEvaluation.finishMeasure(0);
				return null;
			}
			ins = conn.getInputStream();
			netInfo.totalBytes = contentLength;
			data = new byte[contentLength];
			int index = 0;
			int oneByte;
			long secondBytes = 0;
			long lastTTBTime = System.currentTimeMillis();
			long lastTTB = TrafficStats.getTotalTxBytes();
			long currentspeed = 0;
			long beginTime = System.currentTimeMillis();
			int count=0;
			while ((oneByte = ins.read()) != -1) {
				netInfo.hadFinishedBytes++;
				secondBytes++;
				long timeused = System.currentTimeMillis() - lastTTBTime;
				if( timeused >= 1000 )
				{
					count++;
					// Bytes per second, scaled before dividing so that it is not truncated.
					netInfo.speed = secondBytes * 1000L / timeused;
					long currentTTB = TrafficStats.getTotalTxBytes();
					// This counts bytes transmitted by the whole device, not bytes received by
					// this download.
					currentspeed = (currentTTB - lastTTB)*1000 / timeused;
					XSNativeVoiceEvaluation.currentSpeed(netInfo.speed, (int)currentspeed);
					secondBytes = 0;
					lastTTBTime = System.currentTimeMillis();
					lastTTB = TrafficStats.getTotalTxBytes();
					if(count>=5)
					{
						long timeUsed = System.currentTimeMillis() - beginTime;
						XSNativeVoiceEvaluation.finishMeasure(netInfo.hadFinishedBytes * 1000L / timeUsed);
						return data;
					}
				}
				if(netInfo.hadFinishedBytes < contentLength)
				{
					data[index++] = (byte) oneByte;
				}else
				{
					data[index++] = (byte) oneByte;
					// If the loop ends within one millisecond, timeUsed is 0, so at least one
					// millisecond is used for the division.
					long timeUsed = System.currentTimeMillis() - beginTime;
					XSNativeVoiceEvaluation.finishMeasure(netInfo.hadFinishedBytes * 1000L / Math.max(timeUsed, 1L));
					return data;
				}
			}
		} catch (Exception e) {
			Log.e("exception : ",e.getMessage()+"");
			// Code 10000 marks a download error and 10001 a close error.
			XSNativeVoiceEvaluation.measureFailure(10000, e.getMessage());
		} finally {
			try {
				if (ins != null) {
					ins.close();
				}
			}catch (Exception e)
			{
				Log.e("exception : ",e.getMessage());
				XSNativeVoiceEvaluation.measureFailure(10001, e.getMessage());
			}
		}
		return data;  
	}  
}
