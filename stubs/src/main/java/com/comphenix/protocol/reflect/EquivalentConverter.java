// Stand-in for ProtocolLib, written from the plug-in's callers (not the real library).
package com.comphenix.protocol.reflect;

/**
 * Converts between a generic (Bukkit-side) value and its specific (server-side) form.
 */
public interface EquivalentConverter<T>
{
}
