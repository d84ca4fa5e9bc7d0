// Stand-in for the qmsp security SDK's SdkRequest (a request to its native core); the stand-in
// core has no requests to serve.
package com.tencent.qmsp.sdk.base;

public class SdkRequest {
}
