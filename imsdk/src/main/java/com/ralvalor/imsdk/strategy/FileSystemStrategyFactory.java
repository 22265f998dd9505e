/*
 * Creates a fresh stateless FileSystemStrategy on every call.
 */
package com.ralvalor.imsdk.strategy;

/**
 * 文件系统策略的工厂
 */
public class FileSystemStrategyFactory {

    public static FileSystemStrategy createFileSystemStrategy() {
        return new FileSystemStrategy();
    }
}
