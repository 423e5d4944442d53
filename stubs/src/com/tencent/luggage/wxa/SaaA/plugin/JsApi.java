package com.tencent.luggage.wxa.SaaA.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the mini-program host's JS API annotation (the host can't be had): the host finds a
 * plugin's API by methodName. An asynchronous API takes (data, callback) or (data, callback,
 * activity) and answers through the callback; a synchronous one takes (data) and returns.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsApi {
    String methodName();

    boolean sync() default false;
}
