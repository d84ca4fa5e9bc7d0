package com.quanozo.saassdk;

import android.app.Activity;

/**
 * The reader's controls, handed to the caller through IEllaReaderUse.onControllerReady once the
 * reader screen is built.
 */
public interface IEllaReaderControl {
	boolean resume();

	boolean pause();

	/**
	 * @param mode {@link IEllaReaderUse#ELLA_READ_MODE_MANUAL} 或 {@link IEllaReaderUse#ELLA_READ_MODE_AUTO}
	 */
	boolean setReadMode(int mode);

	boolean nextPage();

	boolean lastPage();

	void exit();

	int getCurrentPage();

	int getTotalPage();

	void gotoPage(int page);

	int[] getSupportedReadMode();

	int getReadMode();

	boolean isInLastPage();

	boolean isRenderFinish();

	Activity getReaderActivity();
}
