// Stand-in for the upload SDK's V2Config (settings of its second upload protocol); no caller makes
// one.
package com.tencent.upload.uinterface;

public class V2Config {
}
