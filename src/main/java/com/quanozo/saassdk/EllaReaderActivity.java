package com.quanozo.saassdk;

import android.os.Bundle;

import cn.quanozo.QuanoZoViewer;
import cn.quanozo.QuanoZoViewerActivity;

/**
 * The reader screen, started by startReader with the reading bundle. The viewer shows the book;
 * ReaderController passes the viewer's callbacks on to the IEllaReaderUse that startReader kept and
 * lays its controls over the book. The screen's life is passed on to it, its end as onExit.
 */
public class EllaReaderActivity extends QuanoZoViewerActivity {
	private ReaderController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		EllaReaderApi api = EllaReaderApi.getInstance();
		Bundle bundle = getIntent().getExtras();
		controller = new ReaderController(bundle, this, api.readerCallback);
		// the viewer asks its callback for the HUD while the screen is created
		QuanoZoViewer.setBookViewerCallback(controller);
		super.onCreate(savedInstanceState);
		api.readerActive = true;
		api.refreshReader(this, bundle.getString("bookCode"), bundle.getString("sign"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		controller.readerUse.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		controller.readerUse.onResume();
	}

	@Override
	protected void onPause() {
		controller.readerUse.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		controller.readerUse.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		EllaReaderApi.getInstance().readerActive = false;
		controller.readerUse.onExit();
		super.onDestroy();
	}
}
