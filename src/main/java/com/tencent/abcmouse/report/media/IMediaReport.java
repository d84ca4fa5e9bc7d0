/*
 * Contract for per-session media reporters: init starts a session and report records one playback
 * event.
 */
package com.tencent.abcmouse.report.media;

public interface IMediaReport {

    void report(String commandName, MediaBean mediaBean,int result, String msg, String errorCode );

    void init(MediaBean mediaBean, String mediaType);
}
