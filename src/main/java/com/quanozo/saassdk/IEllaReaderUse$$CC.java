package com.quanozo.saassdk;

import android.content.Context;
import android.view.View;

/**
 * Static defaults that take the implementing object as $this. The three loading callbacks do
 * nothing, and genLoadingView returns null.
 */
public abstract class IEllaReaderUse$$CC {
	public static void loadingBook(IEllaReaderUse $this) {
		//default impl ignored
	}

	public static void loadingSuccess(IEllaReaderUse $this) {
		//default impl ignored
	}

	public static void loadingErr(IEllaReaderUse $this, int errorCode) {
		//default impl ignored
	}

	public static View genLoadingView(IEllaReaderUse $this, Context context) {
		return null;
	}
}
