/*
 * Base for asynchronous live player plugin JS APIs: reports plugin type "liveplayer" and requests
 * dispatch on the JS thread.
 */
package app.liveplayer;

import com.tencent.mm.plugin.appbrand.extendplugin.AppBrandPluginAsyncJsApi;

public class LivePlayerJsApi extends AppBrandPluginAsyncJsApi {

    @Override
    public boolean dispatchInJsThread() {
        return true;
    }

    @Override
    public String getPluginType() {
        return "liveplayer";
    }

}
