package com.elverel.sos;

/** The kinds of item an export or import moves. */
public enum ItemType {
    FILE,
    FOLDER,
    VIRTUAL_FOLDER
}
