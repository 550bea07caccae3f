/*
 * Brings up every stand-in server of stubs/server on 127.0.0.1 (the start command and tests use it).
 */
package com.car.stub;

public final class StubServers {
    private StubServers() {
    }

    public static void start() {
        StubHttp.start();
        CloudServerStub.start();
        VendorApiStub.start();
        CloudPagesStub.start();
        ForumStub.start();
        UploadStub.start();
        AdServerStub.start();
        CaptureStub.start();
        DvrFilesStub.start();
        DvrStub.start();
        WeChatApiStub.start();
    }
}
