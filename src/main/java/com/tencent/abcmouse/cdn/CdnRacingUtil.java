/*
 * Races a configured set of CDN endpoints by downloading a test file from each, then ranks them
 * for later requests. startRacing2 builds the candidates from remote config, clears the racing
 * directory, records how many downloads to expect and starts them all. Each download's completion
 * or error callback appends its bean to the shared racingBeans list. The callback that brings the
 * size to racingCount marks the run finished and sorts the list by time. Afterwards findRacingCdn
 * hands out the head bean for matching URLs, and adjustCdnWeight reorders the list by weight as
 * requests succeed or fail.
 */
package com.tencent.abcmouse.cdn;

import android.text.TextUtils;

import com.downloader.Error;
import com.downloader.Progress;
import com.downloader.b_2;
import com.downloader.d_2;
import com.tencent.abcmouse.downloader.ABCFileDownloader;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.util.FileUtils;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.NetworkUtils;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.msdk.dns.MSDKDnsResolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CdnRacingUtil {

    /**
     * Filled solely by the download callbacks, so it holds just the beans whose tests have
     * reported; its first element is what findRacingCdn returns.
     */
    private static List<CdnBean> racingBeans = new ArrayList<>();  //  测速列表
    /**
     * Maps each configured domain to domain/root, or to the bare domain when root is empty; it is
     * filled by loadCdnList and read by getDomainRoot.
     */
    private static Map<String, String> domainRoots = new HashMap<>();     //  所有域名及其根目录

    /**
     * Number of callbacks expected in the current run; onRacingDone compares the list size with it
     * to detect the end.
     */
    public static int racingCount = 0;
    private static int racingState = 0;                                                                 //  0:初始状态  1:进行中状态  2：测速结束
    public static void startRacing2() {
        if(racingState == 0 || racingState == 2) {                                                      //  不在测速进行中，才允许发起一次测速请求
            Logger.info("MultiCDNRacingUtil", "startRacing()");

            // Clearing before loading means findRacingCdn returns null from here until the next
            // run finishes, even while the state is still 2.
            if (racingBeans != null)
                racingBeans.clear();

            List<CdnBean> cdnBeans = loadCdnList();

            // When the candidate list is empty the state is left unchanged, so a previously
            // finished run stays at state 2 with an empty list and findRacingCdn returns null.
            if (cdnBeans != null && cdnBeans.size() > 0) {

                Logger.info("MultiCDNRacingUtil", "开始竞速...");

                //  1：  清空测速目录
                try {
                    File file = new File(StoragePaths.getRacingDir(GlobalContext.getContext()));
                    FileUtils.deleteAllFile(file);
                } catch (IOException e) {
                    Logger.info("MultiCDNRacingUtil", "delete file IOException=", e);
                }

                //  2： 竞速
                racingState = 1;
                // The state becomes 1 before any download starts, so a second startRacing2 call is
                // ignored. racingCount is set before the first callback can compare against it.
                racingCount = cdnBeans.size();
                for (int i = 0; i < cdnBeans.size(); i++) {
                    CdnBean bean = cdnBeans.get(i);
                    racingDownload(bean);
                }
            } else {
                Logger.info("MultiCDNRacingUtil", "竞速列表为空.");
            }
        }
    }

    //  url 命中需要竞速的域名时，返回竞速结果中排第一的CDN
    public static CdnBean findRacingCdn(String url) {
        if (racingState != 2)                                       //  没有竞速完成，则直接返回null
            return null;

        if (racingBeans == null || racingBeans.size() <= 0)         //  数组为空，则直接返回null
            return null;

        if (TextUtils.isEmpty(url))
            return null;

        // NeedRacingCdn is a pipe-separated list of substrings. An empty config means no URL gets
        // a racing CDN, and a URL containing none of the substrings also gets null.
        String need = ABCWnsConfigParser.getStringConfig("GlobalComm", "NeedRacingCdn", "");
        if (!TextUtils.isEmpty(need)) {
            // split takes a regular expression, hence the escaped pipe.
            String[] array = need.split("\\|");
            boolean needRacing = false;
            for (String string : array) {
                if (url.contains(string)) {
                    needRacing = true;
                    break;
                }
            }

            if (!needRacing)
                return null;
        }else {
            return null;
        }

        // Returns the head of the current ordering: the fastest bean right after the race, or the
        // heaviest once weights have been adjusted.
        return racingBeans.get(0);
    }

    private static void racingDownload(CdnBean bean) {
        if (bean != null) {
            // The start time is stored in the timecost field; the completion callback subtracts it
            // to turn it into an elapsed time.
            bean.setTimecost(System.currentTimeMillis());

            String root = bean.getRoot();
            String ip = bean.getIp();
            String domain = bean.getDomain();
            String racingFile = bean.getRacingFile();
            String racingPath = StoragePaths.getRacingDir(GlobalContext.getContext());
            com.downloader.f.a_2 task = null;
            String url = null;

            if (TextUtils.isEmpty(ip)) {
                url = "https://" + domain + File.separator + root + File.separator + racingFile;
                // The random prefix from randomDirName keeps the saved files of parallel racers
                // for the same test file apart.
                task = ABCFileDownloader.downloadWithoutHeader(url, racingPath, randomDirName() + racingFile, false, 500);
            } else {
                // With an IP, the ip is added as a query parameter, and "Host" with the domain is
                // passed, along with the ip, to downloadWithHeader.
                url = "https://" + domain + File.separator + root + File.separator + racingFile + "?ip=" + ip;
                task = ABCFileDownloader.downloadWithHeader(url, racingPath, randomDirName() + racingFile, false, 500, "Host", domain, ip);
            }

            Logger.info("MultiCDNRacingUtil", "url=" + url + " ip=" + ip);

            task.a(new d_2() {
                @Override
                public void onProgress(Progress progress) {

                }
            }).a(new b_2() {
                @Override
                public void onDownloadComplete(String downloadUrl, File file, String ip) {
                    // A start stamp of 5000 and completion at 5320 give a cost of 320 ms, which
                    // replaces the stamp.
                    long cost = System.currentTimeMillis() - bean.getTimecost();
                    Logger.info("MultiCDNRacingUtil", "onDownloadComplete=" + downloadUrl + " timecost=" + cost + " ip=" + ip);
                    bean.setTimecost(cost);

                    onRacingDone(bean);
                }

                @Override
                public void onError(Error error, String ip) {
                    Logger.info("MultiCDNRacingUtil", "onError=" + error.b() + " " + error.c() + " " + error.a() + " ip=" + ip);

                    // A failed test gets Integer.MAX_VALUE so it sorts behind successful ones
                    // under time ordering, yet it still counts toward racingCount.
                    bean.setTimecost(Integer.MAX_VALUE);
                    onRacingDone(bean);
                }

                // Each callback adds its bean here; once the list size reaches racingCount the run
                // is treated as complete.
                private void onRacingDone(CdnBean bean) {
                    if (racingBeans == null)
                        racingBeans = new ArrayList<>();
                    racingBeans.add(bean);

                    if (racingBeans.size() >= racingCount) {
                        Logger.info("MultiCDNRacingUtil", "完成竞速...");

                        racingState = 2;

                        // Beans are still in mode 2 at this point, so this sort orders by
                        // timecost, fastest first.
                        Collections.sort(racingBeans);

                        for (int i = 0; i < racingBeans.size(); i++) {
                            CdnBean cdnBean = racingBeans.get(i);
                            // Switching to mode 1 makes later sorts in sortRacingBeans order by
                            // weight. Collections.sort is stable and all weights start at 100, so
                            // the race order holds until weights diverge.
                            cdnBean.setMode(1);
                            Logger.info("MultiCDNRacingUtil", "item " + i + " :" + cdnBean.toString());
                        }
                    }
                }
            });
        }
    }

    /**
     * Re-sorts by each bean's current mode, which is weight after a finished race; before state 2
     * it returns without sorting.
     */
    public static void sortRacingBeans() {
        if (racingState != 2)                       //  竞速结束后才能排序，否则直接返回
            return;

        if (racingBeans != null && racingBeans.size() > 0) {
            Collections.sort(racingBeans);
            for (int i = 0; i < racingBeans.size(); i++) {
                CdnBean cdnBean = racingBeans.get(i);
                Logger.info("MultiCDNRacingUtil", "updateCdnBeanList() " + i + " :" + cdnBean.toString());
            }
        }
    }

    /**
     * Moves a bean's weight by 5 and re-sorts the racing list. On success the weight rises only
     * while it is below 100, so 97 becomes 102 and then stops rising. On failure it drops, with a
     * floor of 0. A bean that is not in racingBeans has its weight changed without affecting the
     * list order.
     */
    public static void adjustCdnWeight(CdnBean bean, boolean success)
    {
        if(bean!=null){
            int currentWeight=bean.getWeight();
            if(success)
            {
                if(currentWeight<100)
                {
                    currentWeight+=5;
                    bean.setWeight(currentWeight);
                    sortRacingBeans();
                }
            }else
            {
                bean.setWeight(Math.max(0, bean.getWeight()-5));
                sortRacingBeans();
            }
        }
    }

    //  返回相应域名在CDN列表中的根目录
    public static String getDomainRoot(String domain) {
        // Case-insensitive linear scan; a domain configured with root "res" maps to domain/res. An
        // unknown domain, an empty map or an empty domain returns the input unchanged.
        if (domainRoots != null && domainRoots.size() > 0 && !TextUtils.isEmpty(domain)) {
            for (String key : domainRoots.keySet()) {
                if (domain.equalsIgnoreCase(key)) {
                    return domainRoots.get(key);
                }
            }
        }
        return domain;
    }

    /**
     * Returns an empty list when the MultiCdnRacing switch is not "1" (case-insensitive) or the
     * cdnconfigs text is empty. Otherwise each cdnList entry adds a domain-only bean. It then adds
     * either one bean for the DNS-resolved IPv4 address or, failing that, one bean per valid IPv4
     * in the comma-separated configured ip field. All beans are created in mode 2, so the race
     * sorts them by time.
     */
    private static List<CdnBean> loadCdnList() {

        List<CdnBean> list = new ArrayList<>();

        //  0：  判断WNS测速开关是否打开
        String racingSwitch = ABCWnsConfigParser.getStringConfig("GlobalComm", "MultiCdnRacing", "0");
        boolean wnsCheck = !TextUtils.isEmpty(racingSwitch) && racingSwitch.equalsIgnoreCase("1");
        if(!wnsCheck)
        {
            Logger.info("MultiCDNRacingUtil", "multiCdnRacing=" + racingSwitch);
        }else {      // 开关打开，则放行竞速

            String jsonText = ABCWnsConfigParser.getStringConfig("MultiCdnLists", "cdnconfigs", "");
            if(TextUtils.isEmpty(jsonText))
            {
                return list;
            }

            //  1： 加载CDN配置列表
            try {
                JSONObject config = new JSONObject(jsonText);
                // A missing key makes getJSONArray or getString throw; the catch below then logs,
                // and the beans added before the bad entry are returned.
                JSONArray array = config.getJSONArray("cdnList");
                if(array!=null && array.length()>0)
                {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        String domain = item.getString("domain");
                        String ipList = item.getString("ip");
                        String dir = item.getString("root");
                        String racingFile = item.getString("racingFile");

                        //  CDN列表都是域名，所以第一个加入的是域名
                        CdnBean cdnBean = new CdnBean(domain, "", dir, 2, racingFile,0);
                        list.add(cdnBean);

                        boolean foundIp = false;


                        //  2： 解析域名获得IP，并加入到IP列表，准备竞速
                        String ips = MSDKDnsResolver.getInstance().getAddrByName(domain);

                        if(!TextUtils.isEmpty(ips))
                        {
                            Logger.info("MultiCDNRacingUtil","ips="+ips+" domain="+domain);
                            // Only the part before the first semicolon is used, so at most one
                            // resolved address is raced, and only if it is IPv4.
                            if(ips.contains(";")){
                                ips=ips.substring(0,ips.indexOf(";"));
                            }
                            if(NetworkUtils.isIPV4Address(ips))
                            {
                                foundIp=true;
                                cdnBean = new CdnBean(domain, ips, dir, 2, racingFile,1);       //  加入解析出来的IP
                                list.add(cdnBean);
                            }
                        }

                        // Configured IPs are a fallback used only when DNS gave no usable IPv4
                        // address; invalid entries in the list are skipped.
                        if(!foundIp&&!TextUtils.isEmpty(ipList))
                        {
                            String[] configuredIps=ipList.split(",");
                            for (String s:configuredIps)
                            {
                                if(NetworkUtils.isIPV4Address(s))
                                {
                                    cdnBean = new CdnBean(domain, s, dir, 2, racingFile,2);     //  配置中的IP列表
                                    list.add(cdnBean);
                                }
                            }
                        }

                        // Read by getDomainRoot; a later entry with the same domain overwrites an
                        // earlier one.
                        if (!TextUtils.isEmpty(dir)) {
                            domainRoots.put(domain, domain + "/" + dir);
                        } else {
                            domainRoots.put(domain, domain);
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.error("MultiCDNRacingUtil", "startRacing() JSONException=", e);
            }
        }
        return list;
    }

    public static String randomDirName()
    {
        // Joins the first three UUID groups (8, 4 and 4 hex digits) into a 16-character random
        // prefix.
        String[]array= UUID.randomUUID().toString().split("-");
        return array[0]+array[1]+array[2];
    }
}
