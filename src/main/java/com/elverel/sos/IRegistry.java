package com.elverel.sos;

import com.elverel.sos.virtualfolders.IVirtualFolderManager;

import java.util.Map;
import java.util.function.Function;

/**
 * Gives each configured type its configuration, its Access and its providers.
 */
public interface IRegistry {
    /** The configured types by name, in configuration order. */
    Map<String, TypeConfiguration> getTypeConfigurations();

    /** The type's configuration with defaults filled in, or null for a type not configured. */
    TypeConfiguration getCompleteTypeConfiguration(String typeName);

    IVirtualFolderManager getVirtualFolderManager();

    IAccess getAccess(String typeName);

    Type getType(String typeName);

    /**
     * Resolves the providers spec asks for and calls function with them, kept fixed for that call;
     * null, without calling function, for a type not configured.
     */
    <T> T bind(BindingSpec spec, Function<? super Binding, ? extends T> function);
}
