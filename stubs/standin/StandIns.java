// Stand-in support: starts every local server stand-in once, at the ports res/raw/factory_settings names.
package standin;

import java.io.IOException;

public final class StandIns {

    private static boolean started;

    private StandIns() {
    }

    public static synchronized void startAll() throws IOException {
        if (started) return;
        started = true;
        LicenceServer.INSTANCE.start(18081);
        MyAccountServer.INSTANCE.start(18082);
        AntitheftDmpServer.INSTANCE.start(18083);
        PurchaseServer.INSTANCE.start(18084);
        EventTrackingServer.INSTANCE.start(18085);
        RssFeedServer.INSTANCE.start(18088);
        UpdateServer.INSTANCE.start(18089);
        SupportUploadServer.INSTANCE.start(18086);
        ConsoleServer.INSTANCE.start(18090);
        IntegrationFileServer.INSTANCE.start(18091);
        CatalogServer.INSTANCE.start(18092);
        ManagementCloudServer.INSTANCE.start(18095);
    }
}
