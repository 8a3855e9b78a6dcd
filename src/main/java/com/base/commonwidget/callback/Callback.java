package com.base.commonwidget.callback;

import java.util.WeakHashMap;

/**
 * 注册回调方法
 */
public class Callback {

    /**
     * Holds one callback per interface class, and registering the same class again replaces the
     * previous one. Keys are held weakly.
     */
    static private WeakHashMap<Class<? extends ICallback>, ICallback> callbacks = new WeakHashMap<>();

    /**
     *  注册回调方法
     * @param cls 回调接口
     * @param callbackImpl  回调方法
     * @param <T> 回调接口
     * @param <E>  回调类型
     */
    public static <T extends ICallback, E extends T> void registerCallback(Class<T> cls, E callbackImpl) {
        callbacks.put(cls, callbackImpl);
    }

    /**
     * 获取对应接口的 回调
     * @param cls 接口
     * @param <T> 接口
     * @param <E> 类型
     * @return 已注册的回调，未注册时为 null
     */
    public static <T extends ICallback, E extends T> E getCallback(Class<T> cls) {
        ICallback t = callbacks.get(cls);
        if (t != null) {
            // This cast is unchecked. If the caller's E differs from the registered type, a
            // ClassCastException is raised where the result is used.
            return (E) t;
        }
        return null;
    }

    /**
     * 接口标识，作为回调接口
     */
    public interface ICallback {

    }
}
