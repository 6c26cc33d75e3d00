/*
 * Process-wide registry that passes application lifecycle callbacks on to registered module
 * ApplicationProxy objects and hands out service objects keyed by class. One lazily created
 * instance, reached through get(), owns the proxy list and two maps keyed by class. The lifecycle
 * forwarders call the proxies in the order they were added. setRouterMap fills both maps and
 * service reads them.
 */
package com.velvivex.itofoolibrary.router;

import android.content.Context;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppRouter {

    private List<ApplicationProxy> moduleApplications = new ArrayList<>();

    private Map<Class, Class> routersMap = new HashMap<>();
    private Map<Class, Object> routerInstanceMap = new HashMap<>();

    private AppRouter(){

    }

    /**
     * Holder idiom: the single instance is built only when get() first touches this class.
     */
    static class SingletonHolder {
        static AppRouter INSTANCE = new AppRouter();
    }

    public static AppRouter get(){
        return SingletonHolder.INSTANCE;
    }

    public void attachBaseContext(Context base) {
        for (ApplicationProxy applicationProxy : moduleApplications){
            applicationProxy.attachBaseContext(base);
        }
    }

    public void onCreate() {
        for (ApplicationProxy applicationProxy : moduleApplications){
            applicationProxy.onCreate();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (ApplicationProxy applicationProxy : moduleApplications){
            applicationProxy.onConfigurationChanged(newConfig);
        }
    }

    public void onLowMemory() {
        for (ApplicationProxy applicationProxy : moduleApplications){
            applicationProxy.onLowMemory();
        }
    }

    public void onTerminate() {
        for (ApplicationProxy applicationProxy : moduleApplications){
            applicationProxy.onTerminate();
        }
    }

    public void onTrimMemory(int level) {
        for (ApplicationProxy applicationProxy : moduleApplications){
            applicationProxy.onTrimMemory(level);
        }
    }

    /**
     * Returns the cached object for tClass, or else tries the no-argument constructor of the class
     * recorded for it. setRouterMap writes both maps together, so a registered key is always found
     * in the instance map. For an unregistered key the class is null, the throwable is printed and
     * null is returned, and nothing is cached, so later calls try again.
     */
    public synchronized <T> T service(Class<T> tClass){
        T router = null;
        if (!get().routerInstanceMap.containsKey(tClass)){
            try {
                Class aClass = get().routersMap.get(tClass);
                router = (T) aClass.newInstance();
                get().routerInstanceMap.put(tClass, router);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else {
            router = (T) get().routerInstanceMap.get(tClass);
        }
        return router;
    }

    /**
     * Returns the list itself rather than a copy.
     */
    public List<ApplicationProxy> moduleApplications() {
        return moduleApplications;
    }

    public void addModuleApplication(ApplicationProxy applicationProxy) {
        // Duplicates, judged by equals, are ignored so that no module gets each callback twice.
        if (!moduleApplications.contains(applicationProxy)){
            moduleApplications.add(applicationProxy);
        }
    }

    /**
     * Records router as the object for routerClass along with its runtime class; a later call with
     * the same key replaces both.
     */
    public void setRouterMap(Class<?> routerClass, Object router) {
        routerInstanceMap.put(routerClass, router);
        routersMap.put(routerClass, router.getClass());
    }
}
