package com.brarilor.wifiusb;

/** 自动生成的辅助类，用于检查项目配置 */
public final class BuildConfig {
  /** 是否可以调试? 例如，是否在日志中包含调试级别日志? */
  public static final boolean DEBUG = true;
}
