/*
 * Posted five seconds after the logo fades in, and hides the logo only if nothing else has hidden
 * it since.
 */
package com.quanozo.saassdk;

public class HideLogoTask implements Runnable {
    public final ReaderController controller;

    public HideLogoTask(ReaderController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (controller.logoVisible) {
            controller.hideLogo();
        }
    }
}
