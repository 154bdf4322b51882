// Stand-in for the AAC API, written from the plug-in's callers (not the real AAC plug-in).
package me.konsolas.aac.api;

public enum HackType
{
    HEURISTICS
}
