/*
 * Supplies the concrete name-to-handler table and the script bridge that the binding package uses.
 * The constructor fills a map from method names to small ExecutableMethod adapters, each passing
 * the Transfer to a static handler elsewhere in the app. get looks a name up, and callJs sends
 * results back into the Cocos2d-x JavaScript engine. ABCHelper loads this class by its name
 * string, and @Keep stops code shrinkers from removing or renaming it.
 */
package com.tencent.abckit.binding;

import androidx.annotation.Keep;

import com.tencent.abcmouse.cocosbridge.CommonBridge;
import com.tencent.abcmouse.cosupload.CosUploader;
import com.tencent.abcmouse.downloader.ABCFileDownloader;
import com.tencent.abcmouse.quanozo.QuanoZoBridge;
import com.tencent.abcmouse.permission.PermissionHelper;
import com.tencent.abcmouse.report.ABCReport;
import com.tencent.abcmouse.util.PrivacyInit;
import com.tencent.abcmouse.web.BaseWebActivity;
import com.tencent.abcmouse.widget.TinylogUploader;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

@Keep
public class ABCBindingProxy implements MethodBinder {

    /**
     * The map has a raw type, so only its initializer gives the value type; get casts values back
     * to ExecutableMethod, so anything put here must implement it.
     */
    private Map executors = new HashMap<String, ExecutableMethod>();

    /**
     * Protected rather than private because ABCHelper, in the same package, creates this by
     * reflection with newInstance, which needs an accessible no-argument constructor. Without one,
     * binder stays null and every lookup returns -1.
     */
    protected ABCBindingProxy() {
        // Keys are matched exactly and case-sensitively against the methodName that script sends,
        // so renaming a key turns that call into error -1 without any other sign.
        executors.put("isAuthorized", new ExecutableMethod() {
            @Override
            public void execute(Transfer transfer) {
                PrivacyInit.isAuthorized(transfer);
            }
        });

        executors.put("downloadFileWithUrl", new ExecutableMethod() {
            @Override
            public void execute(Transfer transfer) {
                ABCFileDownloader.downloadWithUrlBinding(transfer);
            }
        });

        executors.put("PrivacyAuthorized", new ExecutableMethod() {
            @Override
            public void execute(Transfer transfer) {
                CommonBridge.authorized(transfer);
            }
        });

        executors.put("getHardwareInfo", new ExecutableMethod() {
            @Override
            public void execute(Transfer transfer) {
                CommonBridge.getHardwareInfo(transfer);
            }
        });

        executors.put("getHotPath", new ExecutableMethod() {
            @Override
            public void execute(Transfer transfer) {
                CommonBridge.getHotPath(transfer);
            }
        });
        executors.put("uploadFileToCos", new ExecutableMethod() {
            @Override
            public void execute(Transfer transfer) {
                CosUploader.uploadByTransfer(transfer);
            }
        });
        executors.put("isFullScreen", new ExecutableMethod() {
            @Override
            public void execute(Transfer transfer) {
                QuanoZoBridge.queryFullScreen(transfer);
            }
        });

        executors.put("getHotVersion", new ExecutableMethod() {
            @Override
            public void execute(Transfer transfer) {
                CommonBridge.getHotVersion(transfer);
            }
        });

        executors.put("quanoZoInit", new ExecutableMethod() {
            @Override
            public void execute(Transfer transfer) {
                QuanoZoBridge.init2(transfer);
            }
        });

        executors.put("quanoZoOpen", new ExecutableMethod() {
            @Override
            public void execute(Transfer transfer) {
                QuanoZoBridge.open(transfer);
            }
        });

        executors.put("openWeb", new ExecutableMethod() {
            @Override
            public void execute(Transfer transfer) {
                BaseWebActivity.openWeb(transfer);
            }
        });

        executors.put("permissionRequest", new ExecutableMethod() {
            @Override
            public void execute(Transfer transfer) {
                PermissionHelper.permissionRequest(transfer);
            }
        });

        executors.put("toggleTdeConfig", new ExecutableMethod() {
            @Override
            public void execute(Transfer transfer) {
                CommonBridge.toggleTdeConfig(transfer);
            }
        });

        // This key and "requestPermissions" below lead to two different handlers, and script
        // chooses between them only by name.
        executors.put("requestOriginPermission", new ExecutableMethod() {
            @Override
            public void execute(Transfer transfer) {
                CommonBridge.requestPermission(transfer);
            }
        });

        executors.put("requestPermissions", new ExecutableMethod() {
            @Override
            public void execute(Transfer transfer) {
                PermissionHelper.requestPermissions(transfer);
            }
        });

        executors.put("reportAppStart", new ExecutableMethod() {
            @Override
            public void execute(final Transfer transfer) {
                ABCReport.reportAppStart(transfer);
            }
        });

        executors.put("uploadTagLog", new ExecutableMethod() {
            @Override
            public void execute(Transfer transfer) {
                TinylogUploader.uploadTagLog(transfer);
            }
        });
    }

    @Override
    public void callJs(final String name, final TransferData transferData) {
        // Evaluation is posted to the Cocos2d-x GL thread, so callers such as download workers can
        // reply from their own threads.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The window checks turn a missing global function into a no-op instead of a
                // script error. For the name "cb_p" this yields window && window.cb_p &&
                // window.cb_p({...}); the name goes in unescaped, so it must be a valid JavaScript
                // identifier.
                String script = String.format("window && window.%s && window.%s(%s);", name, name, transferData.toJson());
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

    @Override
    public ExecutableMethod get(String methodName) {
        // Unknown names give null, which ABCBinding reports as error -1.
        if (executors.containsKey(methodName)) {
            return (ExecutableMethod) executors.get(methodName);
        }
        return null;
    }
}
