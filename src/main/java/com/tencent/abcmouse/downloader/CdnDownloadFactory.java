/*
 * Gives each download a client whose DNS goes through IpDns with the given ip, then creates the
 * downloader for that url.
 */
package com.tencent.abcmouse.downloader;

import com.downloader.d.c_2;

// 新建自己的Downloader,按指定ip直连
public class CdnDownloadFactory extends c_2.a_2 {
    @Override
    public com.downloader.d.b_2 a(String url, String ip) {
        a();
        b = b.newBuilder().dns(new IpDns(ip)).build();
        return new c_2(b, url);
    }
}
