/*
 * Enumerates the upgrade file kinds; declaration order gives each constant its ordinal from zero.
 */
package com.galnodor.otalib.bean;

public enum FileType {
    FILE_HEX, FILE_RES, FILE_HEX_SECURITY, FILE_SLB
}
