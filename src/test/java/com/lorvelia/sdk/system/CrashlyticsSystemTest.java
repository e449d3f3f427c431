package com.lorvelia.sdk.system;

import com.lorvelia.sdk.Host;
import com.lorvelia.sdk.SdkInvoker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsSystemTest extends Host {
    static void dump(File f, String ind) throws Exception {
        System.out.println(ind + f.getName() + (f.isFile() ? " " + f.length() : ""));
        if (f.isDirectory()) for (File c : f.listFiles()) dump(c, ind + "  ");
        else if (f.length() < 3000) System.out.println(ind + "   >> " + new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").replaceAll("[^\\x20-\\x7e]", "."));
    }

    @Test
    public void explore() throws Exception {
        httpStatus = 200;
        start();
        CrashlyticsSystem cs = (CrashlyticsSystem) SdkInvoker.GetSystem("CrashlyticsSystem");
        for (int i = 0; i < 50 && !cs.GetCrashEnable(); i++) settle();
        System.out.println("enabled " + cs.GetCrashEnable());
        SdkInvoker.InvokeObjectArgs("setUserIdentifier", "{\"user_id\":\"u-42\"}");
        SdkInvoker.InvokeObjectArgs("setInt", "{\"key\":\"i\",\"value\":7}");
        SdkInvoker.InvokeObjectArgs("Log", "{\"priority\":3,\"tag\":\"t\",\"msg\":\"hello log\"}");
        SdkInvoker.InvokeObjectArgs("LogException", "{\"msg\":\"boom\",\"stack\":\"{\\\"size\\\":2,\\\"0\\\":\\\"a.B&&run&&B.java&&12\\\",\\\"1\\\":\\\"c.D&&go&&D.java&&34\\\"}\"}");
        for (int i = 0; i < 20; i++) settle();
        dump(app.getFilesDir(), "");
        dump(app.getFilesDir().getParentFile(), "P ");
    }
}
