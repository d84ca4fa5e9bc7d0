/*
 * Holds one CDN candidate (domain, optional IP, root directory and speed-test file) together with
 * its measured time and adjustable weight. Its ordering depends on the mode of the bean doing the
 * comparing: mode 1 puts higher weight first, and mode 2 puts shorter time first. While a test
 * runs, the time field holds the start timestamp. Its default of Integer.MAX_VALUE sorts untested
 * candidates last under mode 2.
 */
package com.tencent.abcmouse.cdn;

public class CdnBean implements Comparable {

    private String domain;                              //   域名
    private String ip;                                  //   IP
    private String root = "";                           //   路径
    private long timecost = Integer.MAX_VALUE;          //   测速时间 毫秒
    private int weight = 100;                           //   权重： 数字越大，权重越重
    private String racingFile = "";                     //  测速文件
    private int ipType = 0;                             //  0: 域名  1：域名解析IP  2: 点分十进制
    private int mode = 1;                               //  1: 权重模式排序  2：测速时间模式排序

    @Override
    public int compareTo(Object o) {
        CdnBean that = (CdnBean)o;
        return this.compareRacing(that);
    }

    /**
     * Weight and timecost are not taken as arguments, so a new bean starts at weight 100 and time
     * Integer.MAX_VALUE.
     */
    public CdnBean(String domain, String ip, String dir, int mode, String racingFile, int ipType)
    {
        this.domain = domain;
        this.ip = ip;
        this.root = dir;
        this.mode = mode;
        this.racingFile = racingFile;
        this.ipType = ipType;
    }

    public String getDomain() {
        return domain;
    }

    public String getRoot() {
        return root;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getIp() {
        return ip;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getRacingFile() {
        return racingFile;
    }

    public long getTimecost() {
        return timecost;
    }

    public void setTimecost(long timecost) {
        this.timecost = timecost;
    }

    public int getIpType() {
        return ipType;
    }

    public int compareRacing(CdnBean that) {
        if(this.mode == 1)
        {
            // Weights 100 and 95 give 95 - 100 = -5 for the 100-weight bean, placing it first.
            return that.weight - this.weight;
        } else {
            // Times 120 and 300 give -180, so the faster bean sorts first; the other bean's mode
            // is not consulted.
            return (int)(this.timecost - that.timecost);
        }
    }

    @Override
    public String toString() {
        return "CdnBean{" +
                "domain='" + domain + '\'' +
                ", ip='" + ip + '\'' +
                ", root='" + root + '\'' +
                ", timecost=" + timecost +
                ", weight=" + weight +
                ", racingFile='" + racingFile + '\'' +
                ", ipType=" + ipType +
                ", mode=" + mode +
                '}';
    }
}
