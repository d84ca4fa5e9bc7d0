/*
 * Decides whether a web page at a given URL may call a bridge command or open a scheme. It matches
 * the URL's host, and then the requested name, against a JSON map from host patterns to lists of
 * allowed name patterns. Both checks share isDomainMatch, so hosts and names follow the same
 * wildcard rules. Command rights come from mCmdConfig, which is parsed from the built-in default
 * string on first use and kept for later calls; scheme rights come from mSchemesConfig. File URLs
 * pass without a lookup, and schemes other than http and https are refused.
 */
package com.tencent.abcmouse.jsbridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.mobileqq.webviewplugin.AuthorizeConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ABCAuthorizeConfig extends AuthorizeConfig {
    /** Log tag */
    static final String TAG = "ABCAuthorizeConfig";

    /** 本地配置位置 */
    private String LOCAL_CONFIG_CMD;
    /** jsonRightconfig: all commands on the app's own hosts (*.example) and *.qq.com, share/game elsewhere */
    private String DEFAULT_CMD_RIGHT_JSON_STRING = "{\"*.qq.com\":[\"*\"], \"*.example\":[\"*\"], \"pub.idqqimg.com\":[\"*\"],\"*\":[\"share.*\",\"game.*\"]}";

    /** Cmd config */
    private JSONObject mCmdConfig;
    /**
     * Host-pattern to allowed-scheme-pattern map read by hasSchemeRight; while it is null, every
     * http or https URL is refused a scheme.
     */
    private JSONObject mSchemesConfig;

    SharedPreferences mPref;

    Context mContext;

    /**
     * Only stores the context and opens the preferences; no rule map is loaded here, so mCmdConfig
     * starts null.
     */
    public ABCAuthorizeConfig(Context context) {
        mContext = context;
        mPref = context.getSharedPreferences("WebViewAuthorizeConfig", 0x0004);
    }


    /**
     * 判断domain是否匹配
     */
    public static boolean isDomainMatch(String config, String domain) {
        boolean retval = false;
        do {
            if (TextUtils.isEmpty(config) || TextUtils.isEmpty(domain)) {
                retval = false;
                break;
            }
            if ("*".equals(config)) {
                retval = true;
                break;
            }
            // Tested before the leading-star rule, which would otherwise demand the literal suffix
            // .* at the end.
            if ("*.*".equals(config)) {
                retval = (domain.indexOf('.') != -1);
                break;
            }

            if (config.startsWith("*")) {// 如果config是以*开头的。就判断domain是否以*以后的字符串结尾
                retval = domain.endsWith(config.substring(1));
                break;
            }

            if (config.endsWith("*")) {// 如果config是以*结尾的就判断domain是否以*前面的字符串开头
                retval = domain.startsWith(config.substring(0, config.length() - 1));
                break;
            }
            retval = domain.equals(config);
        } while (false);
        return retval;
    }


    @Override
    public boolean hasCommandRight(String url, String command) {
        // Check command
        do {
            if (url == null) {
                return false;
            }

            // 如果连接刚好是about:blank的话就当本地文件处理
            if ("about:blank".equals(url)) {
                return true;
            }

            // Scheme comparisons below are exact, so a URL whose scheme is written as HTTPS is
            // refused.
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            // 如果是本地文件跳过检查
            if ("file".equals(scheme)) {
                return true;
            }

            if (!"https".equals(scheme) && !"http".equals(scheme)) {
                // 非https非http直接拒绝
                return false;
            }

            // A URL without a host gives null here, and isDomainMatch then fails every key, so the
            // result is false.
            String domain;
            // Get domain
            domain = uri.getHost();
            JSONObject config_check;

            // Use JSONObject to check wehter has rights
            config_check = mCmdConfig;
            // Parsed once and cached in mCmdConfig; if parsing fails, mCmdConfig stays null and
            // this call ends false.
            if (config_check == null) {
                try {
                    config_check = new JSONObject(DEFAULT_CMD_RIGHT_JSON_STRING);
                } catch (JSONException e) {}
                mCmdConfig = config_check;
            }

            JSONArray right_domains;
            if (config_check != null) {
                JSONArray right_domain_config = config_check.names();
                if (right_domain_config == null) {
                    return false;
                }

                // 模糊匹配domain
                for (int i = 0, right_domains_length = right_domain_config.length(); i < right_domains_length; i++) {
                    // Key order does not matter, because any key that matches the host and whose
                    // list admits the command grants the right. With the default map, host
                    // news.other.org matches only *, whose list holds game.*, so command
                    // game.start gives true while pay.x gives false.
                    String domain_config = right_domain_config.optString(i);
                    if (isDomainMatch(domain_config, domain)) {// 找到一个domain相同的
                        // Do right check
                        right_domains = config_check.optJSONArray(domain_config);
                        // If the config for domain is null
                        if (right_domains == null) {
                            // A key whose value is not an array is skipped, so a later matching
                            // key can still grant the right.
                            continue;
                        }

                        // Check the cmds
                        for (int j = 0, plugs_length = right_domains.length(); j < plugs_length; ++j) {
                            String d = right_domains.optString(j);
                            if (isDomainMatch(d, command)) {// 找到一个命令相同的
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        } while (false);
    }

    /**
     * Same walk as hasCommandRight but over mSchemesConfig, with no default map and no about:blank
     * case, and with the requested scheme name matched in place of a command.
     */
    @Override
    public boolean hasSchemeRight(String url, String command) {
        // Check scheme
        do {
            if (url == null) {
                url = "http://localhost/";
            }

            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            // 如果是本地文件跳过检查
            if ("file".equals(scheme)) {
                return true;
            }

            if (!"https".equals(scheme) && !"http".equals(scheme)) {
                // 非https非http直接拒绝
                return false;
            }

            String domain;
            // Get domain
            domain = uri.getHost();
            JSONObject config_check;

            // Use JSONObject to check wehter has rights
            config_check = mSchemesConfig;

            JSONArray right_domains;
            if (config_check != null) {
                JSONArray right_domain_config = config_check.names();
                if (right_domain_config == null) {
                    return false;
                }

                // 模糊匹配domain
                for (int i = 0, right_domains_length = right_domain_config.length(); i < right_domains_length; i++) {
                    String domain_config = right_domain_config.optString(i);
                    if (isDomainMatch(domain_config, domain)) {// 找到一个domain相同的
                        // Do right check
                        right_domains = config_check.optJSONArray(domain_config);
                        // If the config for domain is null
                        if (right_domains == null) {
                            continue;
                        }

                        // Check the schemes
                        for (int j = 0, plugs_length = right_domains.length(); j < plugs_length; ++j) {
                            String d = right_domains.optString(j);
                            if (isDomainMatch(d, command)) {// 找到一个相同的
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        } while (false);
    }
}
