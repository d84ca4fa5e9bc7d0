// Stand-in for the upload SDK's TaskTypeConfig: the business upload type of a task.
package com.tencent.upload.uinterface;

import com.tencent.upload.network.route.RouteFactory;

public class TaskTypeConfig {
    public final int uploadType;

    public TaskTypeConfig(int uploadType, int protocol, RouteFactory.ServerCategory serverCategory) {
        this.uploadType = uploadType;
    }
}
