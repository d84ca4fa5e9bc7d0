/*
 * Delivers an error code and message to the controller's readerUse.onError when run;
 * ReaderController posts it to its handler for state codes 6 and 7 as errors 255 and 256.
 */
package com.quanozo.saassdk;

public class ErrorNotifyTask implements Runnable {
        public final ReaderController controller;
        public final int errorCode;
        public final String errorMessage;

        public ErrorNotifyTask(ReaderController controller, int errorCode, String errorMessage) {
            this.controller = controller;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public void run() {
            controller.readerUse.onError(errorCode, errorMessage);
        }
}
