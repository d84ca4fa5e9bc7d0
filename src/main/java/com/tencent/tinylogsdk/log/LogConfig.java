/*
 * Holds the settings that BaseLogger reads on every call: the level threshold, which extras to
 * print, the message length limit, one Converter per input kind and the LogPrinter sink. Values
 * are set on a Builder, and build fills any missing converter or sink with a default. The
 * protected constructor then copies the builder's fields into public fields, which can still be
 * changed afterwards.
 */
package com.tencent.tinylogsdk.log;

import com.tencent.tinylogsdk.format.ArrayConverter;
import com.tencent.tinylogsdk.converter.Converter;
import com.tencent.tinylogsdk.converter.JsonArrayConverter;
import com.tencent.tinylogsdk.converter.JsonObjectConverter;
import com.tencent.tinylogsdk.converter.StackTraceConverter;
import com.tencent.tinylogsdk.format.StringConverter;
import com.tencent.tinylogsdk.converter.ThreadConverter;
import com.tencent.tinylogsdk.converter.ThrowableConverter;
import com.tencent.tinylogsdk.printer.LogPrinter;
import com.tencent.tinylogsdk.printer.LogcatPrinter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logger配置
 */
public class LogConfig {

    // 日志等级，低于此等级的日志将被忽略
    public int level;
    // 是否打印线程信息
    public boolean printThread;
    // 是否打印堆栈调用信息，仅打印 stackTraceDepth 层
    public boolean printStackTrace;
    // 堆栈调用信息深度
    public int stackTraceDepth;
    // 是否使用数组格式化
    public boolean useArrayFormat;
    // 是否开启
    public boolean enabled;
    // 单个 Log 项的最大长度，0代表不限制
    public int maxLength;

    // 格式化转换器，JSONObject 到 String
    public Converter jsonObjectFormatter;
    // 格式化转换器，JSONArray 到 String
    public Converter jsonArrayFormatter;
    // 格式化转换器，String 到 String
    public Converter stringFormatter;
    // 格式化转换器，Throwable 到 String
    public Converter throwableFormatter;
    // 格式化转换器，Thread 到 String
    public Converter threadFormatter;
    // 格式化转换器，stackTrace 到 String
    public Converter stackTraceFormatter;
    // 格式化转换器，String[] 到 String
    public Converter arrayFormatter;

    // 日志输出设备
    public LogPrinter sink;

    /**
     * Copies every builder field; it is protected so instances come from Builder.build, which runs
     * applyDefaults first and leaves no converter or sink null.
     */
    protected LogConfig(Builder builder) {
        this.level = builder.level;
        this.printThread = builder.printThread;
        this.printStackTrace = builder.printStackTrace;
        this.stackTraceDepth = builder.stackTraceDepth;
        this.useArrayFormat = builder.useArrayFormat;

        this.jsonObjectFormatter = builder.jsonObjectFormatter;
        this.stringFormatter = builder.stringFormatter;
        this.throwableFormatter = builder.throwableFormatter;
        this.threadFormatter = builder.threadFormatter;
        this.stackTraceFormatter = builder.stackTraceFormatter;
        this.arrayFormatter = builder.arrayFormatter;

        this.sink = builder.sink;

        this.jsonArrayFormatter = builder.jsonArrayFormatter;
        this.maxLength = builder.maxLength;
        this.enabled = builder.enabled;
    }

    /**
     * The self type T lets a subclass builder inherit these setters and keep chaining its own;
     * each setter returns this cast to T, unchecked. Only printThread and useArrayFormat have
     * public setters here, so other fields keep their defaults unless a subclass assigns them.
     */
    public static class Builder<T extends Builder> {

        /**
         * With level 0 every level the Log constants use passes, since only levels below it are
         * dropped; stack traces print 10 frames when enabled, logging is on, and maxLength 0
         * leaves messages unlimited.
         */
        protected int level = 0;
        protected boolean printThread = false;
        protected boolean printStackTrace = false;
        protected int stackTraceDepth = 10;
        protected boolean useArrayFormat = false;
        protected boolean enabled = true;
        protected int maxLength = 0;

        /**
         * Left null here; applyDefaults supplies a default converter for each one still null at
         * build time.
         */
        protected Converter<JSONObject> jsonObjectFormatter;
        protected Converter<JSONArray> jsonArrayFormatter;
        protected Converter<String> stringFormatter;
        protected Converter<Throwable> throwableFormatter;
        protected Converter<Thread> threadFormatter;
        protected Converter<StackTraceElement[]> stackTraceFormatter;
        protected Converter<String[]> arrayFormatter;

        /**
         * Stays null until applyDefaults picks a LogcatPrinter.
         */
        protected LogPrinter sink;

        public T setPrintThread(boolean print) {
            this.printThread = print;
            return (T) this;
        }

        public T setUseArrayFormat(boolean use) {
            this.useArrayFormat = use;
            return (T) this;
        }

        /**
         * Only null fields are replaced, so a converter or sink set by a subclass builder
         * survives; a second build reuses the instances created by the first.
         */
        protected void applyDefaults() {
            if (jsonObjectFormatter == null) {
                jsonObjectFormatter = new JsonObjectConverter();
            }
            if (jsonArrayFormatter == null) {
                jsonArrayFormatter = new JsonArrayConverter();
            }
            if (stringFormatter == null) {
                stringFormatter = new StringConverter();
            }
            if (throwableFormatter == null) {
                throwableFormatter = new ThrowableConverter();
            }
            if (threadFormatter == null) {
                threadFormatter = new ThreadConverter();
            }
            if (stackTraceFormatter == null) {
                stackTraceFormatter = new StackTraceConverter();
            }
            if (arrayFormatter == null) {
                arrayFormatter = new ArrayConverter();
            }
            if (sink == null) {
                sink = new LogcatPrinter();
            }
        }

        /**
         * Defaults must be applied before construction, since the constructor copies the builder's
         * fields as they are.
         */
        public LogConfig build() {
            applyDefaults();
            return new LogConfig(this);
        }
    }
}
