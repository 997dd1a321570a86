package com.elverel.sos.interfaces;

import java.nio.file.Path;

/**
 * Maps a site, a type and an id to a place under a root folder.
 */
public interface IPathResolverV2 {
}
